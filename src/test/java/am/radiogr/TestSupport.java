package am.radiogr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.setup.DatabaseCopyTask;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** What several tests need: the installed station database, an idle main thread, laid-out views. */
public class TestSupport {
    /** Installs the station database as the first run does (J5). */
    public static void installDatabase(Context context) throws Exception {
        assertTrue(new DatabaseCopyTask(context).execute().get());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds, while background tasks run (10 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    public static void layout(View root) {
        root.requestLayout();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
    }

    /** True when a shown TextView under root (Snackbars included) has exactly this text. */
    public static boolean showsText(View root, CharSequence text) {
        if (root instanceof TextView && root.isShown() && text.toString().equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
