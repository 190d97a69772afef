/*
 * Robolectric tests of the account flow. Home's account button opens a sign-in screen for a
 * result, and that result signs the user in. The app then syncs favourites, custom stations, plays
 * and the auto-play setting with the user's document in the Firestore users collection. Before
 * each test, setUp installs the station database and sets the country to GB. The helpers drive the
 * real activities, read the document straight from Firestore, and call idle() after actions before
 * asserting.
 */
package am.radiogr;

import static am.radiogr.MainScreen.start;
import static am.radiogr.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.firestore.collections.users.custom_objects.User;
import am.radiogr.fragments.AccountFragment;
import am.radiogr.models.CustomStation;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.installDatabase(application);
        AppPreferences.setCountryCode(application, "GB");
    }

    /** Taps Home's account button, signs in on the screen it opens and hands its result back. */
    private void signIn(MainActivity activity, String name, String email) {
        activity.findViewById(R.id.btn_firebase_auth).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Fails if the account button starts the sign-in screen under any request code other than
        // 1.
        assertEquals(1, started.requestCode);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        screen.nameField.setText(name);
        screen.emailField.setText(email);
        screen.signInButton.performClick();
        // The sign-in screen must finish itself after the tap; its result code and intent are then
        // fed back to Home through receiveResult.
        assertTrue(screen.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Lets the sign-in handling and any posted work run before the caller asserts.
        idle();
    }

    private AccountFragment openAccountSheet(MainActivity activity) {
        // While a user is signed in, the same button opens the account sheet instead of the
        // sign-in screen; the sheet is found by its tag.
        activity.findViewById(R.id.btn_firebase_auth).performClick();
        idle();
        return (AccountFragment) activity.getSupportFragmentManager().findFragmentByTag("ACCOUNT_BOTTOM_SHEET_DIALOG_FRAGMENT");
    }

    private static String uid() {
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    /** The user document as the server holds it, or null. */
    private static User document(String uid) {
        // toObject returns null for a missing document, which the tests use to check that nothing
        // was uploaded.
        return FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().toObject(User.class);
    }

    private static void putDocument(String uid, int plays, List<String> favourites, String customStations, boolean autoPlay) {
        User user = new User();
        user.setPlays(plays);
        user.setFavouriteStations(favourites);
        user.setCustomStations(customStations);
        user.setPreferenceAutoPlayRadio(autoPlay);
        // set replaces the whole document, which prepares the server state for a later sign-in or
        // start-up.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
    }

    private static String customStationsJson(String id, String name, String stream) {
        // Builds the same JSON string the app keeps for custom stations, so stored strings can be
        // compared exactly.
        return RadioUtils.toJsonStations(Collections.singletonList(new CustomStation(id, name, stream))).toJSONString();
    }

    private static String accountButtonText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.btn_firebase_auth)).getText().toString();
    }

    private static List<String> customStationNames(Context context) {
        List<String> names = new ArrayList<>();
        for (Station station : StationRepository.getCustomStations(context)) {
            names.add(station.getName());
        }
        return names;
    }

    @Test
    public void newUserSignsInAndTheLocalFavouritesAndCustomStationsAreUploaded() {
        // Local data made while signed out is one favourite and one custom station, and both are
        // expected in the new user's document.
        AppPreferences.toggleFavouriteStation(application, "ae0a5e69");
        String custom = customStationsJson("#1", "My Radio", "http://127.0.0.1/mine");
        AppPreferences.setCustomStations(application, custom, false);
        MainActivity activity = start();
        // Signed out, the button shows the sign-in label; after sign-in it shows the user's name.
        assertEquals(activity.getString(R.string.sign_in), accountButtonText(activity));

        signIn(activity, "Ann", "ann@example.com");

        assertEquals("Ann", accountButtonText(activity));
        assertTrue(TestSupport.showsText(activity.getWindow().getDecorView(), "Signed in as ann@example.com"));
        User stored = document(uid());
        assertEquals(Collections.singletonList("ae0a5e69"), stored.getFavouriteStations());
        assertEquals(custom, stored.getCustomStations());
        // Plays start at 0 in the newly written document.
        assertEquals(0, stored.getPlays());
    }

    @Test
    public void existingUserSignsInAndTheStoredAccountIsRestored() throws Exception {
        MainActivity activity = start();
        signIn(activity, "Bob", "bob@example.com");
        String uid = uid();
        // The document stays absent here, so the putDocument below is the only server state the
        // second sign-in can restore.
        assertNull("nothing local to upload", document(uid));
        openAccountSheet(activity).getView().findViewById(R.id.text_view_btn_sign_out).performClick();
        idle();
        String custom = customStationsJson("#7", "Bob's Radio", "http://127.0.0.1/bob");
        // The document holds 12 plays against 3 locally; after sign-in, the local count must read
        // 12.
        putDocument(uid, 12, Arrays.asList("ae0a5e69", "59dc75ac"), custom, true);
        AppPreferences.setPlays(activity, 3);

        signIn(activity, "Bob", "bob@example.com");

        // Signing in again with the same email gives back the same uid, so the same document is
        // read.
        assertEquals(uid, uid());
        assertTrue(TestSupport.showsText(activity.getWindow().getDecorView(), "Signed in as bob@example.com"));
        assertTrue(AppPreferences.isAutoPlayRadio(activity));
        assertEquals(Arrays.asList("ae0a5e69", "59dc75ac"), AppPreferences.getUserFavouriteStations(activity));
        assertEquals(custom, AppPreferences.getCustomStations(activity));
        assertEquals(Collections.singletonList("Bob's Radio"), customStationNames(activity));
        assertEquals(12, AppPreferences.getPlays(activity));
        // Waits until the no-favourites overlay is gone, that is, until Home shows the restored
        // favourites.
        TestSupport.waitFor(() -> activity.findViewById(R.id.no_favourites_overlay).getVisibility() == View.GONE);
    }

    @Test
    public void failedOrCancelledSignInLeavesTheUserSignedOut() {
        MainActivity activity = start();
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, sign-in fails with error 1, a message is shown and the user
        // stays signed out.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        signIn(activity, "Cid", "cid@example.com");

        assertTrue(TestSupport.showsText(activity.getWindow().getDecorView(), "Sign in failed (error 1)"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(activity.getString(R.string.sign_in), accountButtonText(activity));

        // Backing out of the sign-in screen: no result data, nothing shown
        activity.findViewById(R.id.btn_firebase_auth).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // RESULT_CANCELED with null data must neither sign in nor open the account sheet.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ACCOUNT_BOTTOM_SHEET_DIALOG_FRAGMENT"));
    }

    @Test
    public void accountSheetShowsTheUserAndOpensTheStationRequest() {
        MainActivity activity = start();
        signIn(activity, "Dee", "dee@example.com");
        // The sheet shows the plays set after sign-in, so 7 gives "Stations played: 7".
        AppPreferences.setPlays(activity, 7);

        AccountFragment sheet = openAccountSheet(activity);

        View view = sheet.getView();
        assertEquals("Dee", ((TextView) view.findViewById(R.id.text_view_account_name)).getText().toString());
        assertEquals("dee@example.com", ((TextView) view.findViewById(R.id.text_view_account_email)).getText().toString());
        assertEquals("Stations played: 7", ((TextView) view.findViewById(R.id.text_view_account_plays)).getText().toString());
        // Formats the date the way the sheet must: the long date style of the default locale,
        // applied to the account's creation timestamp.
        String joined = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault())
                .format(FirebaseAuth.getInstance().getCurrentUser().getMetadata().getCreationTimestamp());
        assertEquals("Joined " + joined, ((TextView) view.findViewById(R.id.text_view_account_age)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.text_view_btn_upgrade).getVisibility());

        view.findViewById(R.id.text_view_btn_request_station).performClick();
        idle();
        assertEquals(RequestStationActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the request screen also dismisses the sheet.
        assertFalse(sheet.isAdded());
    }

    @Test
    public void signOutResetsPlaysAndTheButtonAndLaterEditsStayLocal() {
        MainActivity activity = start();
        signIn(activity, "Eve", "eve@example.com");
        String uid = uid();
        AppPreferences.setPlays(activity, 9);

        openAccountSheet(activity).getView().findViewById(R.id.text_view_btn_sign_out).performClick();
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Sign-out puts local plays back to 0 from 9.
        assertEquals(0, AppPreferences.getPlays(activity));
        assertEquals(activity.getString(R.string.sign_in), accountButtonText(activity));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ACCOUNT_BOTTOM_SHEET_DIALOG_FRAGMENT"));

        AppPreferences.toggleFavouriteStation(activity, "ae0a5e69");
        // A favourite toggled after sign-out stays in preferences only; this user never had a
        // document written, and it is still absent.
        assertNull(document(uid));
        assertEquals(Collections.singletonList("ae0a5e69"), AppPreferences.getUserFavouriteStations(activity));
    }

    @Test
    public void startUpSyncAppliesTheUserDocumentAndWritesBackPlaysMoreThanFiveAhead() {
        MainActivity first = start();
        signIn(first, "Fay", "fay@example.com");
        String uid = uid();
        String custom = customStationsJson("#3", "Fay FM", "http://127.0.0.1/fay");
        putDocument(uid, 10, Collections.singletonList("ae0a5e69"), custom, true);
        // The document holds 10 plays and the local count is 16. Local is 6 ahead, more than five,
        // so 16 is written back and kept locally, while favourites, custom stations and auto-play
        // come from the document.
        AppPreferences.setPlays(application, 16);

        // A second start runs the start-up sync for the user who is still signed in.
        MainActivity activity = start();

        assertTrue(AppPreferences.isAutoPlayRadio(activity));
        assertEquals(Collections.singletonList("ae0a5e69"), AppPreferences.getUserFavouriteStations(activity));
        assertEquals(Collections.singletonList("Fay FM"), customStationNames(activity));
        assertEquals(16, AppPreferences.getPlays(activity));
        assertEquals(16, document(uid).getPlays());
    }

    @Test
    public void startUpSyncTakesTheLargerPlaysAndKeepsLocalFavouritesForAnEmptyList() {
        MainActivity first = start();
        signIn(first, "Gus", "gus@example.com");
        String uid = uid();
        AppPreferences.toggleFavouriteStation(application, "59dc75ac");

        // Five ahead is not more than five: nothing written back
        putDocument(uid, 10, new ArrayList<>(), null, false);
        // Local 15 against the document's 10 is only 5 ahead, so the document keeps 10 and local
        // keeps 15. The empty favourites list leaves the local list as it is.
        AppPreferences.setPlays(application, 15);
        start();
        assertEquals(10, document(uid).getPlays());
        assertEquals(15, AppPreferences.getPlays(application));
        assertEquals(Collections.singletonList("59dc75ac"), AppPreferences.getUserFavouriteStations(application));

        // The server ahead: the local count picks it up
        putDocument(uid, 30, null, null, false);
        // With 30 on the server and 15 locally, both end at 30, and null favourites again leave
        // the local list alone.
        start();
        assertEquals(30, AppPreferences.getPlays(application));
        assertEquals(30, document(uid).getPlays());
    }

    @Test
    public void favouriteCustomStationAndAutoPlayChangesReachTheUserDocument() {
        MainActivity activity = start();
        signIn(activity, "Hal", "hal@example.com");
        String uid = uid();

        // A favourite from the menu of Home's first random station
        View randomStation = activity.findViewById(R.id.random_station_1);
        String stationName = ((TextView) randomStation.findViewById(R.id.text_view_random_station_name)).getText().toString();
        randomStation.findViewById(R.id.btn_random_station_menu).performClick();
        idle();
        ListView menu = (ListView) shadowOf(application).getLatestPopupWindow().getContentView();
        // The popup's first item must be the favourite action before it is clicked.
        assertEquals(activity.getString(R.string.action_favourite), ((MenuItem) menu.getItemAtPosition(0)).getTitle().toString());
        menu.performItemClick(menu.getChildAt(0), 0, menu.getItemIdAtPosition(0));
        idle();
        List<String> favourites = document(uid).getFavouriteStations();
        assertEquals(1, favourites.size());
        // The stored id is checked by looking up its station and comparing the name with the one
        // shown on Home.
        assertEquals(stationName, StationRepository.findStationDetails(activity, favourites.get(0)).getName());

        // A custom station added on the screen Home's add button opens
        activity.findViewById(R.id.btn_add_a_station).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The add-station screen must be started with request code 3.
        assertEquals(3, started.requestCode);
        AddStationActivity editor = Robolectric.buildActivity(AddStationActivity.class, started.intent).setup().get();
        // The add action opens the custom-station sheet that is found by tag below.
        shadowOf(editor).clickMenuItem(R.id.action_add);
        idle();
        View sheet = editor.getSupportFragmentManager().findFragmentByTag("CUSTOM_STATION_FRAGMENT").getView();
        ((EditText) sheet.findViewById(R.id.edit_text_station_name)).setText("Hal Radio");
        ((EditText) sheet.findViewById(R.id.edit_text_station_stream)).setText("http://127.0.0.1/hal");
        sheet.findViewById(R.id.btn_add_station).performClick();
        idle();
        // The document's custom stations update as soon as the station is added, before the editor
        // returns to Home.
        assertEquals("Hal Radio", RadioUtils.parseStationList(document(uid).getCustomStations()).get(0).getName());
        editor.onBackPressed();
        // Handing the editor's result back to Home must keep the document's and the local custom
        // stations equal and leave favourites untouched.
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        User stored = document(uid);
        assertEquals(AppPreferences.getCustomStations(activity), stored.getCustomStations());
        assertEquals(favourites, stored.getFavouriteStations());

        // Auto-play switched on in the settings
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        ((SwitchPreferenceCompat) fragment.findPreference("preference_auto_play_radio")).setChecked(true);
        stored = document(uid);
        assertTrue(stored.isPreferenceAutoPlayRadio());
        assertNotNull(stored.getCustomStations());
        assertEquals(favourites, stored.getFavouriteStations());
    }
}
