/*
 * Turns incoming SMS and WAP-push MMS broadcasts into one ACTION_NEW_SMS broadcast per sender,
 * addressed to MailAppServiceStarter with "number" and "text" extras. SMS go through
 * parseMessages. MMS go through handleMms, which sends the subject as the text. handleMessage is a
 * separate entry point: it checks the alert, snooze and SMS preferences and wraps a number and
 * text in SmsTrigger. It then runs an AlertManager scan with that trigger. SmsTrigger answers the
 * scan's questions: text through matchesAny, number through matchesFolder, contacts through
 * isUnread and isStarred, and false for the mail-only checks.
 */
package app.alert

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.telephony.SmsMessage
import android.text.TextUtils
import android.util.Log
import app.alerts.provider.AlertUris
import app.backup.ActivityIntents
import app.backup.AppConstants
import app.doze.ContactMatcher
import app.doze.SnoozeManager
import ews.EwsDriver
import logging.Logger
import app.prefs.PrefsProvider
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter
import java.util.Arrays
import java.util.Locale
import javax.mail.Message

class SmsReceiver : BroadcastReceiver() {
    companion object {
        private val TAG: String = SmsReceiver::class.java.name

        /**
         * Joins the PDUs of one broadcast by sender in arrival order, so a multipart text arrives
         * as one string: PDUs from sender X with bodies "Hel" and "lo" give {X="Hello"}.
         * LinkedHashMap keeps senders in the order first seen.
         */
        private fun parseMessages(intent: Intent): Map<String?, String?> {
            val messages: MutableMap<String?, String?> = LinkedHashMap<String?, String?>()
            val bundle = intent.getExtras()

            // An empty map makes handleSms send no broadcast.
            if (bundle == null || !bundle.containsKey("pdus")) {
                return messages // Return empty map if no messages are found
            }

            val pudsObject = bundle.get("pdus")
            // The safe cast yields null for any other type, which also ends in an empty map.
            val pdus = pudsObject as? Array<Any?>
            val format = bundle.getString("format")

            if (pdus != null) {
                for (pdu in pdus) {
                    // Create an SmsMessage object from the PDU

                    val sms: SmsMessage

                    // From Android 6 the format extra is passed so the PDU is decoded with the
                    // right encoding.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        sms = SmsMessage.createFromPdu(pdu as ByteArray, format)
                    } else {
                        sms = SmsMessage.createFromPdu(pdu as ByteArray)
                    }

                    // Get the sender's phone number and the SMS message body
                    val sender = if (sms.getOriginatingAddress() != null) sms.getOriginatingAddress() else "Unknown"
                    val body = if (sms.getMessageBody() != null) sms.getMessageBody() else ""

                    // If the sender is already in the map, append the new message body to the existing one
                    if (messages.containsKey(sender)) {
                        messages.put(sender, messages.get(sender) + body)
                    } else {
                        // Otherwise, add the sender and message body to the map
                        messages.put(sender, body)
                    }
                }
            }

            // Log the parsed messages
            for (entry in messages.entries) {
                Log.d("RetrieveMessages", "Sender: " + entry.key + ", Message: " + entry.value)
            }

            return messages
        }
    }

    /**
     * Pulls a sender number from the raw "data" bytes and a subject from "subject". It then sends
     * the same broadcast as an SMS, so the service cannot tell the two apart.
     */
    private fun handleMms(context: Context, extras: Bundle?) {
        Log.d(TAG, "Extras " + extras)

        if (extras == null) {
            Logger.info(TAG, "MMS has not data")
            return
        }
        var number: String = ""
        if (extras.containsKey("data")) {
            // phone number and subject are included in the WAP_PUSH stream
            val buffer = extras.getByteArray("data")

            Log.d(TAG, "buffer " + Arrays.toString(buffer))

            number = extractPhoneNumber(buffer!!)

            Log.d(TAG, "MMS phone number: " + number)
        }

        var subject: String = ""

        if (extras.containsKey("subject")) {
            val buffer = extras.getByteArray("subject")

            if (buffer != null) {
                subject = String(buffer, Charsets.UTF_8)
            }
            Log.d(TAG, "MMS Subject " + subject)
        }
        // A missing or empty subject falls back to the localized string, so "text" is never empty
        // for MMS.
        if (TextUtils.isEmpty(subject)) {
            // No subject present
            subject = context.getString(R.string.new_mms_arrived)
        }

        // These two extras are only logged and play no part in the result.
        if (extras.containsKey("transactionId")) {
            Log.d(TAG, "transactionId " + extras.getInt("transactionId"))
        }
        if (extras.containsKey("pduType")) {
            Log.d(TAG, "pduType " + extras.getInt("pduType"))
        }

        val serviceIntent = Intent(AppConstants.ACTION_NEW_SMS)
        serviceIntent.setComponent(ComponentName(context, MailAppServiceStarter::class.java))
        serviceIntent.putExtra("number", number)
        serviceIntent.putExtra("text", subject)
        context.sendBroadcast(serviceIntent)
    }

    /**
     * Reloaded at the start of handleSms and handleMessage, so no value carries over between
     * calls.
     */
    private var preferences: SharedPreferences? = null


    /**
     * True only while handleMessage runs; the finally block resets it on every exit path, early
     * returns included.
     */
    private var handling = false

    private fun handleSms(context: Context, intent: Intent) {
        preferences = PrefsProvider.getPreferences(context)

        var msgs: Map<String?, String?>
        try {
            msgs = parseMessages(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        Log.d(TAG, "handleSms: msg keys are " + msgs.keys)

        for (entry in msgs.entries) {
            val senderNum = entry.key
            val message = entry.value

            Log.d("RetrieveMessages", "Sender: " + senderNum + ", Message: " + message)

            // Prepare the broadcast intent
            val serviceIntent = Intent(AppConstants.ACTION_NEW_SMS)
            serviceIntent.setComponent(
                ComponentName(
                    context,
                    MailAppServiceStarter::class.java
                )
            )
            serviceIntent.putExtra("number", senderNum)
            serviceIntent.putExtra("text", message)
            context.sendBroadcast(serviceIntent)
        }
    }

    // The number sits in the 15 characters before "/TYPE", starting at its "+"
    private fun extractPhoneNumber(buffer: ByteArray): String {
        var mms = String(buffer, Charsets.UTF_8)

        val n1 = mms.indexOf("/TYPE")

        if (n1 > 0) {
            val n2 = n1 - 15
            if (n2 > 0) {
                mms = mms.substring(n2, n1)
                val plus = mms.indexOf("+")
                if (plus > 0) {
                    mms = mms.substring(plus)
                    Log.d(TAG, "Mobile Number: " + mms)
                }
                return mms
            }
        }
        return ""
    }

    @Synchronized
    fun handleMessage(context: Context, senderMobileNumber: String?, emailSubject: String?) {
        handling = true
        try {
            Log.d(TAG, "handleMessage: starting")
            preferences = PrefsProvider.getPreferences(context)

            // Alerts default to on; the SMS switch below defaults to off, so both must allow
            // processing before any scan.
            if (!preferences!!.getBoolean("alerts_enabled", true)) {
                Logger.debug(TAG, "New SMS: Alert processing off")
                return
            }

            if (SnoozeManager.isSnoozed(context)) {
                Logger.info(TAG, "Alerts snoozed")
                return
            }

            if (preferences!!.getBoolean("sms", false)) {
                Logger.info(TAG, "New SMS: preparing to scan")
                // The profile ID is stored as an int but looked up as a string; 1 is used when no
                // profile was chosen.
                val profileID = preferences!!.getInt("active_profile_id", 1).toString()
                val profileName =
                    AlertUris.ProfileStore.getProfileName(context, profileID)

                Log.d(TAG, "handleMessage: profileID = " + profileID + " --- profileName = " + profileName)

                // Create the senderName as null
                val senderName: String? = null

                // A trigger is only built when there is message text
                val smsTrigger = if (emailSubject != null) {
                    SmsTrigger(context, senderMobileNumber, emailSubject, senderName)
                } else {
                    null
                }
                Log.d(TAG, "handleMessage: " + senderMobileNumber + " , " + emailSubject)
                Log.d(TAG, "handleMessage: " + smsTrigger?.getOriginalSubject())

                val senderId = 1

                val alertManager = AlertManager(context, null, profileName, senderId)

                Log.d(TAG, "handleMessage: 2")

                alertManager.open()
                // A scan failure is caught here so that close still runs. The outer catch handles
                // failures in the preference reads, profile lookup, trigger construction,
                // AlertManager creation and open.
                try {
                    Log.d(TAG, "handleMessage: Preparing to scan with AlertManager")
                    alertManager.scan(smsTrigger)
                    Log.d(TAG, "handleMessage: Scan completed successfully")
                } catch (e: Exception) {
                    Log.e(TAG, "AlertManager.scan failed: " + e.localizedMessage, e)

                    /**
                     * Additional Logging: If the exception occurs, log details of the input data.
                     */
                    Log.d(
                        TAG,
                        "SmsMatchCallback Details: phoneNumber=" + smsTrigger?.getPhoneNumber() +
                                ", subject=" + smsTrigger?.getOriginalSubject()
                    )
                }
                Logger.info(TAG, "New SMS: Finished Scan")

                alertManager.close()
            } else {
                Logger.debug(TAG, "New SMS: SMS processing off")
            }
        } catch (e: Exception) {
            Logger.error(TAG, "Exception occured: " + e.message)
        } finally {
            handling = false
        }
    }

    fun isHandling(): Boolean {
        return handling
    }

    /**
     * Only a WAP push carrying the MMS MIME type takes the MMS path; every other action is parsed
     * as SMS PDUs.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val strAction = intent.getAction()
        val type = intent.getType()

        if (strAction == "android.provider.Telephony.WAP_PUSH_RECEIVED" && type == "application/vnd.wap.mms-message") {
            Logger.info(TAG, "MMS received")
            val extras = intent.getExtras()
            handleMms(context, extras)
        } else {
            Logger.info(TAG, "SMS received")
            handleSms(context, intent)
        }
    }

    /**
     * Adapts one SMS to AlertManager.MatchCallback: phoneNumber holds the sender, subject holds
     * the message text and label the sender name. The mail-only members return null or 0 or do
     * nothing.
     */
    private inner class SmsTrigger(
        context: Context,
        private var phoneNumber: String?,
        private var subject: String,
        private val label: String? = null
    ) : AlertManager.MatchCallback {
        /**
         * Filled once in init from the contacts lookup and returned as the sender address.
         */
        private var contactName: String? = null
        private var packageName: String? = null
        private var appContext: Context? = null  // Store the Context

        fun getPhoneNumber(): String? {
            return phoneNumber
        }

        fun setPhoneNumber(phoneNumber: String?) {
            this.phoneNumber = phoneNumber
        }

        fun setContactName(contactName: String?) {
            this.contactName = contactName
        }

        fun setSubject2(subject: String) {
            this.subject = subject
        }

        override fun getRecipient(): String? {
            return getPhoneNumber()
        }

        override fun getSenderName(): String? {
            return this.label
        }

        /**
         * Returns the contact name rather than the number; the number is exposed through
         * getRecipient.
         */
        override fun getSenderAddress(): String? {
            return this.contactName
        }

        /**
         * The text is exposed through getOriginalSubject and getBodyPreview instead.
         */
        override fun getSubject(): String? {
            return null
        }

        override fun setSubject(_subject: String?) {}

        override fun getAlertSound(): EwsDriver? {
            return null
        }

        override fun getAccountId(): Int {
            return 0
        }

        override fun getMessage(): Message? {
            return null
        }

        override fun setMessage(message: Message) {}

        override fun getMessageId(): String? {
            return null
        }

        override fun setFolderName(name: String?) {}

        override fun getAlertType(): Int {
            return 1  // SMS alert type
        }

        override fun setTag(tag: String?) {}

        /**
         * Returns the sms_package_name preference read at construction.
         */
        override fun getChangeKey(): String? {
            return packageName
        }

        override fun markProcessed(key: String?) {}

        override fun setResult(result: Int) {}

        /**
         * A number containing "@" is looked up as a contact email, anything else as a phone
         * number; the result is whether the sender is a known contact.
         */
        override fun isUnread(): Boolean {
            Log.i(TAG, "onMatchContact (SMS): " + getPhoneNumber())
            if (getPhoneNumber() != null && getPhoneNumber()!!.contains("@")) {
                return ContactMatcher.matchesContactByEmail(appContext!!, getPhoneNumber())
            } else {
                return ContactMatcher.matchesContactByNumber(appContext!!, getPhoneNumber())
            }
        }

        override fun isStarred(): Boolean {
            Log.i(TAG, "onMatchContact (SMS): " + getPhoneNumber())
            if (getPhoneNumber() != null && getPhoneNumber()!!.contains("@")) {
                return ContactMatcher.matchesStarredByEmail(appContext!!, getPhoneNumber())
            } else {
                return ContactMatcher.matchesStarredByNumber(appContext!!, getPhoneNumber())
            }
        }

        /**
         * Matches when the message text contains the trigger text, ignoring case: trigger "alert"
         * matches "Server ALERT now". Two empty values match. An empty trigger against non-empty
         * text fails, as does a non-empty trigger against empty text. An exception counts as no
         * match.
         */
        override fun matchesAny(text: String?): Boolean {
            try {
                if (TextUtils.isEmpty(text) && TextUtils.isEmpty(getOriginalSubject())) {
                    Logger.info(TAG, "matched trigger: sms text (both empty)")
                    return true
                } else if (TextUtils.isEmpty(text)) {
                    return false // trigger isn't interested in an empty message body
                } else if (TextUtils.isEmpty(getOriginalSubject())) {
                    return false // an empty message never matches a non-empty trigger
                } else if (getOriginalSubject()
                        .lowercase(Locale.getDefault())
                        .contains(text!!.lowercase(Locale.getDefault()))
                ) {
                    Logger.info(TAG, "matched trigger: sms text")
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debug(TAG, "trigger not matched: body")
            return false
        }

        /**
         * Compares the trigger value with the sender number through
         * ActivityIntents.phoneNumbersMatch, using the same empty-value rules as matchesAny.
         */
        override fun matchesFolder(folderId: String?): Boolean {
            try {
                if (TextUtils.isEmpty(folderId) && TextUtils.isEmpty(getPhoneNumber())) {
                    Logger.info(TAG, "matched trigger: phone number (both empty)")
                    return true
                } else if (TextUtils.isEmpty(folderId)) {
                    return false // trigger isn't interested in an empty trigger
                } else if (TextUtils.isEmpty(getPhoneNumber())) {
                    return false // an empty number never matches a non-empty trigger
                } else if (ActivityIntents.phoneNumbersMatch(getPhoneNumber(), folderId) == true) {
                    Logger.info(TAG, "matched trigger: phone number")
                    return true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Logger.debug(TAG, "trigger not matched: phone number")
            return false
        }

        override fun getBodyPreview(subjectFirst: Boolean): String? {
            return getOriginalSubject()
        }

        /**
         * This and the next four checks never match an SMS; four of them log an error when asked.
         */
        override fun matchesText(texts: String?): Boolean {
            Logger.error(TAG, "Recipient trigger applied to SMS")
            return false
        }

        override fun getBodyText(): String? {
            return null
        }

        override fun hasAttachments(): Boolean {
            Logger.error(TAG, "Error priority trigger applied to SMS")
            return false
        }

        override fun matchesHeader(identifier: String?): Boolean {
            Logger.error(TAG, "Sender trigger applied to SMS")
            return false
        }

        override fun matchesCc(identifier: String?): Boolean {
            Logger.error(TAG, "Error account trigger applied to SMS")
            return false
        }

        override fun matchesDomain(domain: String?): Boolean {
            Logger.error(TAG, "Error domain trigger applied to SMS")
            return false
        }

        override fun matchesRecipient(identifier: String?): Boolean {
            return false
        }

        /**
         * The subject becomes "" rather than null because that field is a non-null String.
         */
        override fun clear() {
            setPhoneNumber(null)
            setSubject2("")
            setContactName(null)
            packageName = null

            // Clear the context reference
            appContext = null
        }

        override fun getOriginalSubject(): String {
            return subject
        }

        /**
         * Runs once per trigger, so the contact name and package name reflect the moment the
         * trigger was built.
         */
        init {
            this.setContactName(ContactMatcher.findContactName(context, getPhoneNumber()))
            packageName =
                PrefsProvider.getPreferences(context).getString("sms_package_name", null)


            // Keep the application context for contact lookups
            appContext = context.getApplicationContext()
        }
    }
}
