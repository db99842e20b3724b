/*
 * Builds the HTML page shown for a code sample. It fills the font placeholders and turns the tag
 * and space markers into real markup. It can put an image above the text and extra HTML after it,
 * then an example box with matching words set in italics and a link for discussion. The image,
 * example, description and page URL arrive encoded and are decoded with Crypt.unCrypt. Theme
 * settings then recolor or restyle the result.
 */
package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import android.support.v4.content.ContextCompat;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LangType;
import ru.ixmelin.obraztsov_develop.codesamples.R;

public class HtmlWork {
    /**
     * With an empty pageUrl, the page URL of the current language is looked up below.
     */
    public static String getHtml(String text) {
        return getHtmlWithUrl(text, "", "", "", "", "");
    }

    public static String getHtmlWithUrl(String text, String addHtml, String pageUrl, String imageUrl, String imageDescription, String example) {
        // When current_html_id_topic is nonzero and the text is blank, a placeholder paragraph
        // with the no_example string is used instead. Its #fontSize and #fontName placeholders are
        // filled in the next step.
        if (WorkLib.current_html_id_topic != 0 && text.trim().isEmpty())
            text = "<p style=\"margin: 0;color: #000000;font-size: #fontSizept;font-family: #fontName\"><span style=\"color=#000000\">" + WorkLib.getString(R.string.no_example) + "</span><span> </span></p>";

        boolean darkTheme = Settings.getDarkTheme();
        String fontSize = Settings.fontSize + "";
        String spaceChar = Character.toString(Settings.spaceChar);
        // The "<"+spaceChar and "</"+spaceChar+">" tag markers must become span tags before
        // spaceChar alone is turned into &nbsp;.
        String html = text.replace("#fontSize", fontSize).replace("#fontName", Settings.fontName).replace("<" + spaceChar, "<span")
                .replace("</" + spaceChar + ">", "</span>")
                .replace(spaceChar, "&nbsp;");
        // Side notes use a font 3 pt smaller than the main text, e.g. 9 pt when Settings.fontSize
        // is 12.
        String fontSizeString = "" + (Settings.fontSize - 3);
        String fontName = Settings.fontName;
        String style = "<span style=\"color: #000000;font-size: " + fontSizeString + "pt;font-family: " + fontName + "\">";

        String source = "";
        // Masking with 0xffffff drops the alpha byte, so only RGB digits go into the CSS color.
        String color = "color: #" + Integer.toHexString(ContextCompat.getColor(WorkLib.CurrentContext, R.color.colorPrimary)
                & 0xffffff) + "; ";


        // Any value of 5 characters or fewer counts as absent here and in the checks below.
        if (pageUrl == null || pageUrl.length() <= 5) {
            pageUrl = "";
            for (LangType lang : WorkLib.getDbWork().getLangList())
                if (lang.id_lang == WorkLib.current_id_lang)
                    pageUrl = lang.page;
        }

        // The link text is fixed English, and the href is the decoded page URL.
        if (pageUrl != null && pageUrl.length() > 5)
            source = "<br/>" + style + "You can discuss the example on </span>" + "[<a style=\"" + color + "font-size: " + fontSizeString + "pt;font-family: " + fontName + "\" href=\"" + Crypt.unCrypt(pageUrl) + "\">this page</a>]";

        String endPart = "";
        if (example != null && example.length() > 5) {
            example = Crypt.unCrypt(example);

            // Words of the visible text (2+ chars, letters, digits or _ only, no duplicates) are
            // set in italics wherever they occur in the example's text, even inside longer words.
            Pattern p = Pattern.compile("[\\d\\w]+");
            List<String> list = new ArrayList<>();
            // Visible words come from the tag-free text, split on spaces, CRLF or dots.
            String[] htmlWords = getText(html).split(" |\r\n|\\.");
            for (String word : htmlWords) {
                if (word.length() > 1 && !list.contains(word)) {
                    Matcher m = p.matcher(word);
                    // matches() needs the whole word to consist of word characters, so "a+b" or
                    // "x;" are skipped.
                    if (m.matches()) list.add(word);
                }
            }

            // Each word is used as a regex pattern. For example, "int" turns "<b>print</b>" into
            // "<b>pr<i>int</i></b>" but leaves "<span class=int>" alone.
            for (String word : list) {
                // Skips text inside a tag: no ">" may follow before the next "<".
                example = example.replaceAll(word + "(?![^<>]*>)", "<i>$0</i>");
            }

            // Table examples are appended as they are; anything else goes into a bordered box with
            // an Aliceblue background.
            if (example.startsWith("<table"))
                endPart = "<br/>" + example;
            else
                endPart = "<br/>" + "<p style=\"border:1px; border-style:solid; border-" + color + " background-color: Aliceblue; padding: 5px; color: #000000\">" + example + "</p>";
        }

        String startPart = "";
        if (imageUrl != null && imageUrl.length() > 5) {
            String originalImageUrl = Crypt.unCrypt(imageUrl);
            // The local path comes from the decoded URL without "?dl=1"; getName yields the same
            // name either way.
            String filePath = FileDownloader.getFilePath(originalImageUrl);
            File f = new File(filePath);
            boolean exist = f.exists();
            if (exist) {
                try {
                    // A cached file is embedded as a base64 data URI; if reading it fails, the
                    // remote URL is used instead.
                    imageUrl = "data:image/jpg;base64," + Base64.encodeToString(getFileButes(filePath), Base64.DEFAULT);
                } catch (Exception ex) {
                    imageUrl = originalImageUrl;
                }
            } else
                imageUrl = originalImageUrl;

            // A missing image is shown from its remote URL and downloaded now, so a later render
            // can find the cached file.
            if (!exist) FileDownloader.start(originalImageUrl + "?dl=1");

            // The image always links to its remote URL, even when its source is the embedded copy.
            startPart = "<a href=\"" + originalImageUrl + "\"><img style=\"max-width: 100%;\" src=\"" + imageUrl + "\" alt=\"image\"></a>";
            if (imageDescription != null && imageDescription.length() > 5)
                startPart += "<br/>" + style + Crypt.unCrypt(imageDescription) + "</span>";

            startPart += "<br/><br/>";
        }


        // addHtml must not be null. It gets a "<br/>" separator unless it is empty or already
        // starts with one.
        html = startPart + html +
                (addHtml.length() > 0 && !addHtml.startsWith("<br/>") ? "<br/>" + addHtml : addHtml) +
                endPart + source;

        if (darkTheme) {
            // Only the exact text "<table border=1>" is restyled, in both themes.
            html = html.replace("Aliceblue", "#151617").replace("<table border=1>", "<table style=\"color: #000000; border-collapse: collapse\" border=1  bordercolor=\"black\">");
            // Every "#key" from getColors() becomes "#value". This runs after Aliceblue has been
            // replaced.
            for (Map.Entry<String, String> entry : WorkLib.getDbWork().getColors().entrySet())
                html = html.replace("#" + entry.getKey(), "#" + entry.getValue());

            html = "<html><body style=\"background-color:#292B36;\">" + html + "</body></html>";
        } else
            html = html.replace("<table border=1>", "<table style=\"font-size: " + fontSize + "pt; border-collapse: collapse\" border=1>");

        return html;
    }

    /**
     * Errors are logged and passed on. The array is sized from file.length().
     */
    static byte[] getFileButes(String filePath) throws IOException {
        File file = new File(filePath);
        // The file length is cast to int, and an empty file gives a zero-length array.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return bytes;
    }


    /**
     * Drops everything from "<" to ">", then decodes only &nbsp;, &lt; and &gt;, so a decoded "<"
     * is not taken as a tag.
     */
    public static String getText(String html) {
        char[] c = html.toCharArray();

        String result = "";
        boolean inTag = false;
        for (char ch : c) {
            if (ch == '<') inTag = true;
            // The '<' and '>' themselves are dropped too, because inTag is set before the append
            // and cleared after it.
            if (!inTag) result += ch;
            if (ch == '>') inTag = false;
        }

        // The result is trimmed after decoding, so leading or trailing &nbsp; entities disappear
        // as well.
        return result.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").trim();
    }

}
