/*
 * Drives the About screen and the review prompt from a started app. It checks the About tab's
 * version and example-count texts, the mail and store links, the hidden reset of topic tries, and
 * the prompt under an opened page. Each started activity is taken with nextStarted and followed.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ixmelin.obraztsov_develop.codesamples.TrialTest.prefs;
import static ru.ixmelin.obraztsov_develop.codesamples.TrialTest.setDate;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

import java.util.Date;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class AboutTest extends AppTestBase {

    @Test
    public void aboutTabShowsVersionsAndCountsMailsReviewsAndResetsTrials() {
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.menu_info);
        // The info menu item starts AboutActivity; tab 2 is the About tab, whose title the next
        // line expects.
        AboutActivity about = follow(AboutActivity.class, nextStarted());
        ((TabHost) about.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(2).performClick();
        assertEquals(about.getString(R.string.about_program), about.getTitle().toString());

        assertEquals("1.0", text(about, R.id.app_version_text_view));
        assertEquals("1.0", text(about, R.id.db_version_text_view));
        // With 6 examples for 1C and 3 of them free, the expected share is 3 of 6, 50%.
        assertEquals("1C: 6;  free: 3;  50%", text(about, R.id.numbers_of_examples_text_view));

        about.findViewById(R.id.email_text_view).performClick();
        assertMailToMe(nextStarted());

        about.findViewById(R.id.leave_review_text_view).performClick();
        assertStore(nextStarted());

        // With the stored try count at 0, nine taps on the picture must change nothing and the
        // tenth must raise it to 2 * maxTryCount.
        prefs().edit().putInt("topicTryKey", 0).commit();
        View picture = about.findViewById(R.id.callibri_image_view);
        for (int i = 0; i < 9; i++)
            picture.performClick();
        assertEquals(0, Settings.tryTopicCount());
        picture.performClick();
        assertEquals(2 * Settings.maxTryCount, Settings.tryTopicCount());
    }

    @Test
    public void reviewPromptUnderAPage() throws Exception {
        // The start time is moved 4 minutes back (4 * 60000 ms) and the review time is set through
        // setDate. Under these, the prompt stays hidden on the first three pages and shows on the
        // fourth.
        WorkLib.startTime = new Date(System.currentTimeMillis() - 4 * 60000L);
        MainActivity main = startApp();
        topicList(main).getChildAt(1).performClick();
        RecyclerView list = topicList(follow(MainActivity.class, nextStarted()));
        setDate("reviweTimeKey", -2 * 24 * 60);
        for (int i = 0; i < 3; i++)
            assertFalse(openPage(list).findViewById(R.id.review_first).isShown());

        MainActivity page = openPage(list);
        assertTrue(page.findViewById(R.id.review_first).isShown());
        // Answering no leads to the message question, whose yes opens a mail chooser; after that
        // round the next page has no prompt.
        page.findViewById(R.id.review_first_no).performClick();
        assertTrue(page.findViewById(R.id.review_message).isShown());
        page.findViewById(R.id.review_message_yes).performClick();
        assertMailToMe(nextStarted());
        assertFalse(openPage(list).findViewById(R.id.review_first).isShown());

        // The same setDate call precedes the second round, whose yes path ends at the store page.
        setDate("reviweTimeKey", -2 * 24 * 60);
        page = openPage(list);
        page.findViewById(R.id.review_first_yes).performClick();
        assertTrue(page.findViewById(R.id.review_send).isShown());
        page.findViewById(R.id.review_send_yes).performClick();
        assertStore(nextStarted());
    }

    private static MainActivity openPage(RecyclerView list) {
        list.getChildAt(0).performClick();
        return follow(MainActivity.class, nextStarted());
    }

    /**
     * The mail intent sits inside a chooser, so it is read from EXTRA_INTENT.
     */
    private static void assertMailToMe(Intent chooser) {
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals(WorkLib.getString(R.string.email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Opening the store page must also have marked the review as done in Settings.
     */
    private static void assertStore(Intent store) {
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=ru.ixmelin.obraztsov_develop.codesamples", store.getDataString());
        assertTrue(Settings.getIsReviewOk());
    }

    private static String text(AboutActivity about, int id) {
        return ((TextView) about.findViewById(id)).getText().toString();
    }
}
