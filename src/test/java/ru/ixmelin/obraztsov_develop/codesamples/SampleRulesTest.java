/*
 * Runs search over topics and builds example-page HTML for language 1, with no activity started.
 * found turns each result into "caption (path)", so a whole result list compares as one string.
 * The page checks pass HtmlWork the code, the text that follows it, a link and a comment, and look
 * for fixed fragments of the generated markup.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.TopicType;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.HtmlWork;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class SampleRulesTest extends AppTestBase {

    @Before
    public void useLanguageOne() {
        WorkLib.CurrentContext = RuntimeEnvironment.getApplication();
        WorkLib.current_id_lang = 1;
    }

    @Test
    public void searchNeedsEveryWordInTitleOrExample() {
        // Runs of spaces and letter case do not matter. loop matches the While loop title, and
        // COUNTER must match elsewhere in that topic.
        assertEquals("[While loop (Basics/Loops)]", found("  loop   COUNTER "));
        // The Substring caption lacks "mid", so the match comes from its example.
        assertEquals("[Substring (Basics/Strings)]", found("mid"));
        assertEquals("[Strings (Basics)]", found("strings"));
        // Each word must match in the same topic, so words from two topics find nothing.
        assertEquals("[]", found("loop mid"));
        assertEquals("[]", found("queries"));
    }

    @Test
    public void pageParts() {
        // With a nonzero topic id, blank code is replaced by the no-example text. With the id at 0
        // below, getHtml leaves that text out.
        WorkLib.current_html_id_topic = 5;
        String empty = HtmlWork.getHtmlWithUrl(" \r\n", "", "http:", null, null, null);
        assertTrue(empty, empty.contains("font-size: 12pt;font-family: monospace\"><span style=\"color=#000000\">"
                + WorkLib.getString(R.string.no_example)));
        assertTrue(empty, empty.endsWith("href=\"https://example.com/1c/discussion\">this page</a>]"));

        // Backspace characters become &nbsp; between words, and the bare tag pair becomes a span.
        // A word from the code that appears in the comment is set in italics.
        String page = HtmlWork.getHtmlWithUrl("<\b>Name\b=\b1</\b>", "<br/>1", "https://x.org/t", null, null, "Name is set");
        assertTrue(page, page.startsWith("<span>Name&nbsp;=&nbsp;1</span><br/>1<br/><p style=\"border:1px;"));
        assertTrue(page, page.contains("padding: 5px; color: #000000\"><i>Name</i> is set</p>"));
        assertTrue(page, page.contains("href=\"https://x.org/t\">this page</a>]"));
        // A comment holding a table stays a table with a 12pt collapsed style, its cell word is
        // italicised, and it is followed by <br/>.
        assertTrue(HtmlWork.getHtmlWithUrl("table", "2", "", null, null, "<table border=1><tr><td>table</td></tr></table>")
                .startsWith("table<br/>2<br/><table style=\"font-size: 12pt; border-collapse: collapse\" border=1><tr><td><i>table</i></td></tr></table><br/>"));

        WorkLib.current_html_id_topic = 0;
        assertFalse(HtmlWork.getHtml(" ").contains(WorkLib.getString(R.string.no_example)));
        // getText drops tags, decodes entities (including &nbsp; to a space) and trims the outer
        // blanks.
        assertEquals("a <b> c", HtmlWork.getText(" <p class=\"x\">a&nbsp;&lt;b&gt;</p> <i>c</i>"));
    }

    private static String found(String query) {
        List<String> rows = new ArrayList<>();
        List<TopicType> topics = WorkLib.getDbWork().searchCurrentTopicList(query);
        for (int i = 0; i < topics.size(); i++)
            rows.add(topics.get(i).caption + " (" + topics.get(i).getTopicPath(true, i) + ")");
        return rows.toString();
    }
}
