package am.radiogr.widget.sparkbutton;

/**
 * Hears taps on a {@link SparkButton}.
 */
public interface SparkEventListener {

    /**
     * The button was tapped; buttonState is its state before the tap (the button does not flip
     * itself).
     */
    void onEvent(SparkButton button, boolean buttonState);

    /**
     * Called right after onEvent.
     */
    void onEventEnd();
}
