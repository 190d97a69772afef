/*
 * Restores the stored alarm after the device boots, since AlarmManager drops registered alarms on
 * reboot. For a valid stored alarm, it schedules an alarm clock at the stored time that broadcasts
 * to AlarmBroadcastReceiver with the pair's title as STATION_ID.
 */
package am.radiogr.broadcast_receivers;

import am.radiogr.storage2.AppPreferences;
import am.radiogr.storage.IdTitlePair;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    private final static String TAG = BootReceiver.class.getName();

    /**
     * Must match AlarmBroadcastReceiver's request code so that receiver can find and cancel this
     * PendingIntent.
     */
    private static final int REQUEST_CODE = 11211813;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any other action is ignored.
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            IdTitlePair alarm = AppPreferences.getAlarm(context);

            if (alarm != null && alarm.isValid()) {
                AlarmManager alarmManager = null;
                try {
                    alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                } catch (NullPointerException e) {
                }

                // When the service is unavailable, nothing is scheduled.
                if (alarmManager != null) {
                    Intent i = new Intent(context, AlarmBroadcastReceiver.class);
                    i.putExtra("STATION_ID", alarm.getTitle());

                    PendingIntent alarmIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, i, PendingIntent.FLAG_UPDATE_CURRENT);

                    // The pair's id is the wall-clock trigger time in milliseconds; the same
                    // PendingIntent also serves as the alarm clock's show intent.
                    alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(alarm.getId(), alarmIntent), alarmIntent);
                }
            }
        }
    }
}
