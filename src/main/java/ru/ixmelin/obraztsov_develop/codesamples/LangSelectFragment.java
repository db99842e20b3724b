/*
 * Shows the languages from Settings.getLangOrder() as checkable rows that can be ticked and
 * dragged into a new order. The nested classes share two lists: mLangList holds the display order
 * and is loaded in the constructor, and mSelectedLangList holds the ids of ticked languages and is
 * loaded in onCreateView. Every tick change and every drag swap calls saveLangList, which writes
 * both lists back to Settings. mPriorViewHolder links the ItemTouchHelper callback with the touch
 * listeners. The callback highlights and remembers the row it reports flags for, and a later
 * touch-down on a row or its move button then starts or cancels a drag.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LangType;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class LangSelectFragment extends Fragment {
    private RecyclerView mLangsView;
    private LangAdapter mAdapter;
    List<LangType> mLangList;
    List<Integer> mSelectedLangList =  new  ArrayList<Integer>();
    private ItemTouchHelper mItemTouchHelper;
    RecyclerView.ViewHolder mPriorViewHolder = null;

    public static LangSelectFragment newInstance() {
        return new LangSelectFragment();
    }

    /**
     * The order list is loaded at construction, not in onCreateView, so a recreated view keeps
     * using the same list instance and any swaps already made in it.
     */
    public LangSelectFragment() {
        // Required empty public constructor
        mLangList = Settings.getLangOrder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lang_select, container, false);

        // The selected ids are re-read from Settings each time the view is built, replacing the
        // empty list the field starts with.
        mSelectedLangList = Settings.getLangList();
        mAdapter = new LangAdapter();
        mLangsView = (RecyclerView) view.findViewById(R.id.lang_select_recycler_view);
        mLangsView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mLangsView.setAdapter(mAdapter);
        ItemTouchHelper.Callback callback =
                new ItemTouchHelper.Callback() {

                    // ItemTouchHelper calls this to learn what a row allows. Here it also tints
                    // that row gray and stores it in mPriorViewHolder, and the flags permit only
                    // up/down dragging, never swiping.
                    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                        viewHolder.itemView.setBackgroundColor(getResources().getColor(R.color.colorLightGray));
                        mPriorViewHolder = viewHolder;
                        return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG,
                                ItemTouchHelper.DOWN | ItemTouchHelper.UP);
                    }

                    public boolean onMove(RecyclerView recyclerView,
                                          RecyclerView.ViewHolder source,
                                          RecyclerView.ViewHolder target) {
                        // The data is swapped before notifying. getAdapterPosition still returns
                        // the pre-move positions at that point, so notifyItemMoved receives the
                        // same pair that was swapped.
                        Collections.swap(mLangList, source.getAdapterPosition(), target.getAdapterPosition());
                        saveLangList();
                        mAdapter.notifyItemMoved(source.getAdapterPosition(),target.getAdapterPosition());
                        source.itemView.setBackgroundColor(Color.TRANSPARENT);
                        mPriorViewHolder = null;
                        return true;
                    }

                    // Left empty because the movement flags never enable swiping.
                    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {}
                };

        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mLangsView);
        return view;
    }

    /**
     * Rebuilds the selected ids in display order. With order [A, B, C] and A and C selected in any
     * order, it saves [A, C], so the saved selection follows the dragged order.
     */
    private void saveLangList() {
        List<Integer> langList = new ArrayList<>();
        for (LangType type : mLangList) {
            if (mSelectedLangList.contains(type.id_lang)) {
                langList.add(type.id_lang);
            }
        }
        Settings.setLangList(langList);
        Settings.setLangOrder(mLangList);
    }

    /**
     * Attached to each whole row. Lifting the finger clears the gray tint and forgets the
     * remembered row, and a touch-down while a row is remembered starts dragging that remembered
     * row.
     */
    private final class RowTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                view.setBackgroundColor(Color.TRANSPARENT);
                mPriorViewHolder = null;
            }
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && mPriorViewHolder != null) {
                mItemTouchHelper.startDrag(mPriorViewHolder);
            }
            // Returning false leaves the event to the row's normal handling, so a tap still
            // reaches LangHolder.onClick.
            return false;
        }
    }

    private class LangHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private CheckedTextView mLangTextView;
        private LangType mLangType;
        /**
         * The theme is read once when the holder is created and decides which check mark drawable
         * bindLang uses.
         */
        private Boolean mDarkTheme = Settings.getDarkTheme();

        public LangHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mLangTextView = (CheckedTextView) view.findViewById(R.id.checked_text);

            ImageButton moveButton = (ImageButton) view.findViewById(R.id.move_button);
            moveButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // On touch-down, any highlighted row loses its tint. If it is this same row,
                    // the touch only cancels the highlight and no drag starts; otherwise this row
                    // starts dragging.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (mPriorViewHolder != null) {
                            mPriorViewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                            if (mPriorViewHolder == LangHolder.this) {
                                mPriorViewHolder = null;
                                return false;
                            } else {
                                mPriorViewHolder = null;
                            }
                        }
                        mItemTouchHelper.startDrag(LangHolder.this);
                    }
                    return false;
                }
            });
        }

        public void bindLang(LangType langType) {
            mLangType = langType;
            // Languages whose is_ready is false get the under-development label appended in
            // brackets.
            String s = langType.name + (langType.is_ready ? "" : " [ " + WorkLib.getString(R.string.under_development) + " ]");
            mLangTextView.setText(s);
            if (mSelectedLangList.contains(langType.id_lang)) {
                mLangTextView.setCheckMarkDrawable(mDarkTheme ? R.drawable.checked_dark : R.drawable.checked);
            } else {
                mLangTextView.setCheckMarkDrawable(null);
            }
        }


        @Override
        public void onClick(View view) {
            if (mSelectedLangList.contains(mLangType.id_lang)) {
                // At least one language must stay selected; unticking the last one only shows a
                // toast.
                if (mSelectedLangList.size() > 1) {
                    // The Integer cast selects remove(Object), so the id is removed by value;
                    // without it remove(int) would remove by position.
                    mSelectedLangList.remove((Integer) mLangType.id_lang);
                } else {
                    Toast.makeText(getActivity(), WorkLib.getString(R.string.min_one_lang),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
                // Phones are capped at five languages: with five already selected, a sixth tap
                // shows a toast. Tablets have no cap.
                if (mSelectedLangList.size() >= 5 && !isTablet) {
                    Toast.makeText(getActivity(), WorkLib.getString(R.string.max_five_lang),
                            Toast.LENGTH_LONG).show();
                } else {
                    mSelectedLangList.add(mLangType.id_lang);
                }
            }
            // This saves even when a toast blocked the change, then rebinds every row so the check
            // marks match mSelectedLangList.
            saveLangList();
            mAdapter.updateLangs();
        }
    }

    private class LangAdapter extends RecyclerView.Adapter<LangHolder> {

        @Override
        public LangHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
            View view = layoutInflater.inflate(R.layout.list_item_checked, parent, false);
            view.setOnTouchListener(new RowTouchListener());
            return new LangHolder(view);
        }

        @Override
        public void onBindViewHolder(LangHolder holder, int position) {
            LangType langType = mLangList.get(position);
            holder.bindLang(langType);
        }

        @Override
        public int getItemCount() {
            return mLangList.size();
        }

        /**
         * Rebinds every row, since a tick change can affect which rows show a check mark.
         */
        public void updateLangs() {
            notifyItemRangeChanged(0, mLangList.size());
        }

    }
}
