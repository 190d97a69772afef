/*
 * Text view that draws a heart glyph and tints it according to a checked flag. The state lives in
 * one field and is shown only through the text colour that setChecked applies.
 */
package am.radiogr.widget.sparkbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A heart toggle: red when checked, grey when not. A tap only reports to the
 * {@link SparkEventListener}; the listener sets the new state.
 */
public class SparkButton extends AppCompatTextView {
    private static final String HEART = "\u2665";
    private static final int COLOR_CHECKED = 0xFFD32F2F;
    private static final int COLOR_UNCHECKED = 0xFF9E9E9E;

    private boolean checked;
    private SparkEventListener listener;

    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(HEART);
        setGravity(Gravity.CENTER);
        // Shows the unchecked colour without touching checked, which already defaults to false.
        setTextColor(COLOR_UNCHECKED);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // With no listener set, a tap has no visible effect, because nothing in the
                    // button changes its state or colour.
                    listener.onEvent(SparkButton.this, isChecked());
                    listener.onEventEnd();
                }
            }
        });
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Colour is the only visible sign of state; setChecked(true) paints the heart in
        // COLOR_CHECKED, and setChecked(false) paints it in COLOR_UNCHECKED.
        setTextColor(checked ? COLOR_CHECKED : COLOR_UNCHECKED);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setEventListener(SparkEventListener listener) {
        this.listener = listener;
    }
}
