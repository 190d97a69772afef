/*
 * Static helpers that the Robolectric tests share, all driving the paused main looper. idle runs
 * only what is due now. waitFor alternates that with real sleeps so background threads can
 * progress. touchItem advances the fake clock by fixed steps between synthetic touch events.
 * installDatabase must run before any repository query, and layout gives views a fixed 1080 by
 * 1920 size when no window lays them out.
 */
package am.radiogr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.setup.DatabaseCopyTask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

/** What several tests need: the installed station database, an idle main thread, laid-out views. */
public class TestSupport {
    /** Installs the station database as the first run does (J5). */
    public static void installDatabase(Context context) throws Exception {
        // execute().get() blocks until the copy task ends, so the database file exists when this
        // returns. A false result fails the calling test.
        assertTrue(new DatabaseCopyTask(context).execute().get());
    }

    public static void idle() {
        // Runs only the tasks already due on the main looper. The clock does not move, so delayed
        // messages stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds, while background tasks run (10 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of a 50 ms real sleep make the 10 s limit. The condition is checked after
        // each idle, so one that already holds returns before any sleep.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * A finger on a list's item: down on its centre, held for holdMillis (a long press if long
     * enough), moved by (dx, dy) in steps and lifted; the list's animations then run out.
     */
    public static void touchItem(RecyclerView list, int position, long holdMillis, float dx, float dy) {
        // Advancing 100 ms first lets pending layout and animations settle, so a view holder
        // exists for the position. findViewHolderForAdapterPosition gives null for an item that
        // isn't laid out, and the next line would then throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        float x = item.getLeft() + item.getWidth() / 2f;
        float y = item.getTop() + item.getHeight() / 2f;
        // Every event carries this down time as the gesture's start. Each later event takes the
        // current uptime, which idleFor has moved on.
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding in fake time with no moves decides between a tap and a long press. The
        // long-press timeout fires only if holdMillis exceeds it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        // Ten moves of a tenth of the offset each. With dx = 200 the finger passes x + 20, x + 40
        // and so on up to x + 200, 20 ms apart, so drag handling sees continuous motion.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * step / 10, y + dy * step / 10, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Two seconds lets settle or swipe-away animations finish before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Robolectric's window does not draw; drawing the list lets the touch helper let go of the item
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    public static void layout(View root) {
        root.requestLayout();
        // EXACTLY specs force 1080 by 1920 whatever the layout params say. layout then places the
        // root at the origin, so children get real bounds without a window.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** True when a shown TextView under root (Snackbars included) has exactly this text. */
    public static boolean showsText(View root, CharSequence text) {
        // Comparing string forms lets a styled text match a plain String. isShown rules out views
        // under a hidden parent.
        if (root instanceof TextView && root.isShown() && text.toString().equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The first match found depth-first ends the search.
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
