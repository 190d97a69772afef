/*
 * Shared base for Robolectric tests of the main screen. Each test gets a fresh stream server and
 * the installed station database with every stream pointing at that server, plus helpers that act
 * like a user on a MainActivity built by start(). The helpers build on one another: tap lays a
 * view out, clicks it and drains the looper; row scrolls a RecyclerView so the holder exists;
 * await moves the simulated main looper forward while the player's real threads catch up. The
 * media helpers reach the session through the radio service, so they work only once a station has
 * been queued.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.dao.StationRepository;
import am.radiogr.device.MediaServices;
import am.radiogr.media.StreamServer;
import am.radiogr.models.SearchStation;
import am.radiogr.storage2.AppPreferences;

import android.app.Application;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the main screen as a user does (taps, popup menus, dialogs) and waits while a station
 * plays: the stations installed, country GB, no main tutorial, every station streaming from server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class MainScreen {
    /**
     * Created anew for each test in install and closed in closeServer, so no stream outlives its
     * test.
     */
    protected StreamServer server;

    @Before
    public void install() throws Exception {
        server = new StreamServer();
        TestSupport.installDatabase(app());
        AppPreferences.setCountryCode(app(), "GB");
        AppPreferences.setFirstRun(app(), false);
        // Every station's stream is rewritten to this test's server, so any station a test plays
        // connects locally. This must come after installDatabase, which supplies the stations.
        for (SearchStation station : StationRepository.getStationSummaries(app())) {
            StationRepository.updateStationStream(app(), station.getId(), server.url("/live"));
        }
    }

    @After
    public void closeServer() throws Exception {
        server.close();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * setup() takes the activity through create, start and resume. The idle afterwards lets work
     * posted during start finish before the test looks at the screen.
     */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    /** Plays the Top 20 row's station of that name. */
    static void playTop20(MainActivity activity, String name) throws InterruptedException {
        tapItem(activity.findViewById(R.id.recycler_view_top_20_stations), name);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
    }

    /** Lets the window lay out what changed (or lays it out at the test size before it has a size). */
    static void layout(View view) {
        // A root of width zero has never been measured, so a click or scroll on it would act on
        // unsized views.
        if (view.getRootView().getWidth() == 0) {
            TestSupport.layout(view.getRootView());
        }
        // Twenty milliseconds of looper time run the layout passes and animations that the change
        // has posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static void tap(View view) {
        layout(view);
        // performClick returns true only when a click listener ran, so tapping a view that nothing
        // handles fails here rather than later.
        assertTrue(view.performClick());
        TestSupport.idle();
    }

    /** The row at position of a list, scrolled into view. */
    static View row(RecyclerView list, int position) {
        // The holder of an off-screen position does not exist until the list scrolls to it and
        // lays out again.
        list.scrollToPosition(position);
        layout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row of a list that shows the text, scrolled into view. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (TestSupport.showsText(row(list, i), text)) {
                // Asks for the row again instead of reusing the checked view, so it is scrolled to
                // and laid out once more before being returned. The first matching row wins.
                return row(list, i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    static void tapItem(RecyclerView list, String text) {
        tap(row(list, text));
    }

    /** The titles of the popup menu on screen, one a line; picks the item titled pick. */
    static String popupMenu(String pick) {
        // Reads only the most recently shown popup window, so a menu that has since been replaced
        // is not seen.
        ListView items = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            String title = ((MenuItem) items.getAdapter().getItem(i)).getTitle().toString();
            titles.append(title).append('\n');
            if (title.equals(pick)) {
                // The loop carries on after the pick, so every title is still returned. For a menu
                // of A and B with pick B, this gives "A\nB\n" and clicks B.
                items.performItemClick(null, i, 0);
                TestSupport.idle();
            }
        }
        return titles.toString();
    }

    /** Taps the shown view under root that reads text (a Snackbar's action, say). */
    static void tapText(View root, String text) {
        // Walks the whole tree and taps every shown TextView with exactly that text, not only the
        // first. isShown skips hidden views.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            tap(root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                tapText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /** The fragment of that class the activity shows (tabs, sheets, dialogs). */
    static <T extends Fragment> T fragment(MainActivity activity, Class<T> type) {
        // Returns the first fragment of the type in the activity manager's list. Fragments held in
        // child managers are not searched.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static AlertDialog dialog(MainActivity activity, String tag) {
        // Idles first so that a dialog fragment shown by the last action has been committed and
        // can be found by its tag.
        TestSupport.idle();
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** Taps the dialog's button, which reads label. */
    static void tapButton(AlertDialog dialog, int which, String label) {
        // Checks the label before tapping, so a test that names the wrong button fails on the
        // assertion instead of pressing another action.
        assertEquals(label, dialog.getButton(which).getText().toString());
        tap(dialog.getButton(which));
    }

    static MediaControllerCompat controller() {
        // A new controller on each call, bound to the radio service's session token, so every read
        // reflects the session as it is now.
        return new MediaControllerCompat(app(), MediaServices.radioService.get().getSessionToken());
    }

    /** The media id of what the session plays, as "SECTION|stationId". */
    static String playing() {
        return controller().getMetadata().getDescription().getMediaId();
    }

    /** Runs the clock (the player's network thread runs in real time) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of 100 ms looper time plus a 20 ms real sleep. That is 30 seconds of
        // simulated time and at least 6 seconds of wall time before it fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static void awaitState(int state) throws InterruptedException {
        // The state is null until the session publishes one, hence the check before reading it.
        await(() -> controller().getPlaybackState() != null && controller().getPlaybackState().getState() == state);
    }

    /** Waits for the activity to show the text (Snackbars included). */
    static void awaitText(MainActivity activity, int id) throws InterruptedException {
        await(() -> TestSupport.showsText(activity.findViewById(android.R.id.content), activity.getString(id)));
    }

    static String text(View root, int id) {
        // Throws when no view has that id or when that view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(MainActivity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}
