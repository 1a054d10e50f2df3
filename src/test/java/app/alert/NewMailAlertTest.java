/*
 * Checks what a new mail handed to ActivityIntents.showNotification produces. That covers the tray
 * notification and its command PendingIntents, the inbox summary when a second mail comes, and
 * PopupActivity with its texts and the chosen theme's colours. setUp turns summaries on.
 * insertRow, also used by the other tests here, stores the row with sender and subject encrypted
 * under AlertManager.TEXT_KEY. Popups are built with Robolectric from the activity intent the
 * shadow application recorded. The last test adds UsageStatsManager events so the popup blocker
 * can see which app is in front.
 */
package app.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.graphics.ColorUtils;

import app.alerts.provider.AlertUris;
import app.backup.ActivityIntents;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Collections;

/**
 * A new mail that the scan did not judge spam, handed to the alert path as the scan hands it
 * (ActivityIntents.showNotification): the tray notification with its commands, the inbox summary
 * for the next one, and the popup in the active popup theme, kept away by the popup blocker.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMailAlertTest {
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        app = AlertSoundTest.startApp();
        app.getContentResolver().query(AlertUris.getNotificationTableUri(), null, null, null, null).close();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // the notification settings as the first run leaves them
        prefs.edit().putInt("number_of_notifications", 1).putBoolean("notification_summary", true)
                .putInt("status_command1", 0).putInt("status_command2", 9).putInt("status_command3", 8).commit();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Stores a row of type 0, where the SMS path writes 1. The sender goes in as reply address and
     * name, and data2 and data4 hold sender and subject encrypted, dated now. Returns the _id
     * parsed from the provider URI. The summary lines below show these values read back in clear.
     */
    static int insertRow(Context context, String sender, String subject) {
        ContentValues values = new ContentValues();
        values.put("type", 0);
        values.put("replyTo", sender);
        values.put("senderName", sender);
        values.put("data2", crypto.Crypto.encrypt(context, AlertManager.TEXT_KEY, sender));
        values.put("data4", crypto.Crypto.encrypt(context, AlertManager.TEXT_KEY, subject));
        values.put("date", System.currentTimeMillis());
        Uri uri = context.getContentResolver().insert(AlertUris.getNotificationTableUri(), values);
        return Integer.parseInt(uri.getLastPathSegment());
    }

    @Test
    public void aNewMailPostsItsNotificationWithCommandsThenTheSummary() {
        int first = insertRow(app, "ann@example.com", "Lunch");
        ActivityIntents.showNotification(app, first, null, "ann@example.com", "Lunch", "See you at noon");

        // with summaries on, the first mail takes the summary's id
        Notification n = shadowOf(nm).getNotification(2048);
        assertNotNull(n);
        assertEquals("ann@example.com", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Lunch", n.extras.getString(Notification.EXTRA_TEXT));
        // the three command buttons of the settings: open, archive, quick reply
        assertEquals(3, n.actions.length);
        assertEquals(app.getString(R.string.command_open_short), n.actions[0].title.toString());
        assertEquals(app.getString(R.string.command_archive_short), n.actions[1].title.toString());
        assertEquals(app.getString(R.string.command_quick_reply_short), n.actions[2].title.toString());
        // The quick reply's saved intent goes to CommandReceiver with cmd_id 8, the third status
        // slot, and names the row. The default of -2 tells an absent extra apart from -1.
        Intent reply = shadowOf(n.actions[2].actionIntent).getSavedIntent();
        assertEquals(CommandReceiver.class.getName(), reply.getComponent().getClassName());
        assertEquals(8, reply.getIntExtra("cmd_id", -2));
        assertEquals(first, reply.getIntExtra("notification_info_id", -1));
        // A tap opens an explicit component.
        assertNotNull(shadowOf(n.contentIntent).getSavedIntent().getComponent());
        // The delete intent carries cmd_id -1, not a command slot; the -2 default proves the extra
        // is set.
        assertEquals(-1, shadowOf(n.deleteIntent).getSavedIntent().getIntExtra("cmd_id", -2));
        // the watch gets the five commands of the accessory settings (three by default)
        assertEquals(3, new NotificationCompat.WearableExtender(n).getActions().size());

        // a second mail before the first was dismissed: one summary of both
        int second = insertRow(app, "bob@example.com", "Report");
        ActivityIntents.showNotification(app, second, null, "bob@example.com", "Report", null);
        // Still one notification: the second mail replaced the first under summary id 2048.
        assertEquals(1, shadowOf(nm).size());
        Notification summary = shadowOf(nm).getNotification(2048);
        assertEquals("Recent Messages", summary.extras.getString(Notification.EXTRA_TITLE));
        // One line per stored row, built from the decrypted data2 and data4.
        CharSequence[] lines = summary.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        // newest first, each the sender and subject in clear
        assertEquals("bob@example.com Report", lines[0].toString());
        assertEquals("ann@example.com Lunch", lines[1].toString());

        // without summaries each mail has its own notification
        nm.cancelAll();
        prefs.edit().putBoolean("notification_summary", false).commit();
        ActivityIntents.showNotification(app, second, null, "bob@example.com", "Report", null);
        assertNull(shadowOf(nm).getNotification(2048));
        assertNotNull(shadowOf(nm).getNotification(8192));
    }

    @Test
    public void thePopupShowsTheMailAndCloses() {
        // Popups on for this test only; setUp leaves the preference unset.
        prefs.edit().putBoolean("show_popup_nofications", true).commit();
        int row = insertRow(app, "Ann Smith <ann@example.com>", "Lunch");
        // The sender holds a name and an address; the popup shows the whole string as given.
        ActivityIntents.showNotification(app, row, null, "Ann Smith <ann@example.com>", "Lunch", "See you at noon");

        // Robolectric records the start without launching, so the intent is taken back and the
        // activity built from it.
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupActivity.class.getName(), shown.getComponent().getClassName());
        ActivityController<PopupActivity> controller = Robolectric.buildActivity(PopupActivity.class, shown).setup();
        // turned, so recreated: still the one mail, closed with one tap
        PopupActivity popup = controller.recreate().get();
        assertEquals(app.getString(R.string.popup_new_mail), text(popup, R.id.txt_title));
        assertEquals("Ann Smith <ann@example.com>", text(popup, R.id.txt_sender));
        assertEquals("Lunch", text(popup, R.id.txt_subject));
        assertEquals("See you at noon", text(popup, R.id.txt));
        // The popup must stay open until the cancel button is pressed.
        assertFalse(popup.isFinishing());
        popup.findViewById(R.id.btn_cancel).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void thePopupWearsTheActiveTheme() {
        // Overwrites three columns of popup theme row 2. Colours are ARGB ints and the size is in
        // sp, as the later check multiplies 30 by scaledDensity: at a scaledDensity of 1 that is
        // 30 px.
        ContentValues theme = new ContentValues();
        theme.put("sender_text_color", 0xFFFFEB3B);
        theme.put("sender_text_size", 30);
        theme.put("button_text_color", 0xFF80CBC4);
        app.getContentResolver().update(AlertUris.getPopupTableUri(), theme, "_id=?", new String[]{"2"});
        // Points the popup at the row just changed.
        prefs.edit().putInt("active_popup_id", 2).commit();

        ActivityIntents.showPopupAlert(app, -1, "Battery low", "ann@example.com", "", "15%", 0, null, 2);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView sender = popup.findViewById(R.id.txt_sender);
        assertEquals(0xFFFFEB3B, sender.getCurrentTextColor());
        // A 0.01 tolerance absorbs float rounding of the scaled size.
        assertEquals(30f * popup.getResources().getDisplayMetrics().scaledDensity, sender.getTextSize(), 0.01f);
        assertEquals(0xFF80CBC4, ((Button) popup.findViewById(R.id.btn_send)).getCurrentTextColor());
        // closed, so no alert stays pending for the next popup
        popup.findViewById(R.id.btn_cancel).performClick();
    }

    @Test
    public void closeAndSendReadOnThePopupBackgroundWithNoWindowTitle() {
        // Abstract Navy's black button text on the plain dark background takes a colour that reads
        PopupActivity navy = popupInTheme("Abstract Navy");
        // No title view exists, so the popup window has no title bar.
        assertNull(navy.findViewById(androidx.appcompat.R.id.title));
        // The layout background's colour is made opaque first, because calculateContrast throws
        // for a translucent background.
        int background = ColorUtils.setAlphaComponent(((GradientDrawable) navy.findViewById(R.id.lyt_popup).getBackground())
                .getColor().getDefaultColor(), 255);
        for (int id : new int[]{R.id.btn_send, R.id.btn_cancel}) {
            // 4.5:1 is the WCAG AA contrast minimum for normal text.
            assertTrue(ColorUtils.calculateContrast(((Button) navy.findViewById(id)).getCurrentTextColor(), background) >= 4.5);
        }
        // Each popup is closed before the next, so nothing stays pending for it.
        navy.findViewById(R.id.btn_cancel).performClick();
        // Ice Cream Sandwich Dark's white button text reads: it stays
        PopupActivity ics = popupInTheme("Ice Cream Sandwich Dark");
        // Text that already reads keeps its theme colour unchanged.
        assertEquals(0xFFFFFFFF, ((Button) ics.findViewById(R.id.btn_send)).getCurrentTextColor());
        ics.findViewById(R.id.btn_cancel).performClick();
    }

    /**
     * Finds a built-in theme by desc, makes it active and builds a popup from the started intent.
     * assertTrue fails if no theme has that desc.
     */
    private PopupActivity popupInTheme(String desc) {
        try (Cursor c = app.getContentResolver().query(AlertUris.getPopupTableUri(), new String[]{"_id"}, "desc=?",
                new String[]{desc}, null)) {
            assertTrue(c.moveToFirst());
            prefs.edit().putInt("active_popup_id", c.getInt(0)).commit();
        }
        ActivityIntents.showPopupAlert(app, -1, "Battery low", "ann@example.com", "", "15%", 0, null, 2);
        return Robolectric.buildActivity(PopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void noPopupOverAnAppOfTheBlockerListButTheTrayNotification() {
        // The blocker list holds one package; no popup starts while it is in front.
        prefs.edit().putBoolean("show_popup_nofications", true)
                .putStringSet("popup_blocker_list", Collections.singleton("com.example.game")).commit();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        // A resume event one second ago puts that app in front for the usage stats.
        usage.addEvent("com.example.game", now - 1000, UsageEvents.Event.ACTIVITY_RESUMED);
        int row = insertRow(app, "ann@example.com", "Lunch");
        ActivityIntents.showNotification(app, row, null, "ann@example.com", "Lunch", "See you at noon");
        // No popup starts, yet the tray notification still posts under 2048, since summaries are
        // on.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNotNull(shadowOf(nm).getNotification(2048));

        // another app comes to the front: the popup shows
        usage.addEvent("com.example.notes", now - 500, UsageEvents.Event.ACTIVITY_RESUMED);
        ActivityIntents.showNotification(app, row, null, "ann@example.com", "Lunch", "See you at noon");
        assertEquals(PopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private static String text(PopupActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
