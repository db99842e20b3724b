/*
 * Walks the topic tree from the start screen: the root sections, a section and its subsection, the
 * up button back, and search in the action bar. Rows are compared as rows() renders them, title
 * plus path in brackets. A plain list shows that path only on its first row, a search on every
 * row.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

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
        // The Basics controller is kept so its screen can be stopped while Strings is open and
        // brought back later.
        ActivityController<MainActivity> basics = openController(main, "Basics");
        assertEquals("Basics", basics.get().getTitle());
        assertEquals("[Loops (Basics), Strings]", rows(basics.get()));

        basics.pause().stop();
        MainActivity strings = openController(basics.get(), "Strings").get();
        // Only the first row carries a path, so Concatenation has (Basics/Strings) and Substring
        // none; the up arrow shows because the back button setting is on.
        assertEquals("Strings/Basics", strings.getTitle());
        assertEquals("[Concatenation (Basics/Strings), Substring]", rows(strings));
        assertTrue((strings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home finishes Strings; Basics, restarted and resumed, must again show its own title and
        // rows.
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

        // Results may arrive after setQuery returns, so each expected list is polled for with
        // await; an empty query brings back the root sections.
        search.setQuery("loop", false);
        awaitRows(main, "[For loop (Basics/Loops), Loops (Basics), While loop (Basics/Loops)]");
        search.setQuery("array", false);
        awaitRows(main, "[Array (Collections)]");
        search.setQuery("", false);
        awaitRows(main, "[Basics, Collections]");
    }

    /**
     * Like open for one row, but returns the controller so the caller can drive its lifecycle.
     */
    private static ActivityController<MainActivity> openController(AppCompatActivity from, String title) {
        row(from, title).performClick();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup();
        idle();
        return controller;
    }

    private static void awaitRows(AppCompatActivity activity, String expected) throws InterruptedException {
        await(() -> expected.equals(rows(activity)));
    }
}
