package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import billing.BillingHelper;
import ru.ixmelin.obraztsov_develop.codesamples.SqLite.DataBaseHelper;
import ru.ixmelin.obraztsov_develop.codesamples.UpdateDB.UpdateDB;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.ProgramTypes;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.SettingBackup;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

/**
 * Robolectric keeps static fields from test to test: the app's process-wide state is reset here,
 * and UpdateDB's URLs point at a closed local port, so no run reaches the internet.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetApp() throws Exception {
        WorkLib.CurrentContext = null;
        WorkLib.current_id_lang = -1;
        WorkLib.current_id_topic = 0;
        WorkLib.current_html_id_topic = 0;
        WorkLib.local_ready = true;
        WorkLib.startTime = new Date();
        WorkLib.current_local = "-";
        setStatic(WorkLib.class, "mDbWork", null);
        setStatic(WorkLib.class, "_programType", ProgramTypes.None);
        setStatic(WorkLib.class, "mInApp", null);
        setStatic(WorkLib.class, "mNeedUpdateInApp", false);
        setStatic(Settings.class, "mSettings", null);
        setStatic(SettingBackup.class, "mBackupManager", null);
        setStatic(ReviewFragment.class, "mShowCount", 0);
        setStatic(ReviewFragment.class, "mCreateCount", 0);
        setStatic(HtmlFragment.class, "mTryCount", 0);
        ((Set<?>) getStatic(BillingHelper.class, "sOwned")).clear();
        UpdateDB.inUpdate = false;
        pointUpdatesAt("http://127.0.0.1:1");
    }

    /** Points UpdateDB's URL maps for this edition at base, e.g. a test's own server. */
    @SuppressWarnings("unchecked")
    protected static void pointUpdatesAt(String base) throws Exception {
        ((Map<ProgramTypes, String>) getStatic(UpdateDB.class, "versionFileUrls"))
                .put(ProgramTypes._1C, base + "/version.txt?dl=1");
        ((Map<ProgramTypes, String>) getStatic(UpdateDB.class, "dbFileUrls"))
                .put(ProgramTypes._1C, base + "/data.zip?dl=1");
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts SplashActivity as the launcher does and follows it into the MainActivity it starts. */
    protected static MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return follow(MainActivity.class, shadowOf(splash).getNextStartedActivity());
    }

    /** Starts the activity that intent names, as the system would, and lays it out. */
    protected static <T extends AppCompatActivity> T follow(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller.get();
    }

    protected static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Runs SQL on the app's database, built from the bundled script first when it is missing. */
    protected static void changeDb(String... changes) {
        Context context = RuntimeEnvironment.getApplication();
        new DataBaseHelper(context, UpdateDB.dbFileName).getReadableDatabase().close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath(UpdateDB.dbFileName).getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        for (String change : changes)
            db.execSQL(change);
        db.close();
    }

    /** The rows of a topic list, as TopicListFragment shows them. */
    protected static RecyclerView topicList(AppCompatActivity activity) {
        return laidOut(activity.findViewById(R.id.topic_recycler_view));
    }

    /** Lays a list out as a screen does, so that its rows exist. */
    protected static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    protected static View row(AppCompatActivity activity, String title) {
        RecyclerView list = topicList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.topic_title_text_view)).getText()))
                return row;
        }
        throw new AssertionError("no row " + title + " in " + rows(activity));
    }

    /** Taps the rows named by path one after another, each in the MainActivity the last one started. */
    protected static MainActivity open(AppCompatActivity from, String... path) {
        for (String title : path) {
            row(from, title).performClick();
            from = follow(MainActivity.class, nextStarted());
        }
        return (MainActivity) from;
    }

    /** Titles of the shown topic rows, each with its detail line in brackets when that is visible. */
    protected static String rows(AppCompatActivity activity) {
        RecyclerView list = topicList(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView detail = row.findViewById(R.id.topic_detail_text_view);
            rows.add(((TextView) row.findViewById(R.id.topic_title_text_view)).getText()
                    + (detail.getVisibility() == View.VISIBLE ? " (" + detail.getText() + ")" : ""));
        }
        return rows.toString();
    }

    /** The page that a phone's page screen loaded into its WebView. */
    protected static String html(MainActivity activity) {
        return html(activity.findViewById(R.id.left_fragment_container));
    }

    protected static String html(View pane) {
        WebView web = pane.findViewById(R.id.html_web_view);
        return new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT));
    }

    /** The message of the dialog shown last. */
    protected static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for background work: idles the main looper until condition holds, at most 10 s. */
    protected static void await(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.met()) {
            assertFalse("timed out", System.currentTimeMillis() > end);
            Thread.sleep(20);
            idle();
        }
    }

    protected interface Condition {
        boolean met();
    }
}
