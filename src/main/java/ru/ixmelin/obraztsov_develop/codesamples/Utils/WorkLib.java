/*
 * Holds app-wide static state: the Context used by Settings and the UI helpers, the active
 * database wrapper, the purchase helper, and the current language, topic and locale values. The
 * program type and free flag come from a fixed package string, are cached on first use, and then
 * drive getSuffics and getIdLang. DbWork and InAppPurchase are created lazily. updateDbWork
 * switches to an update database only when that database is valid and newer. setNeedUpdateInApp
 * forces the next getInApp call to rebuild the purchase helper. Every helper that touches
 * resources, dialogs or the database needs CurrentContext assigned first.
 */
package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LocaleInfo;
import ru.ixmelin.obraztsov_develop.codesamples.R;
import ru.ixmelin.obraztsov_develop.codesamples.SqLite.DbWork;
import ru.ixmelin.obraztsov_develop.codesamples.UpdateDB.UpdateDB;

public class WorkLib {
    public static int current_id_lang = -1;
    public static int current_id_topic = 0;
    public static int current_html_id_topic = 0;
    /**
     * Written by Settings.updateLocale from the isReady flag of the matching database locale.
     */
    public static Boolean local_ready = true;
    /**
     * Set when the class is loaded, not when the app's first screen opens.
     */
    public static Date startTime = new Date();
    /**
     * "-" marks that the locale has not been read yet; getCurrentLocal replaces it on first use.
     */
    public static String current_local = "-";

    private static DbWork mDbWork;
    private static InAppPurchase mInApp;

    /**
     * None means not computed yet; the getters below fill these in once and then return the cached
     * value.
     */
    private static ProgramTypes _programType = ProgramTypes.None;
    private static ProgramFree _programFree = ProgramFree.None;

    /**
     * The fixed string contains "1c", so the first branch is taken and the result is _1C on every
     * run. Later branches check "javascript" before "java" and "sqlen" before "sql" because each
     * shorter name is a substring of the longer one.
     */
    public static ProgramTypes getProgramType() {
        if (_programType != ProgramTypes.None) {
            return _programType;
        }

        String packageName = "ru.ixmelin.demo_develop.codesamples1C";
        if (packageName.toLowerCase().contains("1c")) {
            _programType = ProgramTypes._1C;
        } else if (packageName.toLowerCase().contains("javascript")) {
            _programType = ProgramTypes.JavaScript;
        } else if (packageName.toLowerCase().contains("java")) {
            _programType = ProgramTypes.Java;
        } else if (packageName.toLowerCase().contains("swift")) {
            _programType = ProgramTypes.Swift;
        } else if (packageName.toLowerCase().contains("cplus")) {
            _programType = ProgramTypes.CPlus;
        } else if (packageName.toLowerCase().contains("csharp")) {
            _programType = ProgramTypes.CSharp;
        } else if (packageName.toLowerCase().contains("python")) {
            _programType = ProgramTypes.Python;
        } else if (packageName.toLowerCase().contains("golang")) {
            _programType = ProgramTypes.Golang;
        } else if (packageName.toLowerCase().contains("kotlin")) {
            _programType = ProgramTypes.Kotlin;
        } else if (packageName.toLowerCase().contains("sqlen")) {
            _programType = ProgramTypes.SqlEN;
        } else if (packageName.toLowerCase().contains("sql")) {
            _programType = ProgramTypes.SQL;
        } else {
            _programType = ProgramTypes.Universal;
        }

        return _programType;
    }

    public static boolean isSqlType(){
        return getProgramType() == ProgramTypes.SQL || getProgramType() == ProgramTypes.SqlEN;
    }

    /**
     * The same fixed string contains no "free", so this resolves to No.
     */
    public static ProgramFree getProgramFree() {
        if (_programFree != ProgramFree.None) {
            return _programFree;
        }

        String packageName = "ru.ixmelin.demo_develop.codesamples1C";
        if (packageName.toLowerCase().contains("free")) {
            _programFree = ProgramFree.Yes;
        } else {
            _programFree = ProgramFree.No;
        }

        return _programFree;
    }

    public static Boolean isTablet() {
            // The value comes from the is_tablet boolean resource, which resource qualifiers can
            // vary by device configuration.
            return CurrentContext.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Must be assigned before getDbWork, Settings or any dialog helper is used; while it is null,
     * updateDbWork returns early and getDbWork returns null.
     */
    public static Context CurrentContext;

    /**
     * Maps the program type to a name suffix and adds "_free" for free builds. With _1C and not
     * free the result is "_1c"; Universal or None gives "" (or "_free").
     */
    public static String getSuffics() {
        String suffics = "";
        switch (getProgramType()) {
            case _1C:
                suffics = "_1c";
                break;
            case CPlus:
                suffics = "_cplus";
                break;
            case Java:
                suffics = "_java";
                break;
            case JavaScript:
                suffics = "_javascript";
                break;
            case Python:
                suffics = "_python";
                break;
            case Swift:
                suffics = "_swift";
                break;
            case CSharp:
                suffics = "_csharp";
                break;
            case Golang:
                suffics = "_golang";
                break;
            case Kotlin:
                suffics = "_kotlin";
                break;
            case SQL:
                suffics = "_sql";
                break;
            case SqlEN:
                suffics = "_sqlen";
                break;
            case Universal:
                break;
            case None:
                break;
            default:
                break;
        }

        if (getProgramFree() == ProgramFree.Yes) {
            suffics += "_free";
        }

        return suffics;
    }

    /**
     * Types without a case here, such as Universal and None, keep -1; Swift, SQL and SqlEN share
     * id 1 with _1C.
     */
    public static int getIdLang() {
        int idLang = -1;
        switch (getProgramType()) {
            case _1C:
                idLang = 1;
                break;
            case CPlus:
                idLang = 5;
                break;
            case Java:
                idLang = 2;
                break;
            case JavaScript:
                idLang = 7;
                break;
            case Python:
                idLang = 6;
                break;
            case CSharp:
                idLang = 3;
                break;
            case Golang:
                idLang = 8;
                break;
            case Kotlin:
                idLang = 9;
                break;
            case Swift:
                idLang = 1;
                break;
            case SQL:
                idLang = 1;
                break;
            case SqlEN:
                idLang = 1;
                break;
        }
        return idLang;
    }

    public static DbWork getDbWork()
    {
        if (mDbWork == null) {
            updateDbWork();
        }

        return mDbWork;
    }

    private static boolean mNeedUpdateInApp = false;

    public static void setNeedUpdateInApp() {
        mNeedUpdateInApp = true;
    }

    /**
     * Builds a new helper when none exists, when its helper reports null, or after
     * setNeedUpdateInApp; the flag is cleared so only one rebuild happens per request.
     */
    public static InAppPurchase getInApp(){
        if (mInApp == null || mInApp.IsHelperNull() || mNeedUpdateInApp) {
            mInApp = new InAppPurchase();
            mNeedUpdateInApp = false;
        }

        return mInApp;
    }

    /**
     * Matches the current locale code against the database's locales; returns null when the
     * database has no such code.
     */
    public static LocaleInfo getCurrentLocalInfo()
    {
        String local = getCurrentLocal();
        LocaleInfo res = null;
        for (LocaleInfo li:getDbWork().getLocals()) {
            if (li.local.equals(local)) {
                res = li;
                break;
            }
        }
        return res;
    }

    private static String getCurrentLocal()
    {
        // Reads Settings.getLocal only while the field still holds its initial "-", so a later
        // Settings.setLocal is not seen here unless the field is changed.
        if (current_local == "-") {
            current_local = Settings.getLocal();
        }

        return current_local;
    }

    /**
     * Always opens the base database first. An update database replaces it only if isCorrect
     * passes and its version is strictly higher; on an equal version the base database stays
     * active.
     */
    public static void updateDbWork() {

        if (CurrentContext == null) return;

        mDbWork = new DbWork(CurrentContext, UpdateDB.dbFileName);

        if (!UpdateDB.updateExists(CurrentContext)) return;

        DbWork newDbWork = new DbWork(CurrentContext, UpdateDB.getUpdateDbFileName());

        if (newDbWork.isCorrect()) {
            if (newDbWork.getDbVersion() > mDbWork.getDbVersion()) {
                mDbWork = newDbWork;
            }
        }
    }

    public static void showMessage(String title, String message) {
        showMessage(title, message, null);
    }

    /**
     * A null listener leaves the OK button simply dismissing the dialog.
     */
    public static void showMessage(String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(WorkLib.CurrentContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }

    public static void showDialog(String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        WorkLib.getDialogBuilder(title, message, yesListener, noListener).show();
    }

    public static void showDialog(String title, String message, String neutralText, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, DialogInterface.OnClickListener neutralListener) {
        WorkLib.getDialogBuilder(title, message, yesListener, noListener)
                .setNeutralButton(neutralText, neutralListener)
                .show();
    }

    /**
     * Same as the six-argument variant, plus a listener run when the dialog is cancelled rather
     * than answered with a button.
     */
    public static void showDialog(String title, String message, String neutralText, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, DialogInterface.OnClickListener neutralListener, DialogInterface.OnCancelListener cancelListener) {
        WorkLib.getDialogBuilder(title, message, yesListener, noListener, cancelListener)
                .setNeutralButton(neutralText, neutralListener)
                .show();
    }

    /**
     * Shared builder for the yes/no dialogs; callers add a neutral button or call show themselves.
     */
    private static AlertDialog.Builder getDialogBuilder(String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener) {
        return new AlertDialog.Builder(CurrentContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, noListener);
    }

    private static AlertDialog.Builder getDialogBuilder(String title, String message, DialogInterface.OnClickListener yesListener, DialogInterface.OnClickListener noListener, DialogInterface.OnCancelListener cancelListener) {
        return new AlertDialog.Builder(CurrentContext)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yesListener)
                .setNegativeButton(android.R.string.no, noListener)
                .setOnCancelListener(cancelListener);
    }

    public static String getString(@StringRes int resId) {
        return CurrentContext.getString(resId);
    }

    /**
     * Measures an unattached TextView holding "Hg", which covers a tall capital and a descender,
     * at fontSize in sp. The width is capped at the screen width and the height is left unbounded,
     * so the result is the single-line height in pixels.
     */
    public static int getTextHeight(int fontSize) {
        TextView tv=new TextView(WorkLib.CurrentContext);
        tv.setText("Hg");
        tv.setTextSize(fontSize);
        tv.measure(
                View.MeasureSpec.makeMeasureSpec(WorkLib.getScreenWidth(),
                        View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0,
                        View.MeasureSpec.UNSPECIFIED));
        return tv.getMeasuredHeight();
    }

    private static int getScreenWidth() {
        Display display = ((WindowManager)WorkLib.CurrentContext.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        Point dispSize = new Point();
        display.getSize(dispSize);
        // Width in pixels of the default display, as reported through WindowManager.
        return dispSize.x;
    }

    /**
     * Truncates toward zero in the requested unit, as in Settings; for example, 119 seconds in
     * MINUTES gives 1.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }
}
