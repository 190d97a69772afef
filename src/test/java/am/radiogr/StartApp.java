/*
 * Walks through app startup in Robolectric. The launcher intent builds the splash activity, the
 * choose-country button is clicked, and follow turns each intent an activity fires into the next
 * running activity. show drains the main thread, prints every visible non-empty text depth-first,
 * and renders the decor view into a PNG named after the step. The second launch shares the
 * application with the first, so it sees whatever the first pass left stored.
 */
package am.radiogr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): starts the app as a device would, from its launcher intent, follows
 * the activities it starts, prints the texts on screen and saves screenshots to target/screenshots.
 * The first start shows the country picker; the preselected country is chosen; a later start goes
 * straight to the main screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The package manager resolves the launcher intent, so the splash starts with the same
        // intent a home screen would send.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("am.radiogr");
        // setup() drives the activity through create, start, resume and visible, so its views are
        // laid out before show draws them.
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        show(splash, "1-first-start");
        // The click makes the splash start its next activity, and follow waits for that intent.
        splash.findViewById(R.id.btn_choose_country).performClick();
        show(follow(splash), "2-main-screen");

        // A second splash in the same test reads the preferences written during the first pass,
        // which is why it goes straight on.
        Activity later = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
        show(follow(later), "3-later-start");
    }

    /** Waits for the activity to start another one and starts that one. */
    static Activity follow(Activity activity) throws Exception {
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity can still
        // take it on the next line. waitFor fails after its time limit if nothing is ever started.
        TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // follow needs an intent with an explicit component, because the class to build is loaded
        // from the component's class name.
        Class<? extends Activity> target = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity started = Robolectric.buildActivity(target, next).setup().get();
        // Idling lets work that the new activity posted during start-up run before the caller
        // inspects it.
        TestSupport.idle();
        return started;
    }

    private static void show(Activity activity, String name) throws Exception {
        TestSupport.idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getLocalClassName());
        printTexts(root);
        // The bitmap takes the decor view's laid-out size, which the qualifier fixes at 720 by
        // 1280 pixels (360dp and 640dp at xhdpi's factor of 2).
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        // mkdirs creates target/screenshots on first use and just returns false once it exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot: " + file.getPath());
    }

    private static void printTexts(View view) {
        // A hidden view makes isShown false for its whole subtree, so hidden branches are skipped.
        // Texts print in depth-first, child-index order.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
