/*
 * Tests the settings screen in AboutActivity: text zoom set by the seek bar and by held plus and
 * minus buttons, the language and update buttons, the back-arrow switch and the dark theme switch.
 * The update check is pointed at a local HTTP server answering version 1, and the update button is
 * expected to report no update. Holding a button changes zoom over real time, so the tests sleep
 * and then run the looper. Other tests cover clamping zoom to 30–300, and a button held while its
 * screen is destroyed raising no uncaught error.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TabHost;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.ixmelin.obraztsov_develop.codesamples.UpdateDB.UpdateDB;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class SettingsTabTest extends AppTestBase {

    @Test
    public void settingsTab() throws Exception {
        // Port 0 picks a free port. The single handler answers /version.txt with the one byte '1'.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/version.txt", ex -> {
            ex.sendResponseHeaders(200, 1);
            ex.getResponseBody().write('1');
            ex.close();
        });
        server.start();
        try {
            pointUpdatesAt("http://127.0.0.1:" + server.getAddress().getPort());
            MainActivity main = startApp();
            // The back arrow starts off on an opened section. The test then waits for the startup
            // update check to end.
            assertEquals(0, upDisplayed(open(main, "Basics")));
            await(() -> !UpdateDB.inUpdate);
            shadowOf(main).clickMenuItem(R.id.menu_info);
            AboutActivity about = follow(AboutActivity.class, nextStarted());

            SeekBar seekBar = about.findViewById(R.id.seek_bar_zoom);
            seekBar.setProgress(170);
            // Progress 170 reads as zoom 200, so zoom is progress plus 30.
            assertEquals(200, Settings.getTextZoom());
            seekBar.setProgress(seekBar.getMax() - 5);
            // From five steps below the top, holding plus must stop at 300. From progress 5,
            // holding minus must stop at 30.
            hold(about.findViewById(R.id.plus_button), 300);
            seekBar.setProgress(5);
            hold(about.findViewById(R.id.minus_button), 30);
            View plus = about.findViewById(R.id.plus_button);
            seekBar.setProgress(50);
            // Cancel ends the hold. From progress 50 (zoom 80), zoom must stay at or below 85
            // after 700 ms.
            touch(plus, MotionEvent.ACTION_DOWN);
            touch(plus, MotionEvent.ACTION_CANCEL);
            Thread.sleep(700);
            idle();
            assertTrue(Settings.getTextZoom() <= 85);

            about.findViewById(R.id.select_local_button).performClick();
            assertEquals(LocalsActivity.class.getName(), nextStarted().getComponent().getClassName());

            // The update runs in the background, and the no-update message is read once inUpdate
            // clears.
            about.findViewById(R.id.update_button).performClick();
            await(() -> !UpdateDB.inUpdate);
            assertEquals(about.getString(R.string.no_update), message());

            // With the switch on, a newly opened section shows the up arrow.
            about.findViewById(R.id.back_button_switch).performClick();
            assertEquals(ActionBar.DISPLAY_HOME_AS_UP, upDisplayed(open(main, "Basics")));

            // The dark switch finishes this screen and starts one under AppThemeDark that asks the
            // dark-theme question. A yes there switches to the in-app tab.
            about.findViewById(R.id.dark_switch).performClick();
            assertTrue(about.isFinishing());
            AboutActivity dark = follow(AboutActivity.class, nextStarted());
            assertEquals(R.style.AppThemeDark, (int) shadowOf(dark).callGetThemeResId());
            assertEquals(about.getString(R.string.dark_theme_qestion), message());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            TabHost tabs = dark.findViewById(R.id.tabHost);
            assertEquals(about.getString(R.string.in_app), tabs.getCurrentTabTag());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void textZoomIsClamped() {
        WorkLib.CurrentContext = RuntimeEnvironment.getApplication();
        // Out-of-range values are clamped to 30..300, and in-range values are stored as given.
        Settings.setTextZoom(500);
        assertEquals(300, Settings.getTextZoom());
        Settings.setTextZoom(10);
        assertEquals(30, Settings.getTextZoom());
        Settings.setTextZoom(150);
        assertEquals(150, Settings.getTextZoom());
    }


    @Test
    public void holdEndsWhenTheScreenGoes() throws Exception {
        // Uncaught errors from any thread are collected here, and the previous default handler is
        // restored in finally.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
        try {
            ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
            touch(about.get().findViewById(R.id.plus_button), MotionEvent.ACTION_DOWN);
            // The screen is destroyed while plus is still down, and after 500 ms nothing may have
            // thrown.
            about.pause().stop().destroy();
            Thread.sleep(500);
            idle();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", errors.toString());
    }

    /**
     * Sends a single-pointer event at (10, 10) whose down time and event time are now.
     */
    private static void touch(View button, int action) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    private static int upDisplayed(MainActivity activity) {
        // Keeps only the home-as-up bit, giving DISPLAY_HOME_AS_UP when the arrow shows and 0
        // otherwise.
        return activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP;
    }


    /** Holds the button until the zoom reaches its limit and a while longer, then lets it go. */
    private static void hold(View button, int limit) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN);
        await(() -> Settings.getTextZoom() == limit);
        // 300 ms more at the limit shows zoom does not overshoot. Another 300 ms after release
        // shows nothing keeps changing.
        Thread.sleep(300);
        idle();
        touch(button, MotionEvent.ACTION_UP);
        Thread.sleep(300);
        idle();
        assertEquals(limit, Settings.getTextZoom());
    }
}
