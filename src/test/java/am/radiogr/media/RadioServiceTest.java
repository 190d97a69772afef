/*
 * Drives RadioService through the same MediaBrowserCompat connection and MediaControllerCompat
 * that a player app uses, against a local StreamServer. setUp copies the database and points every
 * station's stream at the server's /live path. It then connects the browser and builds a
 * controller from the session token, whose callback records every playback state so tests can
 * check the order of transitions. Playback runs on real threads while the main looper is paused,
 * so await advances fake time and sleeps in turns. tearDown disconnects and closes the server
 * after each test.
 */
package am.radiogr.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.R;
import am.radiogr.TestSupport;
import am.radiogr.dao.StationRepository;
import am.radiogr.device.MediaServices;
import am.radiogr.mediasession.service.RadioService;
import am.radiogr.models.CustomStation;
import am.radiogr.models.SearchStation;
import am.radiogr.storage2.AppPreferences;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The media service driven as a client drives it: MediaBrowserCompat and TransportControls. */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    /**
     * One application per test: the service, preferences and database all live in it.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private StreamServer server;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    /**
     * Every state the controller reports, in arrival order, so a test can see which state came
     * just before another.
     */
    private final List<Integer> states = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.installDatabase(application);
        server = new StreamServer();
        // Every seed station now streams from the test's server. Summaries leave custom stations
        // out, so those keep their own URLs.
        for (SearchStation station : StationRepository.getStationSummaries(application)) {
            StationRepository.updateStationStream(application, station.getId(), server.url("/live"));
        }
        browser = new MediaBrowserCompat(application, new ComponentName(application, RadioService.class),
                new MediaBrowserCompat.ConnectionCallback(), null);
        // The browser connects asynchronously, and idling lets the connection finish.
        // getSessionToken needs a connected browser.
        browser.connect();
        TestSupport.idle();
        controller = new MediaControllerCompat(application, browser.getSessionToken());
        controller.registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onPlaybackStateChanged(PlaybackStateCompat state) {
                states.add(state.getState());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        browser.disconnect();
        server.close();
    }

    /** Runs the clock on while the player streams, until the condition holds (20 s at most). */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock 100 ms and then sleeps 20 ms of real time, so the
        // player's threads can deliver data before the next check.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        // The failure message carries the recorded states and the current artist and title, which
        // shows how far playback got.
        throw new AssertionError("timed out; states " + states + " artist " + metadata(MediaMetadataCompat.METADATA_KEY_ARTIST) + " title " + metadata(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    private int state() {
        PlaybackStateCompat state = controller.getPlaybackState();
        // Before any state has been set, playback counts as STATE_NONE, so callers need not handle
        // null.
        return state == null ? PlaybackStateCompat.STATE_NONE : state.getState();
    }

    private void awaitState(int state) throws InterruptedException {
        await(() -> state() == state);
    }

    private String metadata(String key) {
        MediaMetadataCompat metadata = controller.getMetadata();
        // No metadata gives null. The predicates call equals on a constant, so a null here simply
        // fails the check.
        return metadata == null ? null : metadata.getString(key);
    }

    private List<String> children(String parentId) {
        final List<String> titles = new ArrayList<>();
        // Subscribing makes the service load the parent's children. Browsable items are recorded
        // by media id and playable ones by title, which is how assertions tell sections from
        // stations.
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                for (MediaBrowserCompat.MediaItem child : children) {
                    titles.add(child.isBrowsable() ? child.getMediaId() : String.valueOf(child.getDescription().getTitle()));
                }
            }
        });
        // The children must arrive within this one idle, since the list is returned and the
        // subscription dropped right after.
        TestSupport.idle();
        browser.unsubscribe(parentId);
        return titles;
    }

    private List<String> queue() {
        List<String> names = new ArrayList<>();
        // Queue titles equal the ARTIST metadata of the playing station, so tests compare the two
        // to find what is playing.
        for (MediaSessionCompat.QueueItem item : controller.getQueue()) {
            names.add(String.valueOf(item.getDescription().getTitle()));
        }
        return names;
    }

    @Test
    public void rootsGoToTheAppAndAndroidAutoOnly() {
        assertTrue(browser.isConnected());
        RadioService service = MediaServices.radioService.get();
        // The app's own package gets the root the browser connected with, Android Auto's package
        // gets a separate root, and any other package is refused with null.
        assertEquals(browser.getRoot(), service.onGetRoot("am.radiogr", 0, null).getRootId());
        assertEquals("ANDROID_AUTO_ROOT", service.onGetRoot("com.google.android.projection.gearhead", 0, null).getRootId());
        assertNull(service.onGetRoot("com.example.other", 0, null));
    }

    @Test
    public void browseTreeListsTheSeedsStations() {
        // The Auto root lists only browsable sections, so their media ids come back, in this
        // order.
        assertEquals(Arrays.asList("COUNTRY_TOP", "RECENTS", "FAVORITES", "GENRE"), children("ANDROID_AUTO_ROOT"));
        assertTrue(children("GENRE").contains("GENRE/Rock"));
        assertEquals(Arrays.asList("Northern Rock FM"), children("GENRE/Rock"));
        assertEquals(9, children("COUNTRY_TOP").size());
        assertEquals(20, children("TOP_20").size());
        assertEquals(4, children("FEATURED").size());
        // Media ids take the form SECTION|stationId. LOCAL around ae0a5e69 (Capital Sound) lists
        // nearby stations. The first three are sorted with Capital Sound first and the rest by
        // name, so the check holds whatever order those three arrive in.
        assertEquals(Arrays.asList("Capital Sound", "Albion Classical", "Thames Talk"),
                children("LOCAL|ae0a5e69").subList(0, 3).stream().sorted((a, b) -> a.equals("Capital Sound") ? -1 : b.equals("Capital Sound") ? 1 : a.compareTo(b)).collect(java.util.stream.Collectors.toList()));
        // RANDOM around 1f9ef11b puts that station, Glasgow Jazz, first and fills up to ten.
        List<String> random = children("RANDOM|1f9ef11b");
        assertEquals("Glasgow Jazz", random.get(0));
        assertEquals(10, random.size());

        // Favourites come back in stored order: e83a2efb is Nashville Country and 59dc75ac is
        // Thames Talk.
        AppPreferences.setUserFavouriteStations(application, Arrays.asList("e83a2efb", "59dc75ac"));
        assertEquals(Arrays.asList("Nashville Country", "Thames Talk"), children("FAVORITES"));
        AppPreferences.addRecentlyPlayedStation(application, "cc89a504");
        assertEquals(Arrays.asList("Albion Classical"), children("RECENTS"));
        // With one recent play, the app's root lists just that station, so the app root shows
        // recents.
        assertEquals(Arrays.asList("Albion Classical"), children(browser.getRoot()));
        // This CustomStation is given the id #mine, which the CUSTOM section id then names.
        StationRepository.replaceCustomStations(application, Arrays.asList(new CustomStation("#mine", "Mine", server.url("/live"))));
        assertEquals(Arrays.asList("Mine"), children("CUSTOM|#mine"));
    }

    @Test
    public void appRootAutoPlaysTheLatestStationWhenAskedTo() throws Exception {
        // Loading the app root with a recent station and autoplay on is enough to start playback,
        // with no transport call.
        AppPreferences.addRecentlyPlayedStation(application, "cc89a504");
        AppPreferences.setAutoPlay(application, true);
        children(browser.getRoot());
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Albion Classical", metadata(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }

    @Test
    public void tappedStationPlaysWithItsSectionAsTheQueue() throws Exception {
        // A section-prefixed id plays the station and loads that whole section as the queue. For
        // COUNTRY_TOP that is the nine GB stations, led by Capital Sound.
        controller.getTransportControls().prepareFromMediaId("COUNTRY_TOP|59dc75ac", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // indexOf finds the first PLAYING, and the state just before it must be BUFFERING.
        assertEquals(PlaybackStateCompat.STATE_BUFFERING, (int) states.get(states.indexOf(PlaybackStateCompat.STATE_PLAYING) - 1));
        assertEquals("Thames Talk", metadata(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals(9, controller.getQueue().size());
        assertEquals("Capital Sound", queue().get(0));
        // Starting a station counts one play and puts it at the front of recents.
        assertEquals(1, AppPreferences.getPlays(application));
        assertEquals("59dc75ac", AppPreferences.getRecentlyPlayedStations(application).get(0));

        // J70: the stream's ICY title becomes the title, in the session and the notification
        await(() -> "First Song".equals(metadata(MediaMetadataCompat.METADATA_KEY_TITLE)));
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(412);
        assertEquals("First Song", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void streamTheServerEndsPausesAndPlayConnectsAgain() throws Exception {
        // With frames set to 100, the server ends the stream on its own. PLAYING is then followed
        // by PAUSED without any control call, and play() connects again.
        server.frames = 100;
        controller.getTransportControls().prepareFromMediaId("COUNTRY_TOP|ae0a5e69", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        controller.getTransportControls().play();
        awaitState(PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void forbiddenStreamGivesAnErrorStateWithItsCode() throws Exception {
        // The /forbidden path answers 403, and that HTTP code becomes the error state's code.
        StationRepository.updateStationStream(application, "ae0a5e69", server.url("/forbidden"));
        controller.getTransportControls().prepareFromMediaId("TOP_20|ae0a5e69", null);
        awaitState(PlaybackStateCompat.STATE_ERROR);
        assertEquals(403, controller.getPlaybackState().getErrorCode());
    }

    @Test
    public void playFromSearchPicksTheSectionTheQueryNames() throws Exception {
        AppPreferences.setUserFavouriteStations(application, Arrays.asList("e83a2efb", "59dc75ac"));
        AppPreferences.addRecentlyPlayedStation(application, "cc89a504");
        Bundle focus = new Bundle();
        // The item focus marks a search for something to play. Each query is traced by the artist
        // it settles on: recents, the first favourite, the country top list for an unmatched
        // query, or the jazz genre.
        focus.putString(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*");
        String[][] cases = {{"recently played", "Albion Classical"}, {"my favourite stations", "Nashville Country"},
                {"something else", "Capital Sound"}, {"jazz", "Glasgow Jazz"}};
        for (String[] c : cases) {
            controller.getTransportControls().playFromSearch(c[0], focus);
            await(() -> c[1].equals(metadata(MediaMetadataCompat.METADATA_KEY_ARTIST)));
        }
        // Without the focus extra the same query is not read as a genre. It falls back to the
        // country top list, shown by Capital Sound and a nine-item queue.
        controller.getTransportControls().playFromSearch("jazz", new Bundle());
        await(() -> "Capital Sound".equals(metadata(MediaMetadataCompat.METADATA_KEY_ARTIST)) && queue().size() == 9);
    }

    @Test
    public void transportControlsAndMediaKeys() throws Exception {
        // Skipping with nothing queued does nothing
        controller.getTransportControls().skipToNext();
        // The idle lets the skip be handled before the state is read.
        TestSupport.idle();
        assertEquals(PlaybackStateCompat.STATE_NONE, state());
        controller.getTransportControls().prepareFromMediaId("COUNTRY_TOP|ae0a5e69", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        controller.getTransportControls().pause();
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        controller.getTransportControls().play();
        awaitState(PlaybackStateCompat.STATE_PLAYING);

        // Skipping back from Capital Sound, at index 0, wraps to the last of the nine at index 8.
        // Skipping forward from there wraps back to index 0.
        controller.getTransportControls().skipToPrevious();
        await(() -> queue().get(8).equals(metadata(MediaMetadataCompat.METADATA_KEY_ARTIST)));
        controller.getTransportControls().skipToNext();
        await(() -> "Capital Sound".equals(metadata(MediaMetadataCompat.METADATA_KEY_ARTIST)));
        // Skipping goes by queue id rather than position, so the fourth item's id is read from the
        // queue.
        controller.getTransportControls().skipToQueueItem(controller.getQueue().get(3).getQueueId());
        await(() -> queue().get(3).equals(metadata(MediaMetadataCompat.METADATA_KEY_ARTIST)));
        awaitState(PlaybackStateCompat.STATE_PLAYING);

        // The stop media key ends the service: it leaves the foreground, stops itself and removes
        // the notification.
        MediaServices.pressMediaKey(KeyEvent.KEYCODE_MEDIA_STOP);
        awaitState(PlaybackStateCompat.STATE_STOPPED);
        assertTrue(shadowOf(MediaServices.radioService.get()).isForegroundStopped());
        assertTrue(shadowOf(MediaServices.radioService.get()).isStoppedBySelf());
        assertNull(shadowOf(application.getSystemService(NotificationManager.class)).getNotification(412));

        // After a stop, the same id starts playback again, and the controller's stop() also ends
        // in STOPPED.
        controller.getTransportControls().prepareFromMediaId("COUNTRY_TOP|ae0a5e69", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        controller.getTransportControls().stop();
        awaitState(PlaybackStateCompat.STATE_STOPPED);
    }

    @Test
    public void sleepTimerPausesWhenItRunsOut() throws Exception {
        controller.getTransportControls().prepareFromMediaId("COUNTRY_TOP|ae0a5e69", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        Bundle timer = new Bundle();
        // A 60 s timer. After 10 s of fake time the remaining value must be at most 50 s, and
        // above 40 s to allow for extra clock time.
        timer.putLong("SLEEP_TIMER_DURATION", 60000L);
        controller.getTransportControls().sendCustomAction("ACTION_SET_SLEEP_TIMER", timer);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        final long[] remaining = {-1};
        // The result arrives through a ResultReceiver. The one-element array lets the callback
        // store a value that the test reads after idling.
        controller.sendCommand("COMMAND_GET_SLEEP_TIMER", null, new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                remaining[0] = resultData.getLong("SLEEP_TIMER_REMAINING");
            }
        });
        TestSupport.idle();
        assertTrue(remaining[0] > 40000 && remaining[0] <= 50000);
        // 51 more seconds carry the clock past the 60 s mark, when the timer pauses playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        awaitState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void audioFocusAndNoisyOutputPauseAndFocusGainResumes() throws Exception {
        controller.getTransportControls().prepareFromMediaId("COUNTRY_TOP|ae0a5e69", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        ShadowAudioManager audio = shadowOf(application.getSystemService(AudioManager.class));
        // The listener the service gave with its last focus request is called directly to simulate
        // focus changes.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A transient loss pauses but keeps focus, so the later gain resumes playback.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // A permanent loss pauses and gives focus up, so no gain arrives to resume
        assertNull(audio.getLastAbandonedAudioFocusListener());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        assertEquals(focus, audio.getLastAbandonedAudioFocusListener());
        controller.getTransportControls().play();
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // The becoming-noisy broadcast, as when headphones are unplugged, also pauses playback.
        application.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        awaitState(PlaybackStateCompat.STATE_PAUSED);
    }

    @Test
    public void notificationShowsThePlayerAndItsButtonsControlIt() throws Exception {
        controller.getTransportControls().prepareFromMediaId("COUNTRY_TOP|ae0a5e69", null);
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        assertNotNull(shadowOf(MediaServices.radioService.get()).getLastForegroundNotification());
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(412);
        List<String> titles = new ArrayList<>();
        // While playing, the notification offers three actions in order: previous, stop, next.
        for (Notification.Action action : notification.actions) {
            titles.add(action.title.toString());
        }
        assertEquals(Arrays.asList(application.getString(R.string.previous), application.getString(R.string.stop),
                application.getString(R.string.next)), titles);

        // Pressing the middle action pauses, and the rebuilt notification then labels that slot
        // play.
        MediaServices.press(notification.actions[1].actionIntent);
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(412);
        assertEquals(application.getString(R.string.play), notification.actions[1].title.toString());
        // The third action skips to the next queue item and keeps playing.
        MediaServices.press(notification.actions[2].actionIntent);
        await(() -> queue().get(1).equals(metadata(MediaMetadataCompat.METADATA_KEY_ARTIST)));
        awaitState(PlaybackStateCompat.STATE_PLAYING);
        // The notification is fetched again before pressing, because each state change posts a new
        // one.
        MediaServices.press(shadowOf(application.getSystemService(NotificationManager.class)).getNotification(412).actions[1].actionIntent);
        awaitState(PlaybackStateCompat.STATE_PAUSED);
        notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(412);
        // The paused notification has a fourth action, close, and pressing it stops playback.
        assertEquals(application.getString(R.string.close), notification.actions[3].title.toString());
        MediaServices.press(notification.actions[3].actionIntent);
        awaitState(PlaybackStateCompat.STATE_STOPPED);
    }
}
