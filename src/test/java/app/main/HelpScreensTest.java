/*
 * Checks the help and information screens by launching them under Robolectric. launch builds an
 * activity and idles the looper. select clicks an options menu item and returns the next intent
 * the application recorded. page reads the WebView's last loaded URL and, for asset pages, checks
 * that the asset opens and is not empty. title reads the action bar title. The tests cover the
 * menu targets, the web pages, the Legal and Videos lists, and dismissing the history hint.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.welcome.WelcomeDialog;

import com.pelnozo.emailspamfilter.activity.MainActivity;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.activity.FaqActivity;
import com.pelvofen.mailapplib.activity.GMailHelpActivity;
import com.pelvofen.mailapplib.activity.GuideActivity;
import com.pelvofen.mailapplib.activity.LegalActivity;
import com.pelvofen.mailapplib.activity.PreviewActivity;
import com.pelvofen.mailapplib.activity.ReleaseNotesActivity;
import com.pelvofen.mailapplib.activity.VideoActivity;
import com.pelvofen.mailapplib.activity.WebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;

/** Help and information screens: the options menu, the web pages, Legal and Videos, the hint. */
@RunWith(RobolectricTestRunner.class)
public class HelpScreensTest {

    private Application app;

    @Before
    public void behindTheGate() {
        app = RuntimeEnvironment.getApplication();
        // The debuggable flag is set before each test builds any activity.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * setup runs the activity through create, start and resume. Idling then runs work the activity
     * posted, such as page loads and fragment transactions.
     */
    private <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * The started intent is read from the application shadow and consumed, so each call sees only
     * its own start. The result is null when the item started no activity.
     */
    private Intent select(Activity activity, int menuId) {
        shadowOf(activity).clickMenuItem(menuId);
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    /** The page the screen's WebView loaded; an asset page must ship in the assets. */
    private String page(Activity activity) throws Exception {
        // Fails with a ClassCastException if the wbv view is not a WebView.
        String url = shadowOf((WebView) activity.findViewById(R.id.wbv)).getLastLoadedUrl();
        String asset = "file:///android_asset/";
        if (url.startsWith(asset)) {
            // A missing asset throws on open. An empty one fails because read returns -1.
            try (InputStream in = app.getAssets().open(url.substring(asset.length()))) {
                assertTrue(in.read() > 0);
            }
        }
        return url;
    }

    /**
     * Only works for AppCompatActivity screens that have a support action bar.
     */
    private String title(Activity activity) {
        return String.valueOf(((AppCompatActivity) activity).getSupportActionBar().getTitle());
    }

    @Test
    public void optionsMenuOpensEachHelpScreenAndTheWelcome() {
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        assertEquals(FaqActivity.class.getName(), select(main, R.id.menu_faq).getComponent().getClassName());
        assertEquals(GuideActivity.class.getName(), select(main, R.id.menu_guide).getComponent().getClassName());
        assertEquals(ReleaseNotesActivity.class.getName(), select(main, R.id.menu_release_notes).getComponent().getClassName());
        assertEquals(VideoActivity.class.getName(), select(main, R.id.menu_videos).getComponent().getClassName());
        assertEquals(LegalActivity.class.getName(), select(main, R.id.menu_legal).getComponent().getClassName());
        assertEquals(ApActivity.class.getName(), select(main, R.id.menu_iap).getComponent().getClassName());
        // The support item's data carries the address as its scheme-specific part.
        Intent support = select(main, R.id.menu_contact_support);
        assertEquals("support@example.com", support.getData().getSchemeSpecificPart());
        Intent share = select(main, R.id.menu_share_app);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real share intent, whose text must contain the app's package id.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("id=" + app.getPackageName()));
        Intent community = select(main, R.id.menu_community);
        assertEquals(Intent.ACTION_VIEW, community.getAction());

        // Check now starts no activity; it is verified by the broadcast the application recorded.
        select(main, R.id.menu_check_now);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.pelvofen.mailapplib.action.CHECK_MAIL".equals(i.getAction())));

        select(main, R.id.menu_welcome);
        // The welcome dialog lives in the platform FragmentManager, not the support one, and is
        // found by its tag.
        WelcomeDialog welcome = (WelcomeDialog) main.getFragmentManager().findFragmentByTag("dialog_welcome_tag");
        LinearLayout sections = welcome.getDialog().findViewById(R.id.lyt_sections);
        assertEquals(6, sections.getChildCount());
    }

    @Test
    public void pageScreensShowTheirPages() throws Exception {
        Activity faq = launch(FaqActivity.class, new Intent(app, FaqActivity.class));
        assertTrue(page(faq).startsWith("https://"));
        assertEquals(app.getString(R.string.guide), title(launch(GuideActivity.class, new Intent(app, GuideActivity.class))));
        assertEquals("file:///android_asset/guide.html", page(launch(GuideActivity.class, new Intent(app, GuideActivity.class))));
        page(launch(GMailHelpActivity.class, new Intent(app, GMailHelpActivity.class)));
        page(launch(PreviewActivity.class, new Intent(app, PreviewActivity.class)));
        Activity notes = launch(ReleaseNotesActivity.class, new Intent(app, ReleaseNotesActivity.class));
        assertEquals(app.getString(R.string.release_notes) + " : 1.0", title(notes));
        page(notes);

        Intent web = new Intent(app, WebActivity.class).putExtra("url", "file:///android_asset/copyright.html").putExtra("subtitle", "Copyright");
        Activity page = launch(WebActivity.class, web);
        assertEquals("Copyright", title(page));
        assertEquals("file:///android_asset/copyright.html", page(page));
    }

    @Test
    public void legalAndVideoRowsOpenTheirPages() throws Exception {
        String[] pages = {"copyright.html", "terms_of_service.html", "privacy_policy.html"};
        for (int row = 0; row < pages.length; row++) {
            Activity legal = launch(LegalActivity.class, new Intent(app, LegalActivity.class));
            ListView list = legal.findViewById(android.R.id.list);
            // One more row than the string array: position 0 is a header, so legal row n sits at
            // position n + 1.
            assertEquals(app.getResources().getStringArray(R.array.legal).length + 1, list.getAdapter().getCount());
            list.performItemClick(list.getAdapter().getView(row + 1, null, list), row + 1, row + 1);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
            String url = opened.getStringExtra("url");
            assertEquals("file:///android_asset/" + pages[row], url);
            page(launch(WebActivity.class, opened));
        }

        Activity videos = launch(VideoActivity.class, new Intent(app, VideoActivity.class));
        ListView list = videos.findViewById(android.R.id.list);
        // The video list also has a header at position 0, so position 1 is the first video.
        assertEquals(app.getResources().getStringArray(R.array.videos).length + 1, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertTrue(video.getDataString().contains("youtube.com/watch"));
    }

    @Test
    public void historyShowsItsHintUntilHintsAreTurnedOff() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("open_to_history", true).commit();
        MainActivity main = launch(MainActivity.class, new Intent(app, MainActivity.class));
        DialogFragment hint = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_tag_hint");
        assertNotNull(hint);
        assertEquals(main.getString(com.pelnozo.emailspamfilter.R.string.history), ((TextView) hint.getView().findViewById(R.id.txt_title)).getText().toString());
        hint.getView().findViewById(R.id.btn_off).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(main.areHintsEnabled());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog_tag_hint"));

        MainActivity again = launch(MainActivity.class, new Intent(app, MainActivity.class));
        assertNull(again.getSupportFragmentManager().findFragmentByTag("dialog_tag_hint"));
    }
}
