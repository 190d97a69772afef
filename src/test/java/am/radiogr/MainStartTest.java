/*
 * Tests what the main screen does without being asked: the five-step main tutorial on a first run,
 * the expand-player tutorial on the first queue, and the update check that may open a store page.
 * Tutorials are TapTargetView overlays, found among the decor view's children and answered with
 * touches at their target's centre. The update check's https requests go through a URL stream
 * handler factory to a local HttpServer, whose answer and request count each step of the test
 * controls. The port property set for that routing is cleared after every test.
 */
package am.radiogr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import am.radiogr.storage2.AppPreferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** What the main screen shows by itself: the tutorials and the update nag. */
public class MainStartTest extends MainScreen {
    /**
     * The host that the stream handler reroutes; requests to any other host are left alone.
     */
    private static final String UPDATE_HOST = "app.station-update.example";

    @After
    public void forgetUpdateServer() {
        // Clearing the port makes the handler, which stays installed for the JVM, send update-host
        // requests where they would go without it.
        System.clearProperty("test.update.port");
    }

    private static TapTargetView tutorial(MainActivity activity) {
        // The tutorial view is added straight to the decor view, so only its direct children are
        // searched. Null means no tutorial is on screen.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) {
                return (TapTargetView) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the middle of the view the tutorial on screen points at, once it has opened. */
    private static void tapTarget(MainActivity activity, View target) {
        // Two seconds let the tutorial finish opening before it takes touches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        TapTargetView tutorial = tutorial(activity);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationOnScreen(at);
        tutorial.getLocationOnScreen(origin);
        // Touch coordinates are relative to the tutorial view: the target's screen position minus
        // the tutorial's, plus half the target's size. For example, a 100 by 40 target at (20,
        // 300) under a tutorial at (0, 24) is touched at (70, 296).
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point make a tap on the target. The second of idling
        // afterwards lets the tutorial close or move to its next target.
        tutorial.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tutorial.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void mainTutorialWalksThroughFiveTargetsOnceOnly() {
        // Turns the first run back on, which install turned off, so that start shows the main
        // tutorial.
        AppPreferences.setFirstRun(app(), true);
        MainActivity activity = start();
        LinearLayout tabs = (LinearLayout) ((TabLayout) activity.findViewById(R.id.tab_layout)).getChildAt(0);
        View[] targets = {activity.findViewById(R.id.search_box_collapsed_hint), activity.findViewById(R.id.btn_country_selector),
                tabs.getChildAt(2), tabs.getChildAt(3), activity.findViewById(R.id.btn_firebase_auth)};
        for (View target : targets) {
            // The flag stays set through every step, so a tutorial left unfinished would run
            // again.
            assertTrue(AppPreferences.isFirstRun(activity));
            tapTarget(activity, target);
        }
        assertFalse(AppPreferences.isFirstRun(activity));
        assertNull(tutorial(activity));
        // A second start after the finished tutorial shows none.
        assertNull(tutorial(start()));
    }

    @Test
    public void expandPlayerTutorialComesWithTheFirstQueueOnlyAndItsTargetExpandsTheSheet() throws Exception {
        MainActivity activity = start();
        playTop20(activity, "Capital Sound");
        // Playing the first station queues it, and its tutorial points at the bottom sheet's tab
        // indicator. Tapping that indicator expands the sheet.
        tapTarget(activity, activity.findViewById(R.id.bottom_sheet_tab_indicator));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        await(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertNull(tutorial(activity));

        MainActivity later = start();
        tapItem(later.findViewById(R.id.recycler_view_top_20_stations), "Thames Talk");
        await(() -> "TOP_20|59dc75ac".equals(playing()));
        // Two seconds is as long as tapTarget waits for a tutorial to open, so none is coming for
        // this second queue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(tutorial(later));
    }

    /**
     * The update check's host is not here: its requests go to the port set in "test.update.port"
     * on 127.0.0.1 (any other https request goes where it went before).
     */
    private static void routeUpdateHostTo(int port) throws IOException {
        System.setProperty("test.update.port", String.valueOf(port));
        URL elsewhere = new URL("https://127.0.0.1/");
        try {
            // URL allows one factory per JVM, and a second call throws an Error, which is caught
            // below. Because the handler reads the port property on every connection, the factory
            // set first also serves later tests. Returning null for every protocol but https
            // leaves those protocols to the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    String local = System.getProperty("test.update.port");
                    if (local == null || !url.getHost().equals(UPDATE_HOST)) {
                        // elsewhere was made before the factory was set, so a URL built on it
                        // takes the default https handler and does not come back into this one.
                        return new URL(elsewhere, url.toExternalForm()).openConnection();
                    }
                    // The update host's path and query go over plain http to the local port.
                    return new URL("http", "127.0.0.1", Integer.parseInt(local), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // An earlier test in this JVM set it
        }
    }

    @Test
    public void dueUpdateCheckAnsweredWithAPackageOpensItsStorePageOnly() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // The handler counts requests and answers with whatever body is set here, starting with an
        // empty JSON object.
        AtomicReference<String> answer = new AtomicReference<>("{}");
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer update = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        update.createContext("/dms/on.json", exchange -> {
            asked.incrementAndGet();
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        update.start();
        try {
            routeUpdateHostTo(update.getAddress().getPort());
            // A first start only stamps the day
            start();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(0, asked.get());

            // Due, but no package named: no dialog, and the next check waits a day again
            AppPreferences.setDmsCheck(app(), System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
            start();
            TestSupport.waitFor(() -> asked.get() == 1);
            TestSupport.idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            start();
            // asked stays at 1 after this start, which shows the empty answer still restamped the
            // check.
            assertEquals(1, asked.get());

            // An answer naming a package under "p" makes the due check show a dialog.
            answer.set("{\"p\":\"com.example.radio\"}");
            AppPreferences.setDmsCheck(app(), System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25));
            MainActivity activity = start();
            TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(2, asked.get());
            assertEquals(activity.getString(R.string.dms_title), shadowOf(dialog).getTitle().toString());
            assertFalse(shadowOf(dialog).isCancelable());
            // Showing the dialog stamps the check again with the current time.
            assertTrue(System.currentTimeMillis() - AppPreferences.getDmsCheck(activity) < TimeUnit.MINUTES.toMillis(1));

            // The positive button opens the store page of the package named in the answer, as a
            // view intent.
            tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            Intent store = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals(Uri.parse("market://details?id=com.example.radio"), store.getData());
        } finally {
            // Stops the server even when an assertion fails, so its port is freed.
            update.stop(0);
        }
    }
}
