/*
 * Exercises Sender's outgoing actions and the settings backup. The first test shows that each send
 * or copy call here, except mailMe, spends one unit of the copyCodeKey counter, taking it from 6
 * to 0. Once the counter is spent, a copy is refused and two questions lead to the in-app tab. The
 * second test builds the backup agent named in the application info and checks that its helper
 * backs up the Settings preference file alone. It then counts the backup requests raised by
 * opening a topic and by changing zoom.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixmelin.obraztsov_develop.codesamples.TrialTest.prefs;

import android.app.Application;
import android.app.backup.BackupManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.Sender;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.SettingBackup;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;

public class SenderTest extends AppTestBase {

    @Test
    public void sendHelpersSpendTheQuotaThenHandOn() {
        MainActivity main = startApp();
        // Registers two share apps for plain-text ACTION_SEND so the two social senders can
        // resolve a target.
        app(main, "com.facebook.katana", "com.facebook.composer.shareintent.ImplicitShareIntentHandler");
        app(main, "com.twitter.android", "com.twitter.android.PostActivity");
        // Six units, one for each of the six spending calls below.
        prefs().edit().putInt("copyCodeKey", 6).commit();

        Sender.sendEmail(main, "friend@example.com", "Subject", "<b>Text</b>");
        // Email goes through a chooser, and the HTML body arrives as plain text.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"friend@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Text", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertQuota(5);

        Sender.shareText(main, "Subject", "code");
        assertEquals("code", nextStarted().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT));
        assertQuota(4);

        // The social senders start the registered app directly, with no chooser.
        Sender.sendFacebook(main, "code");
        assertEquals("com.facebook.katana", nextStarted().getComponent().getPackageName());
        assertQuota(3);
        Sender.sendTwitter(main, "code");
        assertEquals("com.twitter.android", nextStarted().getComponent().getPackageName());
        assertQuota(2);

        // Printing also costs one unit.
        Sender.sendToPrinter(main, "job", new WebView(main));
        assertQuota(1);

        // The last unit copies to the clipboard and shows the copy toast.
        Sender.copyToClipboard(main, "label", "code");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.code_copy_info), ShadowToast.getTextOfLatestToast());
        assertQuota(0);

        // Mailing the author costs nothing: the counter stays at 0.
        Sender.mailMe(main);
        Intent me = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Questions and offers (android, 1c)", me.getStringExtra(Intent.EXTRA_SUBJECT));
        assertQuota(0);

        // With no units left, the clipboard keeps the old text and a question appears. Two
        // positive answers open About on tab 1, and nothing else is started.
        Sender.copyToClipboard(main, "label", "other");
        assertEquals("code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.code_copy_question), message());
        yes();
        assertEquals(main.getString(R.string.code_copy_requirement), message());
        yes();
        Intent inApp = nextStarted();
        assertEquals(AboutActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals(1, inApp.getIntExtra("CURRENT_TAB", -1));
        assertNull(nextStarted());
    }

    @Test
    public void settingsAreBackedUpAndChangesRequestABackup() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The agent class comes from backupAgentName in the application info, so the test follows
        // what the manifest declares.
        SettingBackup agent = (SettingBackup) Class.forName(app.getApplicationInfo().backupAgentName)
                .getDeclaredConstructor().newInstance();
        BackupAgentController.of(agent).create();
        // Reflection reads the framework's private helper map from the dispatcher and the first
        // helper's preference group names.
        Object helper = ((Map<?, ?>) field(agent.getDispatcher(), "mHelpers")).values().iterator().next();
        assertArrayEquals(new String[]{Settings.prefName}, (String[]) field(helper, "mPrefGroups"));

        MainActivity main = startApp();
        BackupManager backup = new BackupManager(app);
        assertEquals(0, shadowOf(backup).getDataChangedCount());
        // The two clicks into a topic raise one dataChanged request, and setting the zoom raises
        // one more.
        topicList(main).getChildAt(1).performClick();
        topicList(follow(MainActivity.class, nextStarted())).getChildAt(1).performClick();
        assertEquals(1, shadowOf(backup).getDataChangedCount());
        Settings.setTextZoom(150);
        assertEquals(2, shadowOf(backup).getDataChangedCount());
    }

    /**
     * Makes the package manager resolve a plain-text ACTION_SEND to the given package and
     * activity.
     */
    private static void app(Context context, String pkg, String activity) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = activity;
        info.activityInfo.packageName = pkg;
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = pkg;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(send, info);
    }

    private static void assertQuota(int left) {
        // The default of -1 exposes a missing key.
        assertEquals(left, prefs().getInt("copyCodeKey", -1));
    }


    /**
     * Presses the positive button of the newest dialog, then runs the looper so its action
     * completes.
     */
    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Looks up a field declared on the owner's own class only; inherited fields are not searched.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
