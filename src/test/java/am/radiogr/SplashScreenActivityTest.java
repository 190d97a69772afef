/*
 * Launches SplashScreenActivity with the package's launch intent, optionally carrying a STATION_ID
 * extra, and checks where it leads. A first run shows the country picker, installs the stations
 * and opens MainActivity. A later run goes straight to MainActivity. An older stored version code
 * reinstalls the stations but keeps custom ones. Missing Play services or network stop the flow.
 * The default locale changed by one test is restored after every test.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.dao.StationRepository;
import am.radiogr.device.ShadowGoogleApiAvailability;
import am.radiogr.models.Country;
import am.radiogr.models.CustomStation;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.common.ConnectionResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        Locale.setDefault(locale);
    }

    private SplashScreenActivity launch(String stationId) {
        // Built from the package's launch intent; the STATION_ID extra is expected to reach
        // MainActivity unchanged.
        Intent intent = application.getPackageManager().getLaunchIntentForPackage("am.radiogr");
        if (stationId != null) {
            intent.putExtra("STATION_ID", stationId);
        }
        return Robolectric.buildActivity(SplashScreenActivity.class, intent).setup().get();
    }

    private Intent mainIntent(SplashScreenActivity splash) throws InterruptedException {
        // Station installation finishes asynchronously, so the test waits for the MainActivity
        // launch.
        TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void firstRunPicksACountryThenInstallsTheStationsAndOpensTheMainScreen() throws Exception {
        // With this locale the country spinner preselects GR.
        Locale.setDefault(new Locale("el", "GR"));
        SplashScreenActivity splash = launch("73411d78");
        assertEquals(View.VISIBLE, splash.findViewById(R.id.select_country_view).getVisibility());
        Spinner countries = splash.findViewById(R.id.spinner_countries);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < countries.getCount(); i++) {
            names.add(RadioUtils.getCountryName(splash, ((Country) countries.getItemAtPosition(i)).getCode()));
        }
        // The countries appear in alphabetical order of their names.
        assertEquals(Arrays.asList("France", "Germany", "Greece", "India", "Ireland", "United Kingdom", "United States"), names);
        assertEquals("GR", ((Country) countries.getSelectedItem()).getCode());

        splash.findViewById(R.id.btn_choose_country).performClick();
        assertEquals(View.VISIBLE, splash.findViewById(R.id.progress_bar).getVisibility());
        Intent main = mainIntent(splash);
        assertEquals("73411d78", main.getStringExtra("STATION_ID"));
        assertEquals("GR", AppPreferences.getCountryCode(application));
        assertTrue(StationRepository.hasStations(application));
        // A finished install records the current version code as the last one run.
        assertEquals(AppInfo.getVersionCode(), AppPreferences.getLastVersionCodeRun(application));
    }

    @Test
    public void laterStartGoesStraightToTheMainScreen() throws Exception {
        TestSupport.installDatabase(application);
        AppPreferences.setCountryCode(application, "GB");
        // A stored version code of 1 means no reinstall, so MainActivity starts without waiting.
        AppPreferences.setLastVersionCodeRun(application, 1);
        SplashScreenActivity splash = launch("ae0a5e69");
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ae0a5e69", main.getStringExtra("STATION_ID"));
    }

    @Test
    public void newerVersionReinstallsTheStationsKeepingCustomOnes() throws Exception {
        TestSupport.installDatabase(application);
        AppPreferences.setCountryCode(application, "GB");
        // Version code 0 is below the current one (1, as the last assertion shows), so the splash
        // reinstalls the stations.
        AppPreferences.setLastVersionCodeRun(application, 0);
        CustomStation mine = new CustomStation("Mine", "http://127.0.0.1/mine");
        AppPreferences.setCustomStations(application, RadioUtils.toJsonStations(Arrays.asList(mine)).toJSONString(), false);

        SplashScreenActivity splash = launch(null);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.loading_view).getVisibility());
        mainIntent(splash);
        // The custom station survives the reinstall and is found again by its id.
        assertEquals("Mine", StationRepository.findStationDetails(application, mine.getId()).getName());
        assertEquals(1, AppPreferences.getLastVersionCodeRun(application));
    }

    @Test
    public void playServicesAndNetworkGates() {
        // A status that needs a Play services update shows a dialog and keeps the country picker
        // hidden.
        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        SplashScreenActivity splash = launch(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, splash.findViewById(R.id.select_country_view).getVisibility());

        ShadowGoogleApiAvailability.setStatus(ConnectionResult.SUCCESS);
        ConnectivityManager connectivity = application.getSystemService(ConnectivityManager.class);
        // No active network shows the no-internet view instead of the picker.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        splash = launch(null);
        assertEquals(View.VISIBLE, splash.findViewById(R.id.no_internet_view).getVisibility());
        assertEquals(View.GONE, splash.findViewById(R.id.select_country_view).getVisibility());
        // Retry finishes the splash and relaunches it with CLEAR_TOP. Nothing else is started.
        splash.findViewById(R.id.btn_retry).performClick();
        assertTrue(splash.isFinishing());
        Intent relaunch = shadowOf(splash).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
