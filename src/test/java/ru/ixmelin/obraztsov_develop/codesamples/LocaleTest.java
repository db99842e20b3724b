/*
 * Covers choosing the content language: the language screen's checked rows, the saved setting, and
 * the top list shown once the main screen resumes. A second test pins how Settings.getLocal
 * answers as the default locale, the stored value and the database's language table change. Both
 * tests write shared WorkLib and Settings state, so each first starts an activity or sets
 * WorkLib.CurrentContext.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckedTextView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class LocaleTest extends AppTestBase {

    @Test
    public void choosesLocale() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("[Basics, Collections]", rows(main.get()));
        // The main screen stays paused while the language screen is open. Its list is expected to
        // change only after resume.
        main.pause();

        LocalsActivity locals = follow(LocalsActivity.class, LocalsActivity.newIntent(main.get()));
        // A checked row is marked with '*', so English starts selected.
        assertEquals("English*|Русский", checks(localList(locals)));
        localList(locals).getChildAt(1).performClick();
        assertEquals("English|Русский*", checks(localList(locals)));
        // Done finishes the screen and leaves ru stored.
        shadowOf(locals).clickMenuItem(R.id.menu_done);
        assertTrue(locals.isFinishing());
        assertEquals("ru", Settings.getLocal());

        main.resume();
        // The list refreshes after resume, so the test polls until the Russian captions appear,
        // each followed by its English caption.
        await(() -> rows(main.get()).equals("[Коллекции / Collections, Основы / Basics]"));

        locals = follow(LocalsActivity.class, LocalsActivity.newIntent(main.get()));
        assertEquals("English|Русский*", checks(localList(locals)));
        localList(locals).getChildAt(0).performClick();
        // Leaving through the home arrow also keeps the tapped row, so en ends up in both WorkLib
        // and Settings.
        shadowOf(locals).clickMenuItem(android.R.id.home);
        assertTrue(locals.isFinishing());
        assertEquals("en", WorkLib.current_local);
        assertEquals("en", Settings.getLocal());
    }

    @Test
    public void localeResolutionOrder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // No activity is started here, so the context is set directly before getLocal is called.
        WorkLib.CurrentContext = context;
        Locale.setDefault(new Locale("ru", "RU"));
        // With nothing stored, the default locale's language is returned, but local_ready stays
        // false.
        assertEquals("ru", Settings.getLocal());
        assertFalse(WorkLib.local_ready);

        Locale.setDefault(Locale.US);
        // The first answer is kept even after the default locale changes.
        assertEquals("ru", Settings.getLocal());

        context.getSharedPreferences(Settings.prefName, 0).edit().putString("localKey", "de").commit();
        Locale.setDefault(Locale.FRANCE);
        // A stored de with a French default yields en. Afterwards local_ready is true and the JVM
        // default locale's language is en.
        assertEquals("en", Settings.getLocal());
        assertTrue(WorkLib.local_ready);
        assertEquals("en", Locale.getDefault().getLanguage());

        // The en row in the local table is renamed and the cached database object is cleared. en
        // is still returned, but local_ready goes back to false.
        changeDb("UPDATE local SET local = 'de' WHERE local = 'en'");
        setStatic(WorkLib.class, "mDbWork", null);
        assertEquals("en", Settings.getLocal());
        assertFalse(WorkLib.local_ready);
    }

    private static RecyclerView localList(LocalsActivity activity) {
        RecyclerView list = activity.findViewById(R.id.locals_recycler_view);
        // With the item animator removed, check marks can be read right after a click.
        list.setItemAnimator(null);
        return laidOut(list);
    }

    /** The rows' texts joined by "|", a checked row marked with "*". */
    private static String checks(RecyclerView list) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.checked_text);
            result.append(i > 0 ? "|" : "").append(text.getText());
            // A row counts as checked when its CheckedTextView has a check mark drawable.
            if (text instanceof CheckedTextView && ((CheckedTextView) text).getCheckMarkDrawable() != null)
                result.append('*');
        }
        return result.toString();
    }
}
