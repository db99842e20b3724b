/*
 * Shows the current topic list in a RecyclerView loaded from WorkLib.getDbWork() and handles taps
 * on topics. Static fields in WorkLib (current_id_topic, current_html_id_topic, current_id_lang)
 * carry the selection between this fragment, MainActivity and an optional html fragment given
 * through setHtmlFragment. A tap on a list topic descends by setting current_id_topic and starting
 * MainActivity; a tap on an html topic opens MainActivity or, when an html fragment is attached,
 * reloads that fragment in place. Both search and reload go through TopicAdapter.updateTopics,
 * whose FindTask waits for typing to pause and then swaps the list on the UI thread.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.TopicType;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class TopicListFragment extends Fragment implements FragmentInterface {
    private RecyclerView mRecyclerView;
    private TopicAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Row view currently highlighted, kept so the next click can clear it; set by bindTopic and
     * onClick.
     */
    private RelativeLayout mPriorMainView;

    /**
     * Copy of WorkLib.current_id_topic taken in onCreate and reload and returned by getIdTopic.
     */
    private int mIdTopic = -1;

    private static String HTML_KEY = "HTML_KEY";
    private FragmentInterface mHtmlInterface;

    /**
     * Empty means no search; otherwise FindTask searches with it and bindTopic asks for paths in
     * search mode.
     */
    private String mQuery = "";

    public static TopicListFragment newInstance() {
        return new TopicListFragment();
    }

    /**
     * With an interface set, html topics reload it instead of starting MainActivity; left null,
     * every tap starts the activity.
     */
    public void setHtmlFragment(FragmentInterface fragment) {
        mHtmlInterface = fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIdTopic = WorkLib.current_id_topic;
    }

    private class TopicHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private TextView mTitleTextView;
        private TextView mDetailTextView;
        private TopicType mTopicType;
        private RelativeLayout mMainView;
        private ImageView mImageView;
        private ImageView mImageViewArrow;

        public TopicHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            mMainView = (RelativeLayout) itemView.findViewById(R.id.topic_item_main_layout);
            mTitleTextView = (TextView) itemView.findViewById(R.id.topic_title_text_view);
            mDetailTextView = (TextView) itemView.findViewById(R.id.topic_detail_text_view);
            mImageView = (ImageView) itemView.findViewById(R.id.item_image);
            mImageViewArrow = (ImageView) itemView.findViewById(R.id.arrow_right_image);
        }

        public void bindTopic(TopicType topic, int position) {
            mTopicType = topic;
            mTitleTextView.setText(mTopicType.caption);
            // The first argument tells whether a search is active; an empty path hides the detail
            // line with GONE so the row collapses.
            String topicPath = mTopicType.getTopicPath(mQuery.length() > 0, position);
            mDetailTextView.setText(topicPath);
            if (topicPath.length() == 0) {
                mDetailTextView.setVisibility(View.GONE);
            } else {
                mDetailTextView.setVisibility(View.VISIBLE);
            }

            // Locked means payment is needed and isTopicBoth is false; hasHtml and locked together
            // choose one of four icons.
            boolean locked = (mTopicType.needPay && !WorkLib.getInApp().isTopicBoth());

            if (mTopicType.hasHtml) {
                if (locked) {
                    mImageView.setImageResource(R.drawable.code_lock);
                } else {
                    mImageView.setImageResource(R.drawable.code);
                }
            } else {
                if (locked) {
                    mImageView.setImageResource(R.drawable.list_lock);
                } else {
                    mImageView.setImageResource(R.drawable.list);
                }
            }

            // Rows not matching are reset to transparent because a recycled holder may still carry
            // an old highlight.
            if (mTopicType.id_topic == WorkLib.current_html_id_topic) {
                mMainView.setBackgroundColor(getSelectedColor());
                mPriorMainView = mMainView;
            } else {
                mMainView.setBackgroundColor(Color.TRANSPARENT);
            }

            if (Settings.getDarkTheme()) {
                mImageViewArrow.setImageResource(R.drawable.arrow_right_dark);
            }
        }

        @Override
        public void onClick(View view) {
            boolean forTry = false;
            // A paid html topic without isTopicBoth opens as a trial while Settings allows one,
            // else the purchase question ends the click; decTryTopic runs for every paid html
            // topic that gets past this, even when isTopicBoth is true.
            if (mTopicType.needPay && mTopicType.hasHtml) {
                if (!WorkLib.getInApp().isTopicBoth()) {
                    if (Settings.canTryTopic()) {
                        forTry = true;
                    } else {
                        WorkLib.getInApp().showLangPurchaseQuestion(WorkLib.current_id_lang);
                        return;
                    }
                }
                Settings.decTryTopic();
            }

            if (mTopicType.hasHtml) {
                // Every html topic also needs the current language to allow a try, whether paid or
                // not.
                if (!Settings.canTryLang(WorkLib.current_id_lang)) {
                    WorkLib.getInApp().showLangPurchaseQuestion(WorkLib.current_id_lang);
                    return;
                }

                WorkLib.current_html_id_topic = mTopicType.id_topic;
            } else {
                WorkLib.current_id_topic = mTopicType.id_topic;
                // 0 is the value reloadHtmlFragment also uses when no shown html topic is
                // selected.
                WorkLib.current_html_id_topic = 0;
            }

            // List topics always start MainActivity; html topics do so only when no html fragment
            // is attached, with forTry passed along.
            if (!mTopicType.hasHtml || mHtmlInterface == null) {
                Intent intent = MainActivity.newIntent(getActivity(), mTopicType.hasHtml, forTry);
                getActivity().startActivity(intent);
            }

            // The highlight moves from the previous row to this one.
            if (mPriorMainView != null) {
                mPriorMainView.setBackgroundColor(Color.TRANSPARENT);
            }

            mMainView.setBackgroundColor(TopicListFragment.this.getSelectedColor());

            mPriorMainView = mMainView;

            reloadHtmlFragment();
        }
    }

    /**
     * Black under the dark theme, light gray otherwise.
     */
    private int getSelectedColor() {
        if (Settings.getDarkTheme()) {
            return getResources().getColor(R.color.colorBlack);
        }

        return getResources().getColor(R.color.colorLightGray);
    }

    /**
     * Does nothing without an html fragment; the html topic id is checked against the adapter's
     * list before the fragment reloads.
     */
    private void reloadHtmlFragment() {
        if (mHtmlInterface != null)
        {
            if (!mAdapter.containTopic(WorkLib.current_html_id_topic)) {
                // если в листе топиков текущего html_id_topic нет
                WorkLib.current_html_id_topic = 0;
            }
            mHtmlInterface.reload();
        }
    }

    private class TopicAdapter extends RecyclerView.Adapter<TopicHolder> {


        private List<TopicType> mTopics;
        /**
         * Guards against a second FindTask; cleared in onPostExecute.
         */
        private boolean mUpdateStarted = false;

        public TopicAdapter(List<TopicType> topics) {
            mTopics = topics;
        }

        public boolean containTopic(int id_topic) {
            for (TopicType topic : mTopics) {
                if (topic.id_topic == id_topic) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public TopicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View result = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_topic, parent, false);
            return new TopicHolder(result);
        }

        @Override
        public void onBindViewHolder(TopicHolder holder, int position) {
            holder.bindTopic(mTopics.get(position), position);
        }

        @Override
        public int getItemCount() {
            return mTopics.size();
        }

        private Date startTime;
        /**
         * Each call pushes the deadline back, but a task starts only if none is running; e.g.
         * calls at 0, 300 and 600 ms give one task that reloads near 1200 ms.
         */
        public void updateTopics() {
            startTime = new Date();

            if (!mUpdateStarted) {
                mUpdateStarted = true;
                new FindTask().execute();
            }
        }

        // Waits until 500 ms have passed since the last update request while a query is set,
        // then reloads the topic list
        private class FindTask extends AsyncTask<Void, Void, Void> {
            @Override
            protected Void doInBackground(Void... params) {
                while (true) {
                    // The gap is measured before the sleep, so the loop ends one 100 ms sleep
                    // after the deadline; with an empty query it ends after the first sleep.
                    long d = new Date().getTime() - startTime.getTime();

                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if ((d >= 500) || (mQuery.length() == 0)) {
                        break;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                // The old size is kept to report how many trailing rows disappeared or were added.
                int size = mTopics.size();

                // mQuery is read here, on the UI thread, so the latest query is the one used.
                if (mQuery.length() == 0) {
                    mTopics = WorkLib.getDbWork().getCurrentTopicList();
                } else {
                    mTopics = WorkLib.getDbWork().searchCurrentTopicList(mQuery);
                }

                // E.g. 10 rows shrinking to 4 report rows 4..9 removed; 4 growing to 10 report six
                // rows inserted at 4.
                if (size > mTopics.size()) {
                    notifyItemRangeRemoved(mTopics.size(), size - mTopics.size());
                } else if (size < mTopics.size()) {
                    notifyItemRangeInserted(size, mTopics.size() - size);
                }
                // All remaining rows are rebound since their contents may differ; an empty list
                // skips this.
                if (mTopics.size() > 0) {
                    notifyItemRangeChanged(0, mTopics.size());
                }
                // Requests made during the wait only moved startTime; clearing here lets the next
                // request start a new task.
                mUpdateStarted = false;

            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic_list, container, false);

        mRecyclerView = (RecyclerView) view
                .findViewById(R.id.topic_recycler_view);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);


        // The first list is loaded at once, without a query.
        List<TopicType> topics = WorkLib.getDbWork().getCurrentTopicList();

        mAdapter = new TopicAdapter(topics);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void reload() {
        // The snapshot is refreshed before the list update is scheduled and the html fragment
        // reloaded.
        mIdTopic = WorkLib.current_id_topic;
        mAdapter.updateTopics();
        reloadHtmlFragment();
    }

    @Override
    public void search(String query) {
        // The query is stored before scheduling, so FindTask uses it; an empty query reloads the
        // full list after one sleep.
        mQuery = query;
        mAdapter.updateTopics();
    }

    @Override
    public int getIdTopic() {
        // Returns the snapshot, not the live WorkLib value.
        return  mIdTopic;
    }
}
