/*
 * Hosts the language picker and the ad strip in a bare FragmentActivity, and checks the language
 * tab order of the multi-language edition. The picker tests store a list, open LangSelectFragment
 * and tap its only row, 1C, checking its tick and toast. languageRow, click and row keep hold of
 * that row across rebinds.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TabHost;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.ProgramTypes;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

/** Parts that only the multi-language and free editions reach, hosted directly. */
public class EditionPartsTest extends AppTestBase {

    @Test
    public void choosesLanguages() {
        // Five other ids are stored, so on a phone 1C is unticked and a tap is refused with the
        // max_five_lang toast.
        CheckedTextView row = languageRow(2, 6, 3, 5, 7);
        assertEquals("1C", row.getText().toString());
        assertNull(row.getCheckMarkDrawable());
        row = click(row);
        assertNull(row.getCheckMarkDrawable());
        assertEquals(row.getContext().getString(R.string.max_five_lang), ShadowToast.getTextOfLatestToast());

        // With 1C the only stored language, untapping it is refused with min_one_lang, and both
        // list and order keep just 1.
        row = click(languageRow(1));
        assertNotNull(row.getCheckMarkDrawable());
        assertEquals(row.getContext().getString(R.string.min_one_lang), ShadowToast.getTextOfLatestToast());
        assertEquals("1", Settings.getLangListStr());
        assertEquals("1", WorkLib.CurrentContext.getSharedPreferences(Settings.prefName, 0).getString("langOrderKey", ""));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletTakesASixthLanguage() {
        // The sw600dp qualifier makes a tablet, where the same tap ticks 1C with no toast;
        // afterwards the stored list holds only 1.
        CheckedTextView row = click(languageRow(2, 6, 3, 5, 7));
        assertNotNull(row.getCheckMarkDrawable());
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals("1", Settings.getLangListStr());
    }

    @Test
    public void languageTabFollowsTheOrder() throws Exception {
        // The Universal edition with a second language, SQL, stored in the order 2,1, must show
        // two tabs with tab 1 current.
        setStatic(WorkLib.class, "_programType", ProgramTypes.Universal);
        changeDb("INSERT INTO lang VALUES (2, 'SQL', 1, NULL)");
        RuntimeEnvironment.getApplication().getSharedPreferences(Settings.prefName, 0).edit()
                .putString("langListKey", "1,2").putString("langOrderKey", "2,1").commit();
        TabHost tabs = startApp().findViewById(R.id.tabHost);
        assertEquals(2, tabs.getTabWidget().getTabCount());
        assertEquals("1", tabs.getCurrentTabTag());
    }

    @Test
    public void adStrip() {
        // AdFragment shows its block only when made with true; the start screen has its ad
        // container hidden and empty.
        assertEquals(View.VISIBLE, host(AdFragment.newInstance(true)).findViewById(R.id.ad_block).getVisibility());
        assertEquals(View.GONE, host(AdFragment.newInstance(false)).findViewById(R.id.ad_block).getVisibility());
        MainActivity main = startApp();
        assertEquals(View.GONE, main.findViewById(R.id.ad_fragment_container).getVisibility());
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.ad_fragment_container));
    }

    /** The only row of a LangSelectFragment opened with the given stored language list. */
    private static CheckedTextView languageRow(Integer... stored) {
        Context context = RuntimeEnvironment.getApplication();
        // The base reset leaves CurrentContext null, so the application is set before Settings is
        // written.
        WorkLib.CurrentContext = context;
        Settings.setLangList(Arrays.asList(stored));
        RecyclerView list = host(LangSelectFragment.newInstance()).findViewById(R.id.lang_select_recycler_view);
        // Without an animator a changed row is rebound in place, so the list keeps the single
        // child row() expects.
        list.setItemAnimator(null);
        return row(list);
    }

    private static CheckedTextView click(CheckedTextView row) {
        ((View) row.getParent()).performClick();
        return row((RecyclerView) row.getParent().getParent());
    }

    private static CheckedTextView row(RecyclerView list) {
        laidOut(list);
        assertEquals(1, list.getChildCount());
        return list.getChildAt(0).findViewById(R.id.checked_text);
    }

    private static FragmentActivity host(Fragment fragment) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the fragment at once, so its views exist when host returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return activity;
    }
}
