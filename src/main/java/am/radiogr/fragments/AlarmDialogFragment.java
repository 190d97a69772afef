/*
 * Lets the user set, update or disable a single alarm clock that starts a given station.
 * newInstance stores the station id, hour and minute in the arguments. onCreateDialog looks the
 * station up and shows its logo, name and chosen time, plus a confirmation text built from the
 * hours and minutes left until that time. Setting schedules a broadcast to AlarmBroadcastReceiver
 * through AlarmManager.setAlarmClock, saves it in AppPreferences and enables BootReceiver;
 * disabling reverses all three. The same request code on every PendingIntent lookup ties the
 * buttons to one alarm.
 */
package am.radiogr.fragments;

import am.radiogr.R;
import am.radiogr.broadcast_receivers.AlarmBroadcastReceiver;
import am.radiogr.broadcast_receivers.BootReceiver;
import am.radiogr.dao.StationRepository;
import am.radiogr.db.models.Station;
import am.radiogr.storage2.AppPreferences;
import am.radiogr.util.RadioUtils;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AlarmDialogFragment extends DialogFragment {

    /**
     * Stays null if the activity is missing. The positive button checks it before scheduling.
     */
    private AlarmManager alarmManager = null;
    /**
     * Hold the currently picked hour and minute. The time picker writes them, and the confirmation
     * text and positive button read them when they run. The alarm therefore uses the last picked
     * time, not the one passed to newInstance.
     */
    private final int[] selectedHour = new int[]{0};
    private final int[] selectedMinute = new int[]{0};
    private TextView confirmationView;

    /**
     * hour is read as HOUR_OF_DAY (0–23) and minute as 0–59. onCreateDialog needs all three keys,
     * or it closes the dialog.
     */
    public static AlarmDialogFragment newInstance(String stationId , int hour , int minute) {
        AlarmDialogFragment alarmDialogFragment = new AlarmDialogFragment();
        Bundle args = new Bundle();

        args.putString("STATION_ID" , stationId);
        args.putInt("HOUR" , hour);
        args.putInt("MINUTE" , minute);

        alarmDialogFragment.setArguments(args);
        return alarmDialogFragment;
    }


    /**
     * Returns the time from the current minute to the next occurrence of hour:minute, split into
     * whole hours and leftover minutes. At 22:30 with 07:15 chosen, resolveDay gives TOMORROW and
     * the target is 07:15 the next day. The difference is then 8 h 45 min, and the text gets "8"
     * and "45".
     */
    private String buildConfirmationText(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // Zeroing seconds and milliseconds makes the difference a whole number of minutes, so a
        // partial second does not round the minute part down.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Date nowDate = now.getTime();

        DayOption day = resolveDay(hour, minute);
        long diff;

        if (day == DayOption.TODAY) {
            // Both branches rebuild the target from the truncated now. They differ only in the
            // added day.
            now.setTime(nowDate);
            now.set(Calendar.HOUR_OF_DAY, hour);
            now.set(Calendar.MINUTE, minute);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            Date target = now.getTime();
            diff = target.getTime() - nowDate.getTime();
        } else {
            now.setTime(nowDate);
            now.set(Calendar.HOUR_OF_DAY, hour);
            now.set(Calendar.MINUTE, minute);
            now.set(Calendar.SECOND, 0);
            now.set(Calendar.MILLISECOND, 0);
            now.add(Calendar.DATE, 1);
            Date target = now.getTime();
            diff = target.getTime() - nowDate.getTime();
        }

        String h = String.valueOf(TimeUnit.MILLISECONDS.toHours(diff));
        // Total minutes minus the whole hours in minutes leaves 0–59; for example, 525 minus 480
        // gives 45.
        String m = String.valueOf(TimeUnit.MILLISECONDS.toMinutes(diff)
                - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(diff)));
        return getString(R.string.alarm_confirmation, h, m);
    }

    /**
     * The chosen time counts as today only when it is strictly later than the current hour and
     * minute. An equal time goes to tomorrow, so choosing the current minute gives a 24-hour wait.
     * This method reads the clock itself, but like buildConfirmationText it compares only hours
     * and minutes.
     */
    private DayOption resolveDay(int hour, int minute) {
        Calendar now = Calendar.getInstance();
        int nowHour = now.get(Calendar.HOUR_OF_DAY);
        int nowMinute = now.get(Calendar.MINUTE);

        if (nowHour < hour) return DayOption.TODAY;
        if (nowHour == hour && nowMinute < minute) return DayOption.TODAY;
        return DayOption.TOMORROW;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.getDialog() != null) {
            // Taps outside the dialog do not close it; only the buttons and back do.
            this.getDialog().setCanceledOnTouchOutside(false);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Alarm manager
        try     {
            // getActivity() is null when the fragment is not attached, which raises the caught
            // NullPointerException.
            alarmManager = (AlarmManager) this.getActivity().getSystemService(Context.ALARM_SERVICE);
        } catch (NullPointerException e) {
            this.dismiss();
        }

        if (this.alarmManager == null) {
            this.dismiss();
        }

        Station station = null;

        if (null != this.getArguments() && this.getArguments().containsKey("STATION_ID")  && this.getArguments().containsKey("HOUR") && this.getArguments().containsKey("MINUTE")) {
            String stationId = this.getArguments().getString("STATION_ID");
            // A station that cannot be found gives null, and the check below closes the dialog.
            station = StationRepository.findStationDetails(this.getActivity(), stationId);
            selectedHour[0] = this.getArguments().getInt("HOUR");
            selectedMinute[0] = this.getArguments().getInt("MINUTE");
        }

        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.getActivity());

        // Returns an empty dialog after dismiss(), because onCreateDialog must return a Dialog.
        if (station == null) {
            this.dismiss();
            return builder.create();
        }

        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_fragment_alarm , null);

        builder.setView(dialogView);

        final String stationId = station.getId();
        ImageView stationLogoView = dialogView.findViewById(R.id.station_logo);

        // Stations with a local logo use a bundled image chosen by name. Others load from the URL
        // for their id, with a placeholder while loading and a fallback image on error.
        if (station.hasLocalLogo()) {
            stationLogoView.setImageResource(RadioUtils.getCustomLogoResource(station.getName()));
        } else {
            RequestCreator creator = Picasso.with(this.getActivity()).load(RadioUtils.getLogoUrl(station.getId()));
            creator.error(R.drawable.placeholder_radio_logo); // Error image
            creator.placeholder(R.drawable.image_placeholder); // Temp placeholder image
            creator.into(stationLogoView);
        }

        TextView stationToPlayView = dialogView.findViewById(R.id.station_to_play);
        stationToPlayView.setText(station.getName());

        confirmationView = dialogView.findViewById(R.id.text_view_confirmation);
        Button changeTimeButton = dialogView.findViewById(R.id.btn_change_time);
        // Uses a two-digit 24-hour format, so 7 and 5 show as "07:05". The picker below, however,
        // opens in 12-hour mode (its last argument is false).
        changeTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", selectedHour[0], selectedMinute[0]));
        changeTimeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TimePickerDialog timePickerDialog = new TimePickerDialog(
                                AlarmDialogFragment.this.getActivity(),
                                new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                selectedHour[0] = hourOfDay;
                                selectedMinute[0] = minute;
                                // Button label and confirmation both refresh, so they match the
                                // time the positive button will schedule.
                                changeTimeButton.setText(String.format(Locale.getDefault(), "%02d:%02d", selectedHour[0], selectedMinute[0]));
                                    confirmationView.setText(buildConfirmationText(selectedHour[0], selectedMinute[0]));
                                }
                            }, selectedHour[0], selectedMinute[0], false);

                        timePickerDialog.show();
                    }
                }
        );

        confirmationView.setText(buildConfirmationText(selectedHour[0], selectedMinute[0]));

        // FLAG_NO_CREATE only looks up an existing PendingIntent and returns null if none matches.
        // Intent matching ignores extras, so this bare Intent finds the one created with
        // STATION_ID below under the same request code.
        boolean hasPendingAlarm = PendingIntent.getBroadcast(
                this.getActivity(),
                11211813,
                new Intent(this.getActivity(), AlarmBroadcastReceiver.class),
                PendingIntent.FLAG_NO_CREATE
        ) != null;

        String positiveButton = this.getString(R.string.set);
        // When an alarm is already pending, the positive button takes the update label and a
        // disable button is added.
        if (hasPendingAlarm) {
            positiveButton = this.getString(R.string.update);
        }


        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (alarmManager != null) {
                    Intent intent = new Intent(AlarmDialogFragment.this.getActivity() ,  AlarmBroadcastReceiver.class);
                    intent.putExtra("STATION_ID" , stationId);
                    // FLAG_UPDATE_CURRENT reuses an existing PendingIntent and replaces its
                    // extras. Setting a new station or time therefore overwrites the previous
                    // alarm instead of adding a second one.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(AlarmDialogFragment.this.getActivity(),
                            11211813,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

                    Calendar selectedTime = Calendar.getInstance();
                    selectedTime.setTimeInMillis(System.currentTimeMillis());
                    selectedTime.set(Calendar.HOUR_OF_DAY, selectedHour[0]);
                    selectedTime.set(Calendar.MINUTE, selectedMinute[0]);
                    selectedTime.set(Calendar.SECOND, 0);
                    selectedTime.set(Calendar.MILLISECOND, 0);

                    // Applies the same rule as the confirmation text, so the scheduled day matches
                    // what the user was shown.
                    if (resolveDay(selectedHour[0], selectedMinute[0]) == DayOption.TOMORROW) {
                        selectedTime.add(Calendar.DATE, 1);
                    }

                    AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(
                            selectedTime.getTimeInMillis(),
                            pendingIntent
                    );

                    // The same PendingIntent serves as the AlarmClockInfo show intent and as the
                    // operation fired at the trigger time.
                    alarmManager.setAlarmClock(alarmClockInfo, pendingIntent);

                    // Stores the trigger time in epoch milliseconds together with the station id.
                    AppPreferences.setAlarm(AlarmDialogFragment.this.getActivity(), selectedTime.getTimeInMillis(), stationId);

                    // Enable 'Boot Receiver'
                    Context context = AlarmDialogFragment.this.getActivity();
                    ComponentName receiver = new ComponentName(context, BootReceiver.class);
                    PackageManager pm = AlarmDialogFragment.this.getActivity().getPackageManager();

                    // BootReceiver stays enabled while an alarm is set; the disable button turns
                    // it off again.
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                }
            }
        });

        if (hasPendingAlarm) {
            builder.setNeutralButton(R.string.disable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(AlarmDialogFragment.this.getActivity() ,  AlarmBroadcastReceiver.class);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(AlarmDialogFragment.this.getActivity(),
                            11211813,
                            intent,
                            PendingIntent.FLAG_NO_CREATE
                    );

                    // Cancel Alarm
                    if (pendingIntent != null) {
                        // Both the alarm and the PendingIntent itself are cancelled, so later
                        // FLAG_NO_CREATE lookups return null. The next dialog then shows the set
                        // label and no disable button.
                        alarmManager.cancel(pendingIntent);
                        pendingIntent.cancel();
                    }
                    AppPreferences.clearAlarm(AlarmDialogFragment.this.getActivity());

                    // Disable 'Boot Receiver'
                    Context context = AlarmDialogFragment.this.getActivity();
                    ComponentName receiver = new ComponentName(context, BootReceiver.class);
                    PackageManager pm = AlarmDialogFragment.this.getActivity().getPackageManager();

                    // Mirrors the positive button: once no alarm remains, the receiver is
                    // disabled.
                    pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    dialog.cancel();
                }
            });
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }
        );

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dialog.cancel();
    }

    private enum DayOption {
        TODAY,
        TOMORROW
    }
}
