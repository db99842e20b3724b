/*
 * Hosts a tabbed screen whose tabs are language selection, settings, in-app purchases and program
 * info, each backed by a fragment in its own container. The language tab appears only when more
 * than one language exists. onCreate applies the theme and reads the requested tab from the
 * intent, with saved state taking priority. It then adds any fragments the fragment manager lacks
 * and defers building the tabs until the tab widget has a width. Tab positions shift by one
 * depending on whether the language tab exists, so the static intent builders and fillTabs must
 * agree through isMultiLang.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.ViewTreeObserver;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class AboutActivity extends AppCompatActivity {

    /**
     * Key for the tab index, used both as an intent extra and in saved instance state.
     */
    private static String CURRENT_TAB = "CURRENT_TAB";

    private int mCurrentTabIndex = 0;
    private Boolean mDarkTheme = false;
    /**
     * Extra key passed on to the settings fragment at creation.
     */
    private static String SHOW_DARK_DIALOG = "SHOW_DARK_DIALOG";
    private boolean mShowDarkDialog = false;
    private int mTextSize = 12;

    private TabHost mTabHost;
    private InAppFragment mInAppFragment;

    /**
     * tabIndex is a position in the tab host, so callers must account for the optional language
     * tab, as getSettingIntent and getInAppIndex do.
     */
    public static Intent newIntent(Context context, int tabIndex, Boolean showDarkDialog) {
        Intent intent = new Intent(context, AboutActivity.class);
        intent.putExtra(CURRENT_TAB,tabIndex);
        intent.putExtra(SHOW_DARK_DIALOG,showDarkDialog);
        return intent;
    }

    public static Intent getInAppIntent(Context context) {
        return AboutActivity.newIntent(context,getInAppIndex(),false);
    }

    public static Intent getSettingIntent(Context context,Boolean showDarkDialog) {
        // Settings is tab 1 when the language tab comes first, otherwise tab 0.
        return AboutActivity.newIntent(context,isMultiLang()?1:0,showDarkDialog);
    }

    private static int getInAppIndex() {
        // With the language tab the order is languages, settings, in-app, info, so in-app is 2;
        // without it in-app is 1.
        return isMultiLang()?2:1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // WorkLib.CurrentContext is shared static state, set here and again in onResume so it
        // follows whichever activity is in front.
        WorkLib.CurrentContext = this;

        mDarkTheme = Settings.getDarkTheme();
        // The theme has to be set before setContentView so the inflated layout uses the dark
        // styles.
        if(mDarkTheme) {
            setTheme(R.style.AppThemeDark);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(getResources().getColor(R.color.colorNavBarDark));
            }
        }

        // Устанавливаем переменные InApp
        WorkLib.getInApp();

        setContentView(R.layout.activity_about);

        // Узнаем, какой таб был показан последним
        mCurrentTabIndex = getIntent().getIntExtra(CURRENT_TAB,0);

        mShowDarkDialog = getIntent().getBooleanExtra(SHOW_DARK_DIALOG,false);

        // Saved state overrides the intent extra, so after recreation the tab the user last had
        // open is restored rather than the one requested at launch.
        if(savedInstanceState!=null) {
            mCurrentTabIndex = savedInstanceState.getInt(CURRENT_TAB,0);
        }

        // Fragments go into their containers before any tab exists; fillTabs later maps each tab
        // onto one of these containers.
        addFragments();

        // Настраиваем ТабХост и его содержимое
        mTabHost = (TabHost) findViewById(R.id.tabHost);
        // setup() must run before addTab on a TabHost that was looked up by id.
        mTabHost.setup();
        final TabWidget tabWidget = mTabHost.getTabWidget();
        tabWidget.setBackgroundResource(mDarkTheme?R.color.colorTabHostDark:R.color.colorTextBackground);

        // Each tab's tag is its localized title, so the tag can be used directly as the activity
        // title.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // по табу получаем его заголовок
                setTitle(tabId);
            }
        });

        // Табы заполняются, когда у виджета появляется ширина
        tabWidget.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener runs on every layout pass; the zero tab count makes fillTabs run
                // only once, and the width check waits until the widget has been measured, since
                // fillTabs sizes icons from its height.
                if(tabWidget.getWidth()>0 && tabWidget.getTabCount()==0) {
                    fillTabs(mTabHost);
                }
            }
        });

        // Shows the up arrow; onOptionsItemSelected finishes the activity when it is pressed.
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saves the tab actually on screen, which onCreate reads back.
        bundle.putInt(CURRENT_TAB,mTabHost.getCurrentTab());
    }

    /**
     * Uses the same index rule as getInAppIntent; the index refers to the tabs added by fillTabs.
     */
    public void showInApp() {
        int index = getInAppIndex();
        mTabHost.setCurrentTab(index);
    }

    @Override
    protected void onResume(){
        super.onResume();
        WorkLib.CurrentContext = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Gives every result to the in-app helper so purchase flows can complete.
        if (!WorkLib.getInApp().getHelper().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void addFragments() {
        FragmentManager fm = getSupportFragmentManager();

        // Each container is checked first because after recreation the fragment manager restores
        // fragments itself, and adding again would put a second fragment in the same container.
        if(fm.findFragmentById(R.id.setting_container)==null) {
            SettingFragment settingFragment = SettingFragment.newInstance(mShowDarkDialog);
            fm.beginTransaction()
                    .add(R.id.setting_container,settingFragment)
                    .commit();
        }

        // Kept in a field so updateUI can reach the fragment, whether it was restored or newly
        // created.
        mInAppFragment =
                (InAppFragment) fm.findFragmentById(R.id.in_app_container);
        if(mInAppFragment==null) {
            mInAppFragment = InAppFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.in_app_container,mInAppFragment)
                    .commit();
        }

        // Created only when more than one language exists, matching the extra tab that fillTabs
        // adds.
        if(fm.findFragmentById(R.id.lang_select_container)==null && WorkLib.getDbWork().getLangList().size()>1) {
            LangSelectFragment langSelectFragment = LangSelectFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.lang_select_container,langSelectFragment)
                    .commit();
        }

        if(fm.findFragmentById(R.id.info_container)==null) {
            InfoFragment infoFragment = InfoFragment.newInstance();
            fm.beginTransaction()
                    .add(R.id.info_container,infoFragment)
                    .commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Drives both the tab count and every tab index calculation in this class.
     */
    private static boolean isMultiLang() {
        return WorkLib.getDbWork().getLangList().size()>1;
    }

    private void fillTabs(TabHost tabHost) {

        // Settings, in-app and info tabs are always added; the language tab makes a fourth.
        int tabCount = 3;

        if(isMultiLang()) {
            tabCount = 4;
            // Indicators are empty text because each icon is drawn as the background of the tab's
            // title view.
            TabHost.TabSpec spec = tabHost.newTabSpec(getString(R.string.languages_select));
            spec.setContent(R.id.lang_select_container);
            spec.setIndicator("");
            tabHost.addTab(spec);
        }

        TabHost.TabSpec spec2 = tabHost.newTabSpec(getString(R.string.settings));
        spec2.setContent(R.id.setting_container);
        spec2.setIndicator("");
        tabHost.addTab(spec2);

        TabHost.TabSpec spec3 = tabHost.newTabSpec(getString(R.string.in_app));
        spec3.setContent(R.id.in_app_container);
        spec3.setIndicator("");
        tabHost.addTab(spec3);

        TabHost.TabSpec spec4 = tabHost.newTabSpec(getString(R.string.about_program));
        spec4.setContent(R.id.info_container);
        spec4.setIndicator("");
        tabHost.addTab(spec4);

        // Widget height after layout, used below to size the icons.
        int height = tabHost.getTabWidget().getMeasuredHeight();

        for(int i=0;i<tabCount;i++) {
            TextView textView = ((TextView)tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title));
            // Без таба выбора языка индексы иконок сдвигаются на один
            int j = tabCount<4 ? i+1 : i;
            int icon = -1;
            // With three tabs, position 0 gives j = 1 and so the settings icon; with four tabs, j
            // equals i.
            switch(j) {
                case 0: icon = mDarkTheme?R.drawable.lang_select_dark:R.drawable.lang_select; break;
                case 1: icon = mDarkTheme?R.drawable.settings_dark:R.drawable.settings; break;
                case 2: icon = mDarkTheme?R.drawable.in_app_dark:R.drawable.in_app; break;
                case 3: icon = mDarkTheme?R.drawable.about_dark:R.drawable.about; break;
            }
            textView.setBackgroundResource(icon);
            // Icons are square at 90% of the widget height, e.g. a 100 px tall widget gives 90 by
            // 90 px.
            int iconSize = (int)(height*0.9);
            textView.setWidth(iconSize);
            textView.setHeight(iconSize);
        }

        // Applied only after the tabs exist, because the stored index refers to them.
        tabHost.setCurrentTab(mCurrentTabIndex);
    }

    /**
     * Forwards a refresh to the in-app fragment once addFragments has found or created it.
     */
    public void updateUI() {
        if(mInAppFragment!=null) {
            mInAppFragment.updateUI();
        }
    }

}
