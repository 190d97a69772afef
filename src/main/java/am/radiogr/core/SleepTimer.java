/*
 * Counts down a sleep duration on Android's CountDownTimer. Each tick records the remaining time,
 * and the end of the countdown is passed on to an optional listener.
 */
package am.radiogr.core;

import android.os.CountDownTimer;

public class SleepTimer extends CountDownTimer {

    /**
     * Holds 0 until the first onTick and keeps the last tick's value after onFinish, because
     * nothing resets it.
     */
    private long remainingMillis;
    /**
     * May be null or replaced at any time; onFinish checks it when the countdown ends, so a
     * listener set late still gets notified.
     */
    private FinishListener listener;

    public SleepTimer(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public long getRemainingMillis() {
        return remainingMillis;
    }

    public void setListener(FinishListener listener) {
        this.listener = listener;
    }

    public void onFinish() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    public void onTick(long millisUntilFinished) {
        remainingMillis = millisUntilFinished;
    }

    public interface FinishListener {
        void onFinish();
    }
}
