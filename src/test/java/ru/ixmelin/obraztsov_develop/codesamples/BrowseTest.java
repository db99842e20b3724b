package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;

public class BrowseTest extends AppTestBase {

    @Test
    public void startShowsRootSectionsWithExamples() {
        MainActivity main = startApp();
        assertEquals(main.getString(R.string.main_title), main.getTitle());
        assertEquals("[Basics, Collections]", rows(main));
    }

    @Test
    public void sectionRowOpensItsTopicsAndUpReturns() {
        MainActivity main = startApp();
        Settings.setShowBackBotton(true);
        ActivityController<MainActivity> basics = open(main, "Basics");
        assertEquals("Basics", basics.get().getTitle());
        assertEquals("[Loops (Basics), Strings]", rows(basics.get()));

        basics.pause().stop();
        MainActivity strings = open(basics.get(), "Strings").get();
        assertEquals("Strings/Basics", strings.getTitle());
        assertEquals("[Concatenation (Basics/Strings), Substring]", rows(strings));
        assertTrue((strings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        shadowOf(strings).clickMenuItem(android.R.id.home);
        assertTrue(strings.isFinishing());
        basics.restart().resume();
        idle();
        assertEquals("Basics", basics.get().getTitle());
        assertEquals("[Loops (Basics), Strings]", rows(basics.get()));
    }

    @Test
    public void searchActionListsMatchesWithPaths() throws Exception {
        MainActivity main = startApp();
        MenuItem item = shadowOf(main).getOptionsMenu().findItem(R.id.menu_topic_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        search.setQuery("loop", false);
        awaitRows(main, "[For loop (Basics/Loops), Loops (Basics), While loop (Basics/Loops)]");
        search.setQuery("", false);
        awaitRows(main, "[Basics, Collections]");
    }

    private static ActivityController<MainActivity> open(AppCompatActivity from, String title) {
        row(from, title).performClick();
        Intent intent = nextStarted();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    private static View row(AppCompatActivity activity, String title) {
        RecyclerView list = topicList(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.topic_title_text_view)).getText().toString()))
                return row;
        }
        throw new AssertionError("no row " + title + " in " + rows(activity));
    }

    /** Titles of the shown rows, each with its detail line in brackets when that is visible. */
    private static String rows(AppCompatActivity activity) {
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

    private static void awaitRows(AppCompatActivity activity, String expected) throws InterruptedException {
        for (int i = 0; i < 50 && !expected.equals(rows(activity)); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(expected, rows(activity));
    }
}
