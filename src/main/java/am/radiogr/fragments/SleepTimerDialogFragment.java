/*
 * Shows a dialog for choosing a sleep-timer length from seven preset durations. When a remaining
 * time above zero is passed in, it also shows a live countdown and a Disable button. Choices go to
 * the host activity through Callbacks, and onAttach requires the activity to implement that
 * interface. ProgressTimer only updates the countdown text, and every way out of the dialog
 * cancels it.
 */
package am.radiogr.fragments;

import am.radiogr.R;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.concurrent.TimeUnit;

public class SleepTimerDialogFragment extends DialogFragment {

    /**
     * The host activity cast in onAttach; the button handlers report the user's choice through it.
     */
    private Callbacks callbacks;
    private View dialogView;
    private TextView timerText;
    /**
     * Null unless a remaining time above zero was supplied, which is why each handler checks it
     * before cancelling.
     */
    private SleepTimerDialogFragment.ProgressTimer timer;

    /**
     * A value of 0 or less has the same effect as the no-argument factory: no countdown and no
     * Disable button.
     */
    public static SleepTimerDialogFragment newInstance(long millisRemaining) {
        SleepTimerDialogFragment sleepTimerDialogFragment = newInstance();
        Bundle args = new Bundle();
        args.putLong("SLEEP_TIMER_MILLIS_REMAINING", millisRemaining);
        sleepTimerDialogFragment.setArguments(args);
        return sleepTimerDialogFragment;
    }

    public static SleepTimerDialogFragment newInstance() {
        return new SleepTimerDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getDialog() != null) {
            // Stops taps outside the dialog from dismissing it, so only the buttons or a back
            // press close it.
            getDialog().setCanceledOnTouchOutside(false);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Any host that does not implement Callbacks fails here at attach time, not later when
            // a button is pressed.
            this.callbacks = (SleepTimerDialogFragment.Callbacks)context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement SleepTimerDialogFragment.Callbacks");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Stays 0 when the argument is absent, which hides the countdown and labels the positive
        // button "set".
        long timerRemainingMillis = 0L;
        if (this.getArguments() != null && this.getArguments().containsKey("SLEEP_TIMER_MILLIS_REMAINING")) {
            timerRemainingMillis = this.getArguments().getLong("SLEEP_TIMER_MILLIS_REMAINING");
        }

        this.dialogView = LayoutInflater.from(this.getActivity()).inflate(R.layout.dialog_fragment_sleep_timer, null);
        this.timerText = (TextView)this.dialogView.findViewById(R.id.sleep_timer_progress);
        if (timerRemainingMillis > 0L) {
            // Ticks every second, starting from the time passed in. It only mirrors the real timer
            // on screen and does not read it again, so the display can drift from it.
            this.timer = new ProgressTimer(timerRemainingMillis, 1000L);
            this.timer.start();
            timerText.setVisibility(View.VISIBLE);
        }

        NumberPicker picker = (NumberPicker)this.dialogView.findViewById(R.id.number_picker);
        picker.setDisplayedValues(getResources().getStringArray(R.array.sleep_timer));
        picker.setMinValue(0);
        picker.setMaxValue(6);
        // Index 3 is preselected, which the switch below maps to 30 minutes.
        picker.setValue(3);
        picker.setWrapSelectorWheel(false);
        com.google.android.material.dialog.MaterialAlertDialogBuilder builder = new com.google.android.material.dialog.MaterialAlertDialogBuilder(this.getActivity());
        builder.setView(dialogView);
        String positiveText = getString(R.string.set);
        if (timerRemainingMillis > 0L) {
            positiveText = this.getString(R.string.update);
        }

        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The display countdown is stopped before the new duration is reported, so it does
                // not keep showing the old time.
                if (timer != null) {
                    timer.cancel();
                }

                // Maps the picker index to milliseconds: 0 is 5 min (300000), 1 is 10 min, 2 is 15
                // min, 3 is 30 min, 4 is 1 h, 5 is 2 h and 6 is 6 h (21600000). The default case
                // falls back to 30 minutes.
                switch(picker.getValue()) {
                    case 0:
                        callbacks.setSleepTimer(300000L);
                        break;
                    case 1:
                        callbacks.setSleepTimer(600000L);
                        break;
                    case 2:
                        callbacks.setSleepTimer(900000L);
                        break;
                    case 3:
                        callbacks.setSleepTimer(1800000L);
                        break;
                    case 4:
                        callbacks.setSleepTimer(3600000L);
                        break;
                    case 5:
                        callbacks.setSleepTimer(7200000L);
                        break;
                    case 6:
                        callbacks.setSleepTimer(21600000L);
                        break;
                    default:
                        callbacks.setSleepTimer(1800000L);
                }

            }
        });
        // Disable is offered only when a timer was already running.
        if (timerRemainingMillis > 0L) {
            builder.setNeutralButton(R.string.disable, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (timer != null) {
                        timer.cancel();
                    }

                    callbacks.cancelSleepTimer();
                    // Cancelling also fires the cancel listener below; cancelling the countdown a
                    // second time is harmless.
                    dialog.cancel();
                }
            });
        }

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (timer != null) {
                    timer.cancel();
                }

                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (timer != null) {
                    timer.cancel();
                }

            }
        });
        return builder.create();
    }

    /**
     * Cancels the dialog and the countdown again, so that ticks stop however the dialog went away.
     */
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        dialog.cancel();
        if (this.timer != null) {
            this.timer.cancel();
        }

    }

    private class ProgressTimer extends CountDownTimer {

        ProgressTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        public void onTick(long millisUntilFinished) {
            // Ticks can arrive after the fragment has detached, when getString would fail, so they
            // are skipped then.
            if (SleepTimerDialogFragment.this.isAdded()) {
                // For example, 3723000 ms gives 1 hour, 62 % 60 = 2 minutes and 3723 % 60 = 3
                // seconds, shown as "01:02:03". Hours are not wrapped, so 25 hours shows as
                // "25:...".
                String hms = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(millisUntilFinished), TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1L), TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1L));
                SleepTimerDialogFragment.this.timerText.setText(SleepTimerDialogFragment.this.getString(R.string.sleep_timer_progress, hms));
            }

        }

        /**
         * The text keeps its last tick value when the countdown ends.
         */
        public void onFinish() {
        }
    }

    public interface Callbacks {
        void setSleepTimer(long durationMillis);

        void cancelSleepTimer();
    }
}
