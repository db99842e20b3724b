/*
 * Lets the user pick one interface locale from the list returned by WorkLib's database object. The
 * choice is stored only when leaving through the action bar. mCurrentLocal starts as
 * WorkLib.getCurrentLocalInfo() and is replaced by whichever row is tapped, and the adapter then
 * rebinds all rows so the check mark follows it. Pressing Up or the done item writes the choice to
 * WorkLib.current_local and Settings and finishes the activity.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LocaleInfo;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class LocalsActivity extends AppCompatActivity {
    private RecyclerView mLocalsView;
    private LocalAdapter mAdapter;
    private List<LocaleInfo> mLocals;
    private LocaleInfo mCurrentLocal;

    private boolean mDarkTheme;

    public static Intent newIntent(Context context) {
        return new Intent(context, LocalsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the WorkLib and Settings calls below.
        WorkLib.CurrentContext = this;

        mDarkTheme = Settings.getDarkTheme();
        // The theme must be set before setContentView so the inflated views use it.
        // setNavigationBarColor exists only from Lollipop on, hence the version check.
        if (mDarkTheme) {
            setTheme(R.style.AppThemeDark);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavBarDark));
            }
        }
        setContentView(R.layout.activity_locals);

        mLocals = WorkLib.getDbWork().getLocals();
        mCurrentLocal = WorkLib.getCurrentLocalInfo();
        mAdapter = new LocalAdapter();
        mLocalsView = (RecyclerView) findViewById(R.id.locals_recycler_view);
        mLocalsView.setLayoutManager(new LinearLayoutManager(this));
        mLocalsView.setAdapter(mAdapter);
        // The Up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home and is
        // handled like the done item.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.local_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both cases fall through to the same code, so Up and done both save the pending
            // locale before finishing.
            case android.R.id.home:
            case R.id.menu_done:
                WorkLib.current_local = mCurrentLocal.local;
                Settings.setLocal(mCurrentLocal.local);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class LocalHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        private CheckedTextView mLocalTextView;
        private LocaleInfo mLocaleInfo;


        public LocalHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            mLocalTextView = (CheckedTextView) view.findViewById(R.id.checked_text);
        }

        /**
         * The check mark goes on the row whose entry equals mCurrentLocal, using the dark variant
         * under the dark theme; every other row has its mark cleared.
         */
        public void bindLocal(LocaleInfo localeInfo) {
            mLocaleInfo = localeInfo;
            mLocalTextView.setText(localeInfo.language);
            if (localeInfo.equals(mCurrentLocal)) {
                mLocalTextView.setCheckMarkDrawable(mDarkTheme ? R.drawable.checked_dark : R.drawable.checked);
            } else {
                mLocalTextView.setCheckMarkDrawable(null);
            }
        }

        @Override
        public void onClick(View view) {
            // Only the pending choice changes here; nothing is written to Settings until a menu
            // item is chosen.
            mCurrentLocal = mLocaleInfo;
            mAdapter.updateLocals();
        }
    }

    private class LocalAdapter extends RecyclerView.Adapter<LocalHolder> {

        @Override
        public LocalHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(LocalsActivity.this);
            View view = layoutInflater.inflate(R.layout.list_item_checked, parent, false);
            return new LocalHolder(view);
        }

        @Override
        public void onBindViewHolder(LocalHolder holder, int position) {
            LocaleInfo localeInfo = mLocals.get(position);
            holder.bindLocal(localeInfo);
        }

        @Override
        public int getItemCount() {
            return mLocals.size();
        }

        /**
         * Rebinds every row, because the row that was checked before may be anywhere in the list.
         */
        public void updateLocals() {
            notifyItemRangeChanged(0, mLocals.size());
        }
    }
}
