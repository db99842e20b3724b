/*
 * Stores user preferences, trial counters and stored dates in one private SharedPreferences file.
 * The file is opened lazily through WorkLib.CurrentContext, so that context must be set before any
 * getter or setter runs. Getters read a key with a fallback default. Setters write through an
 * editor and commit synchronously, and a few then ask SettingBackup for a backup. Locale handling
 * falls back from the stored code to the database's locale list and the system default, then
 * applies the result to resources and to WorkLib flags. Language lists are kept as comma-separated
 * id strings, and dates as formatted strings that are created on their first read.
 */
package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LangType;
import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LocaleInfo;

public class Settings {

    public static int fontSize = 12;
    public static String fontName = "monospace";
    public static char spaceChar = (char)8;
    /**
     * Bounds used by setTextZoom to clamp any requested zoom percentage.
     */
    public static int maxTextZoom = 300;
    public static int minTextZoom = 30;
    /**
     * Starting value for every trial counter (per-language, topic and copy-code) when its key has
     * never been written.
     */
    public static int maxTryCount = 2;
    /**
     * Number of minutes after the first start during which topics can be opened without using up
     * the topic counter.
     */
    public static int tryMinutes = 2;

    public static String prefName = "UserInfo";
    private static String langListKey = "langListKey";
    private static String langOrderKey = "langOrderKey";
    private static String lastUpdateKey = "lastUpdateKey";
    private static String textZoomKey = "textScale";
    private static String localKey = "localKey";
    private static String darkThemeKey = "darkThemeKey";
    private static String darkThemeStartCountKey = "darkThemeStartCountKey";
    private static String firstDarkKey = "firstDarkKey";
    private static String inAppKeyStrings = "inAppKeyStrings";
    private static String topicTryKey = "topicTryKey";
    private static String firstStartKey = "firstStartKey";
    private static String reviweTimeKey = "reviweTimeKey";
    private static String isReviewOkKey = "isReviewOkKey";
    private static String copyCodeKey = "copyCodeKey";
    private static String newLineKey = "newLineKey";
    private static String showBackBotton = "showBackBotton";

    /**
     * Shared by getDate and writeDate, so every date written through writeDate is read back with
     * the same pattern; it is a 12-hour clock with an am/pm marker.
     */
    static String dateFormat = "dd.MM.yyyy hh:mm a";

    /**
     * Cached preferences instance; it stays null until the first getSettings call opens the file.
     */
    private static SharedPreferences mSettings = null;

    private static SharedPreferences getSettings() {
        if (mSettings == null) {
            mSettings = WorkLib.CurrentContext.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        }
        return mSettings;
    }

    /**
     * Uses its own "yyyy-MM-dd HH:mm" pattern, not dateFormat. If the value is missing or
     * unparseable, this returns the current moment minus five days and writes nothing back.
     * Example: with no stored value on the 10th at 14:30, it returns the 5th at 14:30.
     */
    public static Date getLastUpdateTime() {
        String dt = getSettings().getString(lastUpdateKey, "");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        try {
            return sdf.parse(dt);
        } catch (ParseException ex) {
            Date date = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, -5);

            return cal.getTime();
        }
    }

    /**
     * Builds the path by appending "/files/" to the application's data directory, so the result
     * always ends with a slash.
     */
    public static String getFilePath() {
        return WorkLib.CurrentContext.getApplicationInfo().dataDir + "/files/";
    }

    /**
     * Writes with the same minute-precision pattern that getLastUpdateTime parses, so seconds are
     * dropped on the round trip.
     */
    public static void setLastUpdateTime(Date dt) {
        SharedPreferences.Editor ed = getSettings().edit();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        ed.putString(lastUpdateKey, sdf.format(dt));
        ed.commit();
    }

    public static int getTextZoom() {
        // 100 is returned when no zoom has been saved yet.
        return getSettings().getInt(textZoomKey, 100);
    }

    public static void setTextZoom(int textZoom) {
        SharedPreferences.Editor ed = getSettings().edit();
        // Clamps into [minTextZoom, maxTextZoom]: 500 is stored as 300, 10 as 30, and 120
        // unchanged.
        int zoom = Math.min(maxTextZoom, textZoom);
        zoom = Math.max(minTextZoom, zoom);
        ed.putInt(textZoomKey, zoom);
        ed.commit();
        SettingBackup.requestBackup();
    }

    /**
     * Returns the stored locale code if the database still lists it. If the database holds exactly
     * one locale, that code is returned without saving or applying it. Otherwise the system
     * default is used, cut to two letters, with "en" when the database lacks it. Example: nothing
     * stored, database has "ru" and "en", system default "de_DE": "de" is not found, so "en" is
     * saved and applied.
     */
    public static String getLocal() {
        String local = getSettings().getString(localKey, "");

        if (local.length() == 0 || !isLocalExists(local)) {
            List<LocaleInfo> locals = WorkLib.getDbWork().getLocals();
            if (locals.size() == 1) {
                return locals.get(0).local;
            }

            // Locale.toString gives forms like "ru_RU", and keeping the first two characters
            // yields "ru".
            local = Locale.getDefault().toString();
            if (local.length() > 2) {
                local = local.substring(0, 2);
            }

            if (!isLocalExists(local)) {
                local = "en";
            }

            setLocal(local);
        }

        // Runs on every call, so reading the locale also resets the resource configuration and
        // WorkLib.local_ready.
        updateLocale(local);

        return local;
    }

    /**
     * Linear search over the database's locales by exact code; returns null when nothing matches.
     */
    static LocaleInfo getLocal(String local) {
        for(LocaleInfo l: WorkLib.getDbWork().getLocals()) {
            if (l.local.equals(local)) {
                return l;
            }
        }

        return null;
    }

    static boolean isLocalExists(String local) {
        return getLocal(local) != null;
    }

    /**
     * The locale is applied to resources before the code is persisted.
     */
    public static void setLocal(String local) {
        updateLocale(local);

        SharedPreferences.Editor ed = getSettings().edit();
        ed.putString(localKey, local);
        ed.commit();
    }

    /**
     * Builds a Locale from the bare code, sets it on the current resource configuration, and also
     * makes it the JVM default. setLocale is used from API 17, and the locale field below that.
     */
    private static void updateLocale(String local) {
        Locale locale = new Locale(local);
        Configuration conf = WorkLib.CurrentContext.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }

        Locale.setDefault(locale);

        LocaleInfo l = Settings.getLocal(local);

        WorkLib.CurrentContext.getResources().updateConfiguration(conf, WorkLib.CurrentContext.getResources().getDisplayMetrics());

        // The isReady flag of the matching DB locale is copied here; a locale the DB lacks is not ready.
        // setNeedUpdateInApp makes the next getInApp call build a fresh InAppPurchase.
        WorkLib.local_ready = l != null && l.isReady;
        WorkLib.setNeedUpdateInApp();
    }

    public static String getInAppList() {
        return getSettings().getString(inAppKeyStrings, "");
    }

    /**
     * Stores the product's MD5 id rather than the raw id, appended with no separator; the contains
     * check keeps a second purchase of the same product from adding it twice. Example: list "abc"
     * plus id "def" becomes "abcdef".
     */
    public static void addInApp(String id) {
        String list = getInAppList();
        id = WorkLib.getInApp().getProduct(id).getIdMd5();
        if (!list.contains(id)) {
            list+=id;
            setInAppListKey(list);
        }
    }

    private static void setInAppListKey(String list) {
        SharedPreferences.Editor ed = getSettings().edit();
        ed.putString(inAppKeyStrings, list);
        ed.commit();
    }

    /**
     * A non-empty stored string is parsed into integers, so "2,6,3" gives [2, 6, 3];
     * Integer.parseInt throws on any non-numeric piece. An empty stored string makes the list
     * rebuild from the database and be saved back.
     */
    public static List<Integer> getLangList() {
        List<Integer> langList = new ArrayList<Integer>();
        String list = getLangListStr();

        if (list.isEmpty()) {
            boolean isTablet = WorkLib.isTablet();
            for (LangType curLang:WorkLib.getDbWork().getLangList()) {
                // Id 4 is skipped, and phones keep only the first five database languages while
                // tablets keep all the rest.
                if (curLang.id_lang != 4 && (isTablet || langList.size() < 5)) {
                    langList.add(curLang.id_lang);
                }
            }
            setLangList(langList);
        } else {
            String[] langStrings = list.split(",");
            for (String curLang:langStrings) {
                langList.add(Integer.parseInt(curLang));
            }
        }
        return langList;
    }

    /**
     * The fallback applies only when the key is absent. Tablets get the five phone ids plus 1 and
     * 4.
     */
    public static String getLangListStr() {
        String defValue = "";
        if (WorkLib.isTablet()) {
            defValue = "2,6,3,5,7" + ",1,4";
        } else {
            defValue = "2,6,3,5,7";
        }
        return getSettings().getString(langListKey, defValue);
    }

    /**
     * Joins ids with commas; an empty list stores "", which makes the next getLangList rebuild the
     * list from the database.
     */
    public static void setLangList(List<Integer> langList) {
        String list = "";
        for (Integer curLang:langList) {
            list += list == "" ? "" : ",";
            list += curLang;
        }

        SharedPreferences.Editor ed = getSettings().edit();
        ed.putString(langListKey, list);
        ed.commit();
    }

    public static Boolean getDarkTheme() {
        return getSettings().getBoolean(darkThemeKey, false);
    }

    public static void setDarkTheme(Boolean enabled) {

        SharedPreferences.Editor ed = getSettings().edit();
        ed.putBoolean(darkThemeKey, enabled);
        ed.commit();
    }

    public static int getDarkThemeStartCount() {
        return getSettings().getInt(darkThemeStartCountKey, 0);
    }

    public static void incDarkThemeStartCount() {
        // Reads, adds one and writes back as separate steps.
        int count = getDarkThemeStartCount();

        count++;

        SharedPreferences.Editor ed = getSettings().edit();
        ed.putInt(darkThemeStartCountKey, count);
        ed.commit();
    }

    /**
     * Returns true within 60 whole minutes of the first dark-theme time (diff < 61, truncated
     * minutes), before any counted start, or once the full version is bought. The first call to
     * getFirstDarkTime records the current moment, so the diff starts at 0.
     */
    public static boolean canShowDarkTheme() {
        long diff = getDateDiff(getFirstDarkTime(), new Date(), TimeUnit.MINUTES);
        int count = getDarkThemeStartCount();

        boolean isDarkPurchased = WorkLib.getInApp().pFullVersion.isBought();

        return diff < 61 || count == 0 || isDarkPurchased ;
    }

    public static Date getFirstDarkTime() {
        return getDate(firstDarkKey);
    }

    /**
     * Builds the language order from the stored ids, skipping ids the database no longer has, then
     * appends database languages not yet listed. Example: stored "6,2" and database ids 2, 6, 9
     * give [6, 2, 9], and "6,2,9" is saved.
     */
    public static List<LangType> getLangOrder(){
        List<LangType> orderList = new ArrayList<LangType>();
        List<LangType> langList = WorkLib.getDbWork().getLangList();

        // The fallback applies only when the key is absent; an explicitly stored "" takes the
        // branch below.
        String list = getSettings().getString(langOrderKey, "2,6,3,5,7,1,4");
        if (list.isEmpty()) {
            // The database's own list instance is returned, in database order.
            orderList = langList;
            setLangOrder(orderList);
        } else {
            String[] orderStrings = list.split(",");
            for (String curOrder:orderStrings) {
                int orderLang = Integer.parseInt(curOrder);
                for (LangType curLang:langList) {
                    if (curLang.id_lang == orderLang) {
                        orderList.add(curLang);
                        break;
                    }
                }
            }

            // languages missing from the stored order are appended at the end
            for (LangType curLang:langList) {
                boolean exists = false;
                for (LangType curOrder:orderList) {
                    if (curLang.id_lang == curOrder.id_lang) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    orderList.add(curLang);
                    // Saves after each appended language, so the stored order includes every newly
                    // seen id.
                    setLangOrder(orderList);
                }
            }
        }

        return orderList;
    }

    public static void setLangOrder(List<LangType> langList){
        String list = "";
        for (LangType curLang:langList) {
            list += list == "" ? "" : ",";
            list += curLang.id_lang;
        }

        SharedPreferences.Editor ed = getSettings().edit();
        ed.putString(langOrderKey, list);
        ed.commit();
    }

    /**
     * True once at least tryMinutes whole minutes have passed since the first start time.
     */
    private static boolean isTimeToAsk() {
        long diff = getDateDiff(getFirstStartTime(), new Date(), TimeUnit.MINUTES);

        return diff >= tryMinutes;
    }

    public static boolean canTryLang(int idLang) {
        // Returns true for any id; the parameter is not read.
        return true;
    }

    /**
     * TimeUnit.convert truncates toward zero, so 90 seconds is 1 minute; the result is negative if
     * date2 is before date1.
     */
    private static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    public static int tryLangCount(int codeLang) {
        // Each language has its own counter under a key built from its id, such as "lang_5".
        String countName = "lang_" + codeLang;
        return getSettings().getInt(countName, maxTryCount);
    }

    /**
     * Lowers the counter only when a database language with this id reports needBought; an unknown
     * id leaves it unchanged.
     */
    public static void decTryLangIfReady(int codeLang) {
        List<LangType> langList = WorkLib.getDbWork().getLangList();
        for (LangType curLang : langList) {
            if (curLang.id_lang == codeLang) {
                if (curLang.needBought()) {
                    decTryLang(codeLang);
                }
            }
        }
    }

    public static void decTryLang(int codeLang) {
        String countName = "lang_" + codeLang;
        // With no stored value the first decrement starts from maxTryCount, so it stores 1.
        int count = getSettings().getInt(countName, maxTryCount);
        count--;

        SharedPreferences.Editor ed = getSettings().edit();
        ed.putInt(countName, count);
        ed.commit();
        SettingBackup.requestBackup();
    }

    /**
     * Topics are open during the first tryMinutes after the first start, and afterwards only while
     * the counter stays above zero. Example: ten minutes in, with a count of 0, this returns
     * false.
     */
    public static boolean canTryTopic() {
        return !isTimeToAsk() || tryTopicCount() > 0;
    }

    public static int tryTopicCount() {
        return getSettings().getInt(topicTryKey, maxTryCount);
    }

    public static void decTryTopic() {
        int count = tryTopicCount();
        count--;

        SharedPreferences.Editor ed = getSettings().edit();
        ed.putInt(topicTryKey, count);
        ed.commit();
        SettingBackup.requestBackup();
    }

    public static void resetTryTopic() {
        SharedPreferences.Editor ed = getSettings().edit();
        // Sets the counter to twice the default (4); unlike decTryTopic, this does not request a
        // backup.
        ed.putInt(topicTryKey, maxTryCount*2);
        ed.commit();
    }

    /**
     * With the default of 2, two decCopyCode calls make this return false.
     */
    public static boolean canCopyCode() {
        return tryCopyCodeCount() > 0;
    }

    private static int tryCopyCodeCount() {
        return getSettings().getInt(copyCodeKey, maxTryCount);
    }

    public static void decCopyCode() {
        int count = getSettings().getInt(copyCodeKey, maxTryCount);
        count--;

        SharedPreferences.Editor ed = getSettings().edit();
        ed.putInt(copyCodeKey, count);
        ed.commit();
    }

    /**
     * The first read stores the current moment, so the first start time is fixed by whichever
     * caller asks first.
     */
    public static Date getFirstStartTime() {
        return getDate(firstStartKey);
    }

    public static Date getLastAskReview() {
        return getDate(reviweTimeKey);
    }

    public static void setLastAskReview() {
        writeCurrentDate(reviweTimeKey);
    }

    /**
     * Stores the current time one calendar day ahead, putting the saved review time in the future.
     */
    public static void setLastAskReviewPlus1() {
        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, 1);

        Date newDate = cal.getTime();

        writeDate(reviweTimeKey, newDate);
    }

    public static boolean getIsReviewOk() {
        return getSettings().getBoolean(isReviewOkKey, false);
    }

    public static void setIsReviewOk() {
        // Only ever sets true; nothing here resets it.
        SharedPreferences.Editor ed = getSettings().edit();
        ed.putBoolean(isReviewOkKey, true);
        ed.commit();
    }

    public static boolean getNeedNewLine() {
        return getSettings().getBoolean(newLineKey, false);
    }

    public static void setNeedNewLine(boolean need) {
        SharedPreferences.Editor ed = getSettings().edit();
        ed.putBoolean(newLineKey, need);
        ed.commit();
    }

    public static boolean getShowBackBotton() {
        return getSettings().getBoolean(showBackBotton, false);
    }

    public static void setShowBackBotton(boolean value) {
        SharedPreferences.Editor ed = getSettings().edit();
        ed.putBoolean(showBackBotton, value);
        ed.commit();
    }

    public static String getDeviceId() {
        // Reads the platform's ANDROID_ID secure setting for this device.
        return android.provider.Settings.Secure.getString(WorkLib.CurrentContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns the versionName of this app's own package.
     */
    public static String getVersion() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = WorkLib.CurrentContext.getPackageManager().
                    getPackageInfo(WorkLib.CurrentContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return packageInfo.versionName;
    }

    /**
     * Parses the stored value with dateFormat. If the value is missing or unparseable, the current
     * moment is written under the key and returned, so later reads return that same moment.
     */
    private static Date getDate(String key) {
        String dt = getSettings().getString(key, "");
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        try {
            return sdf.parse(dt);
        } catch (ParseException ex) {
            Date date = new Date();
            writeCurrentDate(key);
            return date;
        }
    }

    private static void writeCurrentDate(String key) {
        writeDate(key, new Date());
    }

    private static void writeDate(String key, Date date) {
        SharedPreferences.Editor ed = getSettings().edit();

        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        ed.putString(key, sdf.format(date));
        ed.commit();
    }
}
