package app.alert

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import app.alerts.provider.AlertUris
import ews.EwsDriver
import javax.mail.Message

/**
 * Decides on one incoming message (an e-mail of an account, or an SMS) against the alerts of a
 * profile: open() reads the profile's enabled alerts, scan() runs them over a message presented as
 * a MatchCallback, close() drops them.
 *
 * The decision itself (trigger and schedule matching, the spam decision, firing the alert) is the
 * mail scan engine, which is not written yet: scan() refuses until it is.
 */
class AlertManager(
    context: Context,
    /** The scanned account's row; null for an SMS. */
    private val account: ContentValues?,
    private val profileName: String?,
    private val senderId: Int
) {

    /** One incoming message, as the alert rules see it. */
    interface MatchCallback {
        fun getRecipient(): String?

        fun getSenderName(): String?

        fun getSenderAddress(): String?

        fun getSubject(): String?

        fun setSubject(_subject: String?)

        fun getAlertSound(): EwsDriver?

        fun getAccountId(): Int

        fun getMessage(): Message?

        fun setMessage(message: Message)

        fun getMessageId(): String?

        fun setFolderName(name: String?)

        /** 0 for an e-mail, 1 for an SMS. */
        fun getAlertType(): Int

        fun setTag(tag: String?)

        fun getChangeKey(): String?

        fun markProcessed(key: String?)

        fun setResult(result: Int)

        fun isUnread(): Boolean

        fun isStarred(): Boolean

        fun matchesAny(text: String?): Boolean

        fun matchesFolder(folderId: String?): Boolean

        fun getBodyPreview(subjectFirst: Boolean): String?

        fun matchesText(texts: String?): Boolean

        fun getBodyText(): String?

        fun hasAttachments(): Boolean

        fun matchesHeader(identifier: String?): Boolean

        fun matchesCc(identifier: String?): Boolean

        fun matchesDomain(domain: String?): Boolean

        fun matchesRecipient(identifier: String?): Boolean

        fun clear()

        fun getOriginalSubject(): String
    }

    private val context: Context = context.applicationContext

    /** The enabled alert rows of the profile, in firing order, while open. */
    private val alerts = ArrayList<ContentValues>()

    /** Reads the enabled alerts of the profile named profileName. */
    fun open() {
        alerts.clear()
        val profileId = findProfileId() ?: return
        context.contentResolver.query(AlertUris.getAlertTableUri(), null, "profile_id=? AND enabled=1",
            arrayOf(profileId), "fireOrder ASC")?.use { c ->
            while (c.moveToNext()) {
                val values = ContentValues()
                DatabaseUtils.cursorRowToContentValues(c, values)
                alerts.add(values)
            }
        }
    }

    /** Runs the profile's alerts over the message. Not written yet (the mail scan engine). */
    fun scan(message: MatchCallback?) {
        throw UnsupportedOperationException("the alert decision is not written yet (" + alerts.size +
            " alerts of profile " + profileName + ", sender " + senderId + ", account " +
            account?.getAsString("_id") + ")")
    }

    fun close() {
        alerts.clear()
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
}
