/*
 * Tests WhitelistActivity's two tabs: a RecyclerView of contact addresses and a ListView of own
 * entries. open grants READ_CONTACTS and registers the fake Contacts provider under
 * ContactsContract's authority only when asked; without the grant, denying the permission request
 * must finish the activity. The contacts test checks the listed addresses and a search that
 * ignores letter case. The custom-tab test adds a padded entry that is stored trimmed, hits the
 * free limit's purchase offer, searches, and deletes with a restart broadcast to
 * MailAppServiceStarter.
 */
package app.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.SupportMenuInflater;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.alerts.provider.AlertUris;
import app.backup.AppConstants;

import com.pelnozo.emailspamfilter.R;
import com.pelnozo.emailspamfilter.activity.WhitelistActivity;
import com.pelvofen.mailapplib.service.mail.MailAppServiceStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** WhitelistActivity (from the settings' Whitelist row): the contacts tab and the own-entries tab. */
@RunWith(RobolectricTestRunner.class)
public class WhitelistFragmentTest {

    /** The phone's contacts as ContactsContract serves them: two contacts, three addresses. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Paths under /contacts return the contact ids 1 and 2. Any other query is an email
            // lookup, keyed by the contact id in args[0]: contact 1 has two addresses and the
            // other contact one.
            if (uri.getPath().startsWith("/contacts")) {
                MatrixCursor contacts = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                contacts.addRow(new Object[]{"1"});
                contacts.addRow(new Object[]{"2"});
                return contacts;
            }
            MatrixCursor emails = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Email.DATA});
            for (String address : "1".equals(args[0]) ? new String[]{"zoe@example.com", "Ann@example.com"} : new String[]{"bob@work.org"}) {
                emails.addRow(new Object[]{address});
            }
            return emails;
        }

        /**
         * The other provider operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private WhitelistActivity open(boolean contactsAllowed) {
        SpamScreens.app();
        if (contactsAllowed) {
            // The grant and the provider are set up before the activity is built, so it can read
            // contacts as it starts.
            shadowOf(SpamScreens.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        }
        ActivityController<WhitelistActivity> controller = Robolectric.buildActivity(WhitelistActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Returns the first fragment of the wanted type among those the fragment manager holds, and
     * fails the test if there is none.
     */
    private static <T extends Fragment> T tab(WhitelistActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String contactsShown(RecyclerView list) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            // Binds each position into a newly created holder, so the text is read without a
            // layout pass; a null adapter yields an empty string.
            RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(holder, i);
            shown.append(((TextView) holder.itemView.findViewById(R.id.content)).getText()).append(' ');
        }
        return shown.toString().trim();
    }

    private static SearchView search(Fragment fragment) {
        // As in the blacklist test, the fragment's menu is inflated into a standalone MenuBuilder
        // to reach its search view.
        MenuBuilder menu = new MenuBuilder(fragment.requireContext());
        fragment.onCreateOptionsMenu(menu, new SupportMenuInflater(fragment.requireContext()));
        return (SearchView) menu.findItem(R.id.action_search).getActionView();
    }

    private static int entries(String selection) {
        // The selection narrows the count, while null counts every entry.
        try (Cursor c = SpamScreens.app().getContentResolver().query(AlertUris.getWhitelistTableUri(), null, selection, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void theContactsTabListsAndSearchesTheContactsAddresses() {
        WhitelistActivity activity = open(true);
        RecyclerView list = tab(activity, WhitelistFragment2.class).getRecyclerView();
        SpamScreens.settle(() -> !contactsShown(list).isEmpty());
        // All three addresses of both contacts appear in a single list.
        assertEquals("Ann@example.com bob@work.org zoe@example.com", contactsShown(list));

        search(tab(activity, WhitelistFragment2.class)).setQuery("EXAMPLE", false);
        SpamScreens.settle(() -> contactsShown(list).split(" ").length == 2);
        assertEquals("Ann@example.com zoe@example.com", contactsShown(list));
    }

    @Test
    public void refusingTheContactsPermissionClosesTheScreen() {
        WhitelistActivity activity = open(false);
        // The activity's own request code is reused so the denial reaches its handler.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCustomTabAddsSearchesAndDeletesEntries() {
        WhitelistActivity activity = open(true);
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        WhitelistFragment custom = tab(activity, WhitelistFragment.class);
        ListView list = custom.getListView();

        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("text");
        ((EditText) dialog.getView().findViewById(R.id.edt)).setText(" amazon.com ");
        dialog.getView().findViewById(R.id.btn_ok).performClick();
        assertEquals(1, entries("email_address='amazon.com'"));
        // With the entry added the count is 4, and with it filtered out it is 3; the entry is read
        // at position 1.
        SpamScreens.settle(() -> list.getAdapter().getCount() == 4);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("amazon.com", ((TextView) row.findViewById(R.id.txt)).getText().toString());

        // The free whitelist holds one entry: billing answers unpaid, so a second add offers the purchase.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("sherlock_version", 1).commit();
        // The second add opens the purchase offer instead of the text dialog.
        activity.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(offer);
        assertTrue(offer.isShowing());
        // Dismissed so the search below works on the screen itself.
        offer.dismiss();

        SearchView search = search(custom);
        search.setQuery("nothing", false);
        SpamScreens.settle(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        // "amaz" matches the entry again, bringing the count back to 4.
        search.setQuery("amaz", false);
        SpamScreens.settle(() -> list.getAdapter().getCount() == 4);

        // Cleared so the restart broadcast checked below can only come from the delete.
        shadowOf(activity.getApplication()).clearBroadcastIntents();
        list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
        ShadowLooper.idleMainLooper();
        activity.getWindow().getDecorView().findViewById(R.id.menu_delete).performClick();
        ShadowLooper.idleMainLooper();
        // A null selection counts every entry, so the table must be empty.
        assertEquals(0, entries(null));
        Intent refresh = SpamScreens.sent(AppConstants.ACTION_RESTART);
        assertEquals(MailAppServiceStarter.class.getName(), refresh.getComponent().getClassName());
    }
}
