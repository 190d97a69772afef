/*
 * Exercises casting end to end. A local StreamServer serves the audio, and the shadow Cast classes
 * add a device on the network and start or end a session. The tests then check the local media
 * session, the remote client's current item and status, and the player sheet's text, button icon
 * and touch lock. setUp points station ae0a5e69 at the server and records two recent plays, so it
 * sits at position 1 of the recently played row; tearDown closes the server. Call startCasting
 * before remote() or remoteState(), because the session stays null until then.
 */
package am.radiogr;

import static am.radiogr.MainScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.device.MediaServices;
import am.radiogr.device.ShadowCastContext;
import am.radiogr.device.ShadowSessionManager;
import am.radiogr.media.StreamServer;
import am.radiogr.models.CustomStation;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;
import am.radiogr.widget.bottomsheet.LockableBottomSheetBehavior;

import android.app.Application;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Opened fresh for each test and closed in tearDown; url(path) gives an address on this server
     * that both players can fetch.
     */
    private StreamServer server;
    /**
     * Null until startCasting runs; remote() and remoteState() read it.
     */
    private CastSession session;

    @Before
    public void setUp() throws Exception {
        TestSupport.installDatabase(application);
        AppPreferences.setCountryCode(application, "GB");
        server = new StreamServer();
        // The station's stream now points at the local server, so both the device player and the
        // cast player fetch /live from it.
        StationRepository.updateStationStream(application, "ae0a5e69", server.url("/live"));
        // Capital Sound, played before Thames Talk, second in the recently played row
        AppPreferences.addRecentlyPlayedStation(application, "ae0a5e69");
        AppPreferences.addRecentlyPlayedStation(application, "59dc75ac");
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** The user picks the Cast device on the network in the Cast button's route chooser. */
    private void startCasting() {
        // The new device is handed straight to startSession, and idling lets the main-thread
        // callbacks for the session start run before the test goes on.
        session = ShadowSessionManager.startSession(ShadowCastContext.addDevice("Living Room TV"));
        TestSupport.idle();
    }

    private RemoteMediaClient remote() {
        return session.getRemoteMediaClient();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps a station in a list of the main screen once the list has it. */
    private static void tapStation(MainActivity activity, int listId, int position) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        // The list is filled asynchronously, so the test waits until it has an adapter with more
        // items than the position before tapping.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // Laying out from the root view creates the row's view holder, which would be null before
        // layout.
        TestSupport.layout(list.getRootView());
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        TestSupport.idle();
    }

    /** Runs the main thread and its clock while the players' threads run in real time (20 s at most). */
    private static void playUntil(BooleanSupplier condition) throws InterruptedException {
        // Each of the 200 rounds advances the main looper's clock by 100 ms and then sleeps 100 ms
        // of real time, which gives 20 s in all. The condition is checked after the looper runs,
        // so callbacks it posted are already seen.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    private static int localState() {
        // A controller built on the radio service's session token reads the local player's state;
        // a null state counts as STATE_NONE so the comparisons in playUntil never see null.
        PlaybackStateCompat state = new MediaControllerCompat(RuntimeEnvironment.getApplication(),
                MediaServices.radioService.get().getSessionToken()).getPlaybackState();
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private int remoteState() {
        // No status exists before anything is loaded on the device, and that case counts as
        // PLAYER_STATE_UNKNOWN.
        MediaStatus status = remote().getMediaStatus();
        return status == null ? MediaStatus.PLAYER_STATE_UNKNOWN : status.getPlayerState();
    }

    /** Whether the player sheet takes a finger put down on it (a locked sheet does not). */
    private static boolean sheetTakesTouches(MainActivity activity) {
        View sheet = activity.findViewById(R.id.bottom_sheet);
        TestSupport.layout(sheet.getRootView());
        LockableBottomSheetBehavior behavior = (LockableBottomSheetBehavior) BottomSheetBehavior.from(sheet);
        // The down event lands 10 px inside the sheet's top-left corner; the layout above gives
        // getLeft and getTop their real values.
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sheet.getLeft() + 10, sheet.getTop() + 10, 0);
        return behavior.onTouchEvent((CoordinatorLayout) sheet.getParent(), sheet, down);
    }

    @Test
    public void castButtonShowsOnceACastDeviceIsOnTheNetwork() {
        MainActivity activity = start();
        View button = activity.findViewById(R.id.media_route_button);
        // With no Cast device on the network, the button stays hidden.
        assertEquals(View.GONE, button.getVisibility());

        ShadowCastContext.addDevice("Living Room TV");
        // No idle is needed here: adding the device updates the button's visibility before the
        // assertion runs.
        assertEquals(View.VISIBLE, button.getVisibility());
    }

    @Test
    public void aSessionStartingStopsLocalPlaybackAndReadiesTheCastPlayer() throws Exception {
        MainActivity activity = start();
        // Position 1 of the recently played row is Capital Sound, the station served by the test
        // server.
        tapStation(activity, R.id.recycler_view_recently_played_stations, 1);
        // Playing, with the stream's title shown: no metadata of the local player is on its way
        playUntil(() -> localState() == PlaybackStateCompat.STATE_PLAYING && "First Song".equals(text(activity, R.id.station_info)));
        assertTrue(sheetTakesTouches(activity));

        startCasting();
        // When the session starts, local playback stops. The sheet keeps the station name, shows
        // ready_to_cast, hides its tab indicator and becomes locked.
        playUntil(() -> localState() == PlaybackStateCompat.STATE_STOPPED);
        assertEquals("Capital Sound", text(activity, R.id.station_name));
        assertEquals(activity.getString(R.string.ready_to_cast), text(activity, R.id.station_info));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_sheet_tab_indicator).getVisibility());
        assertFalse(sheetTakesTouches(activity));
    }

    @Test
    public void tappingAStationWhileCastingPlaysItOnTheCastDevice() throws Exception {
        MainActivity activity = start();
        startCasting();
        // A tap during a session loads the station on the Cast device instead of the device
        // player.
        tapStation(activity, R.id.recycler_view_recently_played_stations, 1);

        Station station = StationRepository.findStationDetails(application, "ae0a5e69");
        MediaInfo media = remote().getCurrentItem().getMedia();
        assertTrue(remote().getCurrentItem().getAutoplay());
        assertEquals(server.url("/live"), media.getContentId());
        assertEquals("audio/mp3", media.getContentType());
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, media.getStreamType());
        MediaMetadata metadata = media.getMetadata();
        assertEquals("Capital Sound", metadata.getString(MediaMetadata.KEY_TITLE));
        // The subtitle is the station's genres joined by comma and space, so genres Pop and Rock
        // would read "Pop, Rock".
        assertEquals(String.join(", ", station.getGenres()), metadata.getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(RadioUtils.getLogoUrl("ae0a5e69"), metadata.getImages().get(0).getUrl().toString());
        // The station id travels in a custom metadata key "id", alongside title, subtitle and
        // logo.
        assertEquals("ae0a5e69", metadata.getString("id"));
        // Playing on the Cast device also moves the station to the front of the recently played
        // list.
        assertEquals("ae0a5e69", AppPreferences.getRecentlyPlayedStations(application).get(0));

        playUntil(() -> remoteState() == MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals("Capital Sound", text(activity, R.id.station_name));
        assertEquals(activity.getString(R.string.casting_to_chromecast, "Living Room TV"), text(activity, R.id.station_info));
    }

    @Test
    public void theCastPlayerFollowsTheDeviceAndItsPlayButtonPausesOrReloads() throws Exception {
        MainActivity activity = start();
        startCasting();
        tapStation(activity, R.id.recycler_view_recently_played_stations, 1);
        playUntil(() -> remoteState() == MediaStatus.PLAYER_STATE_PLAYING);
        ImageButton playStop = activity.findViewById(R.id.button_play_stop);
        // While the device plays, the button shows the stop icon.
        assertEquals(R.drawable.ic_stop_circle_filled_white_36dp, shadowOf(playStop.getDrawable()).getCreatedFromResId());

        // The first tap pauses the remote player rather than ending the session; the sheet shows
        // ready_to_cast and the play icon.
        playStop.performClick();
        TestSupport.idle();
        assertEquals(MediaStatus.PLAYER_STATE_PAUSED, remoteState());
        assertEquals(activity.getString(R.string.ready_to_cast), text(activity, R.id.station_info));
        assertEquals(R.drawable.ic_play_circle_filled_white_36dp, shadowOf(playStop.getDrawable()).getCreatedFromResId());

        // The second tap reloads the stream, and loading appears at once, before the device
        // reports playing.
        playStop.performClick();
        assertEquals(activity.getString(R.string.loading), text(activity, R.id.station_info));
        playUntil(() -> remoteState() == MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals(activity.getString(R.string.casting_to_chromecast, "Living Room TV"), text(activity, R.id.station_info));
    }

    @Test
    public void aStationTheCastDeviceCannotPlayShowsUnableToPlay() throws Exception {
        // Pointing the station at /forbidden makes the device's load end idle with an error,
        // checked below.
        StationRepository.updateStationStream(application, "ae0a5e69", server.url("/forbidden"));
        MainActivity activity = start();
        startCasting();
        tapStation(activity, R.id.recycler_view_recently_played_stations, 1);

        playUntil(() -> remoteState() == MediaStatus.PLAYER_STATE_IDLE);
        assertEquals(MediaStatus.IDLE_REASON_ERROR, remote().getMediaStatus().getIdleReason());
        assertEquals("Capital Sound", text(activity, R.id.station_name));
        assertEquals(activity.getString(R.string.unable_to_play_station), text(activity, R.id.station_info));
    }

    @Test
    public void theSessionEndingReturnsToTheStoppedDevicePlayer() throws Exception {
        MainActivity activity = start();
        startCasting();
        tapStation(activity, R.id.recycler_view_recently_played_stations, 1);
        playUntil(() -> remoteState() == MediaStatus.PLAYER_STATE_PLAYING);

        // Ending the session resets the sheet to the app name and tap_to_listen and hides the
        // play/stop button.
        ShadowSessionManager.endSession();
        TestSupport.idle();
        assertEquals(activity.getString(R.string.app_name), text(activity, R.id.station_name));
        assertEquals(activity.getString(R.string.tap_to_listen), text(activity, R.id.station_info));
        assertEquals(View.GONE, activity.findViewById(R.id.button_play_stop_container).getVisibility());

        // A station tapped now plays on the device
        tapStation(activity, R.id.recycler_view_recently_played_stations, 0);
        playUntil(() -> localState() == PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void castOptionsProviderGivesTheFrameworkItsReceiverAndNotification() {
        // The options come from the shared CastContext, which builds them from the app's options
        // provider.
        CastOptions options = CastContext.getSharedInstance(application).getCastOptions();
        // The receiver id must equal this string, and the session settings must stop the receiver
        // when a session ends and resume a saved session.
        assertEquals("YOUR_CAST_APPLICATION_ID", options.getReceiverApplicationId());
        assertTrue(options.getStopReceiverApplicationWhenEndingSession());
        assertTrue(options.getResumeSavedSession());
        NotificationOptions notification = options.getCastMediaOptions().getNotificationOptions();
        assertEquals(MainActivity.class.getName(), notification.getTargetActivityClassName());
        assertEquals(R.drawable.ic_notification, notification.getSmallIconDrawableResId());
    }

    @Test
    public void aCustomStationCastsItsOwnStreamAndLetterLogo() throws Exception {
        // A custom station with id c1 takes the place of the stored custom stations and streams
        // from the same local server.
        StationRepository.replaceCustomStations(application,
                Collections.singletonList(new CustomStation("c1", "Kitchen Radio", server.url("/live"))));
        MainActivity activity = start();
        startCasting();
        tapStation(activity, R.id.recycler_view_custom_stations, 0);

        MediaInfo media = remote().getCurrentItem().getMedia();
        assertEquals(server.url("/live"), media.getContentId());
        // A custom station has no logo of its own, so the cast logo URL is built from its name.
        assertEquals(RadioUtils.getCustomLogoUrl("Kitchen Radio"), media.getMetadata().getImages().get(0).getUrl().toString());
        playUntil(() -> remoteState() == MediaStatus.PLAYER_STATE_PLAYING);
        assertEquals("Kitchen Radio", text(activity, R.id.station_name));
    }

    @Test
    public void theAppOpenedWhileCastingShowsWhatTheCastDevicePlays() throws Exception {
        // A first activity starts casting and is then destroyed while the session goes on, so the
        // second one has to read the session's state.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.idle();
        startCasting();
        tapStation(first.get(), R.id.recycler_view_recently_played_stations, 1);
        playUntil(() -> remoteState() == MediaStatus.PLAYER_STATE_PLAYING);
        first.pause().stop().destroy();

        MainActivity activity = start();
        // On opening, the new activity shows the cast button, the name of the station on the
        // device, the casting text with the device name, and a locked sheet.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.media_route_button).getVisibility());
        assertEquals("Capital Sound", text(activity, R.id.station_name));
        assertEquals(activity.getString(R.string.casting_to_chromecast, "Living Room TV"), text(activity, R.id.station_info));
        assertFalse(sheetTakesTouches(activity));
    }
}
