/*
 * Handles the alarm broadcast by posting a high-importance notification that shows the alarm time
 * and whose full-screen intent opens SplashScreenActivity with the alarm's station id. It then
 * cancels the matching pending alarm broadcast, clears the stored alarm and disables BootReceiver,
 * so the same alarm is not rescheduled after a reboot. onReceive sets the context and notification
 * manager fields first, because createChannel reads them.
 */
package am.radiogr.broadcast_receivers;

import am.radiogr.R;
import am.radiogr.SplashScreenActivity;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.storage.IdTitlePair;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * The same value as BootReceiver.REQUEST_CODE, so the FLAG_NO_CREATE lookup in onReceive finds
     * the PendingIntent that BootReceiver registered.
     */
    private static final int REQUEST_CODE = 11211813;
    private static final String CHANNEL_ID = "am.radiogr.alarm.notification";

    /**
     * A fixed id, so each new alarm notification replaces the previous one.
     */
    public static final int NOTIFICATION_ID = 413;

    private Context mContext;
    private NotificationManager mNotificationManager;

    /**
     * The pair's id holds the alarm time in milliseconds; when the alarm is missing or invalid,
     * the current time is shown instead, for example 7:05 formatted as "07:05".
     */
    private NotificationCompat.Builder buildNormal(Context context, Intent intent, IdTitlePair alarm) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);

        //Get time of alarm
        Calendar calendar = Calendar.getInstance();
        if (alarm != null && alarm.isValid()) {
            calendar.setTimeInMillis(alarm.getId());
        }
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String time = String.format(Locale.getDefault(), "%02d:%02d", hour, minute);
        String contentTitle = context.getString(R.string.action_alarm);
        String contentText = context.getString(R.string.notification_alarm_notification_text, time);

        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setContentTitle(contentTitle);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(contentText);
        builder.setStyle(style);

        builder.setFullScreenIntent(buildPendingIntent(context, intent), true);

        return builder;
    }

    /**
     * FLAG_UPDATE_CURRENT with request code 0 replaces the extras of an existing matching
     * PendingIntent, so the newest station id is used.
     */
    private PendingIntent buildPendingIntent(Context context, Intent intent) {
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The channel is created only once; a channel already registered under CHANNEL_ID is kept with
     * its current settings.
     */
    private void createChannel() {
        NotificationChannel notificationChannel = mNotificationManager.getNotificationChannel(CHANNEL_ID);

        if (notificationChannel == null) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(CHANNEL_ID, mContext.getString(R.string.notification_channel_alarm), importance);
            notificationChannel.setDescription(mContext.getString(R.string.notification_channel_alarm_description));
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * NotificationChannel and getNotificationChannel exist only from Android O, so createChannel
     * runs only there.
     */
    private boolean isAndroidOOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // May be null when the broadcast has no STATION_ID extra; it is forwarded unchanged.
        String stationId = intent.getStringExtra("STATION_ID");

        Intent tapIntent = new Intent(context, SplashScreenActivity.class);
        tapIntent.putExtra("STATION_ID", stationId);
        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TASK replaces any
        // existing task with the splash screen.
        tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (isAndroidOOrHigher()) {
            createChannel();
        }

        // The alarm is read here, before clearAlarm below removes it, so the notification can show
        // its time.
        Notification notification = buildNormal(context, tapIntent, AppPreferences.getAlarm(context)).build();
        mNotificationManager.notify(NOTIFICATION_ID, notification);

        Intent alarmIntent = new Intent(context, AlarmBroadcastReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating one when no matching broadcast is
        // registered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, REQUEST_CODE, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            pendingIntent.cancel();
        }

        //Remove alarm
        AppPreferences.clearAlarm(context);

        //Disable BootReceiver
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP changes the component state without stopping the running app.
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
