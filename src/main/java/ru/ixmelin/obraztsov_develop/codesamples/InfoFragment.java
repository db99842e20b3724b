/*
 * Builds the info screen from R.layout.fragment_info. It fills text views with the app version
 * from Settings, the database version and per-language sample counts from WorkLib's database
 * object. It also wires tap handlers that call Sender.mailMe and ReviewFragment.openPlayMarket,
 * and one that calls Settings.resetTryTopic after a run of quick taps on an image. The only state
 * kept between calls is the tap counter and time stamp inside that image listener.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LangType;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Sender;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class InfoFragment extends Fragment {

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        TextView textView = (TextView) v.findViewById(R.id.app_version_text_view);
        textView.setText(Settings.getVersion());

        textView = (TextView) v.findViewById(R.id.db_version_text_view);
        // Concatenating with an empty string makes the version a String for setText; if the value
        // is an int, passing it straight to setText would be read as a string resource id.
        textView.setText("" + WorkLib.getDbWork().getDbVersion());

        textView = (TextView) v.findViewById(R.id.numbers_of_examples_text_view);
        String s = "";
        for (LangType type : WorkLib.getDbWork().getLangList()) {
            // A newline is added only before the second and later entries, so the text has no
            // trailing blank line.
            if (s.length() > 0) s += "\n";
            // Integer division truncates: 7 free of 20 samples gives 700/20 = 35, and 1 of 3 gives
            // 100/3 = 33.
            int percent_free = type.free_count*100/type.samples_count;
            s += type.name + ": " + type.samples_count + ";  free: " + type.free_count + ";  " + percent_free + "%";
        }
        textView.setText(s);

        textView = (TextView) v.findViewById(R.id.email_text_view);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Sender.mailMe(getActivity());
            }
        });

        textView = (TextView) v.findViewById(R.id.leave_review_text_view);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReviewFragment.openPlayMarket();
            }
        });

        // Ten quick taps in a row (less than 500 ms apart) reset the topic hints
        ImageView imageView = (ImageView) v.findViewById(R.id.callibri_image_view);
        imageView.setOnClickListener(new View.OnClickListener() {
            private double mClickCount = 0;
            private Date mLastClickTime = new Date();
            @Override
            public void onClick(View view) {
                long date_diff = WorkLib.getDateDiff(mLastClickTime, new Date(), TimeUnit.MILLISECONDS);

                // The first tap always counts because the counter starts at 0. A tap 300 ms after
                // the previous one adds 1, while a tap 600 ms after it restarts the run at 1.
                if (mClickCount == 0 || date_diff < 500) {
                    mClickCount++;
                } else if (date_diff >= 500) {
                    mClickCount = 1;
                }

                // Equality means the reset fires once per run, on the tenth tap; an eleventh quick
                // tap makes the count 11 and does nothing.
                if (mClickCount == 10) {
                    Settings.resetTryTopic();
                }
                // The stamp is renewed after every tap, so each gap is measured from the tap just
                // before it, not from the start of the run.
                mLastClickTime = new Date();
            }
        });
        return v;
    }
}
