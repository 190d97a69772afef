/*
 * Robolectric tests of how playback and alarms start from outside the app: a MainActivity intent
 * with a STATION_ID extra, a play-from-search intent with a free-form query, and a boot broadcast
 * that re-arms a saved alarm whose firing then posts a full-screen notification. setUp calls
 * TestSupport.installDatabase and then rewrites every listed station's stream URL to a local
 * StreamServer, so playback reads real HTTP without leaving the machine. tearDown destroys the
 * radio service and closes that server after every test. The two playback tests end in
 * awaitPlaying, which polls the service's media session until its metadata names the expected
 * station.
 */
package am.radiogr.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.MainActivity;
import am.radiogr.SplashScreenActivity;
import am.radiogr.TestSupport;
import am.radiogr.broadcast_receivers.AlarmBroadcastReceiver;
import am.radiogr.broadcast_receivers.BootReceiver;
import am.radiogr.dao.StationRepository;
import am.radiogr.device.MediaServices;
import am.radiogr.models.SearchStation;
import am.radiogr.storage2.AppPreferences;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartIntentsAndAlarmsTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private StreamServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.installDatabase(application);
        AppPreferences.setCountryCode(application, "GB");
        server = new StreamServer();
        // Every station's stream is pointed at the same /live URL, so whichever station a test
        // asks for plays StreamServer's silent MP3.
        for (SearchStation station : StationRepository.getStationSummaries(application)) {
            StationRepository.updateStationStream(application, station.getId(), server.url("/live"));
        }
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, even a failed one, so no radio service or listening socket is
        // carried into the next test.
        MediaServices.radioService.destroy();
        server.close();
    }

    /** The station the session plays once MainActivity has connected and asked for it. */
    private void awaitPlaying(String stationName) throws InterruptedException {
        // The controller is built from the running service's session token, so getMetadata below
        // shows what that session currently plays.
        MediaControllerCompat session = new MediaControllerCompat(application, MediaServices.radioService.get().getSessionToken());
        // Gives up after 300 rounds: 300 × 100 ms is 30 s of looper time, and 300 × 20 ms is at
        // least 6 s of real time. The real sleep lets the server and player threads progress while
        // the main looper is idled in virtual time.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            MediaMetadataCompat metadata = session.getMetadata();
            // The station name is read from the ARTIST key; null metadata or another station's
            // name keeps the loop waiting.
            if (metadata != null && stationName.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError(stationName + " is not playing");
    }

    @Test
    public void stationIdExtraPlaysOnceConnected() throws Exception {
        // setup() drives the activity through create, start and resume, after which it is expected
        // to connect to the service and request this id.
        Intent intent = new Intent(application, MainActivity.class).putExtra("STATION_ID", "59dc75ac");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        awaitPlaying("Thames Talk");
        // Playing a station also puts its id at the head of the recently played list.
        assertEquals("59dc75ac", AppPreferences.getRecentlyPlayedStations(application).get(0));
    }

    @Test
    public void voiceSearchPlaysWhatItAsksFor() throws Exception {
        // The activity gets no station id here, only the query "jazz", and the test expects
        // Glasgow Jazz to be chosen from it.
        Intent intent = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .setClass(application, MainActivity.class)
                .putExtra("query", "jazz")
                .putExtra(MediaStore.EXTRA_MEDIA_FOCUS, "vnd.android.cursor.item/*");
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        awaitPlaying("Glasgow Jazz");
    }

    @Test
    public void alarmOpensTheStationAndBootSetsItAgain() {
        PackageManager packageManager = application.getPackageManager();
        ComponentName boot = new ComponentName(application, BootReceiver.class);
        // One hour ahead, so the saved alarm is still in the future when the boot receiver re-arms
        // it.
        long triggerAt = System.currentTimeMillis() + 3600000L;
        AppPreferences.setAlarm(application, triggerAt, "73411d78");
        // BootReceiver is enabled first so the final assertion can show that firing the alarm
        // disabled it.
        packageManager.setComponentEnabledSetting(boot, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        // Calling onReceive directly with the boot action plays the part of a reboot; the receiver
        // must schedule the saved alarm again as an alarm clock at the same trigger time.
        new BootReceiver().onReceive(application, new Intent(Intent.ACTION_BOOT_COMPLETED));
        AlarmManager alarms = application.getSystemService(AlarmManager.class);
        assertEquals(triggerAt, alarms.getNextAlarmClock().getTriggerTime());
        // Two shadows unwrap the scheduled alarm's PendingIntent into the Intent it would
        // broadcast.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmBroadcastReceiver.class.getName(), fired.getComponent().getClassName());

        // Delivering that Intent by hand plays the part of the alarm going off.
        new AlarmBroadcastReceiver().onReceive(application, fired);
        Notification notification = shadowOf(application.getSystemService(NotificationManager.class)).getNotification(AlarmBroadcastReceiver.NOTIFICATION_ID);
        Intent opens = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("73411d78", opens.getStringExtra("STATION_ID"));
        // Firing consumes the alarm: the stored alarm is cleared and BootReceiver is disabled, so
        // a later boot does not re-arm it.
        assertNull(AppPreferences.getAlarm(application));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(boot));
    }
}
