/*
 * Switches the dark theme on from the About screen. It then checks that About, the main screen, a
 * page and the locales screen come up with AppThemeDark and their dark colours.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class DarkThemeTest extends AppTestBase {

    @Test
    public void darkThemeEverywhere() {
        // MainActivity is built directly and paused while About is open; resuming it later must
        // finish it and start a new, dark MainActivity.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        main.pause();
        shadowOf(main.get()).clickMenuItem(R.id.menu_info);
        AboutActivity about = follow(AboutActivity.class, nextStarted());
        // The switch starts a fresh AboutActivity, which is followed and checked instead of the
        // old one.
        about.findViewById(R.id.dark_switch).performClick();
        about = follow(AboutActivity.class, nextStarted());
        assertDark(about, tabsColor(about), R.color.colorTabHostDark);

        main.resume();
        assertTrue(main.get().isFinishing());
        MainActivity dark = follow(MainActivity.class, nextStarted());
        assertDark(dark, tabsColor(dark), R.color.colorTabHostDark);

        MainActivity page = open(dark, "Basics", "Loops", "For loop");
        WebView view = page.findViewById(R.id.html_web_view);
        assertDark(page, shadowOf(view).getBackgroundColor(), R.color.colorTextBackgroundDark);
        // The page must colour the keyword For with the dark highlight, contain no #0000FF, and
        // set the dark body background.
        String html = new String(Base64.decode(shadowOf(view).getLastLoadData().data, Base64.DEFAULT));
        assertTrue(html.contains("<span style=\"color: #80A0FF\">For</span>"));
        assertFalse(html.contains("#0000FF"));
        assertTrue(html.contains("<body style=\"background-color:#292B36;\">"));

        LocalsActivity locals = follow(LocalsActivity.class, LocalsActivity.newIntent(page));
        assertDark(locals, locals.getWindow().getNavigationBarColor(), R.color.colorNavBarDark);
    }

    /**
     * Checks the theme resource the activity was given and that background equals the colour
     * resource colorId.
     */
    private static void assertDark(Activity activity, int background, int colorId) {
        assertEquals(R.style.AppThemeDark, (int) shadowOf(activity).callGetThemeResId());
        assertEquals(activity.getResources().getColor(colorId), background);
    }

    private static int tabsColor(Activity activity) {
        return ((ColorDrawable) activity.findViewById(android.R.id.tabs).getBackground()).getColor();
    }
}
