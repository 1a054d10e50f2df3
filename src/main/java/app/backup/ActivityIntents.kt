package app.backup

import android.content.BroadcastReceiver
import android.content.Context
import android.preference.PreferenceManager
import android.app.NotificationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.ActivityCompat
import app.alerts.provider.AlertUris
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.pelvofen.mailapplib.R
import com.pelvofen.mailapplib.service.mail.MailAppService
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter

/** The intents and checks that screens, services and the provider share. */
class ActivityIntents {
    companion object {
        /** A database left by an older install whose account types need remapping. */
        @JvmStatic
        fun isObsoleteDb(context: Context?): Boolean =
            context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("obsolete_db", false)

        @JvmStatic
        fun isObsoleteDbRepaired(context: Context?): Boolean =
            context != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("obsolete_db_repaired", false)

        /** A dialog with a title, a message and an OK button; it is shown before it is returned. */
        @JvmStatic
        fun showWarning(activity: Activity, title: String?, message: String?): AlertDialog {
            val dialog = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create()
            dialog.show()
            return dialog
        }

        /** Restarts the mail service (and its environment service) so it picks up changed settings. */
        @JvmStatic
        fun refreshAlerts(context: Context) = toStarter(context, AppConstants.ACTION_RESTART)

        /** Stops the mail service and its environment service. */
        @JvmStatic
        fun stopAlerts(context: Context) {
            context.stopService(Intent(context, MailAppService::class.java))
            stopEnvironmentService(context)
        }

        /** Starts the environment service (MailAppEnvService), unless it or alerts are off in the prefs. */
        @JvmStatic
        fun startEnvironmentService(context: Context) = toStarter(context, AppConstants.ACTION_ENSURE_ENV)

        /** Stops the environment service; the mail service keeps running. */
        @JvmStatic
        fun stopEnvironmentService(context: Context) = toStarter(context, AppConstants.ACTION_SHUTDOWN_ENV)

        /** Sends an action to MailAppServiceStarter, which hands it on to the services. */
        private fun toStarter(context: Context, action: String) =
            context.sendBroadcast(Intent(action).setClass(context, MailAppServiceStarter::class.java))

        /** The label of an installed app, or null when no app has that package name. */
        @JvmStatic
        fun getAppLabel(context: Context?, packageName: String?): String? {
            if (context == null || packageName.isNullOrEmpty()) return null
            val pm = context.packageManager
            return try {
                pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
        }

        /**
         * Every installed app, by label, after two choices that are not apps: "None" (no app, the
         * user is asked each time) and "Email Viewer" (the app's own viewer).
         */
        @JvmStatic
        fun getAllApps(context: Context): List<ResolveInfo> {
            val pm = context.packageManager
            val apps = pm.getInstalledApplications(0).map { app ->
                ResolveInfo().apply {
                    activityInfo = ActivityInfo().apply {
                        packageName = app.packageName
                        name = app.className ?: app.packageName
                        applicationInfo = app
                    }
                }
            }
            return listOf(choice("None"), choice("Email Viewer")) + sortedByLabel(context, apps)
        }

        /** The apps that have a launcher entry, by label. */
        @JvmStatic
        fun getLaunchableApps(context: Context): List<ResolveInfo> =
            appsFor(context, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))

        /** The e-mail apps (those that write to a mailto: address), by label, after "None" (the system's chooser). */
        @JvmStatic
        fun getEmailApps(context: Context): List<ResolveInfo> =
            listOf(choice("None")) + appsFor(context, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")))

        /** The SMS apps (those that write to an smsto: number), by label. */
        @JvmStatic
        fun getSmsApps(context: Context): List<ResolveInfo> =
            appsFor(context, Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")))

        private fun appsFor(context: Context, intent: Intent): List<ResolveInfo> =
            sortedByLabel(context, context.packageManager.queryIntentActivities(intent, 0).distinctBy { it.activityInfo.packageName })

        /** The tap in the chooser of e-mail apps (ClientActivity): opens the app ("generic": the system's chooser) and closes the chooser. */
        @JvmStatic
        fun launchEmailApp(activity: Activity, accountId: Int, packageName: String, notificationId: Int) {
            launchApp(activity, packageName, Intent.CATEGORY_APP_EMAIL)
            activity.finish()
        }

        /** The tap in the chooser of SMS apps (ClientActivity): opens the app ("generic": the system's chooser) and closes the chooser. */
        @JvmStatic
        fun launchSmsApp(activity: Activity, packageName: String) {
            launchApp(activity, packageName, Intent.CATEGORY_APP_MESSAGING)
            activity.finish()
        }

        private fun launchApp(activity: Activity, packageName: String, category: String) {
            val intent = (if (packageName == "generic") null else activity.packageManager.getLaunchIntentForPackage(packageName))
                ?: Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, category)
            try {
                activity.startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                logging.Logger.warn(StorageHelper.logTag(), "no app to open: $packageName")
            }
        }

        private fun choice(name: String): ResolveInfo =
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = name; this.name = name } }

        private fun sortedByLabel(context: Context, apps: List<ResolveInfo>): List<ResolveInfo> =
            apps.sortedBy { (getAppLabel(context, it.activityInfo.packageName) ?: it.activityInfo.packageName).lowercase() }

        /** The background of the selected tab of a dialog. */
        @JvmStatic
        fun getHighlightColor(context: Context): Int = ContextCompat.getColor(context, R.color.highlight)

        /** "Check mail now": asks the mail service, through its starter, to scan the accounts. */
        @JvmStatic
        fun checkAccounts(context: Context) = toStarter(context, AppConstants.ACTION_CHECK_MAIL)

        /**
         * Shows the e-mail of a notification row (its _id) in the app's own viewer
         * (EmailViewerActivity with SimpleEmailViewerFragment).
         */
        @JvmStatic
        fun openEmailViewer(activity: Activity, notificationId: Int, homeAsUp: Boolean) {
            val intent = Intent().setClassName(activity, "com.pelvofen.mailapplib.activity.EmailViewerActivity")
            intent.putExtra("notification_info_id", notificationId)
            intent.putExtra("display_home_as_up_enabled", homeAsUp)
            activity.startActivity(intent)
        }

        /**
         * Opens the text message of a notification row (its _id) in the SMS app of the settings
         * (pref sms_package_name): its conversation with the sender (column replyTo), else the app;
         * with no app set ("Ask each time"), the chooser of SMS apps (ClientActivity).
         */
        @JvmStatic
        fun openSmsViewer(activity: Activity, notificationId: Int) {
            val smsApp = app.prefs.PrefsProvider.getPreferences(activity).getString("sms_package_name", "")
            if (smsApp.isNullOrEmpty()) {
                activity.startActivity(Intent().setClassName(activity, "com.pelvofen.mailapplib.activity.ClientActivity")
                    .putExtra("notification_info_id", notificationId).putExtra("type", 1))
                return
            }
            var number: String? = null
            activity.contentResolver.query(AlertUris.getNotificationTableUri(), arrayOf("replyTo"), "_id=?",
                    arrayOf(notificationId.toString()), null)?.use {
                if (it.moveToFirst()) number = it.getString(0)
            }
            val conversation = Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + number)).setPackage(smsApp)
            if (!number.isNullOrEmpty() && conversation.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(conversation)
            } else {
                launchApp(activity, smsApp, Intent.CATEGORY_APP_MESSAGING)
            }
        }

        /**
         * The uri a sound of an alert plays from: type 8 a bundled sound (assets path, copied once
         * into the cache so a player or a notification can open it), 16 a sound file, 64 a sound
         * uri. null for other types (silent, speech) and for a bundled sound that can't be read.
         */
        @JvmStatic
        fun resolveSoundUri(context: Context, type: Int, path: String?): Uri? {
            if (path.isNullOrEmpty()) return null
            return when (type) {
                8 -> try {
                    val copy = File(context.cacheDir, path)
                    if (!copy.exists()) {
                        copy.parentFile?.mkdirs()
                        context.assets.open(path).use { input -> FileOutputStream(copy).use { input.copyTo(it) } }
                    }
                    Uri.fromFile(copy)
                } catch (e: IOException) {
                    null
                }
                16 -> Uri.fromFile(File(path))
                64 -> Uri.parse(path)
                else -> null
            }
        }

        /**
         * false when the system settings silence the app's notifications: on Android 8+ every
         * notification channel of the app that exists is set below the importance that makes a
         * sound. With no channel yet, nothing is silenced.
         */
        @JvmStatic
        fun isSystemSoundEnabled(context: Context): Boolean {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channels = nm.notificationChannels
            return channels.isEmpty() || channels.any { it.importance >= NotificationManager.IMPORTANCE_DEFAULT }
        }

        /** Puts the audio mode back to normal after a sound, unless a call is using it. */
        @JvmStatic
        fun resetAudioMode(context: Context) {
            val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (am.mode != AudioManager.MODE_IN_CALL && am.mode != AudioManager.MODE_IN_COMMUNICATION) {
                am.mode = AudioManager.MODE_NORMAL
            }
        }

        /**
         * Vibrates a pattern of the vibrate table ("0,500,200,500": wait, vibrate, wait... in ms),
         * repeating from repeatIndex, or once for -1. An empty or unreadable pattern does nothing.
         */
        @JvmStatic
        fun playVibration(context: Context, pattern: String?, repeatIndex: Int) {
            val timings = try {
                AlertUris.ValueParser.parseLongList(pattern)
            } catch (e: NumberFormatException) {
                return
            }
            if (timings.isEmpty() || timings.all { it == 0L }) return
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
            val repeat = if (repeatIndex in timings.indices) repeatIndex else -1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(timings, repeat))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(timings, repeat)
            }
        }

        /** "Check now" (BaseActivity's menu, a watch command): the same as checkAccounts. */
        @JvmStatic
        fun requestUpdateCheck(context: Context) = checkAccounts(context)

        /**
         * Called by BaseActivity when the user is at the app while an alert plays or repeats: stops
         * the alert (MailAppService stops the sound and clears its repeats).
         */
        @JvmStatic
        fun startLicenseCheck(context: Context) = toStarter(context, AppConstants.ACTION_STOP_PLAY)

        /** Stops the repeat notifications. */
        @JvmStatic
        fun cancelRepeat(context: Context) = toStarter(context, AppConstants.ACTION_STOP_REPEAT)

        /**
         * Sends text as a reply to the mail of notification row notificationId, over SMTP with the
         * settings of the row's account, from the address from (null: the account's own address).
         * Returns whether the mail went out. Network I/O: call it off the main thread.
         */
        @JvmStatic
        fun sendReply(context: Context, from: String?, notificationId: String, text: String): Boolean {
            val tag = StorageHelper.logTag()
            val resolver = context.contentResolver
            var replyTo: String? = null
            var subject: String? = null
            var msgId: String? = null
            var accountId = -1
            resolver.query(AlertUris.getNotificationTableUri(), null, "_id=?", arrayOf(notificationId), null)?.use { c ->
                if (c.moveToFirst()) {
                    replyTo = c.getString(c.getColumnIndexOrThrow("replyTo"))
                    subject = c.getString(c.getColumnIndexOrThrow("data4"))
                    msgId = c.getString(c.getColumnIndexOrThrow("msgId"))
                    accountId = c.getInt(c.getColumnIndexOrThrow("accountId"))
                }
            }
            if (replyTo.isNullOrEmpty() || accountId < 0) {
                logging.Logger.warn(tag, "reply: notification $notificationId has no sender to reply to")
                return false
            }
            // the scan (AlertManager) stores the subject under its own key
            val original = try {
                crypto.Crypto.decrypt(context, app.alert.AlertManager.TEXT_KEY, subject)
            } catch (e: Exception) {
                null
            } ?: ""
            return sendMail(context, from, accountId, listOf(replyTo!!), emptyList(),
                    if (original.startsWith("Re:", true)) original else "Re: $original", text, false, msgId)
        }

        /**
         * Sends an e-mail written in the app's composer (body in HTML) over SMTP with the settings
         * of the account accountId (its _id), from the address from (null: the account's own
         * address); a reply (subject "Re: ...") to a notification row (its _id, -1: none) names
         * the row's message. Returns whether the mail went out. Network I/O: call it off the main thread.
         */
        @JvmStatic
        fun sendEmail(context: Context, from: String?, accountId: String, to: List<String>, cc: List<String>,
                      subject: String?, body: String?, notificationId: Int): Boolean {
            var msgId: String? = null
            if (notificationId >= 0 && subject.orEmpty().startsWith("Re:", true)) {
                context.contentResolver.query(AlertUris.getNotificationTableUri(), arrayOf("msgId"), "_id=?",
                        arrayOf(notificationId.toString()), null)?.use { if (it.moveToFirst()) msgId = it.getString(0) }
            }
            return sendMail(context, from, accountId.toIntOrNull() ?: -1, to, cc, subject.orEmpty(), body.orEmpty(), true, msgId)
        }

        /**
         * Opens the user's e-mail app with a new message filled in (addresses, subject, plain-text
         * body), for sending it from there.
         */
        @JvmStatic
        fun startEmailAppWithPrefilledFields(activity: Activity, to: Array<String?>?, cc: Array<String?>?,
                                             subject: String?, body: String?) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, to?.filterNotNull()?.toTypedArray() ?: emptyArray())
                .putExtra(Intent.EXTRA_CC, cc?.filterNotNull()?.toTypedArray() ?: emptyArray())
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body)
            try {
                activity.startActivity(intent)
            } catch (e: android.content.ActivityNotFoundException) {
                logging.Logger.warn(StorageHelper.logTag(), "no e-mail app to send with")
            }
        }

        /** The user's e-mail app with a new message to these addresses (the viewer's reply outside the app). */
        @JvmStatic
        fun composeEmailToRecipients(activity: Activity, to: Array<String?>?, cc: Array<String?>?, subject: String?, body: String?) =
            startEmailAppWithPrefilledFields(activity, to, cc, subject, body)

        /** The user's e-mail app with a new message to one address ("": none; the viewer's forward). */
        @JvmStatic
        fun composeEmail(activity: Activity, to: String?, subject: String?, body: String?) =
            startEmailAppWithPrefilledFields(activity, if (to.isNullOrEmpty()) null else arrayOf(to), null, subject, body)

        /** Opens the account's mail app (packageName), or the chooser of e-mail apps when it has none. */
        @JvmStatic
        fun openEmailApp(activity: Activity, accountId: Int, packageName: String?, notificationInfoId: Int,
                         rememberSecondary: Boolean) {
            activity.startActivity(accountActivityIntent(activity, accountId, packageName, notificationInfoId, rememberSecondary))
        }

        /** The SMTP send of sendReply and sendEmail, with the settings of the account (its _id). */
        private fun sendMail(context: Context, from: String?, accountId: Int, to: List<String>, cc: List<String>,
                             subject: String, text: String, html: Boolean, inReplyTo: String?): Boolean {
            val tag = StorageHelper.logTag()
            val props = java.util.Properties()
            var user: String? = null
            var password: String? = null
            var address: String? = null
            var usePassword = true
            context.contentResolver.query(AlertUris.getAccountTableUri(), null, "_id=?", arrayOf(accountId.toString()), null)?.use { c ->
                if (!c.moveToFirst()) return@use
                val host = c.getString(c.getColumnIndexOrThrow("smtp_host"))
                if (host.isNullOrEmpty()) return@use
                val useTls = c.getInt(c.getColumnIndexOrThrow("use_tls")) == 1
                var port = c.getInt(c.getColumnIndexOrThrow("smtp_port"))
                if (port <= 0) port = if (useTls) 587 else 25
                props["mail.smtp.host"] = host
                props["mail.smtp.port"] = port.toString()
                if (port == 465) {
                    props["mail.smtp.ssl.enable"] = "true"
                } else if (useTls) {
                    props["mail.smtp.starttls.enable"] = "true"
                }
                if (c.getInt(c.getColumnIndexOrThrow(AlertUris.AccountProvider.INSTANCE.getAcceptAllCertsKey())) == 1 ||
                    c.getInt(c.getColumnIndexOrThrow("accept_all_certs2")) == 1) {
                    props["mail.smtp.ssl.trust"] = "*"
                } else {
                    props["mail.smtp.ssl.checkserveridentity"] = "true"
                }
                usePassword = c.getInt(c.getColumnIndexOrThrow("use_password")) == 1
                // the account screen stores these three encrypted
                user = decryptField(context, c.getString(c.getColumnIndexOrThrow("userName")))
                password = decryptField(context, c.getString(c.getColumnIndexOrThrow("password")))
                address = decryptField(context, c.getString(c.getColumnIndexOrThrow("emailAddress")))
            }
            if (!props.containsKey("mail.smtp.host")) {
                logging.Logger.warn(tag, "mail: account $accountId has no SMTP server")
                return false
            }
            props["mail.smtp.auth"] = usePassword.toString()
            return try {
                val message = javax.mail.internet.MimeMessage(javax.mail.Session.getInstance(props))
                message.setFrom(javax.mail.internet.InternetAddress(from ?: address ?: user))
                message.setRecipients(javax.mail.Message.RecipientType.TO, to.flatMap { javax.mail.internet.InternetAddress.parse(it).asList() }.toTypedArray())
                if (cc.isNotEmpty()) {
                    message.setRecipients(javax.mail.Message.RecipientType.CC, cc.flatMap { javax.mail.internet.InternetAddress.parse(it).asList() }.toTypedArray())
                }
                message.setSubject(subject, "UTF-8")
                if (!inReplyTo.isNullOrEmpty()) {
                    message.setHeader("In-Reply-To", inReplyTo)
                    message.setHeader("References", inReplyTo)
                }
                if (html) message.setText(text, "UTF-8", "html") else message.setText(text, "UTF-8")
                message.sentDate = java.util.Date()
                if (usePassword) {
                    javax.mail.Transport.send(message, user, password)
                } else {
                    javax.mail.Transport.send(message)
                }
                true
            } catch (e: javax.mail.MessagingException) {
                logging.Logger.error(tag, "mail not sent: " + e.message)
                false
            }
        }

        /**
         * A column that the app stored encrypted with the account screen's key (the account's
         * userName, password, emailAddress), in clear; null when empty or unreadable.
         */
        @JvmStatic
        fun decryptField(context: Context, value: String?): String? {
            if (value.isNullOrEmpty()) return null
            return try {
                crypto.Crypto.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", value)
            } catch (e: Exception) {
                null
            }
        }

        /** Explains why a permission is needed, then asks for it (the answer goes to the activity). */
        @JvmStatic
        fun requestPermission(activity: Activity, permission: String, rationale: String?, requestCode: Int) {
            AlertDialog.Builder(activity)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    ActivityCompat.requestPermissions(activity, arrayOf(permission), requestCode)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /** Whether an app with that package name is installed (a lite build looks for the paid one). */
        @JvmStatic
        fun isPaidInstalled(context: Context, packageName: String?): Boolean {
            if (packageName.isNullOrEmpty()) return false
            return try {
                context.packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

        /**
         * Runs the work that waits for the next start of the mail service. Nothing in the app
         * queues such work, so there is none to run.
         */
        @JvmStatic
        fun processPending(context: Context) {
            logging.Logger.debug(StorageHelper.logTag(), "No pending work for " + context.packageName)
        }

        /**
         * Whether an account's "keep the device awake while checking" option shows checked: its
         * wakelock column is 1 (0 off, -1 never set); the check interval does not change it.
         */
        @JvmStatic
        fun isMenuChecked(wakelock: Int, checkInterval: Int): Boolean = wakelock == 1

        /** Tells the mail service that the accounts changed (MailAppServiceStarter reloads them). */
        @JvmStatic
        fun refreshAccounts(context: Context) = toStarter(context, AppConstants.ACTION_RELOAD_ACCOUNTS)

        /** A scan of an account has reached its server again. */
        @JvmStatic
        fun onAccountConnected() {
            logging.Logger.debug(StorageHelper.logTag(), "Account connected")
        }

        /** Scans wait while alerts are switched off or snoozed (pref "snooze": until when, in ms). */
        @JvmStatic
        fun isScanPaused(prefs: android.content.SharedPreferences): Boolean =
            !prefs.getBoolean("alerts_enabled", true) || prefs.getLong("snooze", 0L) > System.currentTimeMillis()

        /** Whether two phone numbers are the same number (ignoring formatting and country prefix). */
        @JvmStatic
        fun phoneNumbersMatch(number1: String?, number2: String?): Boolean =
            android.telephony.PhoneNumberUtils.compare(number1, number2)

        /**
         * Whether the app's do-not-disturb time is now: pref enable_do_not_disturb, the span
         * do_not_disturb_start_hour/min to do_not_disturb_end_hour/min (it may pass midnight) and
         * the days do_not_disturb_days (Mon = 1 ... Sun = 64).
         */
        @JvmStatic
        fun isDoNotDisturb(prefs: android.content.SharedPreferences): Boolean {
            if (!prefs.getBoolean("enable_do_not_disturb", false)) return false
            val now = java.util.Calendar.getInstance()
            val day = (now.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7
            if (prefs.getInt("do_not_disturb_days", 0x7F) and (1 shl day) == 0) return false
            val minute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE)
            val start = prefs.getInt("do_not_disturb_start_hour", 0) * 60 + prefs.getInt("do_not_disturb_start_min", 0)
            val end = prefs.getInt("do_not_disturb_end_hour", 0) * 60 + prefs.getInt("do_not_disturb_end_min", 0)
            return if (start <= end) minute in start until end else minute >= start || minute < end
        }

        /** Tray notification of an alert: the alert's own choice when it overrides the settings. */
        @JvmStatic
        fun shouldShowSystemTray(context: Context, overrideNotifications: Boolean, alertSetting: Boolean): Boolean =
            alertOrPref(context, overrideNotifications, alertSetting, "show_system_tray_notifications", true)

        /** Popup of an alert: the alert's own choice when it overrides the settings. */
        @JvmStatic
        fun shouldShowPopup(context: Context, overrideNotifications: Boolean, alertSetting: Boolean): Boolean =
            alertOrPref(context, overrideNotifications, alertSetting, "show_popup_nofications", false)

        /** Watch (accessory) alert: the alert's own choice when it overrides the settings. */
        @JvmStatic
        fun shouldShowAccessory(context: Context, overrideNotifications: Boolean, alertSetting: Boolean): Boolean =
            alertOrPref(context, overrideNotifications, alertSetting, "show_accessory", false)

        private fun alertOrPref(context: Context, override: Boolean, alertSetting: Boolean, key: String, default: Boolean) =
            if (override) alertSetting else PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, default)

        /**
         * Removes the app's earlier alert notifications from the tray before a new alert; the
         * ongoing notice of the running service stays.
         */
        @JvmStatic
        fun dismissOldNotifications(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            for (sbn in nm.activeNotifications) {
                if (sbn.notification.flags and android.app.Notification.FLAG_ONGOING_EVENT == 0) {
                    nm.cancel(sbn.tag, sbn.id)
                }
            }
        }

        /**
         * Posts a tray notification of the app (id, ticker, title, text) on the alert channel; a
         * tap opens the app.
         */
        @JvmStatic
        fun showNotification(context: Context, id: Int, ticker: String?, title: String?, text: String?) {
            app.alert.NotificationHelper.createChannel(context)
            val icon = NotificationUtils.getIconResource(
                PreferenceManager.getDefaultSharedPreferences(context).getInt("not_icon_id", 12))
            val builder = androidx.core.app.NotificationCompat.Builder(context, app.alert.NotificationHelper.channelId(context))
                .setSmallIcon(icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (open != null) {
                builder.setContentIntent(android.app.PendingIntent.getActivity(context, id, open,
                    android.app.PendingIntent.FLAG_IMMUTABLE))
            }
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.notify(id, builder.build())
        }

        /**
         * Shows an alert in the popup (PopupActivity) over whatever is on screen. notificationId is
         * the notification row, -1 when no mail stands behind the alert; accountId and detail are
         * not shown by the popup. No popup while an app of the popup blocker's list is in front.
         */
        @JvmStatic
        fun showPopupAlert(context: Context, notificationId: Int, title: String?, sender: String?, subject: String?,
                           text: String?, accountId: Int, detail: String?, type: Int) {
            val blocked = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("popup_blocker_list", null)
            if (!blocked.isNullOrEmpty() && foregroundApp(context) in blocked) return
            val alert = com.pelvofen.mailapplib.activity.PopupActivity.PopupAlert(notificationId, title, sender, subject, text, type)
            try {
                context.startActivity(com.pelvofen.mailapplib.activity.PopupActivity.intentFor(context, alert))
            } catch (e: Exception) {
                logging.Logger.warn(StorageHelper.logTag(), "Popup not shown: " + e.message)
            }
        }

        /**
         * The package of the app in front: the last one resumed in the past day's usage events
         * (UsageStatsManager); null without the usage access that the popup blocker asks for.
         */
        private fun foregroundApp(context: Context): String? {
            val usage = context.getSystemService(Context.USAGE_STATS_SERVICE) as? android.app.usage.UsageStatsManager ?: return null
            val now = System.currentTimeMillis()
            val events = usage.queryEvents(now - android.text.format.DateUtils.DAY_IN_MILLIS, now) ?: return null
            val event = android.app.usage.UsageEvents.Event()
            var foreground: String? = null
            while (events.hasNextEvent()) {
                events.getNextEvent(event)
                if (event.eventType == android.app.usage.UsageEvents.Event.ACTIVITY_RESUMED) foreground = event.packageName
            }
            return foreground
        }

        /**
         * The alert of new mail that the scan did not judge spam (the scan's hand-off).
         * notificationInfoId is the mail's notification row; sender, subject and preview are its
         * texts in clear; alert is the alert row that fired for it (null when none did). Posts the
         * tray notification with its commands (MailNotifier: one per mail, or the inbox summary),
         * shows the popup, sends it to the watches, and plays the alert's sound, speech and
         * vibration and starts its repeats. The alert's own tray and popup choice counts when it overrides the settings;
         * in the app's do-not-disturb time only an alert with overrideDowntime sounds.
         */
        @JvmStatic
        fun showNotification(context: Context, notificationInfoId: Int, alert: android.content.ContentValues?,
                             sender: String?, subject: String?, preview: String?) {
            val override = alert?.getAsInteger("overrideNotifications") == 1
            var trayId = -1
            if (shouldShowSystemTray(context, override, alert?.getAsInteger("showSystemTray") == 1)) {
                // MailNotifier's "priority" is the notification row that the commands act on
                trayId = notifications.MailNotifier.Builder().setContext(context)
                    .setTitle(sender)
                    .setBody(subject)
                    .setSummary(preview)
                    .setPriority(notificationInfoId)
                    .build()
                    .postNotifications()
            }
            if (shouldShowPopup(context, override, alert?.getAsInteger("showPopup") == 1)) {
                showPopupAlert(context, notificationInfoId, context.getString(R.string.popup_new_mail), sender, subject,
                    preview, -1, null, 0)
            }
            // the watches (AlertSender): the chosen accessory, and the Wear app when it is enabled
            val watches = notifications.AlertSender.INSTANCE
            if (shouldShowAccessory(context, override, alert?.getAsInteger("showAccessory") == 1)) {
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                watches.sendPebbleAlert(context, sender, subject)
                watches.stopPebbleAlert(context, notificationInfoId)
                watches.sendSonyAlert(context, sender, subject)
                watches.sendLiveViewAlert(context, sender, subject)
                watches.sendMetaWatchAlert(context, sender, subject, prefs.getInt("vibrate", 500), prefs.getInt("pause", 500), prefs.getInt("cycles", 3))
                watches.sendMotoActvAlert(context, sender, subject)
                watches.sendToqAlert(context, notificationInfoId.toString(), sender, subject, preview ?: "")
            }
            if (isWearAvailable(context)) {
                // -1: the inbox summary (2048) was posted
                watches.sendWatchAppNotification(context, if (trayId == -1) 2048 else trayId, notificationInfoId, sender, sender, subject, null)
            }
            if (alert == null) return
            if (isDoNotDisturb(PreferenceManager.getDefaultSharedPreferences(context)) &&
                alert.getAsInteger("overrideDowntime") != 1) {
                return
            }
            val text = spokenText(alert, sender, subject, preview)
            val vibration = AlertUris.ValueParser.INSTANCE.getAlertValues(context, alert.getAsString("vibrateId") ?: "1")
            app.alert.AlertSoundManager.getInstance(context).playDatabaseAlert(alert, vibration, text)
            app.alert.MailAlertManager.getInstance(context).startRepeats(alert, text)
        }

        /**
         * What the alert says after its sound (its ttsOn): ttsBefore, the sender, the subject and the
         * body (its first ttsBodyN characters; -1 all) as ttsReadSender/Subject/Body choose, each
         * after its own lead-in, then ttsAfter.
         */
        private fun spokenText(alert: android.content.ContentValues, sender: String?, subject: String?, body: String?): String {
            val parts = ArrayList<String>()
            fun add(lead: String?, text: String?) {
                val part = listOf(lead, text).filter { !it.isNullOrBlank() }.joinToString(" ")
                if (part.isNotEmpty()) parts.add(part)
            }
            add(alert.getAsString("ttsBefore"), null)
            if (alert.getAsInteger("ttsReadSender") != 0) add(alert.getAsString("ttsPreSender"), sender)
            if (alert.getAsInteger("ttsReadSubject") != 0) add(alert.getAsString("ttsPreSubjecct"), subject)
            if (alert.getAsInteger("ttsReadBody") == 1) {
                val n = alert.getAsInteger("ttsBodyN") ?: -1
                add(alert.getAsString("ttsPreBody"), if (n >= 0 && body != null && body.length > n) body.substring(0, n) else body)
            }
            add(alert.getAsString("ttsAfter"), null)
            return parts.joinToString(". ")
        }

        /** Text with HTML markup (bold, italic...) as styled text. */
        @JvmStatic
        fun fromHtml(html: String?): android.text.Spanned =
            androidx.core.text.HtmlCompat.fromHtml(html ?: "", androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)

        /**
         * Shows a sample alert (sender, subject, message) in a popup theme as the popup editor holds
         * it, saved or not: its transparency, corners, colours, text sizes and button styles.
         */
        @JvmStatic
        fun openPopupPreview(activity: Activity, settings: app.settings.PopupEditorFragment.PopupSettings,
                             sender: String?, subject: String?, message: String?): AlertDialog {
            val view = LayoutInflater.from(activity).inflate(R.layout.popup_preview, null, false)
            view.findViewById<TextView>(R.id.txt_sender).text = sender
            view.findViewById<TextView>(R.id.txt_subject).text = subject
            view.findViewById<TextView>(R.id.txt).text = message
            val dialog = AlertDialog.Builder(activity).setView(view).create()
            val buttons = listOf(R.id.btn_reply to R.drawable.ic_not_action_reply, R.id.btn_cancel to R.drawable.ic_big_close)
            for (button in applyPopupTheme(view, settings, buttons)) {
                button.setOnClickListener { dialog.dismiss() }
            }
            dialog.show()
            return dialog
        }

        /**
         * Dresses a popup view (the preview, the popup itself) in a popup theme: the background of
         * lyt_popup, the colours and sizes of txt_sender, txt_subject and txt, the separator's
         * colour, and the buttons given as view id to icon. Returns the buttons.
         */
        @JvmStatic
        fun applyPopupTheme(view: View, settings: app.settings.PopupEditorFragment.PopupSettings,
                            buttons: List<Pair<Int, Int>>): List<android.widget.Button> {
            val density = view.resources.displayMetrics.density
            val background = android.graphics.drawable.GradientDrawable()
            // The theme's background picture isn't in the app: a plain dark background, or a light
            // one under a theme with dark sender text; bg_transparency is its alpha, 255 opaque.
            val shade = if (androidx.core.graphics.ColorUtils.calculateLuminance(settings.titleColor) < 0.5) 0xFA else 0x21
            background.setColor(android.graphics.Color.argb(settings.bgTransparency.coerceIn(0, 255), shade, shade, shade))
            if (settings.roundedCorners) background.cornerRadius = 12 * density
            view.findViewById<View>(R.id.lyt_popup).background = background
            fun text(id: Int, color: Int, size: Int) = view.findViewById<TextView>(id).run {
                setTextColor(color)
                if (size > 0) setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, size.toFloat())
            }
            text(R.id.txt_sender, settings.titleColor, settings.titleSize)
            text(R.id.txt_subject, settings.subjectColor, settings.subjectSize)
            text(R.id.txt, settings.messageColor, settings.messageSize)
            view.findViewById<View>(R.id.separator).setBackgroundColor(settings.dividerColor)
            // Button text drawn on the plain background (minimal row style) that does not read on it
            // (contrast under 4.5:1) takes the sender text colour, which the shade was chosen for.
            val buttonTextColor = if (settings.buttonRowStyle == 1 && androidx.core.graphics.ColorUtils.calculateContrast(
                    settings.buttonTextColor, android.graphics.Color.rgb(shade, shade, shade)) < 4.5) settings.titleColor
                else settings.buttonTextColor
            return buttons.map { (id, icon) ->
                val button = view.findViewById<android.widget.Button>(id)
                button.setTextColor(buttonTextColor)
                // Button row style 1 is minimal (no button face), 0 flat (the button colour).
                button.setBackgroundColor(if (settings.buttonRowStyle == 1) android.graphics.Color.TRANSPARENT else settings.buttonColor)
                // Command style 0 text, 1 icons, 2 text and icons.
                if (settings.buttonStyle != 0) button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
                if (settings.buttonStyle == 1) button.text = ""
                button
            }
        }

        /** Styled text (e.g. what the rich-text editor holds) as HTML; the reverse of fromHtml. */
        @JvmStatic
        fun toHtml(text: android.text.Spanned?): String =
            if (text == null) "" else androidx.core.text.HtmlCompat.toHtml(text, androidx.core.text.HtmlCompat.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE)

        /** Whether the notifications also go to the app's watch app (the "enable watch app" setting). */
        @JvmStatic
        fun isWearAvailable(context: Context): Boolean =
            PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_watch_app", false)

        /**
         * Whether a notification lights the LED: the LED setting (pref led; fallback when it was
         * never set) or a colour of the notification's own (ledColor other than 0).
         */
        @JvmStatic
        fun isLedEnabled(context: Context, ledColor: Int, fallback: Boolean): Boolean =
            ledColor != 0 || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("led", fallback)

        /** A reply picked or spoken on a watch, as the mail's text: markup removed, null when empty. */
        @JvmStatic
        fun formatReplyText(context: Context, text: String?): String? {
            if (text.isNullOrBlank()) return null
            return fromHtml(text).toString().trim().ifEmpty { null }
        }

        /** Hides the notification row from the history (column markDeleted). */
        @JvmStatic
        fun markNotification(context: Context, notificationId: String) = flagNotification(context, notificationId, "markDeleted")

        /** After a command on a notification row: the lists that show the rows reload. */
        @JvmStatic
        fun onCommandResult(context: Context, success: Boolean) {
            context.contentResolver.notifyChange(AlertUris.getNotificationTableUri(), null)
        }

        /**
         * Opens the mail app of an account: the given app when it is installed, else the chooser of
         * e-mail apps (ClientActivity) for the account and notification row.
         */
        @JvmStatic
        fun accountActivityIntent(context: Context, accountId: Int, packageName: String?, notificationInfoId: Int,
                                  rememberSecondary: Boolean): Intent {
            val app = if (packageName.isNullOrEmpty()) null else context.packageManager.getLaunchIntentForPackage(packageName)
            val intent = app ?: Intent().setClassName(context, "com.pelvofen.mailapplib.activity.ClientActivity")
                .putExtra("account_id", accountId)
                .putExtra("notification_info_id", notificationInfoId)
                .putExtra("remember_secondary", rememberSecondary)
                .putExtra("type", 0)
            return intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        /** The device's first Google account (the licence checker's device id); null when none can be read. */
        @JvmStatic
        fun getAccountName(context: Context): String? =
            try {
                android.accounts.AccountManager.get(context).getAccountsByType("com.google").firstOrNull()?.name
            } catch (e: SecurityException) {
                null
            }

        /**
         * The watch found at first-run setup, as the "current_accessory" pref stores it: 3 a
         * connected Pebble, 0 an installed Toq app, -1 none.
         */
        @JvmStatic
        fun findAccessory(context: Context): Int {
            if (com.getpebble.android.kit.PebbleKit.isWatchConnected(context)) return 3
            val toq = context.packageManager.getInstalledApplications(0).any { it.packageName.startsWith("com.qualcomm.toq") }
            return if (toq) 0 else -1
        }

        /** At the app's start: lets the mail service run the work that waits for it (through its starter). */
        @JvmStatic
        fun startSync(context: Context) = toStarter(context, AppConstants.ACTION_SYNC_PENDING)

        /**
         * A watch command's outcome on the phone: a success or failure toast, and the notification
         * lists reload.
         */
        @JvmStatic
        fun broadcastResult(context: Context, success: Boolean) {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                android.widget.Toast.makeText(context, if (success) R.string.success else R.string.failed,
                    android.widget.Toast.LENGTH_SHORT).show()
            }
            context.contentResolver.notifyChange(AlertUris.getNotificationTableUri(), null)
        }

        /** The watch showed the alert of notification row notificationId: the alert is over (column cancelled). */
        @JvmStatic
        fun clearData(context: Context, notificationId: String) = flagNotification(context, notificationId, "cancelled")

        /** Flags the notification row as high priority (column highPriority). */
        @JvmStatic
        fun markHighPriority(context: Context, notificationId: String) = flagNotification(context, notificationId, "highPriority")

        /** Sets a flag column of the notification row to 1. */
        private fun flagNotification(context: Context, notificationId: String, column: String) {
            val values = android.content.ContentValues()
            values.put(column, 1)
            context.contentResolver.update(AlertUris.getNotificationTableUri(), values, "_id=?", arrayOf(notificationId))
        }

        /** Opens the message of a notification row on the phone: the messaging app for a text, else the account's mail app. */
        @JvmStatic
        fun openCard(context: Context, notificationId: String) {
            var type = 0
            var accountId = -1
            var replyTo: String? = null
            context.contentResolver.query(AlertUris.getNotificationTableUri(), arrayOf("type", "accountId", "replyTo"),
                    "_id=?", arrayOf(notificationId), null)?.use {
                if (it.moveToFirst()) {
                    type = it.getInt(0)
                    accountId = it.getInt(1)
                    replyTo = it.getString(2)
                }
            }
            val intent = if (type == 1) {
                Intent(Intent.ACTION_VIEW, Uri.parse("smsto:" + (replyTo ?: ""))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                var packageName: String? = null
                context.contentResolver.query(AlertUris.getAccountTableUri(), arrayOf("clientPackageName"), "_id=?",
                        arrayOf(accountId.toString()), null)?.use {
                    if (it.moveToFirst()) packageName = it.getString(0)
                }
                accountActivityIntent(context, accountId, packageName, notificationId.toIntOrNull() ?: -1, false)
            }
            try {
                context.startActivity(intent)
            } catch (e: Exception) {
                logging.Logger.warn(StorageHelper.logTag(), "Cannot open message: " + e.message)
            }
        }

        /** Marks the mail of the notification row read on its IMAP server; false when that failed. Network I/O. */
        @JvmStatic
        fun markCardRead(context: Context, notificationId: String): Boolean =
            onServerMessage(context, notificationId) { _, message, _ ->
                message.setFlag(javax.mail.Flags.Flag.SEEN, true)
            }

        /** Deletes the mail of the notification row on its IMAP server; false when that failed. Network I/O. */
        @JvmStatic
        fun deleteCard(context: Context, notificationId: String): Boolean =
            onServerMessage(context, notificationId) { _, message, _ ->
                message.setFlag(javax.mail.Flags.Flag.DELETED, true)
            }

        /**
         * Moves the mail of the notification row to its account's archive folder (column
         * archiveFolderName); false when the account has none or the server failed. Network I/O.
         */
        @JvmStatic
        fun archiveCard(context: Context, notificationId: String): Boolean =
            onServerMessage(context, notificationId) { folder, message, archiveName ->
                if (archiveName.isNullOrEmpty()) throw javax.mail.MessagingException("account has no archive folder")
                folder.copyMessages(arrayOf(message), folder.store.getFolder(archiveName))
                message.setFlag(javax.mail.Flags.Flag.DELETED, true)
            }

        /**
         * Finds the mail of a notification row (columns msgId, folder, accountId) on its account's
         * IMAP server and runs op on it (with the account's archive folder name); deletions are
         * expunged when the folder closes. Only IMAP accounts (serverType 1) hold flags and folders.
         */
        private fun onServerMessage(context: Context, notificationId: String,
                                    op: (javax.mail.Folder, javax.mail.Message, String?) -> Unit): Boolean {
            val tag = StorageHelper.logTag()
            val resolver = context.contentResolver
            var msgId: String? = null
            var folderName: String? = null
            var accountId = -1
            resolver.query(AlertUris.getNotificationTableUri(), arrayOf("msgId", "folder", "accountId"), "_id=?",
                    arrayOf(notificationId), null)?.use {
                if (it.moveToFirst()) {
                    msgId = it.getString(0)
                    folderName = it.getString(1)
                    accountId = it.getInt(2)
                }
            }
            if (msgId.isNullOrEmpty() || accountId < 0) {
                logging.Logger.warn(tag, "notification $notificationId names no message")
                return false
            }
            var host: String? = null
            var user: String? = null
            var password: String? = null
            var archiveName: String? = null
            var useSsl = true
            var trustAll = false
            resolver.query(AlertUris.getAccountTableUri(), null, "_id=?", arrayOf(accountId.toString()), null)?.use { c ->
                if (!c.moveToFirst() || c.getInt(c.getColumnIndexOrThrow("serverType")) != 1) return@use
                host = c.getString(c.getColumnIndexOrThrow("host"))
                user = decryptField(context, c.getString(c.getColumnIndexOrThrow("userName")))
                password = decryptField(context, c.getString(c.getColumnIndexOrThrow("password")))
                archiveName = c.getString(c.getColumnIndexOrThrow("archiveFolderName"))
                useSsl = c.getInt(c.getColumnIndexOrThrow("use_tls")) == 1
                trustAll = c.getInt(c.getColumnIndexOrThrow(AlertUris.AccountProvider.INSTANCE.getAcceptAllCertsKey())) == 1
            }
            if (host.isNullOrEmpty()) {
                logging.Logger.warn(tag, "account $accountId is not an IMAP account")
                return false
            }
            val protocol = if (useSsl) "imaps" else "imap"
            val props = java.util.Properties()
            if (trustAll) props["mail.$protocol.ssl.trust"] = "*"
            return try {
                val store = javax.mail.Session.getInstance(props).getStore(protocol)
                store.connect(host, user, password)
                try {
                    val folder = store.getFolder(if (folderName.isNullOrEmpty()) "INBOX" else folderName)
                    folder.open(javax.mail.Folder.READ_WRITE)
                    val found = folder.search(javax.mail.search.MessageIDTerm(msgId))
                    if (found.isNotEmpty()) op(folder, found[0], archiveName)
                    folder.close(true)
                    found.isNotEmpty()
                } finally {
                    store.close()
                }
            } catch (e: javax.mail.MessagingException) {
                logging.Logger.error(tag, "server operation failed: " + e.message)
                false
            }
        }

        /** Turns the screen on for a few seconds (a watch command is being carried out). */
        @JvmStatic
        fun wakeDevice(context: Context) {
            val pm = context.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            @Suppress("DEPRECATION")
            val lock = pm.newWakeLock(android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    android.os.PowerManager.ACQUIRE_CAUSES_WAKEUP, "mailapp:watch_command")
            lock.acquire(10000L)
        }

        /**
         * Lets an activity that a watch command opens show over the lock screen, until the screen
         * next goes off.
         */
        @JvmStatic
        fun dismissKeyguard(context: Context) {
            val km = context.getSystemService(Context.KEYGUARD_SERVICE) as android.app.KeyguardManager
            try {
                @Suppress("DEPRECATION")
                val lock = km.newKeyguardLock("mailapp:watch_command")
                lock.disableKeyguard()
                context.applicationContext.registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(receiverContext: Context, intent: Intent) {
                        lock.reenableKeyguard()
                        context.applicationContext.unregisterReceiver(this)
                    }
                }, IntentFilter(Intent.ACTION_SCREEN_OFF))
            } catch (e: SecurityException) {
                logging.Logger.warn(StorageHelper.logTag(), "Cannot dismiss the lock screen: " + e.message)
            }
        }

        /** The texts of the canned replies (table canned), in their order. */
        @JvmStatic
        fun getPresetReplies(context: Context): Array<String> {
            val replies = ArrayList<String>()
            context.contentResolver.query(AlertUris.getCannedTableUri(), arrayOf("message"), null, null, "_id")?.use {
                while (it.moveToNext()) {
                    it.getString(0)?.let { text -> if (text.isNotEmpty()) replies.add(text) }
                }
            }
            return replies.toTypedArray()
        }

        /**
         * An alert's volume on an audio stream as the rows show it, e.g. "4 of 7"; -1 is the
         * default volume.
         */
        @JvmStatic
        fun volumeLabel(context: Context, stream: Int, volume: Int): String {
            if (volume == -1) return context.getString(R.string.use_default_volume)
            val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            return context.getString(R.string.format_volume, volume, audio.getStreamMaxVolume(stream))
        }

        /**
         * Asks the mail service for fresh data-usage figures: a refresh without a mail scan, in
         * which the service reads the traffic counters (DataUsageMonitor) and the Data screen shows
         * the new figures.
         */
        @JvmStatic
        fun pingServer(context: Context) {
            context.startService(Intent(context, MailAppService::class.java).setAction(AppConstants.ACTION_REFRESH_NO_SCAN))
        }

        /**
         * Stand-in: the server that pingServer's name refers to is not known. The refresh that
         * pingServer asks for runs at once, so no ping is left pending to cancel.
         */
        @JvmStatic
        fun cancelPing(context: Context) {
        }

        /** The photo of the contact with this e-mail address; null when there is none or contacts can't be read. */
        @JvmStatic
        fun getContactPhotoUri(context: Context, address: String?): Uri? {
            if (address.isNullOrEmpty()) return null
            val email = android.provider.ContactsContract.CommonDataKinds.Email.ADDRESS
            return try {
                context.contentResolver.query(android.provider.ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        arrayOf(android.provider.ContactsContract.Data.PHOTO_URI), "$email = ? COLLATE NOCASE",
                        arrayOf(address), null)?.use {
                    if (it.moveToFirst() && !it.isNull(0)) Uri.parse(it.getString(0)) else null
                }
            } catch (e: SecurityException) {
                null
            }
        }
    }

    /** The mail accounts the user works on in the account editor. */
    object Accounts {
        /** Notes in the app's log which account (by name) the editor opened or saved. */
        @JvmStatic
        fun register(context: Context, name: String) {
            logging.Logger.info(StorageHelper.logTag(), "Account \"" + name + "\" of " + context.packageName)
        }
    }

    /** The licence of the installed app. */
    object LicenseCheck {
        /**
         * The verdict of the app's licence checker (MailApp.getLicenseChecker); an app that
         * builds no checker (licensing off) counts as licensed.
         */
        @JvmStatic
        fun isLicensed(): Boolean {
            val checker = MailApp.getLicenseChecker()
            return checker == null || checker.allowAccess()
        }
    }

    /** Where the app keeps its files. */
    class StorageHelper {
        companion object {
            /** The tag of the library's log lines. */
            @JvmStatic
            fun logTag(): String = AppConstants.APP_NAME ?: "MailApp"

            /** First-run setup (MailApp): makes the app's folders on external storage. */
            @JvmStatic
            fun prepareStorage(context: Context) {
                userSoundsDir(context)
            }

            /**
             * The folder of the user's own sounds (recorded or imported), on the app's external
             * storage; "" when there is no external storage.
             */
            @JvmStatic
            fun userSoundsDir(context: Context): String {
                val dir = context.getExternalFilesDir("UserSounds") ?: return ""
                if (!dir.exists() && !dir.mkdirs()) return ""
                return dir.absolutePath
            }
        }
    }

    /**
     * The rows of the settings lists. Each row has a label (id txt) and may have a value (txt_preview)
     * and a hint (txt_hint); a check row has a check box (chk). The list, not the row, takes the
     * click, so check boxes are neither clickable nor focusable.
     */
    class RowViews {
        companion object {
            /** A row with a label, a value and a hint. */
            @JvmStatic
            fun textRow(context: Context, label: Int, preview: String?, hint: Int): View {
                val row = inflate(context, R.layout.row_text_preview, label, hint)
                row.findViewById<TextView>(R.id.txt_preview).text = preview
                return row
            }

            /** A row with a label and a hint that opens something. */
            @JvmStatic
            fun plainRow(context: Context, label: Int, hint: Int): View = textRow(context, label, "", hint)

            /** A row with a label, a hint and a check box. */
            @JvmStatic
            fun checkRow(context: Context, label: Int, hint: Int): View = inflate(context, R.layout.row_checkbox, label, hint)

            /** A row with a label, a hint and two values, e.g. a time span and the days it applies to. */
            @JvmStatic
            fun timeRow(context: Context, label: Int, hint: String?, time: String?, days: String?): View {
                val row = inflate(context, R.layout.row_text_preview_two_peviews, label, 0)
                row.findViewById<TextView>(R.id.txt_hint).run {
                    text = hint
                    visibility = View.VISIBLE
                }
                row.findViewById<TextView>(R.id.txt_preview).text = time
                row.findViewById<TextView>(R.id.txt_preview2).text = days
                return row
            }

            /** The title of a section. */
            @JvmStatic
            fun header(context: Context, title: Int): View = inflate(context, R.layout.row_header, title, 0)

            /** The title of a section, e.g. a folder of sounds. */
            @JvmStatic
            fun header(context: Context, title: CharSequence?): View {
                val row = LayoutInflater.from(context).inflate(R.layout.row_header, null, false)
                row.findViewById<TextView>(R.id.txt).text = title
                return row
            }

            /** An empty gap between sections. */
            @JvmStatic
            fun divider(context: Context): View = LayoutInflater.from(context).inflate(R.layout.row_space, null, false)

            /**
             * The check-connection row: a label and a hint, the refresh mark before the label and
             * a help button (img_icon; hidden until the caller shows it and sets its click).
             */
            @JvmStatic
            fun checkConnectionRow(context: Context, helpIcon: Int, refreshIcon: Int, label: Int, hint: String?): View {
                val row = inflate(context, R.layout.row_text_icon, label, 0)
                row.findViewById<TextView>(R.id.txt).setCompoundDrawablesWithIntrinsicBounds(refreshIcon, 0, 0, 0)
                row.findViewById<TextView>(R.id.txt_hint).run {
                    text = hint
                    visibility = View.VISIBLE
                }
                row.findViewById<android.widget.ImageView>(R.id.img_icon).setImageResource(helpIcon)
                return row
            }

            /** A line of text across the list (id txt_title) that takes no clicks. */
            @JvmStatic
            fun createTitleRow(context: Context, text: Int): View {
                val row = LayoutInflater.from(context).inflate(R.layout.row_title, null, false)
                row.findViewById<TextView>(R.id.txt_title).setText(text)
                return row
            }

            /** A row with a label and a colour swatch (lyt_preview; the caller gives it its colour). */
            @JvmStatic
            fun colorRow(context: Context, label: Int): View = inflate(context, R.layout.row_color, label, 0)

            /** A paragraph that explains the rows above or below it; it takes no clicks. */
            @JvmStatic
            fun footer(context: Context, text: Int): View = inflate(context, R.layout.row_footer, text, 0)

            /** A row with an icon, a label (txt1) and a value (txt2), e.g. an alert's sound. */
            @JvmStatic
            fun iconRow(context: Context, icon: Int, label: Int, preview: String?): View {
                val row = LayoutInflater.from(context).inflate(R.layout.row_text_preview_icon, null, false)
                row.findViewById<android.widget.ImageView>(R.id.img_icon).setImageResource(icon)
                row.findViewById<TextView>(R.id.txt1).setText(label)
                row.findViewById<TextView>(R.id.txt2).text = preview
                return row
            }

            private fun inflate(context: Context, layout: Int, label: Int, hint: Int): View {
                val row = LayoutInflater.from(context).inflate(layout, null, false)
                row.findViewById<TextView>(R.id.txt).setText(label)
                if (hint != 0) {
                    row.findViewById<TextView>(R.id.txt_hint).run {
                        setText(hint)
                        visibility = View.VISIBLE
                    }
                }
                return row
            }
        }
    }
}
