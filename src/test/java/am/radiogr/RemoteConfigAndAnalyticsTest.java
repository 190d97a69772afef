/*
 * Checks that Remote Config falls back to its default advert interval when no fetch succeeds, and
 * that MainActivity logs app-open and playback events. The analytics listener keeps names and
 * parameters in two lists appended together under the events lock, so an index into one matches
 * the other. The playback tests point Home's first top station at a local StreamServer or at a
 * closed port, tap it, and advance the main looper while the player's network thread runs in real
 * time, until the expected event arrives.
 */
package am.radiogr;

import static am.radiogr.MainScreen.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.media.StreamServer;
import am.radiogr.storage2.AppPreferences;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.measurement.api.AppMeasurementSdk;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigAndAnalyticsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /** Events the app logs, as the analytics library reports them to its event listeners. */
    private final List<String> events = new ArrayList<>();
    /**
     * Kept index-aligned with events; both lists are appended and read under the events lock.
     */
    private final List<Bundle> eventParams = new ArrayList<>();
    private final AppMeasurementSdk.OnEventListener listener = (origin, name, params, timestamp) -> {
        if ("app".equals(origin)) {
            synchronized (events) {
                events.add(name);
                eventParams.add(params);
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
        AppMeasurementSdk.getInstance(application).unregisterOnMeasurementEventListener(listener);
    }

    private boolean logged(String name) {
        synchronized (events) {
            return events.contains(name);
        }
    }

    /** The parameters of the first logged event of that name, once it has arrived. */
    private Bundle event(String name) throws InterruptedException {
        TestSupport.waitFor(() -> logged(name));
        synchronized (events) {
            // indexOf finds the first event of that name, and the same index picks its parameters.
            return eventParams.get(events.indexOf(name));
        }
    }

    /** Taps Home's first top station after pointing it at the stream; returns that station. */
    private static Station playFirstTopStation(MainActivity activity, String stream) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.recycler_view_top_20_stations);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        TestSupport.layout(list);
        View item = list.findViewHolderForAdapterPosition(0).itemView;
        String name = ((TextView) item.findViewById(R.id.name)).getText().toString();
        Station station = null;
        // Maps the displayed name back to a Station. The loop keeps the last featured station with
        // that name.
        for (Station featured : StationRepository.getFeaturedStations(activity)) {
            station = featured.getName().equals(name) ? featured : station;
        }
        // The stream is rewritten before the click, so the player connects to the given URL.
        StationRepository.updateStationStream(activity, station.getId(), stream);
        item.performClick();
        return station;
    }

    /** Runs the main looper's clock forward while the player's network thread works in real time. */
    private void playUntilLogged(String name) throws InterruptedException {
        // Up to 300 rounds: 30 s of looper time and at least 6 s of real sleep before the
        // assertion fails.
        for (int i = 0; i < 300 && !logged(name); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(name + " not logged", logged(name));
    }

    @Test
    public void remoteConfigKeepsTheDefaultAdvertIntervalWithoutGoogleServers() throws Exception {
        MainActivity activity = start();
        FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();
        // Without reachable servers the fetch ends as a failure, and the value still comes from
        // the defaults.
        TestSupport.waitFor(() -> config.getInfo().getLastFetchStatus() == FirebaseRemoteConfig.LAST_FETCH_STATUS_FAILURE
                && config.getValue("advert_interval").getSource() == FirebaseRemoteConfig.VALUE_SOURCE_DEFAULT);
        TestSupport.idle();
        // The interval is a private field, read directly to confirm the default of 3600 reached
        // the activity.
        Field interval = MainActivity.class.getDeclaredField("advertInterval");
        interval.setAccessible(true);
        assertEquals(3600L, interval.getLong(activity));
    }

    @Test
    public void appOpenAndPlayedStationsAreLogged() throws Exception {
        MainActivity activity = start();
        event("app_open");

        // try-with-resources closes the server when the block ends.
        try (StreamServer server = new StreamServer()) {
            Station station = playFirstTopStation(activity, server.url("/live"));
            playUntilLogged("play_station");

            Bundle played = event("play_station");
            assertEquals(station.getId(), played.getString("id"));
            assertEquals(station.getName(), played.getString("name"));
            // "via" names where the station played; here it is the device itself.
            assertEquals("DEVICE", played.getString("via"));
        }
    }

    @Test
    public void aStationThatFailsToPlayIsLoggedAndItsReportToo() throws Exception {
        MainActivity activity = start();
        int closedPort;
        // Binds a free loopback port and closes it at once, so connecting to it later fails and
        // playback errors.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        Station station = playFirstTopStation(activity, "http://127.0.0.1:" + closedPort + "/live");
        playUntilLogged("play_station_error");

        assertEquals(station.getId(), event("play_station_error").getString("id"));
        // The Snackbar's action button is looked up by the material library's own id.
        TextView report = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(activity.getString(R.string.action_report), report.getText().toString());
        report.performClick();
        Bundle reported = event("play_station_report");
        assertEquals(station.getId(), reported.getString("id"));
        assertEquals(station.getName(), reported.getString("name"));
        assertTrue(TestSupport.showsText(activity.getWindow().getDecorView(), activity.getString(R.string.action_report_sent)));
    }
}
