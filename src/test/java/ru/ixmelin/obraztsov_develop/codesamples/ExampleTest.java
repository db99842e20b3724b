/*
 * Drives the app under Robolectric to check one example page: its HTML body, the two-pane layout
 * on a large landscape screen, and the page's tools. Each test opens pages through the base-class
 * helpers by following row captions from the start screen. It then inspects the WebView's HTML or
 * the intents that clicks start. The tools test also reads and changes shared Settings values, and
 * it checks the new-line toggle in both directions.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;

public class ExampleTest extends AppTestBase {

    @Test
    public void pageRowShowsTheExampleOnItsOwnScreen() {
        // Follows Basics, then Strings, then Concatenation. The last step lands on the page
        // itself, so the title joins page and section with a slash and no topic list is present.
        MainActivity page = open(startApp(), "Basics", "Strings", "Concatenation");
        assertEquals("Concatenation/Strings", page.getTitle());
        assertNull(page.findViewById(R.id.topic_recycler_view));
        String html = html(page);
        // The 12pt size must appear in the style with no #fontSize token left in the text.
        assertTrue(html, html.contains("font-size: 12pt;font-family: monospace\">Greeting = ")
                && !html.contains("#fontSize"));
        assertTrue(html, html.contains("<br/>Hello, World!<br/><p style=\"border:1px;"));
        assertTrue(html, html.contains("Aliceblue; padding: 5px; color: #000000\">The + operator joins strings into one string.</p>"));
        assertTrue(html, html.contains("href=\"https://example.com/1c/discussion\">this page</a>]"));
    }

    @Test
    @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
    public void tabletShowsListAndPageSideBySide() {
        MainActivity list = open(startApp(), "Collections");
        View left = list.findViewById(R.id.left_fragment_container);
        View right = list.findViewById(R.id.right_fragment_container);
        assertEquals(View.VISIBLE, right.getVisibility());
        // Before any row is picked, the right pane holds no array example.
        assertFalse(html(right).contains("Fruits"));

        row(list, "Array").performClick();
        // In two-pane mode a row click fills the right pane, so nextStarted is expected to give
        // null.
        assertNull(nextStarted());
        String html = html(right);
        assertTrue(html, html.contains("Fruits.Add(") && html.contains("href=\"https://example.com/1c/arrays\">this page"));

        View hide = right.findViewById(R.id.hide_button);
        // The hide button toggles the left pane: the first click hides it, the second shows it
        // again.
        hide.performClick();
        assertEquals(View.GONE, left.getVisibility());
        hide.performClick();
        assertEquals(View.VISIBLE, left.getVisibility());
    }

    @Test
    public void pageToolsShareWrapZoomAndCopy() {
        MainActivity page = open(startApp(), "Basics", "Strings", "Concatenation");
        page.findViewById(R.id.send_button).performClick();
        // Sharing wraps an ACTION_SEND intent in a chooser, and the inner intent sits under
        // EXTRA_INTENT.
        Intent chooser = nextStarted();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Name = \"World\";Greeting = \"Hello, \" + Name + \"!\";Message(Greeting);",
                send.getStringExtra(Intent.EXTRA_TEXT));

        WebView web = page.findViewById(R.id.html_web_view);
        // The shadow keeps the last data passed to loadData. A different object after the toggle
        // shows the page was loaded again.
        Object shown = shadowOf(web).getLastLoadData();
        page.findViewById(R.id.new_line_button).performClick();
        assertTrue(Settings.getNeedNewLine());
        assertNotSame(shown, shadowOf(web).getLastLoadData());
        assertEquals(page.getString(R.string.new_line_activated), ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.new_line_button).performClick();
        assertFalse(Settings.getNeedNewLine());
        assertEquals(page.getString(R.string.new_line_deactivated), ShadowToast.getTextOfLatestToast());

        // The finger spread grows from 200 to 240, a scale of 240/200 = 1.2. Zoom is then expected
        // at 120 in both Settings and the WebView settings.
        web.dispatchTouchEvent(pinch(200));
        web.dispatchTouchEvent(pinch(240));
        assertEquals(120, Settings.getTextZoom());
        assertEquals(120, web.getSettings().getTextZoom());

        assertTrue(Settings.canCopyCode());
        // Robolectric's WebView has no provider to detect the press, so it reaches the listener here.
        assertFalse(shadowOf(web).getOnLongClickListener().onLongClick(web));
        // That one long press uses up the copy allowance.
        assertFalse(Settings.canCopyCode());
    }

    /**
     * Builds an ACTION_MOVE event with two pointers, ids 0 and 1. Pointer 0 stays at the origin
     * and pointer 1 sits distance pixels along x, so the spread between them equals distance.
     */
    private static MotionEvent pinch(float distance) {
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        at[1].x = distance;
        // The pointer count 2 must match both array lengths. After the arrays come meta state,
        // button state, x and y precision (1 each), device, edge flags, source and flags, all 0.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
