/*
 * Drives the notification settings screen under Robolectric. The test opens the activity, taps the
 * priority row and the second button-command row, and answers each row's dialog by clicking one of
 * its buttons. It then checks the stored integers and that a newly opened screen shows the chosen
 * priority's label. Both helpers idle the main looper after acting, so fragment transactions and
 * click handlers have run before the next lookup.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import app.prefs.PrefsProvider;

import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ConfigureNotificationsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** ConfigureNotificationsActivity (PopupSettingsFragment): the keys the notification code reads. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSettingsTest {

    /**
     * Builds and sets up a new activity on each call, so a second call shows what is stored, not
     * the first screen's state. The lookup yields null if no fragment carries the tag.
     */
    private static ListFragment open() {
        FragmentActivity activity = Robolectric.buildActivity(ConfigureNotificationsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return (ListFragment) activity.getSupportFragmentManager().findFragmentByTag("configureNotificationsFragment");
    }

    private static void press(ListFragment screen, String tag, int button) {
        // The dialog is found by tag on the activity's fragment manager, so the row tap must
        // already have shown it.
        DialogFragment dialog = (DialogFragment) screen.requireActivity().getSupportFragmentManager().findFragmentByTag(tag);
        dialog.requireView().findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void priorityAndButtonCommandsAreWrittenAndShownAgain() {
        // Set before open() builds the activity, as the sibling tests do in their @Before methods.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ListFragment screen = open();
        SettingsRowsTest.tap(screen, R.id.notification_priority);
        press(screen, "priority_dialog", R.id.btn_high);
        SettingsRowsTest.tap(screen, R.id.status_command2);
        press(screen, "status_command2_dialog", R.id.btn_reply);

        SharedPreferences prefs = PrefsProvider.getPreferences(screen.requireActivity());
        // The high button is expected to store 1 and the reply button 2. The defaults 0 and 9
        // differ from those values, so a key that was never written fails the check.
        assertEquals(1, prefs.getInt("notification_priority", 0));
        assertEquals(2, prefs.getInt("status_command2", 9));
        // A second, separately built activity shows that the label comes from the stored
        // preference.
        ListFragment again = open();
        assertEquals(screen.getString(R.string.high),
                ((TextView) AdvancedSettingsTest.find(again, R.id.notification_priority).findViewById(R.id.txt_preview)).getText().toString());
    }
}
