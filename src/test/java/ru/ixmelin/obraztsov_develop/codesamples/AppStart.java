package ru.ixmelin.obraztsov_develop.codesamples;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: Robolectric is the app's host, so this does the host's part and no more. It opens the
 * launcher activity, follows it into MainActivity and prints what the screen shows. Run it with
 * the README's start command.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        MainActivity main = startApp();
        System.out.println(main.getTitle());
        RecyclerView list = topicList(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.topic_title_text_view);
            System.out.println("  " + title.getText());
        }
    }
}
