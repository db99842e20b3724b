/*
 * Shows an in-app review prompt made of three panels: a first question, a prompt to rate in the
 * store, and a prompt to send a message. All panels start hidden, and the first appears only when
 * isTimeToAsk allows it and it has been shown fewer than three times in this process. "Yes" leads
 * to the store panel and "no" to the message panel, and each choice records its outcome in
 * Settings. The counters are static, so they are shared by every instance until the process ends.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.Sender;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class ReviewFragment extends Fragment {
    private LinearLayout mReviewFirst, mReviewSend, mReviewMessage;

    private static int mShowCount, mCreateCount; // счетчик, чтобы в рамках одной сессии не показывались окна

    public static ReviewFragment newInstance() {
        return new ReviewFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counts every creation, including recreation after rotation. isTimeToAsk needs more than
        // three before it asks.
        mCreateCount++;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v;

        // If inflation fails, an empty hidden view stands in, so the host layout shows nothing. No
        // listeners are attached in that case.
        try {
            v = inflater.inflate(R.layout.fragment_review, parent, false);
        } catch (Exception e) {
            View view = new View(getContext());
            view.setVisibility(View.GONE);
            return view;
        }

        mReviewFirst = (LinearLayout) v.findViewById(R.id.review_first);
        mReviewSend = (LinearLayout) v.findViewById(R.id.review_send);
        mReviewMessage = (LinearLayout) v.findViewById(R.id.review_message);

        mReviewFirst.setVisibility(View.GONE);
        mReviewSend.setVisibility(View.GONE);
        mReviewMessage.setVisibility(View.GONE);

        // Once the three shows are used up, every later eligible view calls
        // Settings.setLastAskReview, because mShowCount stops at 3.
        if (isTimeToAsk()) {
            if (mShowCount < 3) {
                mReviewFirst.setVisibility(View.VISIBLE);
                mShowCount++;
            } else {
                if (mShowCount == 3) { // чтобы больше не показывалось
                    Settings.setLastAskReview();
                }
            }
        }

        TextView yes = (TextView) v.findViewById(R.id.review_first_yes);
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReviewFirst.setVisibility(View.GONE);
                mReviewSend.setVisibility(View.VISIBLE);
            }
        });

        TextView no = (TextView) v.findViewById(R.id.review_first_no);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReviewFirst.setVisibility(View.GONE);
                mReviewMessage.setVisibility(View.VISIBLE);
                // Declining sends the user to the message panel and calls
                // Settings.setLastAskReviewPlus1.
                Settings.setLastAskReviewPlus1();
            }
        });

        TextView sendYes = (TextView) v.findViewById(R.id.review_send_yes);
        sendYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReviewSend.setVisibility(View.GONE);
                // Opening the store also sets the review-done flag, which makes isTimeToAsk return
                // false from then on.
                ReviewFragment.openPlayMarket();
            }
        });

        TextView sendNo = (TextView) v.findViewById(R.id.review_send_no);
        sendNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReviewSend.setVisibility(View.GONE);
                // Refusing to rate records the ask through Settings.setLastAskReview.
                Settings.setLastAskReview();
            }
        });

        TextView messageYes = (TextView) v.findViewById(R.id.review_message_yes);
        messageYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReviewMessage.setVisibility(View.GONE);
                // Sender.mailMe is called with the host activity.
                Sender.mailMe(getActivity());
            }
        });

        TextView messageNo = (TextView) v.findViewById(R.id.review_message_no);
        messageNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mReviewMessage.setVisibility(View.GONE);
            }
        });
        return v;
    }

    /**
     * All four conditions must hold. Example: review not done, 2 days since the last ask, 5
     * minutes since WorkLib.startTime, and the fourth creation gives true. At 3 minutes, or on the
     * third creation, it gives false.
     */
    private static boolean isTimeToAsk() {
        if (Settings.getIsReviewOk())
            return false;

        long dayDiff = WorkLib.getDateDiff(Settings.getLastAskReview(), new Date(), TimeUnit.DAYS);
        long minutesDiff = WorkLib.getDateDiff(WorkLib.startTime, new Date(), TimeUnit.MINUTES);

        return dayDiff >= 1 && minutesDiff > 3 && mCreateCount > 3; // раз в день спрашиваем, но только если работает приложение с 3 минуты
    }

    /**
     * Static so other screens can call it. It uses WorkLib.CurrentContext, which must already hold
     * a live context. The market URI is tried first, and the web store page is opened when no app
     * handles that URI.
     */
    public static void openPlayMarket() {
        String appPackageName = WorkLib.CurrentContext.getPackageName();
        try {
            WorkLib.CurrentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            WorkLib.CurrentContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
        Settings.setIsReviewOk();
    }
}
