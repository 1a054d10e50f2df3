/*
 * Drives the blacklist screen with Robolectric: it builds BlacklistActivity, takes the list
 * fragment from its container, and inflates the fragment's options menu into a standalone
 * MenuBuilder so the add and search items can be fired directly. The single test adds an entry
 * through the text dialog, checks both the provider table and the list, filters with the search
 * view, deletes through the long-press action mode and expects a restart broadcast aimed at
 * MailAppServiceStarter. It then fills the free limit and expects a purchase dialog. Each idle or
 * settle call lets the main looper deliver dialogs, loader results and action-mode views before
 * the next lookup needs them.
 */
package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;

import app.alerts.provider.AlertUris;
import app.backup.AppConstants;

import com.pelnozo.emailspamfilter.R;
import com.pelnozo.emailspamfilter.activity.BlacklistActivity;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The blacklist screen (BlacklistActivity, from the settings' Blacklist row). */
@RunWith(RobolectricTestRunner.class)
public class AlertsFragmentTest {

    /**
     * Counts rows straight from the provider's blacklist table, independent of what the list
     * currently shows; the cursor is closed by try-with-resources.
     */
    private static int entries() {
        try (Cursor c = SpamScreens.app().getContentResolver().query(AlertUris.getBlacklistTableUri(), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void addsSearchesAndDeletesBlacklistEntriesWithinTheFreeLimit() {
        // Called first so the debuggable flag is set and the provider exists before the activity
        // is built.
        SpamScreens.app();
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        AlertsFragment fragment = (AlertsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.frg_container);
        ListView list = fragment.getListView();
        // A standalone MenuBuilder gives direct access to the fragment's items and to the search
        // action view without an action bar.
        Menu menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, new SupportMenuInflater(activity));

        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_add));
        ShadowLooper.idleMainLooper();
        // The add dialog is found by the tag it is shown under; without the idle above it would
        // not be attached yet.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("text");
        ((EditText) dialog.getView().findViewById(R.id.edt)).setText("spammer@example.com");
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        // Checked at once because the insert reaches the provider directly, while the list only
        // catches up after a reload, hence the settle below.
        assertEquals(1, entries());
        // With one entry the adapter counts 4, and with the entry filtered out it counts 3, so
        // three rows are not entries; the entry itself sits at position 1.
        SpamScreens.settle(() -> list.getAdapter().getCount() == 4);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("spammer@example.com", ((TextView) row.findViewById(R.id.txt)).getText().toString());

        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setQuery("nobody", false);
        // "nobody" matches no entry, leaving only the three non-entry rows.
        SpamScreens.settle(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        search.setQuery("", false);
        SpamScreens.settle(() -> list.getAdapter().getCount() == 4);

        // Cleared so the restart broadcast found below can only come from the delete.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        // Long-pressing position 1 selects the entry and starts the action mode whose delete item
        // is then looked up in the decor view.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
        ShadowLooper.idleMainLooper();
        activity.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, entries());
        Intent refresh = SpamScreens.sent(AppConstants.ACTION_RESTART);
        assertEquals(MailAppServiceStarter.class.getName(), refresh.getComponent().getClassName());

        // Unpaid, the blacklist of a version from 217 on holds 3 entries; a fourth offers the purchase.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("sherlock_version", 217).commit();
        // The table is empty after the delete, so three direct inserts leave exactly 3 entries,
        // the limit named above, without going through the dialog.
        for (int i = 0; i < 3; i++) {
            ContentValues values = new ContentValues();
            values.put("email_address", "spam" + i + ".example");
            activity.getContentResolver().insert(AlertUris.getBlacklistTableUri(), values);
        }
        // Reset so getLatestAlertDialog can only return a dialog opened by this fourth add.
        ShadowAlertDialog.reset();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_add));
        ShadowLooper.idleMainLooper();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(offer != null && offer.isShowing());
    }
}
