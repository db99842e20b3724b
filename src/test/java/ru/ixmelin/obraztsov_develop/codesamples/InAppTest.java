/*
 * Checks the in-app purchase tab: its three product rows, and how owned products check the rows'
 * switches and unlock paid features elsewhere. Ownership is arranged with BillingHelper.markOwned
 * before the tab is drawn or a switch is clicked. Results are read from each row's Switch. The
 * full-version test borrows TrialTest's prefs and setDate to store dates and zeroed counters that,
 * in TrialTest, block trying a topic, and then expects the topic and sharing to work anyway.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.ixmelin.obraztsov_develop.codesamples.TrialTest.prefs;
import static ru.ixmelin.obraztsov_develop.codesamples.TrialTest.setDate;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;

import billing.BillingHelper;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;

public class InAppTest extends AppTestBase {

    @Test
    public void inAppTabListsProductsAndBuysThroughBilling() {
        RecyclerView list = products(startApp());
        // Title and description string ids, one pair per row in display order.
        int[][] texts = {
                {R.string.in_app_full_version_title, R.string.in_app_full_version_description},
                {R.string.in_app_topics_title, R.string.in_app_topics_description},
                {R.string.in_app_code_copy_title, R.string.in_app_code_copy_description}};
        assertEquals(3, list.getChildCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(list.getContext().getString(texts[i][0]), text(row, R.id.in_app_title_text_view));
            assertEquals(list.getContext().getString(texts[i][1]), text(row, R.id.in_app_detail_text_view));
            // Each row's price text is expected to be empty.
            assertEquals("", text(row, R.id.in_app_price_text_view));
            assertFalse(bought(list, i));
        }

        // Clicking an unowned product's row neither checks its switch nor stores anything in the
        // in-app list.
        list.getChildAt(2).performClick();
        idle();
        assertFalse(bought(list, 2));
        assertEquals("", Settings.getInAppList());

        // Once topics is marked owned, clicking its switch checks it after the looper runs. The
        // full version row stays unchecked.
        BillingHelper.markOwned("topics");
        list.getChildAt(1).findViewById(R.id.in_app_switch).performClick();
        idle();
        assertTrue(bought(list, 1));
        assertFalse(bought(list, 0));
    }

    @Test
    public void fullVersionUnlocksTopicsSharingAndDarkTheme() throws Exception {
        BillingHelper.markOwned("full_version");
        MainActivity root = startApp();
        RecyclerView tab = products(root);
        assertTrue(bought(tab, 0));
        assertFalse(bought(tab, 2));
        // The first start is three minutes back, and zero topic tries and copies are left. The
        // dark theme has been started once, with its first date two hours back.
        setDate("firstStartKey", -3);
        setDate("firstDarkKey", -120);
        prefs().edit().putInt("topicTryKey", 0).putInt("copyCodeKey", 0)
                .putInt("darkThemeStartCountKey", 1).putBoolean("darkThemeKey", true).commit();

        topicList(root).getChildAt(1).performClick();
        MainActivity section = follow(MainActivity.class, nextStarted());
        assertTrue(Settings.getDarkTheme());
        RecyclerView list = topicList(section);
        list.getChildAt(1).performClick();
        Intent page = nextStarted();
        // The read defaults to true, so false proves the intent carries NEED_PAY set to false.
        assertFalse(page.getBooleanExtra("NEED_PAY", true));
        follow(MainActivity.class, page).findViewById(R.id.send_button).performClick();
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
    }

    /**
     * Opens AboutActivity from the intent built for the in-app tab, checks its title and returns
     * the laid-out product list.
     */
    private static RecyclerView products(MainActivity from) {
        AboutActivity about = follow(AboutActivity.class, AboutActivity.getInAppIntent(from));
        assertEquals(about.getString(R.string.in_app), about.getTitle().toString());
        return laidOut(about.findViewById(R.id.in_app_recycler_view));
    }


    /**
     * Reads a row's Switch check state, passing the list through laidOut first so rows exist after
     * a click.
     */
    private static boolean bought(RecyclerView list, int row) {
        return ((Switch) laidOut(list).getChildAt(row).findViewById(R.id.in_app_switch)).isChecked();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
