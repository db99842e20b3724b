package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LangType;
import ru.ixmelin.obraztsov_develop.codesamples.R;

public class LangHelper {
    private static int mTextSize = 12;

    /**
     * Tabs follow getLangOrder(), keeping only ids found in getLangList(). If none match, the
     * first language is used, and a single tab hides the tab bar.
     */
    public static void fillLangsInTabBar(final TabHost mTabHost, Context context) {
        List<LangType> mLangList = Settings.getLangOrder();
        List<Integer> optimalList = Settings.getLangList();

        List<LangType> optimalLangOrder = new ArrayList<LangType>();
        for (LangType lang : mLangList)
            for (int newLang : optimalList)
                if (lang.id_lang == newLang) {
                    optimalLangOrder.add(lang);
                    break;
                }

        if (optimalLangOrder.size() == 0)
            optimalLangOrder.add(mLangList.get(0));

        mTabHost.getTabWidget().setVisibility(optimalLangOrder.size() == 1 ? View.GONE : View.VISIBLE);

        // Read before clearAllTabs; each tab is then made 74% of this height wide.
        int height = mTabHost.getTabWidget().getMeasuredHeight();
        mTabHost.clearAllTabs();
        // All tabs share this one empty layout as content, addressed by R.id.tab_container.
        LinearLayout ll = new LinearLayout(mTabHost.getContext());
        ll.setId(R.id.tab_container);
        mTabHost.getTabContentView().addView(ll);

        int index = 0;
        for (LangType lang : optimalLangOrder) {
            String name = lang.name.replace("Objective", "Obj").replace("JavaScript", "JS ES6");

            TabHost.TabSpec tabSpec = mTabHost.newTabSpec("" + lang.id_lang);
            tabSpec.setContent(ll.getId());
            tabSpec.setIndicator(name);
            mTabHost.addTab(tabSpec);
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);

            // The icon name comes from the first word of the full name, or from the shortened name
            // when there is no space. "JavaScript" gives the label "JS ES6" and the drawable
            // "java_script", or "java_script_dark".
            int start = lang.name.indexOf(" ");
            if (start > 0) name = lang.name.substring(0, start).toLowerCase();

            String imageFile = name.toLowerCase().replace("#", "sharp")
                    .replace("++", "plus")
                    .replace("obj-c", "obj_c")
                    .replace("js es6", "java_script")
                    .replace("golang", "go");

            if (Settings.getDarkTheme())
                imageFile += "_dark";

            // For a missing drawable getIdentifier returns 0, which clears the background.
            int resId_tab = context.getResources().getIdentifier(imageFile, "drawable", context.getPackageName());
            tv.setBackgroundResource(resId_tab);

            tv.setTextColor(ContextCompat.getColor(context, Settings.getDarkTheme() ? R.color.colorWhite : R.color.colorBlack));

            tv.setWidth((int) (height * 0.74));

            updateTextView(tv, mTabHost, context);

            index++;
        }

        setCurrentTab(mTabHost);
    }

    /**
     * Selects the tab tagged with current_id_lang. With no match the first tab is selected and
     * current_id_lang is reset.
     */
    public static void setCurrentTab(final TabHost mTabHost) {
        List<Integer> newLangList = Settings.getLangList();
        for (int i = 0; i < newLangList.size(); i++) {
            if (newLangList.get(i) == WorkLib.current_id_lang) {
                mTabHost.setCurrentTabByTag("" + WorkLib.current_id_lang);
                return;
            }
        }

        mTabHost.setCurrentTab(0);
        if (WorkLib.getProgramType() == ProgramTypes.Universal)
            WorkLib.current_id_lang = newLangList.get(0);
        else
            WorkLib.current_id_lang = WorkLib.getIdLang();
    }

    public static void setColorForCurrentTab(Context context, TabHost mTabHost) {
        for (int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (mTabHost.getCurrentTab() == i) {
                tv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                tv.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    public static void updateTextView(TextView mTextView, TabHost mTabHost, Context context) {
        // Top padding is height minus text height minus koeff dp, with koeff 8 in portrait, 5.5 in
        // landscape and 8.5 on a landscape tablet. E.g. height 120, text height 30 and density 2
        // in portrait give 120 - 30 - 16 = 74.
        float d = context.getResources().getDisplayMetrics().density;

        int height = mTabHost.getTabWidget().getMeasuredHeight();
        double koeff = 8;

        boolean land = WorkLib.CurrentContext.getResources().getBoolean(R.bool.is_land);
        boolean tablet = WorkLib.CurrentContext.getResources().getBoolean(R.bool.is_tablet);
        if (land) koeff -= 2.5;
        if (land && tablet) koeff += 3;
        int textSize = mTextSize;
        if (land) textSize--;

        int padding = (int) ((height - WorkLib.getTextHeight(textSize) - koeff * d));
        mTextView.setPadding(0, padding, 0, 0);
        mTextView.setAllCaps(false);

        mTextView.setHeight((int) (height * 0.85));
        mTextView.setTextSize(textSize);
        mTextView.setTypeface(null, Typeface.NORMAL);
        mTextView.setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
