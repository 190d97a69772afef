/*
 * Exercises MainActivity's premium upgrade flow against a billing library whose store calls are
 * recorded as strings in PlayBillingService.requests. Purchases are built from JSON and handed
 * directly to the activity's private purchaseListener. The results are read from
 * AppInfo.isEnabled(), the upgrade banner's visibility, the confirmation dialog fragment, and
 * analytics events caught by an AppMeasurementSdk listener. That listener is registered in setUp
 * and removed in tearDown. waitForStore waits for a given store request and then for the billing
 * threads to settle, so their answers reach the app before assertions run.
 */
package am.radiogr;

import static am.radiogr.MainScreen.start;
import static am.radiogr.TestSupport.idle;
import static am.radiogr.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.device.PlayBillingService;
import am.radiogr.fragments.AccountFragment;
import am.radiogr.fragments.PremiumUpgradeConfirmationFragment;
import am.radiogr.storage2.AppPreferences;

import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.firebase.ui.auth.SignInActivity;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /** Events the app logs, as the analytics library reports them to its event listeners. */
    private final List<String> events = new ArrayList<>();
    /**
     * Only events whose origin is "app" are kept. The list is locked because logged reads it under
     * the same monitor.
     */
    private final AppMeasurementSdk.OnEventListener listener = (origin, name, params, timestamp) -> {
        if ("app".equals(origin)) {
            synchronized (events) {
                events.add(name);
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        TestSupport.installDatabase(application);
        AppPreferences.setCountryCode(application, "GB");
        AppMeasurementSdk.getInstance(application).registerOnMeasurementEventListener(listener);
    }

    @After
    public void tearDown() {
        // Removes the listener registered in setUp so it stops collecting once the test ends.
        AppMeasurementSdk.getInstance(application).unregisterOnMeasurementEventListener(listener);
    }

    /** A purchase as Play Billing reports it (purchaseState 0 purchased, 4 pending). */
    private static Purchase purchase(String sku, int purchaseState) throws Exception {
        // Without the third argument the purchase counts as not yet acknowledged.
        return purchase(sku, purchaseState, false);
    }

    private static Purchase purchase(String sku, int purchaseState, boolean acknowledged) throws Exception {
        // The token is derived from the sku, so "premium_upgrade" yields "token-premium_upgrade",
        // the string the acknowledgePurchase requests carry. These tests never check the
        // signature.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"am.radiogr\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1,\"purchaseState\":" + purchaseState
                + ",\"purchaseToken\":\"token-" + sku + "\",\"acknowledged\":" + acknowledged + "}", "signature");
    }

    /**
     * Waits until the store has been asked this, then until the billing library's threads have
     * handed every answer to the app (idle workers wait for work; a busy one runs or waits timed).
     */
    private static void waitForStore(String request) throws InterruptedException {
        // Request strings look like "getPurchases inapp" or "getBuyIntent inapp premium_upgrade".
        waitFor(() -> PlayBillingService.requests.contains(request));
        // Every thread named PlayBillingLibrary-* must be WAITING. A RUNNABLE or TIMED_WAITING
        // thread keeps the loop polling. If no such thread exists, the condition holds at once.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread ->
                thread.getName().startsWith("PlayBillingLibrary-") && thread.getState() != Thread.State.WAITING));
    }

    private boolean logged(String name) {
        synchronized (events) {
            return events.contains(name);
        }
    }

    /**
     * Returns null until the confirmation dialog fragment has been added under its tag.
     */
    private static PremiumUpgradeConfirmationFragment confirmation(MainActivity activity) {
        return (PremiumUpgradeConfirmationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("PREMIUM_UPGRADE_CONFIRMATION_DIALOG_FRAGMENT");
    }

    /** Hands purchases to the app's own PurchasesUpdatedListener, as the billing library would. */
    private static void deliver(MainActivity activity, int responseCode, Purchase... purchases) throws Exception {
        // The listener field is private, so it is made accessible to call it as the library would.
        Field field = MainActivity.class.getDeclaredField("purchaseListener");
        field.setAccessible(true);
        BillingResult result = BillingResult.newBuilder().setResponseCode(responseCode).build();
        ((PurchasesUpdatedListener) field.get(activity)).onPurchasesUpdated(result, Arrays.asList(purchases));
        // The listener runs on the test thread; idle then runs the work it posted, such as UI
        // updates and dialogs.
        idle();
    }

    private static int bannerVisibility(MainActivity activity) {
        return activity.findViewById(R.id.upgrade_container).getVisibility();
    }

    @Test
    public void startRestoresNoPurchasesAndUpgradeBuysNothing() throws Exception {
        MainActivity activity = start();
        // The store has nothing bought: the restore goes on to the ads set-up
        waitForStore("getPurchases inapp");
        assertFalse(AppInfo.isEnabled());
        assertEquals(View.VISIBLE, bannerVisibility(activity));

        activity.findViewById(R.id.btn_upgrade).performClick();
        waitForStore("getBuyIntent inapp premium_upgrade");
        idle();

        // The buy request leads to no started activity, and premium stays off.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppInfo.isEnabled());
        assertEquals(View.VISIBLE, bannerVisibility(activity));
    }

    @Test
    public void purchasedUpgradeIsAcknowledgedConfirmedAndRestartsTheApp() throws Exception {
        // Builds the controller directly rather than through start(), so after the restart the
        // test can read the new activity from the same controller.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitForStore("getPurchases inapp");

        // State 0 means purchased, and the purchase is unacknowledged.
        deliver(activity, BillingClient.BillingResponseCode.OK, purchase("premium_upgrade", 0));

        assertTrue(AppInfo.isEnabled());
        assertEquals(View.GONE, bannerVisibility(activity));
        // The dialog is created asynchronously, so the test waits for both the fragment and its
        // dialog.
        waitFor(() -> confirmation(activity) != null && confirmation(activity).getDialog() != null);
        assertTrue(PlayBillingService.requests.contains("acknowledgePurchase token-premium_upgrade"));
        waitFor(() -> logged("purchase"));
        AlertDialog dialog = (AlertDialog) confirmation(activity).getDialog();
        assertEquals(activity.getString(R.string.restart), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // Pressing restart destroys this activity. The controller then holds a different activity
        // that reaches RESUMED, with the banner still hidden.
        assertTrue(activity.isDestroyed());
        MainActivity restarted = controller.get();
        assertNotSame(activity, restarted);
        assertTrue(restarted.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        assertEquals(View.GONE, bannerVisibility(restarted));
    }

    @Test
    public void onlyAPurchasedUpgradeInAnOkAnswerEnablesPremium() throws Exception {
        MainActivity activity = start();
        // Three rejected cases: a pending state (4), another product, and a purchased upgrade in a
        // USER_CANCELED answer. The check comes only after all three, so any one enabling premium
        // fails the test.
        deliver(activity, BillingClient.BillingResponseCode.OK, purchase("premium_upgrade", 4));
        deliver(activity, BillingClient.BillingResponseCode.OK, purchase("other_item", 0));
        deliver(activity, BillingClient.BillingResponseCode.USER_CANCELED, purchase("premium_upgrade", 0));
        assertFalse(AppInfo.isEnabled());
        assertEquals(View.VISIBLE, bannerVisibility(activity));
    }

    @Test
    public void onlyAnUnacknowledgedUpgradeIsConfirmed() throws Exception {
        MainActivity activity = start();
        waitForStore("getPurchases inapp");

        deliver(activity, BillingClient.BillingResponseCode.OK, purchase("other_item", 0));
        // Another purchased item is still acknowledged with the store, but it raises no
        // confirmation dialog.
        waitForStore("acknowledgePurchase token-other_item");
        idle();
        assertNull(confirmation(activity));

        // An upgrade bought earlier, already acknowledged: premium without a new acknowledgement
        deliver(activity, BillingClient.BillingResponseCode.OK, purchase("premium_upgrade", 0, true));
        assertTrue(AppInfo.isEnabled());
        assertEquals(View.GONE, bannerVisibility(activity));
        assertFalse(PlayBillingService.requests.contains("acknowledgePurchase token-premium_upgrade"));
        assertNull(confirmation(activity));
    }

    @Test
    public void accountSheetOffersTheUpgradeOnlyWhileNotPremium() throws Exception {
        MainActivity activity = start();
        waitForStore("getPurchases inapp");
        // Signs in through SignInActivity and hands its result back, so the next tap on the
        // account button opens the account sheet.
        activity.findViewById(R.id.btn_firebase_auth).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        screen.nameField.setText("Ivy");
        screen.emailField.setText("ivy@example.com");
        screen.signInButton.performClick();
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        // Clears the sign-in launch so the later null check only sees activities started after it.
        shadowOf(activity).clearNextStartedActivities();

        activity.findViewById(R.id.btn_firebase_auth).performClick();
        idle();
        AccountFragment sheet = (AccountFragment) activity.getSupportFragmentManager().findFragmentByTag("ACCOUNT_BOTTOM_SHEET_DIALOG_FRAGMENT");
        View upgrade = sheet.getView().findViewById(R.id.text_view_btn_upgrade);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        upgrade.performClick();
        waitForStore("getBuyIntent inapp premium_upgrade");
        // Tapping upgrade in the sheet dismisses it and asks the store for a buy intent without
        // starting an activity.
        assertFalse(sheet.isAdded());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppInfo.isEnabled());

        deliver(activity, BillingClient.BillingResponseCode.OK, purchase("premium_upgrade", 0));
        activity.findViewById(R.id.btn_firebase_auth).performClick();
        idle();
        sheet = (AccountFragment) activity.getSupportFragmentManager().findFragmentByTag("ACCOUNT_BOTTOM_SHEET_DIALOG_FRAGMENT");
        // After a delivered purchase, a fresh sheet hides the upgrade entry.
        assertEquals(View.GONE, sheet.getView().findViewById(R.id.text_view_btn_upgrade).getVisibility());
    }
}
