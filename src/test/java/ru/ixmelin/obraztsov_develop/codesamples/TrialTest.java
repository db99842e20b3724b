/*
 * Covers the paid-topic trial, the code-copy allowance and the dark-theme prompt. The first test
 * walks from the start screen into a locked topic and uses up the trial, the sharing and the
 * copying. It then follows the purchase questions to the in-app tab. The second test calls
 * Settings directly, moving stored dates with setDate and counters through prefs. prefs and
 * setDate are package-level so other tests can set up the same stored state.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

import billing.BillingHelper;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class TrialTest extends AppTestBase {

    @Test
    public void paidTopicTrialQuotaAndPurchaseQuestions() throws Exception {
        MainActivity root = startApp();
        // Icons tell rows apart: list for a section, code for a free topic and code_lock for a
        // paid one.
        assertEquals(R.drawable.list, icon(topicList(root), 1));
        topicList(root).getChildAt(1).performClick();
        MainActivity section = follow(MainActivity.class, nextStarted());
        RecyclerView list = topicList(section);
        assertEquals(R.drawable.code, icon(list, 0));
        assertEquals(R.drawable.code_lock, icon(list, 1));

        // Opening a locked topic spends one trial, so tryTopicCount reads 1 afterwards.
        list.getChildAt(1).performClick();
        assertEquals(1, Settings.tryTopicCount());
        ActivityController<MainActivity> page =
                Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        idle();
        assertEquals("Structure/Collections", page.get().getTitle().toString());
        assertTrue(page.get().getSupportFragmentManager()
                .findFragmentById(R.id.left_fragment_container) instanceof HtmlFragment);

        page.get().findViewById(R.id.send_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        View web = page.get().findViewById(R.id.html_web_view);
        // Sharing and the first long press use up the allowance. The second long press returns
        // true and asks the sent question.
        assertFalse(shadowOf(web).getOnLongClickListener().onLongClick(web));
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web));
        assertEquals(WorkLib.getString(R.string.code_copy_sent_question), message());
        ShadowDialog.reset();
        // Sharing is now refused as well: nothing is started and the same question shows.
        page.get().findViewById(R.id.send_button).performClick();
        assertNull(nextStarted());
        assertEquals(WorkLib.getString(R.string.code_copy_sent_question), message());

        // Resuming shows a question each time, and on the second resume it is the topic purchase
        // question.
        page.pause().resume();
        assertEquals(WorkLib.getString(R.string.code_copy_sent_question), message());
        page.pause().resume();
        assertEquals(WorkLib.getString(R.string.topic_purchase_question), message());

        // With the first start three minutes back and zero tries, clicking the locked topic starts
        // nothing and asks to buy.
        setDate("firstStartKey", -3);
        prefs().edit().putInt("topicTryKey", 0).commit();
        ShadowDialog.reset();
        list.getChildAt(1).performClick();
        assertNull(nextStarted());
        assertEquals(WorkLib.getString(R.string.topic_purchase_question), message());
        // Yes opens About on tab 1, titled as the in-app tab.
        latest().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AboutActivity about = follow(AboutActivity.class, nextStarted());
        assertEquals(1, ((TabHost) about.findViewById(R.id.tabHost)).getCurrentTab());
        assertEquals(about.getString(R.string.in_app), about.getTitle().toString());
    }

    @Test
    public void trialAndQuotaRules() throws Exception {
        WorkLib.CurrentContext = RuntimeEnvironment.getApplication();
        prefs().edit().putInt("topicTryKey", 0).commit();
        // With zero tries, a trial is open just after the first start and closed once tryMinutes
        // have passed. One stored try reopens it, and decTryTopic takes that try away.
        assertTrue(Settings.canTryTopic());
        setDate("firstStartKey", -1);
        assertTrue(Settings.canTryTopic());
        setDate("firstStartKey", -Settings.tryMinutes);
        assertFalse(Settings.canTryTopic());
        prefs().edit().putInt("topicTryKey", 1).commit();
        assertTrue(Settings.canTryTopic());
        Settings.decTryTopic();
        assertFalse(Settings.canTryTopic());

        // With no copyCodeKey stored, two decCopyCode calls exhaust the copy allowance.
        assertTrue(Settings.canCopyCode());
        Settings.decCopyCode();
        assertTrue(Settings.canCopyCode());
        Settings.decCopyCode();
        assertFalse(Settings.canCopyCode());

        // With no dark date, the prompt is allowed. At 61 minutes back it is allowed until one
        // start is counted. At 60 minutes it is allowed again. At 61, owning the full version
        // allows it.
        assertTrue(Settings.canShowDarkTheme());
        setDate("firstDarkKey", -61);
        assertTrue(Settings.canShowDarkTheme());
        Settings.incDarkThemeStartCount();
        assertFalse(Settings.canShowDarkTheme());
        setDate("firstDarkKey", -60);
        assertTrue(Settings.canShowDarkTheme());
        setDate("firstDarkKey", -61);
        BillingHelper.markOwned("full_version");
        // getInApp is called and the looper run so the owned full version is picked up.
        WorkLib.getInApp();
        idle();
        assertTrue(Settings.canShowDarkTheme());
    }

    /**
     * Returns the resource id that the row image's drawable was created from.
     */
    private static int icon(RecyclerView list, int row) {
        ImageView image = list.getChildAt(row).findViewById(R.id.item_image);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }


    /**
     * Opens the preference file Settings uses, by its prefName, in private mode.
     */
    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(Settings.prefName, Context.MODE_PRIVATE);
    }

    /** Stores now plus minutes under key, as Settings stores its dates. */
    static void setDate(String key, int minutes) throws Exception {
        // Reads Settings' private dateFormat pattern so the stored string uses the same format.
        String pattern = (String) getStatic(Settings.class, "dateFormat");
        // 60000L makes the product a long, so large minute counts cannot overflow int; -120 gives
        // -7,200,000 ms.
        Date date = new Date(System.currentTimeMillis() + minutes * 60000L);
        prefs().edit().putString(key, new SimpleDateFormat(pattern).format(date)).commit();
    }
}
