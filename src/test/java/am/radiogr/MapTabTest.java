/*
 * Drives MainActivity on a fixed phone-sized screen, opens its Map tab and checks what the app
 * draws, read from the static DeviceMaps.map object (camera, markers, padding, UI settings, map
 * type). Every test seeds the station database and a GB country code in setUp, and gets a fresh
 * StreamServer that station streams can be pointed at. Markers and clusters appear asynchronously,
 * so the helpers poll through waitFor, which advances the main looper's clock. tapMarker and
 * tapSpreadCluster use markerAt to find a marker by position and title. Playback is confirmed
 * through a MediaControllerCompat on the radio service's session.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.dao.StationRepository;
import am.radiogr.device.DeviceMaps;
import am.radiogr.device.MediaServices;
import am.radiogr.media.StreamServer;
import am.radiogr.storage2.AppPreferences;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The Map tab (J29-J32) on a phone's screen, its map drawn by the maps stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTabTest {
    /**
     * Cluster markers in these tests are found at this position. The map-type test also taps it as
     * a plain point on the map.
     */
    private static final LatLng LONDON = new LatLng(51.5074, -0.1278);
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Created anew for each test and closed in tearDown; tests point a station's stream URL at it
     * so playback has something to connect to.
     */
    private StreamServer server;
    /**
     * Holds the controller from the latest openMap call, so a test can recreate that activity as a
     * rotation would.
     */
    private ActivityController<MainActivity> screen;

    @Before
    public void setUp() throws Exception {
        // Seeds the stations before each test; the first test removes the stored country again to
        // reach the fallback.
        TestSupport.installDatabase(application);
        AppPreferences.setCountryCode(application, "GB");
        server = new StreamServer();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the server after every test frees its socket before the next test creates
        // another one.
        server.close();
    }

    /** Starts the main screen and taps the Map tab. */
    private MainActivity openMap() throws InterruptedException {
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(3).view.performClick();
        // Waits for the map to exist and show at least one marker, so callers can read the camera
        // and markers straight away.
        waitFor(() -> DeviceMaps.map != null && !DeviceMaps.map.markers.isEmpty());
        return activity;
    }

    /** Runs the main thread on, its clock too (markers move in animations), until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, each advancing the looper clock by 100 ms and sleeping 20 ms of real
        // time. That gives at most 10 s of simulated time and roughly 2 s of wall time. The real
        // sleep lets background threads make progress.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // Asserting after the loop turns a timeout into a test failure instead of a silent return.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the first marker at that exact position whose title matches. A null title matches
     * only untitled markers, which is how these tests find clusters. Returns null when nothing
     * matches.
     */
    private static DeviceMaps.DeviceMap.Marker markerAt(LatLng position, String title) {
        for (DeviceMaps.DeviceMap.Marker marker : DeviceMaps.map.markers) {
            if (marker.position.equals(position) && (title == null ? marker.title == null : title.equals(marker.title))) {
                return marker;
            }
        }
        return null;
    }

    /** Taps the marker once the renderer shows it there. */
    private static DeviceMaps.DeviceMap.Marker tapMarker(LatLng position, String title) throws InterruptedException {
        // The lambda cannot hand back the marker, so the lookup is repeated once the wait
        // succeeds.
        waitFor(() -> markerAt(position, title) != null);
        DeviceMaps.DeviceMap.Marker marker = markerAt(position, title);
        DeviceMaps.map.tap(marker);
        // Lets the work the tap posts (camera moves, playback requests) run before the caller
        // asserts.
        TestSupport.idle();
        return marker;
    }

    /** Taps a cluster of stations at several places, and waits for the map to show them apart. */
    private static void tapSpreadCluster(LatLng position) throws InterruptedException {
        DeviceMaps.DeviceMap.Marker cluster = tapMarker(position, null);
        // The tapped cluster leaving the marker list shows the map re-rendered at the new zoom
        // with the cluster split apart.
        waitFor(() -> !DeviceMaps.map.markers.contains(cluster));
    }

    /** The station the media session has as its current one, once it has one. */
    private String currentStation() throws InterruptedException {
        MediaControllerCompat controller = new MediaControllerCompat(application, MediaServices.radioService.get().getSessionToken());
        // Metadata arrives only after playback starts, so it is awaited. The media id has the form
        // "RECENTS|<station id>", as the tests expect.
        waitFor(() -> controller.getMetadata() != null);
        return controller.getMetadata().getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
    }

    @Test
    public void mapStartsOnTheStoredCountryElseOnBritain() throws Exception {
        // Removing the key and committing synchronously makes the next start fall back to the
        // default centre.
        PreferenceManager.getDefaultSharedPreferences(application).edit().remove("COUNTRY_CODE").commit();
        openMap();
        assertEquals(new LatLng(54.0, -2.0), DeviceMaps.map.camera.target);

        AppPreferences.setCountryCode(application, "GR");
        // A second openMap builds a new activity, so the map is set up again from the GR
        // preference.
        MainActivity activity = openMap();
        DeviceMaps.DeviceMap map = DeviceMaps.map;
        assertEquals(new LatLng(39.0, 22.0), map.camera.target);
        assertEquals(3.0f, map.camera.zoom, 0);
        assertEquals(14.0f, map.maxZoomPreference, 0);
        assertEquals(0, map.padding[1]);
        // The bottom padding is 60 dp in pixels: at this xhdpi screen the density is 2.0, so
        // round(120.0) gives 120. The top padding (index 1) stays 0.
        assertEquals(Math.round(60 * activity.getResources().getDisplayMetrics().density), map.padding[3]);
        assertTrue(map.uiSettings.get("ZoomControlsEnabled"));
        assertFalse(map.uiSettings.get("MapToolbarEnabled"));
    }

    @Test
    public void mapTypePanelSetsStoresAndRestoresTheType() throws Exception {
        MainActivity activity = openMap();
        View fab = activity.findViewById(R.id.fab_map_type_controls);
        View panel = activity.findViewById(R.id.map_type_controls);
        // Type 1 is what the map shows before any type has been stored.
        assertEquals(1, DeviceMaps.map.mapType);
        fab.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // The floating button and the panel swap places: opening the panel hides the button.
        assertEquals(View.GONE, fab.getVisibility());

        activity.findViewById(R.id.btn_map_type_satellite).performClick();
        // Choosing satellite sets map type 4, stores its name, and closes the panel again.
        assertEquals(4, DeviceMaps.map.mapType);
        assertEquals("MAP_TYPE_SATELLITE", AppPreferences.getMapType(application));
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());

        fab.performClick();
        // A tap anywhere on the map while the panel is open also closes it.
        DeviceMaps.map.tap(LONDON);
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(View.VISIBLE, fab.getVisibility());

        // the next start shows the stored type; normal is chosen and stored the same way
        MainActivity next = openMap();
        assertEquals(4, DeviceMaps.map.mapType);
        // The toggle group is restored with the stored type's button checked.
        assertEquals(R.id.btn_map_type_satellite,
                ((MaterialButtonToggleGroup) next.findViewById(R.id.btn_map_type_toggle_group)).getCheckedButtonId());
        next.findViewById(R.id.fab_map_type_controls).performClick();
        next.findViewById(R.id.btn_map_type_normal).performClick();
        assertEquals(1, DeviceMaps.map.mapType);
        assertEquals("MAP_TYPE_NORMAL", AppPreferences.getMapType(application));
    }

    @Test
    public void tappedStationMarkerPlaysThatStation() throws Exception {
        // Points this station at the local server so tapping its marker can play.
        StationRepository.updateStationStream(application, "1f9ef11b", server.url("/live"));
        openMap();
        // At zoom 3 all nine British stations are one cluster; a tap zooms to their bounds
        assertEquals(1, DeviceMaps.map.markers.size());
        // LONDON is where the one all-Britain cluster sits.
        tapSpreadCluster(LONDON);
        // centred on the stations from Brighton to Glasgow
        assertTrue(DeviceMaps.map.camera.zoom > 3);
        // The target is the centre of the stations' bounds. Latitude: (50.8225 + 55.8642) / 2 =
        // 53.34335. Longitude: (-4.2518 + -0.1278) / 2 = -2.1898.
        assertEquals((50.8225 + 55.8642) / 2, DeviceMaps.map.camera.target.latitude, 1e-9);
        assertEquals((-4.2518 - 0.1278) / 2, DeviceMaps.map.camera.target.longitude, 1e-9);
        LatLng glasgow = new LatLng(55.8642, -4.2518);
        tapMarker(glasgow, "Glasgow Jazz");
        // A single station's marker carries a Bitmap icon rather than a cluster icon.
        assertTrue(markerAt(glasgow, "Glasgow Jazz").icon instanceof Bitmap);
        assertEquals("RECENTS|1f9ef11b", currentStation());
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-mdpi")
    public void clusterTapOnAMapTooSmallForItsBoundsKeepsTheCamera() throws Exception {
        // the stations' bounds do not fit within a margin of 200 px: the map refuses the move
        openMap();
        // tapMarker is used rather than tapSpreadCluster because the cluster stays on the map
        // here, so waiting for it to vanish would time out.
        tapMarker(LONDON, null);
        assertEquals(3.0f, DeviceMaps.map.camera.zoom, 0);
        // The GB start position and zoom are unchanged after the refused move.
        assertEquals(new LatLng(54.0, -2.0), DeviceMaps.map.camera.target);
    }

    @Test
    public void clusterAtOnePlaceOpensItsStationsAndATapPlaysOne() throws Exception {
        // Points this station at the local server; the test later plays it from the sheet by its
        // name, Thames Talk.
        StationRepository.updateStationStream(application, "59dc75ac", server.url("/live"));
        MainActivity activity = openMap();
        // Each spread tap zooms one step closer. The third cluster's stations share one position,
        // so tapping it opens a sheet instead of zooming.
        tapSpreadCluster(LONDON); // all of Britain
        tapSpreadCluster(LONDON); // London and Brighton
        tapMarker(LONDON, null); // London's three stations
        View view = activity.getSupportFragmentManager().findFragmentByTag("BROWSE_LOCATION_CLUSTER_FRAGMENT").requireView();
        assertEquals("London, GB", ((TextView) view.findViewById(R.id.heading_location)).getText().toString());
        RecyclerView list = view.findViewById(R.id.recycler_view);
        // The adapter is attached asynchronously, and layout is forced so view holders exist for
        // every position.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        TestSupport.layout(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name)).getText().toString());
        }
        // Comparing as sets ignores the list order, and the size check rules out duplicates.
        assertEquals(Set.of("Capital Sound", "Thames Talk", "Albion Classical"), new HashSet<>(names));
        assertEquals(3, names.size());
        // Recreated with the screen (a rotation), the sheet's list plays through the new screen
        screen.recreate();
        TestSupport.idle();
        // The fragment manager restores the sheet under the same tag in the recreated activity.
        RecyclerView restored = screen.get().getSupportFragmentManager().findFragmentByTag("BROWSE_LOCATION_CLUSTER_FRAGMENT").requireView().findViewById(R.id.recycler_view);
        TestSupport.layout(restored);
        // Reuses the position recorded before recreation, so the restored list must keep the same
        // order.
        restored.findViewHolderForAdapterPosition(names.indexOf("Thames Talk")).itemView.performClick();
        assertEquals("RECENTS|59dc75ac", currentStation());
    }
}
