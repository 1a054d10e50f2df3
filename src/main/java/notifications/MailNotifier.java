/*
 * Builds and posts mail notifications from options collected by a Builder. The Builder fills a
 * NotificationOptions and can set the class-wide static Context. build then reads the default
 * preferences through that Context, so the Context must be set first. postNotifications uses
 * stored preferences to choose between an inbox-style summary, which lists decrypted rows from the
 * alerts notification table, and one individual notification. Both paths end in postNotification,
 * which layers preference and option overrides onto a NotificationBuilder and shows it. The flag
 * usesSummaryId tells postNotification whether id 2048 belongs to a real summary.
 */
package notifications;

import app.prefs.PrefsProvider;

import app.backup.ActivityIntents;
import app.backup.AppConstants;

import app.alert.AlertManager;
import app.alerts.provider.AlertUris;

import crypto.Crypto;

import logging.Logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelvofen.mailapplib.R;

import java.util.Arrays;

public final class MailNotifier {
    private static final String TAG = MailNotifier.class.getName();
    /**
     * Static, so one Context serves every notifier, and every method here dereferences it.
     */
    private static Context mContext;

    /**
     * Set only by postNotifications before anything is posted. True means an individual
     * notification was given the summary id 2048, so postNotification must treat it like any other
     * individual notification rather than as the summary.
     */
    private boolean usesSummaryId;
    public static final Companion Companion = new Companion();
    private final NotificationOptions options;
    private final SharedPreferences prefs;

    /**
     * Every setter writes into one NotificationOptions object that build hands to the new
     * notifier. Setters called after build therefore still change that notifier's options, and a
     * second build shares the same object.
     */
    public static final class Builder {
        private final NotificationOptions options = new NotificationOptions();

        public final Builder setTitle(String title) {
            options.setTitle(title);
            return this;
        }

        public final Builder setBody(String body) {
            options.setBody(body);
            return this;
        }

        public final Builder setSummary(String summary) {
            options.setSummary(summary);
            return this;
        }

        public final Builder setPriority(int priority) {
            options.setPriority(priority);
            return this;
        }

        public final Builder setGroup(String group) {
            options.setGroup(group);
            return this;
        }

        public final Builder setSmallIcon(int icon) {
            options.setSmallIcon(icon);
            return this;
        }

        public final Builder setColor(int color) {
            options.setColor(color);
            return this;
        }

        public final Builder setSoundUri(String soundUri) {
            options.setSoundUri(soundUri);
            return this;
        }

        public final Builder setLedColor(int ledColor) {
            options.setLedColor(ledColor);
            return this;
        }

        public final Builder setSilent(boolean silent) {
            options.setSilent(silent);
            return this;
        }

        /**
         * Sets the Context for the whole class, not just this Builder. Call it before build,
         * because the constructor reads preferences through it.
         */
        public final Builder setContext(Context context) {
            MailNotifier.setContext(context);
            return this;
        }

        public final MailNotifier build() {
            return new MailNotifier(options);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Returns the id used for an individual notification, or -1 when a summary was shown instead.
     * The summary itself always posts under id 2048.
     */
    public final int postNotifications() {
        int notificationCount = prefs.getInt("number_of_notifications", 1);
        boolean notificationSummary = prefs.getBoolean("notification_summary", false);
        // With no stored value the default equals the priority, so the first call never takes the
        // summary path.
        int lastInfoId = prefs.getInt("message_notification_info_id", options.getPriority());
        int primaryId;
        usesSummaryId = false;
        // A summary is shown only when one notification is kept, summaries are on, and the stored
        // id differs from this priority. For example, count 1, summary on, stored 5 and priority 7
        // gives a summary and returns -1.
        if (notificationCount <= 1 && notificationSummary && lastInfoId != options.getPriority()) {
            Logger.i(TAG, "Creating summary system status notification");
            showSummary();
            primaryId = -1;
        } else {
            // An id is drawn even when it is then replaced by 2048, so the allocator's stored
            // counter still advances.
            primaryId = new NotificationIdAllocator(mContext).nextId();
            // With summaries on and a stored id equal to this priority, say 5 and 5, the
            // individual notification reuses id 2048 whatever the notification count.
            if (notificationSummary && lastInfoId == options.getPriority()) {
                usesSummaryId = true;
                primaryId = 2048;
            }
            Logger.i(TAG, "Creating individual system status notification");
            showIndividual(primaryId);
            // Stored only on this path. showSummary later reads the same key as the lowest row _id
            // it lists.
            prefs.edit().putInt("message_notification_info_id", options.getPriority()).apply();
        }
        return primaryId;
    }

    private final void showIndividual(int id) {
        String format = mContext.getString(R.string.email_notification_ticker_text);
        String tickerText = String.format(format, Arrays.copyOf(new Object[] { options.getTitle() }, 1));
        StringBuilder builder = new StringBuilder();
        NotificationCompat.BigTextStyle bigTextStyle = null;
        // Expanded text is built only when message bodies are shown. Otherwise the style stays
        // null and only the title and body appear.
        if (prefs.getBoolean("notification_message_body", false)) {
            bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setBigContentTitle(options.getTitle());
            if (!TextUtils.isEmpty(options.getBody())) {
                builder.append(options.getBody());
                // The blank-line separator is added only when both parts are present. Body "Hi"
                // and summary "Bye" give "Hi", a blank line, then "Bye"; a summary alone gives
                // just the summary.
                if (!TextUtils.isEmpty(options.getSummary())) {
                    builder.append("\n\n");
                }
            }
            if (!TextUtils.isEmpty(options.getSummary())) {
                builder.append(options.getSummary());
            }
            bigTextStyle.bigText(builder.toString());
        }
        // The collapsed text is the body alone, even when a summary exists.
        postNotification(id, tickerText, options.getTitle(), options.getBody(), bigTextStyle);
    }

    private final void showSummary() {
        String format = mContext.getString(R.string.email_notification_ticker_text);
        String tickerText = String.format(format, Arrays.copyOf(new Object[] { options.getTitle() }, 1));
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        // The default here is 0, unlike in postNotifications, so with no stored value every row
        // with a non-negative _id is listed.
        int notificationInfoId = prefs.getInt("message_notification_info_id", 0);
        // The cursor is closed when the block ends, also after an exception
        try (Cursor cursor = mContext.getContentResolver().query(
                AlertUris.INSTANCE.getNotificationTableUri(),
                null,
                "_id>=?",
                new String[] { String.valueOf(notificationInfoId) },
                "_id DESC"
        )) {
            if (cursor != null) {
                cursor.getCount();
            }
            // Rows arrive newest first. Each row adds one line with a bold title and italic
            // subject, plus a second preview line when bodies are shown.
            while (cursor != null && cursor.moveToNext()) {
                String title = cursor.getString(cursor.getColumnIndexOrThrow("data2"));
                String subject = cursor.getString(cursor.getColumnIndexOrThrow("data4"));
                // If decryption throws, the stored value is kept as read. A failure on the subject
                // still keeps a title that was already decrypted.
                try {
                    title = Crypto.INSTANCE.decrypt(mContext, AlertManager.TEXT_KEY, title);
                    subject = Crypto.INSTANCE.decrypt(mContext, AlertManager.TEXT_KEY, subject);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                inboxStyle.addLine(
                        ActivityIntents.Companion.fromHtml("<b>" + title + "</b> <i>" + subject + "</i>")
                );
                if (prefs.getBoolean("notification_message_body", false)) {
                    String body = cursor.getString(cursor.getColumnIndexOrThrow("data3"));
                    try {
                        body = Crypto.INSTANCE.decrypt(mContext, AlertManager.TEXT_KEY, body);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Only the first 100 characters of a body are shown: a 250-character body
                    // gives characters 0 to 99, while a 40-character body is shown whole.
                    if (!TextUtils.isEmpty(body)) {
                        int end = body.length();
                        if (end > 100) {
                            end = 100;
                        }
                        String preview = body.substring(0, end);
                        inboxStyle.addLine(
                                ActivityIntents.Companion.fromHtml(preview)
                        );
                    }
                }
            }
        }
        // Posted under the fixed summary id 2048, titled "Recent Messages", with the option title
        // as the collapsed text.
        postNotification(
                2048,
                tickerText,
                "Recent Messages",
                options.getTitle(),
                inboxStyle
        );
    }

    /**
     * Settings are applied in a fixed order and later steps win. Option icon and sound override
     * those from preferences, a resolved group sound overrides the option sound URI, and
     * wake-screen overrides the preference priority and the ticker.
     */
    private final void postNotification(int id, String tickerText, String title, String text, NotificationCompat.Style notificationStyle) {
        NotificationBuilder notificationBuilder;
        notificationBuilder = new NotificationBuilder(mContext, id, options.getPriority());
        notificationBuilder.setDefaults(0)
                .setSmallIconFromPrefs()
                .setPriorityFromPrefs()
                .setContentTitle(title)
                .setTicker(tickerText)
                .setContentText(text)
                .setContentAction()
                .setDeleteAction()
                .setVisibility()
                .setAutoCancel(true)
                .applyTimestamp()
                .setStyle(notificationStyle)
                .applyCategory();
        notificationBuilder.applyGroup();
        // Zero means no override, so the icon from preferences stays.
        if (options.getSmallIcon() != 0) {
            notificationBuilder.setSmallIcon(options.getSmallIcon());
        }

        if (options.isSilent()) {
            notificationBuilder.setSilent(true);
        }
        if (!TextUtils.isEmpty(options.getSoundUri())) {
            notificationBuilder.setSound(Uri.parse(options.getSoundUri()));
        }
        if (options.isShowNumber()) {
            notificationBuilder.applyNumber();
        }
        // Only a real summary, posted by showSummary, gets command actions and build2 according to
        // preferences. An individual notification, even one that reuses 2048, always gets both.
        if (id == 2048 && !usesSummaryId) {
            if (prefs.getBoolean("summary_commands", false)) {
                Logger.w(
                        TAG,
                        "User has requested commands on summary notifications: Commands apply to the most recent message in the summary"
                );
                notificationBuilder.addCommandActions(mContext);
            }
            if (prefs.getBoolean("stack_commands", false)) {
                Logger.w(
                        TAG,
                        "User has requested commands on the watch stack notifications: Commands apply to the most recent message in the stack"
                );
                notificationBuilder.build2(mContext);
            }
        } else {
            notificationBuilder.addCommandActions(mContext);
            notificationBuilder.build2(mContext);
        }
        if (options.getGroup() != null) {
            // The group sound is applied only when it resolves to a non-null URI, and then it
            // replaces any sound set above.
            Uri uri = ActivityIntents.Companion.resolveSoundUri(mContext, options.getDefaults(), options.getGroup());
            if (uri != null) {
                notificationBuilder.setSound(uri);
            }
        }
        if (options.isWakeScreen()) {
            // A wake-screen notification gets priority -2 and no ticker, replacing the values set
            // above.
            notificationBuilder.setPriority(-2);
            notificationBuilder.setVisibility();
            notificationBuilder.setTicker(null);
        }

        if (ActivityIntents.Companion.isWearAvailable(mContext)) {
            if (AppConstants.wearEnabled) {
                // The sound option is read as a vibration pattern and then cleared on the shared
                // options. A later post from this notifier therefore falls back to "0,300" when
                // the LED check passes.
                boolean useLed = ActivityIntents.Companion.isLedEnabled(mContext, options.getLedColor(), true);
                String wearSound = options.getSound();
                options.setSound(null);
                if (useLed) {
                    String vibrationPattern = wearSound;
                    if (TextUtils.isEmpty(vibrationPattern)) {
                        vibrationPattern = "0,300";
                    }
                    notificationBuilder.setVibrate(AlertUris.ValueParser.INSTANCE.parseLongList(vibrationPattern));
                }
            }
        } else {
            Log.i(TAG, "not adding wear properties");
        }
        notificationBuilder.show(mContext);
    }

    /**
     * Keeps the Builder's options object itself, not a copy, and reads default preferences through
     * the static Context, which must already be set.
     */
    private MailNotifier(NotificationOptions options) {
        this.options = options;
        SharedPreferences defaultPreferences = PrefsProvider.getDefaultSharedPreferences(mContext);
        prefs = defaultPreferences;
    }

    /**
     * Mutable holder shared between a Builder and the notifier it builds. Unset strings stay null,
     * which the post path treats as no override.
     */
    public static final class NotificationOptions {
        private String title;
        private String body;
        private String summary;
        private int priority;
        private String group;
        private int defaults;
        private int smallIcon;
        private int color;
        private String soundUri;
        private boolean silent;
        private boolean wakeScreen;
        private boolean showNumber;
        private int ledColor;
        private String sound;

        public final String getSummary() {
            return summary;
        }

        public final String getSoundUri() {
            return soundUri;
        }

        public final boolean isShowNumber() {
            return showNumber;
        }

        public final boolean isSilent() {
            return silent;
        }

        public final boolean isWakeScreen() {
            return wakeScreen;
        }

        public final int getPriority() {
            return priority;
        }

        public final String getTitle() {
            return title;
        }

        public final String getGroup() {
            return group;
        }

        public final int getDefaults() {
            return defaults;
        }

        public final int getSmallIcon() {
            return smallIcon;
        }

        public final String getBody() {
            return body;
        }

        public final int getLedColor() {
            return ledColor;
        }

        public final String getSound() {
            return sound;
        }

        public final void setSummary(String summary) {
            this.summary = summary;
        }

        public final void setSilent(boolean silent) {
            this.silent = silent;
        }

        public final void setPriority(int priority) {
            this.priority = priority;
        }

        public final void setTitle(String title) {
            this.title = title;
        }

        public final void setGroup(String group) {
            this.group = group;
        }

        /**
         * A drawable id that postNotification shows in place of the icon from the preferences.
         */
        public final void setSmallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
        }

        public final void setBody(String body) {
            this.body = body;
        }

        public final void setColor(int color) {
            this.color = color;
        }

        public final void setLedColor(int ledColor) {
            this.ledColor = ledColor;
        }

        public final void setSound(String sound) {
            this.sound = sound;
        }

        public final void setSoundUri(String soundUri) {
            this.soundUri = soundUri;
        }
    }

    /**
     * Replaces the Context for every notifier, including ones already built, since their methods
     * read this field at call time.
     */
    public static final void setContext(Context context) {
        mContext = context;
    }
}
