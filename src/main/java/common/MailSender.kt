package common

import android.content.Context
import java.util.Date
import java.util.Properties
import javax.mail.Message
import javax.mail.MessagingException
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeMessage
import logging.Logger

/**
 * Sends mail over SMTP (javax.mail): the account editor's check of an account's sending settings.
 */
object MailSender {
    private val TAG = MailSender::class.java.name

    /**
     * Sends subject and body from `from` (the user name when null) to `to` through smtpHost at
     * smtpPort (empty: 587 with TLS, else 25; 465 means SSL from the start), with STARTTLS when
     * useTls, logging in with user and password when a password is given. Network I/O: call it off
     * the main thread. Throws MessagingException when the server refuses or can't be reached.
     */
    @JvmStatic
    @Throws(MessagingException::class)
    fun sendVerification(
        context: Context,
        type: Int,
        smtpHost: String,
        smtpPort: String,
        useTls: Boolean,
        user: String,
        password: String?,
        from: String?,
        to: String,
        subject: String,
        body: String
    ) {
        val port = smtpPort.trim().toIntOrNull()?.takeIf { it > 0 } ?: if (useTls) 587 else 25
        val props = Properties()
        props["mail.smtp.host"] = smtpHost
        props["mail.smtp.port"] = port.toString()
        props["mail.smtp.connectiontimeout"] = "30000"
        props["mail.smtp.timeout"] = "30000"
        props["mail.smtp.ssl.checkserveridentity"] = "true"
        if (port == 465) {
            props["mail.smtp.ssl.enable"] = "true"
        } else if (useTls) {
            props["mail.smtp.starttls.enable"] = "true"
            props["mail.smtp.starttls.required"] = "true"
        }
        val auth = !password.isNullOrEmpty()
        props["mail.smtp.auth"] = auth.toString()
        Logger.info(TAG, "Sending a test mail for account type $type through $smtpHost:$port (" + context.packageName + ")")
        val message = MimeMessage(Session.getInstance(props))
        message.setFrom(InternetAddress(if (from.isNullOrEmpty()) user else from))
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to))
        message.setSubject(subject, "UTF-8")
        message.setText(body, "UTF-8")
        message.sentDate = Date()
        if (auth) {
            Transport.send(message, user, password)
        } else {
            Transport.send(message)
        }
    }
}
