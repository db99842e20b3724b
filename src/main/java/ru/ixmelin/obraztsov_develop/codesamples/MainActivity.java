/*
 * Runs the main screen: a tab bar with one tab per language, a left pane holding a topic list or
 * an HTML page, an optional right HTML pane on wide screens, and an ad container. onCreate applies
 * the theme, syncs the static WorkLib state (context, language, locale, topic) and sets up the tab
 * host. The tabs and fragments are built only after the first layout pass, once the tab widget has
 * a width. onResume checks for changes made by other screens (theme, language, locale, topic,
 * language list, database) and restarts the activity or reloads the left fragment to match.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;

import java.util.Date;

import ru.ixmelin.obraztsov_develop.codesamples.UpdateDB.UpdateDB;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.LangHelper;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.ProgramFree;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.ProgramTypes;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

/**
 * hide() is the callback HtmlFragment uses through IHideButton. It toggles the left pane so the
 * HTML pane can take the full width.
 */
public class MainActivity extends AppCompatActivity implements HtmlFragment.IHideButton {

    private String TAG = "MainActivity";
    private static final String ACTIVITY_INFO = "ACTIVITY_INFO";
    private static final String NEED_PAY = "NEED_PAY";
    private static final String ID_TOPIC = "ID_TOPIC";

    private FragmentInterface mLeftFragmentInterface;
    private FragmentInterface mRightFragmentInterface;
    private TabHost mTabHost;
    private String mPriorIdTag = "1";
    private boolean mShowHtml;
    private TabWidget mTabWidget;
    /**
     * Together with mDbVersion, this holds the time and database version at which this screen last
     * loaded its data. updateData compares them with the current values.
     */
    private Date mUpdateTime;
    private double mDbVersion;
    private String mLangList;
    private boolean mNeedPay;
    private String mLocal;
    /**
     * The value -1 means no language tab has been chosen yet in this activity. It is set by the
     * tab listener and again at the end of each onResume.
     */
    private int mIdLang = -1;
    private int mIdTopic = -1;
    /**
     * The theme this instance was created with. onResume compares it with the setting and restarts
     * the activity on a mismatch.
     */
    private Boolean mDarkTheme;

    /**
     * Packs the two flags as boolean extras, which onCreate reads back with a default of false.
     */
    public static Intent newIntent(Context packageContext, boolean pShowHtmlInfo, boolean pNeedPay) {
        Intent intent = new Intent(packageContext, MainActivity.class);

        intent.putExtra(ACTIVITY_INFO, pShowHtmlInfo);
        intent.putExtra(NEED_PAY, pNeedPay);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stored in a static so helpers without their own context can start activities.
        // ReviewFragment.openPlayMarket is one of them. onResume sets it again whenever this
        // screen returns to the front.
        WorkLib.CurrentContext = this;

        // The stored dark-theme flag is cleared when dark theme may not be shown. This runs before
        // setTheme, which has to precede setContentView to take effect.
        boolean needUpdate = Settings.getDarkTheme() && !Settings.canShowDarkTheme();
        if (needUpdate)
            Settings.setDarkTheme(false);

        mDarkTheme = Settings.getDarkTheme();

        if (mDarkTheme) {
            setTheme(R.style.AppThemeDark);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavBarDark));
        }

        if (WorkLib.current_local == "-")
            WorkLib.current_local = Settings.getLocal();

        // Universal builds with no language chosen yet default to the first entry of the saved
        // language list.
        if (WorkLib.current_id_lang == -1 && WorkLib.getProgramType() == ProgramTypes.Universal) {
            WorkLib.current_id_lang = Settings.getLangList().get(0);
        }

        new UpdateDB().checkForUpdate(false);

        mTabHost = (TabHost) findViewById(R.id.tabHost);

        mShowHtml = getIntent().getBooleanExtra(ACTIVITY_INFO, false);
        mNeedPay = getIntent().getBooleanExtra(NEED_PAY, false);

        mLangList = Settings.getLangListStr();
        mIdTopic = WorkLib.current_id_topic;
        mLocal = WorkLib.current_local;

        // A topic saved by onSaveInstanceState takes priority over the global one and is written
        // back to WorkLib, so the screen stays on its topic after being recreated.
        if (savedInstanceState != null) {
            mIdTopic = savedInstanceState.getInt(ID_TOPIC, -1);
            WorkLib.current_id_topic = mIdTopic;
        }

        // Snapshot used by updateData. A later settings update time or a higher database version
        // makes it reload.
        mUpdateTime = new Date();
        mDbVersion = WorkLib.getDbWork().getDbVersion();

        setContentView(R.layout.activity_main);

        mTabHost = (TabHost) findViewById(R.id.tabHost);
        mTabHost.setup();

        mTabWidget = mTabHost.getTabWidget();
        int color = mDarkTheme ? R.color.colorTabHostDark : R.color.colorTextBackground;
        mTabWidget.setBackgroundResource(color);
        // Tab tags are language ids, so each tag must parse as an int. A tab change sets the
        // global language and reloads the left fragment.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                if (mTabWidget.getTabCount() == 1 && mLangList.length() > 1)
                    return; // ignored while only one of several language tabs is present
                int id_lang = Integer.parseInt(s);
                WorkLib.current_id_lang = id_lang;
                mIdLang = id_lang;
                reloadFragments();
                if (mLeftFragmentInterface != null)
                    mPriorIdTag = s;
            }
        });

        // Filling is deferred until the widget has a real width, because addFragment measures
        // mTabHost to choose one or two panes. The tab-count check stops a refill on every layout
        // pass. After updateData removes all tab views, the next layout fills them again.
        mTabWidget.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mTabWidget.getWidth() > 0) {
                    if (mTabWidget.getTabCount() == 0) {
                        LangHelper.fillLangsInTabBar(mTabHost, MainActivity.this);
                        addFragment();
                    }
                }
            }
        });

        // The up arrow is turned on only on tablets or when the setting allows it. Even then it
        // shows only when a topic is open or the screen shows HTML.
        if (WorkLib.isTablet() || Settings.getShowBackBotton()) {
            boolean showBackButton = mIdTopic > 0 || mShowHtml;
            getSupportActionBar().setDisplayHomeAsUpEnabled(showBackButton);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        if (Settings.getDarkTheme())
            menu.findItem(R.id.menu_info).setIcon(R.drawable.settings_dark);
        // Search is hidden when the screen is HTML only. Each text change is passed to the left
        // fragment as a filter, and submit only clears focus.
        MenuItem item = menu.findItem(R.id.menu_topic_search);
        final SearchView searchView = (SearchView) item.getActionView();
        if (onlyHtml()) {
            item.setVisible(false);
        }
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                mLeftFragmentInterface.search(s);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_info:
                Intent i = AboutActivity.newIntent(this, 0, false);
                startActivity(i);
                return true;
            // Up/home closes this screen and returns to the one that started it.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        pOutState.putInt(ID_TOPIC, mIdTopic);
    }

    /**
     * Reloads when settings record an update newer than this screen's snapshot, or when the
     * database version has grown. Clearing the tab views makes the layout listener refill the tabs
     * and call addFragment.
     */
    public void updateData() {
        Date lastUpdateTime = Settings.getLastUpdateTime();
        if (mUpdateTime.compareTo(lastUpdateTime) < 0 || mDbVersion < WorkLib.getDbWork().getDbVersion()) {
            mUpdateTime = new Date();
            mTabHost.getTabWidget().removeAllViews();
            reloadFragments();
        }
    }

    /**
     * True only for the HTML-only screen on a phone. On a tablet the HTML screen still keeps
     * search visible.
     */
    private boolean onlyHtml() {
        return mShowHtml && !WorkLib.isTablet();
    }

    @Override
    protected void onResume() {
        super.onResume();

        WorkLib.CurrentContext = this;
        WorkLib.current_id_topic = mIdTopic;

        String caption = WorkLib.getDbWork().getCurrentTopicCaption(mShowHtml);
        setTitle(caption);

        // Theme changed on another screen: the activity restarts so onCreate can apply the new
        // style.
        if (mDarkTheme != Settings.getDarkTheme()) {
            mDarkTheme = Settings.getDarkTheme();
            int themeID = mDarkTheme ? R.style.AppThemeDark : R.style.AppTheme;
            updateTheme(themeID);
        }

        // Another screen changed the global language, so the selected tab is moved to match.
        if (mIdLang != -1 && mIdLang != WorkLib.current_id_lang)
            LangHelper.setCurrentTab(mTabHost);

        // These checks run only after addFragment has created the left fragment.
        if (mLeftFragmentInterface != null) {

            int id_topic = mLeftFragmentInterface.getIdTopic();
            if (id_topic != mIdTopic)
                reloadFragments();

            if (!mLocal.equals(WorkLib.current_local))
                mLeftFragmentInterface.reload();

            // When the saved language list differs, the tabs are rebuilt and the cached string is
            // refreshed before the reload.
            if (mLangList != Settings.getLangListStr()) {
                LangHelper.fillLangsInTabBar(mTabHost, this);
                mLangList = Settings.getLangListStr();
                reloadFragments();
            }

            updateData();
            showAdFragment();
        }
        // Snapshot taken after all checks so the next onResume compares against the state just
        // applied.
        mIdLang = WorkLib.current_id_lang;
        mLocal = WorkLib.current_local;
    }

    /**
     * Relaunches the activity with its own intent, with animations off, so the restart looks
     * instant.
     */
    private void updateTheme(int pTheme) {
        setTheme(pTheme);
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        finish();
        overridePendingTransition(0, 0);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * The width in dp decides the layout. At density 2.0, 1700 px is 850 dp and gets two panes on
     * any device. 1400 px is 700 dp and gets two panes only on a tablet. The right pane is never
     * added in HTML mode. Fragments the FragmentManager already holds are reused; the rest are
     * created.
     */
    private void addFragment() {
        FragmentManager fm = getSupportFragmentManager();
        float density = getResources().getDisplayMetrics().density;
        float width = mTabHost.getWidth() / density;
        boolean anotherTopicVisible = false;
        boolean needShow = WorkLib.isTablet();

        if (width > 800 || (width > 600 && needShow)) {
            if (!mShowHtml) {
                // anotherTopicVisible is true only in the two-pane tablet case and is passed to
                // each new HtmlFragment.
                anotherTopicVisible = needShow;
                LinearLayout right_container = (LinearLayout) findViewById(R.id.right_fragment_container);
                right_container.setVisibility(View.VISIBLE);
                Fragment fragment = fm.findFragmentById(R.id.right_fragment_container);
                mRightFragmentInterface = (FragmentInterface) fragment;

                if (fragment == null) {
                    fragment = HtmlFragment.newInstance(anotherTopicVisible, mNeedPay);
                    mRightFragmentInterface = (FragmentInterface) fragment;
                    fm.beginTransaction().add(R.id.right_fragment_container, fragment).commit();
                }
            }
        }

        Fragment fragment = fm.findFragmentById(R.id.left_fragment_container);
        mLeftFragmentInterface = (FragmentInterface) fragment;

        if (fragment == null) {
            if (mShowHtml) {
                fragment = HtmlFragment.newInstance(anotherTopicVisible, mNeedPay);
            } else {
                fragment = TopicListFragment.newInstance();
            }
            mLeftFragmentInterface = (FragmentInterface) fragment;
            fm.beginTransaction().add(R.id.left_fragment_container, fragment).commit();
        }

        // The topic list gets the right pane so it can show a chosen topic beside it. On a single
        // pane this reference is null.
        if (fragment instanceof TopicListFragment) {
            TopicListFragment topicFragment = (TopicListFragment) fragment;
            topicFragment.setHtmlFragment(mRightFragmentInterface);
        }
        showAdFragment();
    }

    /**
     * The ad fragment is added once when needed, and an existing one is kept. Otherwise the ad
     * container is removed from the layout.
     */
    private void showAdFragment() {
        boolean needAdThisFullVersion = needAd();
        if (needAdThisFullVersion) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(R.id.ad_fragment_container);
            if (fragment == null) {
                fragment = AdFragment.newInstance(needAdThisFullVersion);
                fragmentManager.beginTransaction().add(R.id.ad_fragment_container, fragment).commit();
            }
        } else {
            View adContainer = findViewById(R.id.ad_fragment_container);
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Ads are needed only in the free program when the full version has not been bought.
     */
    private boolean needAd() {
        return WorkLib.getProgramFree() == ProgramFree.Yes && !WorkLib.getInApp().pFullVersion.isBought();
    }

    private void reloadFragments() {
        if (mLeftFragmentInterface != null)
            mLeftFragmentInterface.reload();
    }

    /**
     * Does nothing before addFragment has created the left fragment.
     */
    @Override
    public void hide() {
        if (mLeftFragmentInterface != null) {
            LinearLayout left_container = (LinearLayout) findViewById(R.id.left_fragment_container);
            if (left_container.getVisibility() == View.VISIBLE)
                left_container.setVisibility(View.GONE);
            else
                left_container.setVisibility(View.VISIBLE);
        }
    }
}
