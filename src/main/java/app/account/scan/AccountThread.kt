package app.account.scan

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock
import android.provider.BaseColumns
import app.alert.AlertManager
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.doze.ContactMatcher
import com.pelvofen.mailapplib.mail.MailHelper
import com.sun.mail.imap.IMAPMessage
import com.sun.mail.pop3.POP3Folder
import ews.EwsDriver
import logging.Logger
import java.util.Locale
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Multipart
import javax.mail.Part
import javax.mail.UIDFolder
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import javax.mail.search.FlagTerm

/**
 * One scan of one account row, run on AccountManager2's pool. AccountMonitor tracks it from
 * creation until AccountManager2 has recorded its result; the callback reports that result with
 * code RESULT_OK, RESULT_DISCONNECTED (counted as a disconnect) or RESULT_FAILED.
 *
 * The scan opens the account's store through MailHelper (IMAP or POP3), reads the messages of its
 * inbox (or idle folder, column primaryFolderName) that arrived since the last scan and hands each
 * one, as a MatchCallback, to AlertManager, which judges it for the profile profileName.
 */
class AccountThread(
    context: Context,
    accountValues: ContentValues,
    private val profileId: Int,
    private val profileName: String?,
    private val handler: Handler,
    private val callback: ScanCallback
) : Runnable {

    interface ScanCallback {
        /** Called for each message the scan has handled. */
        fun onMessageProcessed()

        /** Called once when the scan ends, with the account id and the result code. */
        fun onScanFinished(task: AccountThread?, id: Int, code: Int)
    }

    /** The account row the scan works on. */
    class Settings(private val values: ContentValues) {
        fun getAccountId(): Int = values.getAsInteger(BaseColumns._ID) ?: -1

        fun getDescription(): String? = values.getAsString("description")

        /** The account's "wakelock" option: keep the CPU awake while it is scanned. */
        fun usesWakeLock(): Boolean = values.getAsInteger("wakelock") == 1

        /** 1 IMAP, 2 POP3, 3 Exchange (EWS). */
        fun getServerType(): Int = values.getAsInteger("serverType") ?: 1

        /** The folder scanned: the idle folder chosen in the account screen, else the inbox. */
        fun getFolderName(): String = values.getAsString("primaryFolderName").takeUnless { it.isNullOrEmpty() } ?: INBOX

        fun getValues(): ContentValues = ContentValues(values)
    }

    private val context: Context = context.applicationContext
    private val settings = Settings(ContentValues(accountValues))
    private var wakeLock: PowerManager.WakeLock? = null

    /** Elapsed-realtime of the creation, then of the start of run(); AccountMonitor reads it. */
    @Volatile
    var startTime: Long = SystemClock.elapsedRealtime()
        private set

    @Volatile
    private var stopped = false

    @Volatile
    private var runner: Thread? = null

    fun getSettings(): Settings = settings

    /** Takes a partial wake lock for the scan when the account asks for one. */
    @Synchronized
    fun acquireWakeLockIfNeeded() {
        if (!settings.usesWakeLock() || wakeLock != null) {
            return
        }
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AccountThread:" + settings.getAccountId()).apply {
            setReferenceCounted(false)
            acquire(LOCK_TIME)
        }
    }

    /** Releases the scan's wake lock, if any; a lock that timed out is only forgotten. */
    @Synchronized
    fun releaseWakeLockQuietly() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Exception) {
            Logger.warn(TAG, "wake lock release failed: " + e.message)
        }
        wakeLock = null
    }

    /** Asks the scan to end; a running scan is interrupted. */
    fun stop() {
        stopped = true
        runner?.interrupt()
    }

    override fun run() {
        runner = Thread.currentThread()
        startTime = SystemClock.elapsedRealtime()
        var code = RESULT_FAILED
        try {
            if (!stopped) {
                code = scanAccount()
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Scan of " + settings.getDescription() + " failed: " + e.message)
        } finally {
            runner = null
            releaseWakeLockQuietly()
            callback.onScanFinished(this, settings.getAccountId(), code)
        }
    }

    /**
     * The mail scan of the account: connects, reads the folder's new messages and hands each to
     * AlertManager. A store that can't be reached (or an EWS account: there is no EWS transport
     * here) ends with RESULT_DISCONNECTED, a server error on the open folder with RESULT_FAILED.
     */
    private fun scanAccount(): Int {
        val values = settings.getValues()
        val serverType = settings.getServerType()
        val helper = MailHelper(values.getAsString("host") ?: "",
            ActivityIntents.decryptField(context, values.getAsString("userName")) ?: "",
            ActivityIntents.decryptField(context, values.getAsString("password")),
            values.getAsString("domain") ?: "", values.getAsString("serviceUrl"))
        val properties = MailHelper.MailHelperProperties().apply {
            setMAcceptAllCertificates(values.getAsInteger(AlertUris.AccountProvider.INSTANCE.getAcceptAllCertsKey()) == 1)
            setMAcceptAllCertificates2(values.getAsInteger("accept_all_certs2") == 1)
            setMDisableAuthNtlm(values.getAsInteger("disable_auth_ntlm") == 1)
            setMDisableAuthPlain(values.getAsInteger("disable_auth_plain") == 1)
            setMUsePassword((values.getAsInteger("use_password") ?: 1) == 1)
        }
        try {
            helper.open(context, serverType, (values.getAsInteger("use_tls") ?: 1) == 1, properties)
        } catch (e: Exception) {
            Logger.warn(TAG, "Cannot connect to " + settings.getDescription() + ": " + e.message)
            helper.close(false)
            return RESULT_DISCONNECTED
        }
        try {
            if (serverType == 3) {
                val driver = helper.getEwsDriver()
                if (driver == null || !driver.isAvailable) {
                    Logger.warn(TAG, "Cannot scan " + settings.getDescription() + ": " + EwsDriver.lastError())
                    return RESULT_DISCONNECTED
                }
                return RESULT_OK
            }
            val folder = helper.getFolder(settings.getFolderName())
            if (folder == null || !folder.exists()) {
                Logger.warn(TAG, "No folder " + settings.getFolderName() + " in " + settings.getDescription())
                return RESULT_FAILED
            }
            // IMAP spam is moved and marked read on the server; POP3 can only be read
            folder.open(if (folder is UIDFolder && serverType == 1) Folder.READ_WRITE else Folder.READ_ONLY)
            try {
                scanFolder(folder, values)
            } finally {
                // expunges what was moved to the spam folder
                folder.close(folder.mode == Folder.READ_WRITE)
            }
            return RESULT_OK
        } catch (e: MessagingException) {
            Logger.error(TAG, "Scan of " + settings.getDescription() + " failed: " + e.message)
            return RESULT_FAILED
        } finally {
            helper.close(false)
        }
    }

    /** Hands the folder's new messages one by one to AlertManager. */
    private fun scanFolder(folder: Folder, values: ContentValues) {
        val alertManager = AlertManager(context, values, profileName, 0)
        alertManager.open()
        try {
            if (folder is UIDFolder && folder.mode == Folder.READ_WRITE) {
                scanImapFolder(folder, alertManager)
            } else {
                for (message in folder.messages) {
                    if (stopped) break
                    val key = "pop3:" + ((folder as? POP3Folder)?.getUID(message) ?: message.messageNumber.toString())
                    if (!isProcessed(key)) {
                        scanMessage(alertManager, message, key)
                    }
                }
            }
        } finally {
            alertManager.close()
        }
    }

    /**
     * IMAP: the messages above the last UID seen (kept in the folder row's msg_id as
     * "uidvalidity:uid"); on the first scan of the folder (or when the server renumbered it) its
     * unread messages.
     */
    private fun scanImapFolder(folder: Folder, alertManager: AlertManager) {
        val uidFolder = folder as UIDFolder
        val validity = uidFolder.uidValidity
        val count = folder.messageCount
        val top = if (count > 0) uidFolder.getUID(folder.getMessage(count)) else 0L
        val mark = readFolderMark(folder.fullName)
        val lastUid = if (mark != null && mark.first == validity) mark.second else -1L
        val messages = if (lastUid < 0) {
            folder.search(FlagTerm(Flags(Flags.Flag.SEEN), false)).toList()
        } else if (top > lastUid) {
            uidFolder.getMessagesByUID(lastUid + 1, top).filterNotNull()
        } else {
            emptyList()
        }
        for (message in messages) {
            if (stopped) break
            val uid = uidFolder.getUID(message)
            if (uid <= lastUid || message.isExpunged) continue
            val key = "imap:" + folder.fullName + ":" + validity + ":" + uid
            if (!isProcessed(key)) {
                scanMessage(alertManager, message, key)
            }
        }
        if (!stopped) {
            writeFolderMark(folder.fullName, validity, maxOf(top, lastUid))
        }
    }

    private fun scanMessage(alertManager: AlertManager, message: Message, key: String) {
        // reading the text must not mark the message read on the server
        (message as? IMAPMessage)?.peek = true
        val match = MailMatch(message, key)
        try {
            alertManager.scan(match)
        } catch (e: Exception) {
            Logger.error(TAG, "Message of " + settings.getDescription() + " not judged: " + e.message)
        } finally {
            match.clear()
        }
        callback.onMessageProcessed()
    }

    /** Whether a message (its key, see markProcessed) of this account has been judged already. */
    private fun isProcessed(key: String): Boolean {
        context.contentResolver.query(AlertUris.getMsgTableUri(), arrayOf("_id"), "_id=?",
            arrayOf(processedId(key)), null)?.use { return it.count > 0 }
        return false
    }

    private fun processedId(key: String): String = settings.getAccountId().toString() + ":" + key

    private fun readFolderMark(name: String): Pair<Long, Long>? {
        context.contentResolver.query(AlertUris.getFolderTableUri(), arrayOf("msg_id"), "account_id=? AND name=?",
            arrayOf(settings.getAccountId().toString(), name), null)?.use { c ->
            while (c.moveToNext()) {
                val parts = c.getString(0)?.split(':') ?: continue
                val validity = parts.getOrNull(0)?.toLongOrNull() ?: continue
                val uid = parts.getOrNull(1)?.toLongOrNull() ?: continue
                return Pair(validity, uid)
            }
        }
        return null
    }

    private fun writeFolderMark(name: String, validity: Long, uid: Long) {
        val values = ContentValues()
        values.put("msg_id", "$validity:$uid")
        val resolver = context.contentResolver
        val accountId = settings.getAccountId().toString()
        if (resolver.update(AlertUris.getFolderTableUri(), values, "account_id=? AND name=?", arrayOf(accountId, name)) <= 0) {
            values.put("account_id", settings.getAccountId())
            values.put("name", name)
            resolver.insert(AlertUris.getFolderTableUri(), values)
        }
    }

    /** One e-mail of the scanned folder, as AlertManager sees it. */
    private inner class MailMatch(private var message: Message?, private val key: String) : AlertManager.MatchCallback {
        private var subject: String? = null
        private var folderName: String? = message?.folder?.fullName
        private var tag: String? = null
        private var result = 0
        private var text: String? = null
        private var textRead = false

        private fun from(): InternetAddress? = message?.from?.firstOrNull() as? InternetAddress

        private fun recipients(type: Message.RecipientType): List<InternetAddress> =
            message?.getRecipients(type)?.filterIsInstance<InternetAddress>() ?: emptyList()

        private fun holds(addresses: List<InternetAddress>, identifier: String?): Boolean {
            if (identifier.isNullOrBlank()) return false
            val wanted = identifier.trim().lowercase(Locale.ROOT)
            return addresses.any {
                (it.address ?: "").lowercase(Locale.ROOT).contains(wanted) ||
                    (it.personal ?: "").lowercase(Locale.ROOT).contains(wanted)
            }
        }

        override fun getRecipient(): String? =
            (message?.replyTo?.firstOrNull() as? InternetAddress)?.address ?: from()?.address

        override fun getSenderName(): String? = from()?.personal

        override fun getSenderAddress(): String? = from()?.address

        override fun getSubject(): String? = subject ?: getOriginalSubject()

        override fun setSubject(_subject: String?) {
            subject = _subject
        }

        override fun getAlertSound(): EwsDriver? = null

        override fun getAccountId(): Int = settings.getAccountId()

        override fun getMessage(): Message? = message

        override fun setMessage(message: Message) {
            this.message = message
            textRead = false
        }

        override fun getMessageId(): String? =
            (message as? MimeMessage)?.messageID ?: message?.getHeader("Message-ID")?.firstOrNull()

        override fun setFolderName(name: String?) {
            folderName = name
        }

        override fun getAlertType(): Int = 0

        override fun setTag(tag: String?) {
            this.tag = tag
        }

        override fun getChangeKey(): String? = null

        /** Records the message (by its key in the folder) in the msg table with its Message-ID. */
        override fun markProcessed(key: String?) {
            val values = ContentValues()
            values.put("_id", processedId(this.key))
            values.put("msg_id", key)
            values.put("account_id", settings.getAccountId().toString())
            context.contentResolver.insert(AlertUris.getMsgTableUri(), values)
        }

        override fun setResult(result: Int) {
            this.result = result
        }

        override fun isUnread(): Boolean = ContactMatcher.matchesContactByEmail(context, getSenderAddress())

        override fun isStarred(): Boolean = ContactMatcher.matchesStarredByEmail(context, getSenderAddress())

        override fun matchesAny(text: String?): Boolean {
            if (text.isNullOrEmpty()) return false
            val wanted = text.lowercase(Locale.ROOT)
            return getOriginalSubject().lowercase(Locale.ROOT).contains(wanted) ||
                (getBodyText() ?: "").lowercase(Locale.ROOT).contains(wanted)
        }

        override fun matchesFolder(folderId: String?): Boolean =
            !folderId.isNullOrEmpty() && folderId.equals(folderName, ignoreCase = true)

        override fun getBodyPreview(subjectFirst: Boolean): String? {
            val body = (getBodyText() ?: "").trim().take(PREVIEW_CHARS)
            return if (subjectFirst) (getSubject() ?: "") + "\n" + body else body
        }

        override fun matchesText(texts: String?): Boolean =
            texts?.split(',')?.any { holds(recipients(Message.RecipientType.TO) + recipients(Message.RecipientType.CC), it) } ?: false

        override fun getBodyText(): String? {
            if (!textRead) {
                textRead = true
                text = try {
                    message?.let { readText(it) }
                } catch (e: Exception) {
                    Logger.warn(TAG, "Message text not read: " + e.message)
                    null
                }
            }
            return text
        }

        override fun hasAttachments(): Boolean =
            try {
                message?.let { hasAttachment(it) } ?: false
            } catch (e: Exception) {
                false
            }

        override fun matchesHeader(identifier: String?): Boolean = holds(listOfNotNull(from()), identifier)

        override fun matchesCc(identifier: String?): Boolean = holds(recipients(Message.RecipientType.CC), identifier)

        override fun matchesDomain(domain: String?): Boolean {
            if (domain.isNullOrBlank()) return false
            val senderDomain = (getSenderAddress() ?: "").substringAfterLast('@', "").lowercase(Locale.ROOT)
            val wanted = domain.trim().removePrefix("@").lowercase(Locale.ROOT)
            return senderDomain.isNotEmpty() && (senderDomain == wanted || senderDomain.endsWith(".$wanted"))
        }

        override fun matchesRecipient(identifier: String?): Boolean = holds(recipients(Message.RecipientType.TO), identifier)

        override fun clear() {
            message = null
            text = null
            subject = null
        }

        override fun getOriginalSubject(): String =
            try {
                message?.subject ?: ""
            } catch (e: MessagingException) {
                ""
            }
    }

    companion object {
        private val TAG = AccountThread::class.java.name

        const val RESULT_OK = 0
        const val RESULT_DISCONNECTED = 1
        const val RESULT_FAILED = 2

        // 30 minutes, the wake lock limit of the service
        private const val LOCK_TIME = 1800000L

        private const val INBOX = "INBOX"

        /** How much of a message's text a preview (popup) shows. */
        private const val PREVIEW_CHARS = 300

        /** The text of a message: its plain text part, else its HTML part without the tags. */
        private fun readText(part: Part): String? {
            if (part.isMimeType("text/plain")) {
                return part.content?.toString()
            }
            if (part.isMimeType("text/html")) {
                return stripTags(part.content?.toString())
            }
            if (part.isMimeType("multipart/*")) {
                val multipart = part.content as? Multipart ?: return null
                var html: String? = null
                for (i in 0 until multipart.count) {
                    val child = multipart.getBodyPart(i)
                    if (Part.ATTACHMENT.equals(child.disposition, ignoreCase = true)) continue
                    if (child.isMimeType("text/plain")) return child.content?.toString()
                    val text = readText(child)
                    if (text != null && html == null) html = text
                }
                return html
            }
            return null
        }

        private fun stripTags(html: String?): String? =
            html?.replace(Regex("(?is)<(script|style)[^>]*>.*?</\\1>"), " ")
                ?.replace(Regex("<[^>]+>"), " ")
                ?.replace("&nbsp;", " ")?.replace("&amp;", "&")?.replace("&lt;", "<")?.replace("&gt;", ">")
                ?.replace(Regex("[ \\t]+"), " ")?.trim()

        /** Whether any part of the message is an attachment (or a file). */
        private fun hasAttachment(part: Part): Boolean {
            if (part.isMimeType("multipart/*")) {
                val multipart = part.content as? Multipart ?: return false
                return (0 until multipart.count).any { hasAttachment(multipart.getBodyPart(it)) }
            }
            return Part.ATTACHMENT.equals(part.disposition, ignoreCase = true) || !part.fileName.isNullOrEmpty()
        }
    }
}
