/*
 * Tests the database update and topic image flows against a local HTTP server. The server serves
 * the version file, the zipped database and images from an in-memory map. Each test drives the
 * app's activities and UpdateDB, then waits on UpdateDB's static inUpdate flag to settle. The two
 * latches let a test hold replies back and release them at a chosen moment. zipDb builds the
 * served archive from the app's own database with SQL changes applied.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ru.ixmelin.obraztsov_develop.codesamples.SqLite.DataBaseHelper;
import ru.ixmelin.obraztsov_develop.codesamples.UpdateDB.UpdateDB;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class UpdateTest extends AppTestBase {

    /**
     * Keyed by request path, such as "/version.txt"; a path absent from the map gets a 404 with no
     * body. A concurrent map is used because server threads read it while the test thread writes.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Held closed, the server answers only once the list is on screen, as over a real network. */
    private volatile CountDownLatch online = new CountDownLatch(0);
    /** Held closed, the server holds back data.zip alone. */
    private volatile CountDownLatch zipHeld = new CountDownLatch(0);
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A latch with count zero returns at once, so only a latch a test replaced with count
            // 1 blocks. The wait ends after 10 seconds either way, and the reply still goes out
            // after an interrupt.
            try {
                (ex.getRequestURI().getPath().equals("/data.zip") ? zipHeld : online).await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = files.get(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer the reply has no body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        pointUpdatesAt(base);
    }

    @After
    public void stopServing() {
        // Stopping with no delay frees the port before the next test's server starts.
        server.stop(0);
    }

    @Test
    public void updatesTheDatabase() throws Exception {
        byte[] version3 = zipDb("UPDATE parameter SET version = 3", "UPDATE topic SET topic_en = 'Basics 3' WHERE id_topic = 1");
        files.put("/version.txt", "2".getBytes());
        files.put("/data.zip", zipDb("UPDATE parameter SET version = 2", "UPDATE topic SET topic_en = 'Basics 2' WHERE id_topic = 1"));
        // With count 1, version.txt goes unanswered until the list has been checked in its first
        // state.
        online = new CountDownLatch(1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("[Basics, Collections]", rows(main.get()));
        // Releasing the latch lets the pending check read version 2 and download data.zip.
        online.countDown();
        await(() -> rows(main.get()).equals("[Basics 2, Collections]"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        assertTrue(new File(DataBaseHelper.getDbPath(main.get()), "update_data.sqlite").exists());

        files.put("/version.txt", "3".getBytes());
        files.put("/data.zip", version3);
        // Pausing first means the refresh to version 3 is only awaited after resume.
        main.pause();
        shadowOf(main.get()).clickMenuItem(R.id.menu_info);
        AboutActivity about = follow(AboutActivity.class, nextStarted());
        about.findViewById(R.id.update_button).performClick();
        await(() -> !UpdateDB.inUpdate);
        // The manual update shows its own progress dialog, not the one left from startup.
        assertNotSame(progress, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The version is compared exactly, with a delta of 0.
        assertEquals(3, WorkLib.getDbWork().getDbVersion(), 0);
        main.resume();
        await(() -> rows(main.get()).equals("[Basics 3, Collections]"));
    }

    @Test
    public void showsTopicImage() throws Exception {
        byte[] image = {1, 2, 3, 4, 5};
        files.put("/pic.jpg", image);
        MainActivity main = startApp();
        changeDb("UPDATE example SET img_url = '" + base + "/pic.jpg' WHERE id_topic = 9");

        MainActivity section = open(main, "Collections");
        // The first open refers to the remote URL; the image is then copied under
        // Settings.getFilePath.
        assertTrue(html(open(section, "Array")).contains("src=\"" + base + "/pic.jpg\""));
        File copy = new File(Settings.getFilePath(), "pic.jpg");
        await(() -> copy.length() == image.length);
        // Once the copy holds all 5 bytes, the page embeds them inline: {1,2,3,4,5} in base64 is
        // "AQIDBAU=".
        assertTrue(html(open(section, "Array")).contains("src=\"data:image/jpg;base64,AQIDBAU="));
    }

    @Test
    public void updateDecision() throws Exception {
        MainActivity main = startApp();
        await(() -> !UpdateDB.inUpdate);
        // Nothing is served yet, and the startup check finishes without showing any dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // With version.txt missing (a 404), a forced check reports the internet problem message.
        new UpdateDB().checkForUpdate(true);
        await(() -> !UpdateDB.inUpdate);
        assertEquals(main.getString(R.string.internet_problem),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // A non-numeric body is reported the same way as a missing file.
        files.put("/version.txt", "<html>moved</html>".getBytes());
        new UpdateDB().checkForUpdate(true);
        await(() -> !UpdateDB.inUpdate);
        assertEquals(main.getString(R.string.internet_problem), message());

        files.put("/version.txt", "3".getBytes());
        // The file is downloaded, yet the working database stays at version 1 after this archive.
        files.put("/data.zip", zipDb("UPDATE parameter SET version = 3", "DROP TABLE local"));
        new UpdateDB().checkForUpdate(true);
        await(() -> !UpdateDB.inUpdate);
        assertTrue(UpdateDB.updateExists(main));
        assertEquals(1, WorkLib.getDbWork().getDbVersion(), 0);

        // Only data.zip is held, so the progress dialog stays open long enough to be cancelled.
        // After release, the cancelled run still has to clear inUpdate.
        zipHeld = new CountDownLatch(1);
        new UpdateDB().checkForUpdate(true);
        await(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().cancel();
        zipHeld.countDown();
        await(() -> !UpdateDB.inUpdate);
    }

    @Test
    public void lastUpdateTimeKeepsTheHour() throws Exception {
        // No activity is started here, so the context is set by hand.
        WorkLib.CurrentContext = RuntimeEnvironment.getApplication();
        Calendar time = Calendar.getInstance();
        time.set(Calendar.HOUR_OF_DAY, 14);
        time.set(Calendar.MINUTE, 30);
        // The round trip must read back 14:30, not just the date.
        Settings.setLastUpdateTime(time.getTime());
        Calendar read = Calendar.getInstance();
        read.setTime(Settings.getLastUpdateTime());
        assertEquals(14, read.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, read.get(Calendar.MINUTE));

        // Just after an update, a non-forced check does not start, so inUpdate stays false.
        Settings.setLastUpdateTime(new Date());
        new UpdateDB().checkForUpdate(false);
        assertFalse(UpdateDB.inUpdate);
        // Three days back, the same call starts a check and sets inUpdate before returning.
        time.add(Calendar.DATE, -3);
        Settings.setLastUpdateTime(time.getTime());
        new UpdateDB().checkForUpdate(false);
        assertTrue(UpdateDB.inUpdate);
        // Waiting for the check to end keeps it from running into the next test.
        await(() -> !UpdateDB.inUpdate);
    }

    /** The bundled database with changes, zipped as the server's data.zip. */
    private static byte[] zipDb(String... changes) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Opening and closing the helper makes sure the database file exists before it is copied.
        new DataBaseHelper(context, UpdateDB.dbFileName).getReadableDatabase().close();
        File file = new File(context.getCacheDir(), "new.sqlite");
        // The copy takes the changes, so the app's own database is left as it was.
        Files.copy(context.getDatabasePath(UpdateDB.dbFileName).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String change : changes)
            db.execSQL(change);
        db.close();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The archive holds a single entry, named like the app's database file.
            zip.putNextEntry(new ZipEntry(UpdateDB.dbFileName));
            zip.write(Files.readAllBytes(file.toPath()));
        }
        return bytes.toByteArray();
    }
}
