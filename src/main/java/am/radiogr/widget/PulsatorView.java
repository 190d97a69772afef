/*
 * Custom view that animates a single ripple. A repeating ValueAnimator from 0 to 1 feeds fraction,
 * each update invalidates the view, and onDraw turns fraction into radius and opacity. The
 * animator field also serves as the running flag, which is why stopPulse sets it to null.
 */
package am.radiogr.widget;

import am.radiogr.R;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Draws one circle that grows and fades out, over and over, while pulsing. Draws nothing when
 * stopped.
 */
public class PulsatorView extends View {
    private static final long PULSE_DURATION = 1500;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float fraction;

    public PulsatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.theme_primary));
    }

    /**
     * Calling this while a pulse runs does nothing, so the animation is never restarted or
     * doubled.
     */
    public void startPulse() {
        if (animator != null && animator.isRunning()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(PULSE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                fraction = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopPulse() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float maxRadius = Math.min(getWidth(), getHeight()) / 2f;
        // Opacity falls linearly as the circle grows; at fraction 0.25, alpha is 191 and the
        // radius is a quarter of maxRadius, which is half the shorter side.
        paint.setAlpha((int) (255 * (1f - fraction)));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, maxRadius * fraction, paint);
    }
}
