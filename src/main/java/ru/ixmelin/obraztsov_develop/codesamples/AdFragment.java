/*
 * Shows or hides an ad block based on a creation argument. On each resume it compares WorkLib's
 * current topic ids with those recorded at the previous resume. That state is static, so it is
 * shared by every instance and outlives fragment recreation.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class AdFragment extends Fragment {

    private static String NEED_AD = "NEED_AD";

    /**
     * Topic ids recorded at the previous resume; zero means nothing has been recorded yet.
     */
    private static int mPriorId = 0;
    private static int mPriorHtmlId = 0;

    private static boolean mNeedInitAd = true;
    private static int mCount = 0;

    public static AdFragment newInstance(boolean needAd) {
        AdFragment adFragment = new AdFragment();
        Bundle args = new Bundle();
        args.putBoolean(NEED_AD,needAd);
        adFragment.setArguments(args);
        return adFragment;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean needAd = getArguments().getBoolean(NEED_AD);
        View view = inflater.inflate(R.layout.fragment_ad, container, false);
        if(!needAd) {
            view.findViewById(R.id.ad_block).setVisibility(View.GONE);
        }
        return view;
    }

    public static void showAd() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad call happens only when the same topic with the same HTML id is resumed twice in a
        // row, e.g. prior 5 and 12 against current 5 and 12.
        if(mPriorId>0 && mPriorId==WorkLib.current_id_topic && mPriorHtmlId==WorkLib.current_html_id_topic) {
            mPriorId = 0;
            showAd();
        }
        mPriorId = WorkLib.current_id_topic;
        mPriorHtmlId = WorkLib.current_html_id_topic;
    }

}
