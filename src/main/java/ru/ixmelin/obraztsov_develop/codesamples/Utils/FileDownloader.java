/*
 * Works out a local file name from a download URL and starts a background DownloadTask that is
 * given the URL and Settings.getFilePath() plus that name.
 */
package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ixmelin.obraztsov_develop.codesamples.UpdateDB.DownloadTask;

public class FileDownloader {
    static void start(String url) {
        String filePath = getFilePath(url);

        new DownloadTask(false, false).execute(url, filePath);
    }

    static String getName(String url) {
        // Takes the first run of two or more letters, digits, '.', '_' or '-' that ends the URL or
        // comes right before "?dl=1". For ".../dir/pic.jpg?dl=1" that is "pic.jpg", the same as
        // without the suffix.
        Pattern pattern = Pattern.compile("([\\d\\w\\._-]{2,})(?=(\\?dl=1|$))");
        Matcher matcher = pattern.matcher(url);
        if (matcher.find())
            return matcher.group(0);

        // With no match the name is empty, so getFilePath returns Settings.getFilePath() alone.
        return "";
    }

    static String getFilePath(String url) {
        String name = getName(url);
        return Settings.getFilePath() + name;
    }
}
