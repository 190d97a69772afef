/*
 * Drives the main screen's player sheet through real playback: the mini player and its metadata,
 * when the sheet can be dragged and how it expands, and the queue carousel and its menu. It also
 * covers how failed streams are reported and the sleep timer and alarm dialogs. Helpers probe the
 * sheet with a synthetic touch, answer the sleep timer and time picker dialogs, and check a
 * scheduled alarm's time. State is read from the media controller through awaitState and
 * playing(), and from the radio service through MediaServices.radioService.
 */
package am.radiogr;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_COLLAPSED;
import static com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.broadcast_receivers.BootReceiver;
import am.radiogr.dao.StationRepository;
import am.radiogr.device.MediaServices;
import am.radiogr.fragments.FavouritesTabFragment;
import am.radiogr.storage2.AppPreferences;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

/** The player sheet: mini player, sheet, queue, playback errors, sleep timer and alarm. */
public class MainPlayerTest extends MainScreen {
    /** True when the sheet takes a touch (it is not locked). */
    private static boolean sheetTakesTouches(MainActivity activity) {
        View sheet = activity.findViewById(R.id.bottom_sheet);
        // A synthetic press at (10, 10) is handed straight to the sheet's behavior, and the helper
        // returns its onTouchEvent answer as it is.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0);
        return BottomSheetBehavior.from(sheet).onTouchEvent((CoordinatorLayout) sheet.getParent(), sheet, down);
    }

    @Test
    public void miniPlayerPlaysStopsAndShowsTheStationsMetadata() throws Exception {
        MainActivity activity = start();
        playTop20(activity, "Capital Sound");
        // Playback is confirmed once the stream's title, First Song, reaches station_info.
        await(() -> text(activity, R.id.station_info).equals("First Song"));
        assertEquals("Capital Sound", text(activity, R.id.station_name));

        // The play/stop button pauses playback and station_info shows the stopped text; a second
        // tap resumes.
        tap(activity.findViewById(R.id.button_play_stop));
        awaitState(STATE_PAUSED);
        assertEquals(activity.getString(R.string.stopped), text(activity, R.id.station_info));
        tap(activity.findViewById(R.id.button_play_stop));
        awaitState(STATE_PLAYING);
    }

    @Test
    public void sheetUnlocksWithAQueueAndItsIndicatorOrBackExpandsAndCollapsesIt() throws Exception {
        MainActivity activity = start();
        View indicator = activity.findViewById(R.id.bottom_sheet_tab_indicator);
        // Before anything plays, the sheet is locked and its indicator hidden; starting a station
        // gives it a queue and unlocks it.
        assertFalse(sheetTakesTouches(activity));
        assertEquals(View.GONE, indicator.getVisibility());
        playTop20(activity, "Capital Sound");
        assertTrue(sheetTakesTouches(activity));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));

        // Each indicator tap toggles the sheet, and the logo container hides while the sheet is
        // expanded.
        tap(indicator);
        await(() -> sheet.getState() == STATE_EXPANDED);
        assertEquals(View.GONE, activity.findViewById(R.id.station_logo_container).getVisibility());
        tap(indicator);
        await(() -> sheet.getState() == STATE_COLLAPSED);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.station_logo_container).getVisibility());
        tap(indicator);
        await(() -> sheet.getState() == STATE_EXPANDED);
        // Back collapses an expanded sheet instead of closing the screen.
        activity.onBackPressed();
        await(() -> sheet.getState() == STATE_COLLAPSED);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void queueCarouselShowsTheSectionAndATapPlaysThatStation() throws Exception {
        MainActivity activity = start();
        playTop20(activity, "Capital Sound");
        assertEquals("TOP_20|ae0a5e69", playing());
        RecyclerView queue = activity.findViewById(R.id.recycler_view_queue);
        int top20 = ((RecyclerView) activity.findViewById(R.id.recycler_view_top_20_stations)).getAdapter().getItemCount();
        // Playing from the top 20 queues the whole list, so the carousel and the controller queue
        // both match its length.
        assertEquals(top20, queue.getAdapter().getItemCount());
        assertEquals(top20, controller().getQueue().size());

        tapItem(queue, "Thames Talk");
        // Both the media id and the shown name are polled, as switching stations is asynchronous.
        await(() -> "TOP_20|59dc75ac".equals(playing()) && text(activity, R.id.station_name).equals("Thames Talk"));
        awaitState(STATE_PLAYING);
    }

    @Test
    public void queueItemMenuAddsAndRemovesAFavouriteAndTheFavouritesTabFollows() throws Exception {
        MainActivity activity = start();
        playTop20(activity, "Capital Sound");
        RecyclerView queue = activity.findViewById(R.id.recycler_view_queue);
        View favourites = fragment(activity, FavouritesTabFragment.class).getView();

        tap(row(queue, 0).findViewById(R.id.btn_menu));
        popupMenu(activity.getString(R.string.action_favourite));
        // Media ids join section and station id with a pipe: "TOP_20|ae0a5e69" splits into TOP_20
        // and ae0a5e69, and the pipe is escaped because split takes a regular expression.
        String first = controller().getQueue().get(0).getDescription().getMediaId().split("\\|")[1];
        // The favourites then hold exactly that one id.
        assertEquals(Arrays.asList(first), AppPreferences.getUserFavouriteStations(activity));
        assertEquals(View.GONE, favourites.findViewById(R.id.no_favourites_overlay).getVisibility());
        assertTrue(TestSupport.showsText(favourites.findViewById(R.id.recycler_view), text(row(queue, 0), R.id.name)));

        tap(row(queue, 0).findViewById(R.id.btn_menu));
        popupMenu(activity.getString(R.string.action_remove_from_favorites));
        assertEquals(0, AppPreferences.getUserFavouriteStations(activity).size());
        assertEquals(View.VISIBLE, favourites.findViewById(R.id.no_favourites_overlay).getVisibility());
    }

    @Test
    public void forbiddenStreamTellsOfTheBroadcastLocationAndAMovedOneIsPlayedAgainFromItsNewAddress() throws Exception {
        // The station's stream is pointed at the test server's /moved address before the screen
        // starts.
        StationRepository.updateStationStream(app(), "ae0a5e69", server.url("/moved"));
        MainActivity activity = start();
        tapItem(activity.findViewById(R.id.recycler_view_top_20_stations), "Capital Sound");
        String error = activity.getString(R.string.broadcast_location_error);
        await(() -> text(activity, R.id.station_info).equals(error));
        awaitText(activity, R.string.broadcast_location_error);

        // The report finds the redirect, stores where it leads and plays the station again from there
        await(() -> server.url("/forbidden").equals(StationRepository.findStationDetails(activity, "ae0a5e69").getStreamUrl()));
        // The replay comes from the RECENTS section and ends in the same error.
        await(() -> "RECENTS|ae0a5e69".equals(playing()) && text(activity, R.id.station_info).equals(error));
    }

    @Test
    public void otherPlaybackErrorOffersAReport() throws Exception {
        // Closing the server first makes the stream fail another way, which shows
        // unable_to_play_station and offers a report.
        server.close();
        MainActivity activity = start();
        tapItem(activity.findViewById(R.id.recycler_view_top_20_stations), "Capital Sound");
        await(() -> text(activity, R.id.station_info).equals(activity.getString(R.string.unable_to_play_station)));
        awaitText(activity, R.string.unable_to_play_station);
        tapText(activity.findViewById(android.R.id.content), activity.getString(R.string.action_report));
        awaitText(activity, R.string.action_report_sent);
    }

    /** Opens the sleep timer dialog from view, picks the entry at index and taps the button. */
    private static void sleepTimer(MainActivity activity, View view, int index, int which, int label) {
        tap(view);
        AlertDialog dialog = dialog(activity, "SLEEP_TIMER_DIALOG_FRAGMENT");
        ((NumberPicker) dialog.findViewById(R.id.number_picker)).setValue(index);
        // The picker's value is the entry index: 0 gives 300000 ms (five minutes) and 1 gives
        // 600000 ms (ten), as asserted below. which chooses the button, and label is the text that
        // button must carry.
        tapButton(dialog, which, activity.getString(label));
    }

    @Test
    public void sleepTimerDialogSetsUpdatesAndDisablesTheTimerAndTheButtonFollows() throws Exception {
        MainActivity activity = start();
        View fab = activity.findViewById(R.id.fab_sleep_timer);
        View sheetButton = activity.findViewById(R.id.text_view_btn_sleep_timer);
        // Set before anything has played, with no playback state yet
        sleepTimer(activity, sheetButton, 0, DialogInterface.BUTTON_POSITIVE, R.string.set);
        // A second of tolerance allows for time passing between setting the timer and reading it.
        assertEquals(300000, MediaServices.radioService.get().getSleepTimerRemaining(), 1000);
        awaitText(activity, R.string.sleep_timer_set);
        // The floating button appears while a timer runs.
        await(() -> fab.getVisibility() == View.VISIBLE);
        playTop20(activity, "Capital Sound");

        tap(fab);
        View progress = dialog(activity, "SLEEP_TIMER_DIALOG_FRAGMENT").findViewById(R.id.sleep_timer_progress);
        // A five-minute timer that has started counts down from 00:05:00, so the text shows 4 or 5
        // minutes left.
        await(() -> text(progress, R.id.sleep_timer_progress).matches("Playback stops in 00:0[45]:\\d\\d"));
        sleepTimer(activity, fab, 1, DialogInterface.BUTTON_POSITIVE, R.string.update);
        assertEquals(600000, MediaServices.radioService.get().getSleepTimerRemaining(), 1000);
        // A screen opened while the timer runs shows the button too
        View other = start().findViewById(R.id.fab_sleep_timer);
        await(() -> other.getVisibility() == View.VISIBLE);

        sleepTimer(activity, fab, 1, DialogInterface.BUTTON_NEUTRAL, R.string.disable);
        // Disabling leaves exactly zero remaining, with no tolerance.
        assertEquals(0, MediaServices.radioService.get().getSleepTimerRemaining());
        awaitText(activity, R.string.sleep_timer_disabled);
        await(() -> fab.getVisibility() != View.VISIBLE);

        // A timer that runs out pauses the player, and the button goes with it
        sleepTimer(activity, sheetButton, 0, DialogInterface.BUTTON_POSITIVE, R.string.set);
        await(() -> fab.getVisibility() == View.VISIBLE);
        // Moving the main looper's clock on by five minutes lets the five-minute timer run out
        // without waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        awaitState(STATE_PAUSED);
        await(() -> fab.getVisibility() != View.VISIBLE);
    }

    /** Answers the time picker on screen with hour:minute. */
    private static void pickTime(int hour, int minute) {
        // The time picker is the latest dialog shown; updateTime sets it before the positive
        // button confirms.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The alarm goes off at the next hour:minute to come, within a day. */
    private static void assertAlarmAt(AlarmManager alarms, int hour, int minute) {
        // Exactly one alarm may be scheduled, so an update replaces the old alarm rather than
        // adding another.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        // The times are compared as minutes of the day: 7:30 gives 7 * 60 + 30 = 450.
        assertEquals(hour * 60 + minute, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        long ahead = at.getTimeInMillis() - System.currentTimeMillis();
        // The trigger must fall after now and at most a day ahead, so a time already past today
        // lands tomorrow.
        assertTrue(ahead > 0 && ahead <= 24 * 3600 * 1000L);
    }

    @Test
    public void alarmDialogSetsUpdatesAndDisablesTheAlarm() throws Exception {
        MainActivity activity = start();
        playTop20(activity, "Capital Sound");
        AlarmManager alarms = activity.getSystemService(AlarmManager.class);
        ComponentName bootReceiver = new ComponentName(activity, BootReceiver.class);
        View alarmButton = activity.findViewById(R.id.text_view_btn_alarm);

        // No alarm yet: the time comes first
        tap(alarmButton);
        // With no stored alarm, the button led to the time picker first, answered here with 7:30
        // before the alarm dialog shows.
        pickTime(7, 30);
        AlertDialog dialog = dialog(activity, "ALARM_DIALOG_FRAGMENT");
        View view = dialog.getWindow().getDecorView();
        assertEquals("Capital Sound", text(view, R.id.station_to_play));
        assertEquals("07:30", text(view, R.id.btn_change_time));
        // The hours and minutes left depend on the current time, so only the sentence's shape is
        // checked.
        assertTrue(text(view, R.id.text_view_confirmation).matches("The alarm goes off in \\d+ hours and \\d+ minutes"));
        tapButton(dialog, DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.set));
        assertAlarmAt(alarms, 7, 30);
        // The stored alarm's id is its trigger time and its title is the station id, not the
        // station name.
        assertEquals(shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime, AppPreferences.getAlarm(activity).getId());
        assertEquals("ae0a5e69", AppPreferences.getAlarm(activity).getTitle());
        // Setting an alarm enables BootReceiver; disabling the alarm below disables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, activity.getPackageManager().getComponentEnabledSetting(bootReceiver));

        // A stored alarm opens the dialog at its time, to update or disable it
        tap(alarmButton);
        dialog = dialog(activity, "ALARM_DIALOG_FRAGMENT");
        assertEquals("07:30", text(dialog.getWindow().getDecorView(), R.id.btn_change_time));
        // The time button reopens the picker to change a stored alarm.
        tap(dialog.findViewById(R.id.btn_change_time));
        pickTime(8, 0);
        tapButton(dialog, DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.update));
        assertAlarmAt(alarms, 8, 0);

        tap(alarmButton);
        // The neutral button disables the alarm, which unschedules it and clears the stored alarm.
        tapButton(dialog(activity, "ALARM_DIALOG_FRAGMENT"), DialogInterface.BUTTON_NEUTRAL, activity.getString(R.string.disable));
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
        assertNull(AppPreferences.getAlarm(activity));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, activity.getPackageManager().getComponentEnabledSetting(bootReceiver));
    }
}
