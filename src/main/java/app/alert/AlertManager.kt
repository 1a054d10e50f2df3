package app.alert

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.DatabaseUtils
import android.text.TextUtils
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.prefs.PrefsProvider
import com.pelvofen.mailapplib.R
import crypto.Crypto
import ews.EwsDriver
import logging.Logger
import java.util.Locale
import javax.mail.Flags
import javax.mail.Folder
import javax.mail.Message
import javax.mail.MessagingException
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

/**
 * Decides on one incoming message (an e-mail of an account, or an SMS): open() reads the profile's
 * enabled alerts and what the user has trained, scan() judges a message presented as a
 * MatchCallback, close() drops them.
 *
 * scan() decides whether the message is spam from the spam settings (SpamSettingsFragment) and the
 * tables, in this order:
 *  1. a whitelisted sender (address or domain), or a sender among the contacts, is never spam;
 *  2. a blacklisted sender is spam;
 *  3. a text written in a blocked script (spam_block_han / _cyrillic / _arabic) is spam;
 *  4. an attachment is spam when spam_block_attachments is on;
 *  5. with spam_spam_phrases on, a text holding more common spam phrases (R.array.spam_phrases)
 *     than spam_spam_sensitivity is spam;
 *  6. else the score learned from the trained rows (spam_status 4 spam, 8 not spam) decides: spam
 *     when it reaches spam_confidence (percent).
 * It writes the notification row (spam_status 1 spam / 2 not spam, spam_confidence 0..1,
 * spam_reason as SpamReasonLabels shows it) and the stat_* counters, moves spam to the account's
 * spam folder (auto_move_spam, marked read with move_mark_read), and hands a message that is not
 * spam on to the alert path (tray notification, popup, the alert's sound).
 */
class AlertManager(
    context: Context,
    /** The scanned account's row; null for an SMS. */
    private val account: ContentValues?,
    private val profileName: String?,
    /** What asks for the scan: 0 a mail account, 1 an SMS (as the message's alert type). */
    private val senderId: Int
) {

    /**
     * One incoming message, as the alert rules see it. The SMS (SmsReceiver.SmsTrigger) and the
     * e-mail of an account scan (AccountThread) implement it.
     */
    interface MatchCallback {
        /** Whom a reply goes to: the sender's (reply-to) address, or the SMS sender's number. */
        fun getRecipient(): String?

        /** The sender's display name, or null. */
        fun getSenderName(): String?

        /** The sender's e-mail address; for an SMS the sender's contact name. */
        fun getSenderAddress(): String?

        /** The subject to show (may be replaced by setSubject); null for an SMS. */
        fun getSubject(): String?

        fun setSubject(_subject: String?)

        /** The Exchange connection that the message came through, or null. */
        fun getAlertSound(): EwsDriver?

        fun getAccountId(): Int

        /** The server's message, while its folder is open; null for an SMS. */
        fun getMessage(): Message?

        fun setMessage(message: Message)

        /** The Message-ID header, or null. */
        fun getMessageId(): String?

        /** Tells the message that it now lies in that folder of the server (it was moved). */
        fun setFolderName(name: String?)

        /** 0 for an e-mail, 1 for an SMS. */
        fun getAlertType(): Int

        fun setTag(tag: String?)

        /** The e-mail's change key, or for an SMS the package of the SMS app (pref sms_package_name). */
        fun getChangeKey(): String?

        /** Called once the message has been judged and its row written: it is not scanned again. */
        fun markProcessed(key: String?)

        /** The verdict written for the message: its spam_status (1 spam, 2 not spam). */
        fun setResult(result: Int)

        /** Whether the sender is one of the device's contacts. */
        fun isUnread(): Boolean

        /** Whether the sender is a starred contact. */
        fun isStarred(): Boolean

        /** Whether the text occurs in the message (subject or text), ignoring case. */
        fun matchesAny(text: String?): Boolean

        /** For an e-mail whether it lies in that folder; for an SMS whether it comes from that number. */
        fun matchesFolder(folderId: String?): Boolean

        fun getBodyPreview(subjectFirst: Boolean): String?

        /** Whether any of the comma separated texts occurs in the message's recipients. */
        fun matchesText(texts: String?): Boolean

        /** The message's text (plain text, or the HTML part without its tags); null for an SMS. */
        fun getBodyText(): String?

        fun hasAttachments(): Boolean

        /** Whether the sender (address or name) holds the identifier, ignoring case. */
        fun matchesHeader(identifier: String?): Boolean

        /** Whether a copy (Cc) recipient holds the identifier, ignoring case. */
        fun matchesCc(identifier: String?): Boolean

        /** Whether the sender's address is of that domain. */
        fun matchesDomain(domain: String?): Boolean

        /** Whether a direct (To) recipient holds the identifier, ignoring case. */
        fun matchesRecipient(identifier: String?): Boolean

        /** Drops what the message holds; it is not used afterwards. */
        fun clear()

        /** The subject as it arrived; for an SMS its text. */
        fun getOriginalSubject(): String
    }

    /** The decision on one message. */
    private class Verdict(val status: Int, val reason: Int, val confidence: Double) {
        val isSpam: Boolean
            get() = status == STATUS_SPAM
    }

    private val context: Context = context.applicationContext
    private val prefs: SharedPreferences = PrefsProvider.getPrefs(this.context)

    /**
     * The enabled alert rows of the profile, in firing order, while open; the profile's default
     * alert (type 1, which AlertOrderFragment leaves out of the order) comes after the others.
     */
    private val alerts = ArrayList<ContentValues>()

    /** Each alert's triggers (by its _id): kind, as the trigger dialogs give it, and value. */
    private val triggers = HashMap<String, List<Pair<Int, String?>>>()

    /** What the user has trained, while open. */
    private var model = SpamModel()

    private var whitelist: List<String> = emptyList()
    private var blacklist: List<String> = emptyList()
    private var phrases: List<String> = emptyList()

    /**
     * Reads the enabled alerts of the profile named profileName (of the active profile when no
     * profile row has that name: the default alerts are made under the active profile's id), the
     * white- and blacklist and the trained rows.
     */
    fun open() {
        alerts.clear()
        val profileId = findProfileId() ?: prefs.getInt("active_profile_id", 1).toString()
        context.contentResolver.query(AlertUris.getAlertTableUri(), null, "profile_id=? AND enabled=1",
            arrayOf(profileId), "type=1, fireOrder ASC")?.use { c ->
            while (c.moveToNext()) {
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(c, values)
                alerts.add(values)
            }
        }
        triggers.clear()
        for (alert in alerts) {
            val id = alert.getAsString("_id")
            val list = ArrayList<Pair<Int, String?>>()
            context.contentResolver.query(AlertUris.getTriggerTableUri(), arrayOf("triggerType", "triggerValue"),
                "alert_id=?", arrayOf(id), "fireOrder ASC")?.use { c ->
                while (c.moveToNext()) list.add(Pair(c.getInt(0), c.getString(1)))
            }
            triggers[id] = list
        }
        whitelist = readAddresses(AlertUris.getWhitelistTableUri())
        blacklist = readAddresses(AlertUris.getBlacklistTableUri())
        phrases = context.resources.getStringArray(R.array.spam_phrases).map { it.lowercase(Locale.ROOT) }
        model = SpamModel.load(context)
    }

    /** Judges the message, writes its row and counters, and moves it or hands it on. */
    fun scan(message: MatchCallback?) {
        if (message == null) {
            Logger.warn(TAG, "nothing to scan (" + profileName + ", sender " + senderId + ")")
            return
        }
        val verdict = judge(message)
        val sender = senderDisplay(message)
        val subject = message.getSubject() ?: message.getOriginalSubject()
        // read before a move: a moved message can't be read any more
        val row = rowValues(message, verdict, sender, subject)
        if (verdict.isSpam && prefs.getBoolean("auto_move_spam", true)) {
            moveToSpamFolder(message)?.let { row.put("folder", it) }
        }
        val rowId = context.contentResolver.insert(AlertUris.getNotificationTableUri(), row)
            ?.lastPathSegment?.toIntOrNull() ?: -1
        countStats(verdict)
        message.setResult(verdict.status)
        message.markProcessed(row.getAsString("msgId"))
        Logger.info(TAG, "message from " + sender + ": " + (if (verdict.isSpam) "spam" else "not spam") +
            " (reason " + verdict.reason + ", confidence " + verdict.confidence + ")")
        if (!verdict.isSpam) {
            handOn(message, rowId, sender, subject)
        }
    }

    fun close() {
        alerts.clear()
        triggers.clear()
        model = SpamModel()
    }

    private fun judge(message: MatchCallback): Verdict {
        val type = message.getAlertType()
        val address = if (type == 1) message.getRecipient() else message.getSenderAddress() ?: message.getRecipient()
        if (isListed(whitelist, address, type) || message.isStarred() || message.isUnread()) {
            return Verdict(STATUS_NOT_SPAM, REASON_WHITELIST, 0.0)
        }
        if (isListed(blacklist, address, type)) {
            return Verdict(STATUS_SPAM, REASON_BLACKLIST, 1.0)
        }
        val subject = message.getSubject() ?: message.getOriginalSubject()
        val text = subject + "\n" + (message.getBodyText() ?: "")
        if (isBlockedScript(text)) {
            return Verdict(STATUS_SPAM, REASON_LANGUAGE, 1.0)
        }
        if (prefs.getBoolean("spam_block_attachments", false) && message.hasAttachments()) {
            return Verdict(STATUS_SPAM, REASON_ATTACHMENT, 1.0)
        }
        if (prefs.getBoolean("spam_spam_phrases", false) &&
            countPhrases(text) > prefs.getInt("spam_spam_sensitivity", 1)) {
            return Verdict(STATUS_SPAM, REASON_SPAM_PHRASES, 1.0)
        }
        val score = model.score(SpamModel.tokens(address, message.getSenderName(), subject, message.getBodyText()))
        if (model.isTrained() && score * 100.0 >= prefs.getInt("spam_confidence", 90)) {
            return Verdict(STATUS_SPAM, REASON_CONFIDENCE, score)
        }
        return Verdict(STATUS_NOT_SPAM, REASON_NONE, score)
    }

    /**
     * Whether the address is on the list: an entry with '@' names one address, any other entry a
     * domain (which also covers its subdomains). For an SMS an entry that is a number matches the
     * same phone number.
     */
    private fun isListed(list: List<String>, address: String?, type: Int): Boolean {
        if (address.isNullOrBlank()) {
            return false
        }
        val sender = address.trim().lowercase(Locale.ROOT)
        val domain = sender.substringAfterLast('@', "")
        for (entry in list) {
            if (entry.contains('@') && !entry.startsWith("@")) {
                if (entry == sender) return true
            } else if (type == 1 && entry.any { it.isDigit() } && entry.none { it.isLetter() }) {
                if (ActivityIntents.phoneNumbersMatch(entry, address)) return true
            } else {
                val entryDomain = entry.removePrefix("@")
                if (domain.isNotEmpty() && (domain == entryDomain || domain.endsWith(".$entryDomain"))) return true
            }
        }
        return false
    }

    /** Whether a blocked script makes up at least SCRIPT_SHARE of the text's letters. */
    private fun isBlockedScript(text: String): Boolean {
        val blocked = HashSet<Character.UnicodeScript>()
        if (prefs.getBoolean("spam_block_han", false)) {
            blocked.addAll(listOf(Character.UnicodeScript.HAN, Character.UnicodeScript.HIRAGANA,
                Character.UnicodeScript.KATAKANA, Character.UnicodeScript.HANGUL))
        }
        if (prefs.getBoolean("spam_block_cyrillic", false)) {
            blocked.add(Character.UnicodeScript.CYRILLIC)
        }
        if (prefs.getBoolean("spam_block_arabic", false)) {
            blocked.add(Character.UnicodeScript.ARABIC)
        }
        if (blocked.isEmpty()) {
            return false
        }
        var letters = 0
        var inBlocked = 0
        var i = 0
        while (i < text.length) {
            val cp = text.codePointAt(i)
            if (Character.isLetter(cp)) {
                letters++
                if (Character.UnicodeScript.of(cp) in blocked) inBlocked++
            }
            i += Character.charCount(cp)
        }
        return letters > 0 && inBlocked >= letters * SCRIPT_SHARE
    }

    private fun countPhrases(text: String): Int {
        val lower = text.lowercase(Locale.ROOT)
        return phrases.count { lower.contains(it) }
    }

    private fun senderDisplay(message: MatchCallback): String {
        return listOf(message.getSenderName(), message.getSenderAddress(), message.getRecipient())
            .firstOrNull { !it.isNullOrBlank() } ?: context.getString(R.string.unknown_sender)
    }

    /**
     * Moves the message to the account's spam folder (column spamFolderName) on its server, marked
     * read first when move_mark_read is on. Returns the folder it now lies in, or null when it was
     * not moved (no spam folder set or found, no server message, a server error).
     */
    private fun moveToSpamFolder(message: MatchCallback): String? {
        val mail = message.getMessage() ?: return null
        val spamFolder = account?.getAsString("spamFolderName")
        if (spamFolder.isNullOrEmpty()) {
            Logger.info(TAG, "spam not moved: the account has no spam folder")
            return null
        }
        val folder = mail.folder ?: return null
        if (folder.fullName == spamFolder) {
            return null
        }
        return try {
            val target = folder.store.getFolder(spamFolder)
            if (!target.exists()) {
                Logger.warn(TAG, "spam not moved: no folder $spamFolder on the server")
                return null
            }
            if (prefs.getBoolean("move_mark_read", true)) {
                mail.setFlag(Flags.Flag.SEEN, true)
            }
            move(folder, mail, target)
            message.setFolderName(spamFolder)
            spamFolder
        } catch (e: MessagingException) {
            Logger.warn(TAG, "spam not moved to $spamFolder: " + e.message)
            null
        }
    }

    /** IMAP MOVE where the server has it, else a copy and the original deleted (expunged on close). */
    private fun move(folder: Folder, mail: Message, target: Folder) {
        val store = folder.store
        if (folder is com.sun.mail.imap.IMAPFolder && store is com.sun.mail.imap.IMAPStore && store.hasCapability("MOVE")) {
            folder.moveMessages(arrayOf(mail), target)
        } else {
            folder.copyMessages(arrayOf(mail), target)
            mail.setFlag(Flags.Flag.DELETED, true)
        }
    }

    /** The notification row of the message. */
    private fun rowValues(message: MatchCallback, verdict: Verdict, sender: String, subject: String): ContentValues {
        val body = message.getBodyText() ?: (if (message.getAlertType() == 1) message.getOriginalSubject() else null)
        val values = ContentValues()
        values.put("type", message.getAlertType())
        values.put("accountId", message.getAccountId())
        values.put("replyTo", message.getRecipient())
        values.put("senderName", sender)
        values.put("msgId", message.getMessageId())
        values.put("folder", message.getMessage()?.folder?.fullName)
        values.put("changeKey", message.getChangeKey())
        values.put("profileName", profileName)
        values.put("data2", encrypt(sender))
        values.put("data4", encrypt(subject))
        values.put("data3", encrypt(body))
        values.put("body", encrypt(body))
        values.put("date", System.currentTimeMillis())
        values.put("spam_status", verdict.status)
        values.put("spam_confidence", verdict.confidence)
        values.put("spam_reason", verdict.reason)
        return values
    }

    private fun encrypt(text: String?): String? = Crypto.encrypt(context, TEXT_KEY, text)

    /** The counters of the stats screen (StatsFragment). */
    private fun countStats(verdict: Verdict) {
        synchronized(STATS_LOCK) {
            val editor = prefs.edit()
            increment(editor, "stat_emails_checked")
            if (verdict.isSpam) {
                increment(editor, "stat_spam_filtered")
            }
            if (verdict.reason == REASON_CONFIDENCE) {
                increment(editor, "stat_auto_detected")
            } else if (verdict.reason == REASON_BLACKLIST) {
                increment(editor, "stat_blacklisted")
            }
            editor.commit()
        }
    }

    private fun increment(editor: SharedPreferences.Editor, key: String) {
        editor.putInt(key, prefs.getInt(key, 0) + 1)
    }

    /**
     * The ordinary new-message alert of a message that is not spam, with the profile's first alert
     * (in fireOrder) for its message type whose triggers match it: the tray notification, the popup
     * and the alert's sound, each as the settings (or the alert, when it overrides them) ask.
     */
    private fun handOn(message: MatchCallback, rowId: Int, sender: String, subject: String) {
        if (!prefs.getBoolean("alerts_enabled", true)) {
            return
        }
        val type = message.getAlertType()
        val alert = alerts.firstOrNull { (it.getAsInteger("messageType") ?: 0) == type && matches(it, message) }
        try {
            // the alert path: tray notification, popup, sound and repeats
            ActivityIntents.showNotification(context, rowId, alert, sender, subject, message.getBodyPreview(false))
        } catch (e: Exception) {
            Logger.warn(TAG, "new-message alert not given: " + e.message)
        }
    }

    /**
     * Whether the message matches the alert's triggers: one of them (trigger_mode 0) or all of them
     * (trigger_mode 1, the editor's row_trigger_mode). An alert without triggers matches every message.
     */
    private fun matches(alert: ContentValues, message: MatchCallback): Boolean {
        val list = triggers[alert.getAsString("_id")].orEmpty()
        if (list.isEmpty()) return true
        return if (alert.getAsInteger("trigger_mode") == 1) {
            list.all { matches(it.first, it.second, message) }
        } else {
            list.any { matches(it.first, it.second, message) }
        }
    }

    /** One trigger, by its kind as TriggerDialogFragment and SmsTriggerDialog give it. */
    private fun matches(kind: Int, value: String?, message: MatchCallback): Boolean = when (kind) {
        0 -> message.matchesDomain(value)
        1 -> message.matchesCc(value)
        2 -> message.matchesHeader(value)
        4 -> message.matchesText(value)
        6 -> message.hasAttachments()
        7 -> message.matchesFolder(value)
        9 -> message.isUnread()
        11 -> message.isStarred()
        // 3 subject, 5 custom, 8 SMS text, 10 message text
        else -> message.matchesAny(value)
    }

    private fun readAddresses(table: android.net.Uri): List<String> {
        val list = ArrayList<String>()
        context.contentResolver.query(table, arrayOf("email_address"), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                val entry = c.getString(0)?.trim()?.lowercase(Locale.ROOT)
                if (!entry.isNullOrEmpty()) list.add(entry)
            }
        }
        return list
    }

    private fun findProfileId(): String? {
        context.contentResolver.query(AlertUris.getProfileTableUri(), arrayOf("_id"), "name=?",
            arrayOf(profileName ?: ""), null)?.use { c ->
            if (c.moveToFirst()) {
                return c.getString(0)
            }
        }
        return null
    }

    /**
     * The spam score learned from the trained rows: for each word (and the sender's address and
     * domain) the share of spam and of good messages holding it; the most telling words of a
     * message are combined into the probability that it is spam (0..1).
     */
    private class SpamModel(
        private val spamCounts: Map<String, Int> = emptyMap(),
        private val hamCounts: Map<String, Int> = emptyMap(),
        private val spamRows: Int = 0,
        private val hamRows: Int = 0
    ) {
        /** Whether any spam has been trained; without it there is no score. */
        fun isTrained(): Boolean = spamRows > 0

        fun score(tokens: Set<String>): Double {
            if (!isTrained()) {
                return 0.0
            }
            val probabilities = ArrayList<Double>()
            for (token in tokens) {
                val spam = spamCounts[token] ?: 0
                val ham = hamCounts[token] ?: 0
                if (spam + ham == 0) continue
                val inSpam = spam.toDouble() / spamRows
                val inHam = if (hamRows == 0) 0.0 else ham.toDouble() / hamRows
                probabilities.add((inSpam / (inSpam + inHam)).coerceIn(0.01, 0.99))
            }
            if (probabilities.isEmpty()) {
                return 0.0
            }
            var logSpam = 0.0
            var logHam = 0.0
            for (p in probabilities.sortedByDescending { abs(it - 0.5) }.take(TELLING_WORDS)) {
                logSpam += ln(p)
                logHam += ln(1.0 - p)
            }
            return 1.0 / (1.0 + exp(logHam - logSpam))
        }

        companion object {
            fun load(context: Context): SpamModel {
                val spam = HashMap<String, Int>()
                val ham = HashMap<String, Int>()
                var spamRows = 0
                var hamRows = 0
                context.contentResolver.query(AlertUris.getNotificationTableUri(),
                    arrayOf("spam_status", "replyTo", "senderName", "data4", "data3"),
                    "spam_status=? OR spam_status=?", arrayOf(STATUS_TRAINED_SPAM.toString(), STATUS_TRAINED_NOT_SPAM.toString()),
                    null)?.use { c ->
                    while (c.moveToNext()) {
                        val tokens = tokens(c.getString(1), c.getString(2), decrypt(context, c.getString(3)),
                            decrypt(context, c.getString(4)))
                        val counts = if (c.getInt(0) == STATUS_TRAINED_SPAM) {
                            spamRows++
                            spam
                        } else {
                            hamRows++
                            ham
                        }
                        for (token in tokens) {
                            counts[token] = (counts[token] ?: 0) + 1
                        }
                    }
                }
                return SpamModel(spam, ham, spamRows, hamRows)
            }

            private fun decrypt(context: Context, text: String?): String? =
                try {
                    Crypto.decrypt(context, TEXT_KEY, text)
                } catch (e: IllegalArgumentException) {
                    null
                }

            /** The words of a message that the model counts, each once. */
            fun tokens(address: String?, senderName: String?, subject: String?, body: String?): Set<String> {
                val tokens = HashSet<String>()
                if (!address.isNullOrBlank()) {
                    val sender = address.trim().lowercase(Locale.ROOT)
                    tokens.add("from:$sender")
                    if (sender.contains('@')) tokens.add("domain:" + sender.substringAfterLast('@'))
                }
                val text = listOf(senderName, subject, body?.take(BODY_CHARS)).filterNotNull().joinToString(" ")
                for (word in text.lowercase(Locale.ROOT).split(Regex("[^\\p{L}\\p{Nd}]+"))) {
                    if (word.length in 3..24) tokens.add(word)
                }
                return tokens
            }
        }
    }

    companion object {
        private val TAG = AlertManager::class.java.name

        /** The key of the texts of the notification rows (read by HistoryFragment and PebbleManager). */
        const val TEXT_KEY = "alrt_lg_snd_40_drellf_gl_4a1_5b2_90a_"

        /** spam_status: as the filter judged the message, and as the user trained it. */
        const val STATUS_SPAM = 1
        const val STATUS_NOT_SPAM = 2
        const val STATUS_TRAINED_SPAM = 4
        const val STATUS_TRAINED_NOT_SPAM = 8

        /** spam_reason, as AlertUris.SpamStore.SpamReasonLabels names them. */
        const val REASON_NONE = 0
        const val REASON_CONFIDENCE = 1
        const val REASON_BLACKLIST = 2
        const val REASON_SPAM_PHRASES = 3
        const val REASON_LANGUAGE = 4
        const val REASON_ATTACHMENT = 5
        const val REASON_WHITELIST = 6

        /** The share of a text's letters in a blocked script that makes it written in that script. */
        private const val SCRIPT_SHARE = 0.3

        /** How many of a message's words the score combines. */
        private const val TELLING_WORDS = 15

        /** How much of a message's text the score reads. */
        private const val BODY_CHARS = 4000

        private val STATS_LOCK = Any()
    }
}
