/*
 * Checks how paid features are gated by driving the main screen, the product store screen and the
 * mail service under Robolectric. Each test first runs the app's first-run setup. It then does one
 * of three things: taps the vibration row and checks whether a purchase dialog appears, which
 * depends on whether the PaidStore shadow reports the purchase; opens the store list; or waits for
 * MailApp's licence checker before building the main screen and service. waitFor is how every test
 * waits for results that appear only after looper work.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelnozo.emailspamfilter.activity.MainActivity;
import com.pelvofen.mailapplib.R;
import com.pelvofen.mailapplib.activity.ApActivity;
import com.pelvofen.mailapplib.activity.ChooseVibrationActivity;
import com.pelvofen.mailapplib.service.mail.MailAppService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Purchases and the licence check, through the billing and licence stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BillingGateTest {

    private Application app;

    @Before
    public void firstRun() {
        // The cast to MailApp below only works because the Robolectric application for this module
        // is the app's own MailApp class.
        app = RuntimeEnvironment.getApplication();
        // The app's first-run setup (run once a process) records the installed version, which
        // decides whether an install predates the paid features.
        ((MailApp) app).new PrefsInitializer(app).run();
    }

    /**
     * Polls at most 500 times, idling the main looper and then sleeping 10 ms, so it gives up
     * after roughly 5 seconds. The final assert fails the test when the condition is still false,
     * instead of returning quietly.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the vibration row of the main screen once its alert has loaded. */
    private MainActivity tapVibration() throws InterruptedException {
        // The flag is set on the live ApplicationInfo before the activity is built, so the main
        // screen sees it set from its first lifecycle call.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The container id comes from the app module's R, while the row and preview ids come from
        // the library's R.
        ListFragment settings = (ListFragment) main.getSupportFragmentManager().findFragmentById(com.pelnozo.emailspamfilter.R.id.frg_container);
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are matched by view id rather than by position, so a change in row order does
            // not break the lookup.
            if (adapter.getView(i, null, list).getId() == R.id.vibrate) {
                TextView preview = adapter.getView(i, null, list).findViewById(R.id.txt_preview);
                // The click waits until the row's preview text is non-empty. If it stays empty,
                // waitFor fails the test.
                waitFor(() -> preview.getText().length() > 0);
                list.performItemClick(adapter.getView(i, null, list), i, i);
                // Idling lets the click handler's dialog or activity start run before the caller
                // inspects them.
                ShadowLooper.idleMainLooper();
                return main;
            }
        }
        throw new AssertionError("no vibration row");
    }

    @Test
    public void lockedFeatureShowsTheProductDialogWhileNothingIsBought() throws Exception {
        MainActivity main = tapVibration();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.iap_vibrate), shadowOf(dialog).getMessage().toString());
        // Nothing may be started while the dialog is still unanswered.
        assertNull(shadowOf(main).getNextStartedActivity());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ApActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The PaidStore shadow answers the purchase query with the vibration product.
     * instrumentedPackages makes Robolectric instrument the billing library so the shadow can take
     * effect on BillingClient.
     */
    @Test
    @Config(shadows = PaidStore.class, instrumentedPackages = "com.android.billingclient.api")
    public void boughtFeatureOpensWithoutTheDialog() throws Exception {
        MainActivity main = tapVibration();
        assertEquals(ChooseVibrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeListsTheProductsAndAPurchaseEndsUnpaid() throws Exception {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        ApActivity store = Robolectric.buildActivity(ApActivity.class).setup().get();
        ListView list = store.findViewById(android.R.id.list);
        // header, the products on sale, header; nothing under "Purchased"
        waitFor(() -> list.getAdapter().getCount() > 2);
        // The two headers are subtracted, so 17 products means the adapter holds 19 rows.
        int products = list.getAdapter().getCount() - 2;
        assertEquals(17, products);
        // Position 1 is the first product, just under the first header.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ShadowLooper.idleMainLooper();
        // An unchanged row count shows no row was added under "Purchased", and BillingManager
        // still reports the app as locked.
        assertEquals(products + 2, list.getAdapter().getCount());
        assertFalse(new BillingManager(app).isUnlocked());
    }

    @Test
    public void refusedLicenceClosesTheScreenAndStopsTheService() throws Exception {
        // The main screen is built only after MailApp exposes its licence checker, and the screen
        // is expected to react to a refused licence by finishing.
        waitFor(() -> MailApp.getLicenseChecker() != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals("Cannot validate license", ShadowToast.getTextOfLatestToast());

        // The service gets start id 1, and isStoppedBySelf confirms that the service itself called
        // stopSelf.
        ServiceController<MailAppService> service = Robolectric.buildService(MailAppService.class).create();
        service.startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
