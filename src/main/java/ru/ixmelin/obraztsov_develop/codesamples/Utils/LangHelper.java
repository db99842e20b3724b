/*
 * Fills a TabHost with one tab per selected language, in the order Settings.getLangOrder() gives.
 * Each tab's title view gets a drawable background chosen from the language name, a text color for
 * the theme, and a size derived from the tab bar's measured height. setCurrentTab then selects the
 * tab whose tag matches WorkLib.current_id_lang, or resets that shared value.
 * setColorForCurrentTab highlights the selected title and can be called again when the tab
 * changes.
 */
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
    /**
     * This is the base title text size, one less in landscape.
     */
    private static int mTextSize = 12;

    public static void fillLangsInTabBar(final TabHost tabHost, Context context) {
        List<LangType> langOrder = Settings.getLangOrder();
        List<Integer> selectedIds = Settings.getLangList();

        List<LangType> selectedLangs = new ArrayList<LangType>();
        // Tabs follow langOrder, not the order of selectedIds. The break keeps a language from
        // being added twice if its id repeats.
        for (LangType lang : langOrder)
            for (int selectedId : selectedIds)
                if (lang.id_lang == selectedId) {
                    selectedLangs.add(lang);
                    break;
                }

        // With nothing selected, the first language in the order is used, so langOrder must not be
        // empty.
        if (selectedLangs.size() == 0)
            selectedLangs.add(langOrder.get(0));

        // A single language needs no tab bar, so the bar is hidden.
        tabHost.getTabWidget().setVisibility(selectedLangs.size() == 1 ? View.GONE : View.VISIBLE);

        // The height is read from the previous layout pass before the tabs are cleared, and is 0
        // if the bar has not been measured yet.
        int height = tabHost.getTabWidget().getMeasuredHeight();
        tabHost.clearAllTabs();
        // All tabs share this one empty container as their content.
        LinearLayout ll = new LinearLayout(tabHost.getContext());
        ll.setId(R.id.tab_container);
        tabHost.getTabContentView().addView(ll);

        int index = 0;
        for (LangType lang : selectedLangs) {
            // Long names are shortened, e.g. "JavaScript" becomes "JS ES6".
            String name = lang.name.replace("Objective", "Obj").replace("JavaScript", "JS ES6");

            // The tag is the language id as text, which setCurrentTabByTag relies on.
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("" + lang.id_lang);
            tabSpec.setContent(ll.getId());
            tabSpec.setIndicator(name);
            tabHost.addTab(tabSpec);
            // The new tab is the child at index, because tabs are added in order from a cleared
            // host.
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(index).findViewById(android.R.id.title);

            // If the full name contains a space, only its first word, in lower case, picks the
            // image.
            int start = lang.name.indexOf(" ");
            if (start > 0) name = lang.name.substring(0, start).toLowerCase();

            // Examples of the drawable name: "C#" gives "csharp", "C++" gives "cplus",
            // "JavaScript" gives "java_script", and "Objective-C" gives "obj_c".
            String imageFile = name.toLowerCase().replace("#", "sharp")
                    .replace("++", "plus")
                    .replace("obj-c", "obj_c")
                    .replace("js es6", "java_script")
                    .replace("golang", "go");

            if (Settings.getDarkTheme())
                imageFile += "_dark";

            // getIdentifier returns 0 when no drawable has that name, and a background resource of
            // 0 removes the background.
            int resId_tab = context.getResources().getIdentifier(imageFile, "drawable", context.getPackageName());
            tv.setBackgroundResource(resId_tab);

            tv.setTextColor(ContextCompat.getColor(context, Settings.getDarkTheme() ? R.color.colorWhite : R.color.colorBlack));

            // The title width is 74% of the bar height measured above.
            tv.setWidth((int) (height * 0.74));

            updateTextView(tv, tabHost, context);

            index++;
        }

        setCurrentTab(tabHost);
    }

    /**
     * Selects the tab tagged with current_id_lang. With no match the first tab is selected and
     * current_id_lang is reset.
     */
    public static void setCurrentTab(final TabHost tabHost) {
        List<Integer> newLangList = Settings.getLangList();
        for (int i = 0; i < newLangList.size(); i++) {
            // The Integer from the list is unboxed, so ids are compared by value.
            if (newLangList.get(i) == WorkLib.current_id_lang) {
                tabHost.setCurrentTabByTag("" + WorkLib.current_id_lang);
                return;
            }
        }

        tabHost.setCurrentTab(0);
        // In Universal mode the first selected id becomes current, so the list needs at least one
        // entry there; other modes use WorkLib.getIdLang().
        if (WorkLib.getProgramType() == ProgramTypes.Universal)
            WorkLib.current_id_lang = newLangList.get(0);
        else
            WorkLib.current_id_lang = WorkLib.getIdLang();
    }

    /**
     * This overrides the title colors that fillLangsInTabBar set, so it is meant to run after the
     * tabs exist.
     */
    public static void setColorForCurrentTab(Context context, TabHost tabHost) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            if (tabHost.getCurrentTab() == i) {
                tv.setTextColor(ContextCompat.getColor(context, R.color.colorPrimaryDark));
                tv.setTypeface(null, Typeface.BOLD);
            } else {
                tv.setTextColor(ContextCompat.getColor(context, android.R.color.black));
                tv.setTypeface(null, Typeface.NORMAL);
            }
        }
    }

    public static void updateTextView(TextView textView, TabHost tabHost, Context context) {
        float d = context.getResources().getDisplayMetrics().density;

        int height = tabHost.getTabWidget().getMeasuredHeight();
        // koeff is the bottom gap in dp: 8 in portrait, 5.5 on a landscape phone and 8.5 on a
        // landscape tablet.
        double koeff = 8;

        // The screen flags are read from WorkLib.CurrentContext, not the context argument, so that
        // field must be set.
        boolean land = WorkLib.CurrentContext.getResources().getBoolean(R.bool.is_land);
        boolean tablet = WorkLib.CurrentContext.getResources().getBoolean(R.bool.is_tablet);
        if (land) koeff -= 2.5;
        if (land && tablet) koeff += 3;
        int textSize = mTextSize;
        if (land) textSize--;

        // The top padding pushes the title down. For example, a height of 120 px, a text height of
        // 30 and a density of 2 in portrait give 120 - 30 - 16 = 74.
        int padding = (int) ((height - WorkLib.getTextHeight(textSize) - koeff * d));
        textView.setPadding(0, padding, 0, 0);
        textView.setAllCaps(false);

        // The title height is 85% of the bar height.
        textView.setHeight((int) (height * 0.85));
        textView.setTextSize(textSize);
        textView.setTypeface(null, Typeface.NORMAL);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }
}
