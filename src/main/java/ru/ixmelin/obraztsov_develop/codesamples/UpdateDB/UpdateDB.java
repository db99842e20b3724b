/*
 * Holds the update file names, the download URL for each program type and the shared inUpdate
 * flag, and starts the update. checkForUpdate starts one only when none is running, and only when
 * the user asked or at least two whole days have passed since the last recorded check. startUpdate
 * sets the flag, records the time, and launches a DownloadTask for the version file into the
 * database directory; that task finishes the update and clears the flag. updateExists reports
 * whether an unpacked update database is present.
 */
package ru.ixmelin.obraztsov_develop.codesamples.UpdateDB;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.ixmelin.obraztsov_develop.codesamples.SqLite.DataBaseHelper;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.ProgramTypes;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class UpdateDB {
    public static String dbFileName = "data.sqlite";
    public static String dbZipFileName = "data.zip";
    public static String updatePrefix = "update_";
    public static String versionFileName = "version.txt";
    public static boolean inUpdate = false;

    /**
     * Types with no entry fall back to Universal in the getters; SqlEN shares the SQL URLs.
     */
    static Map<ProgramTypes, String> versionFileUrls = new HashMap<ProgramTypes, String>(){{
        put(ProgramTypes.Universal, "https://files.example/s/universal/version.txt?dl=1");
        put(ProgramTypes._1C, "https://files.example/s/onec/version.txt?dl=1");
        put(ProgramTypes.SQL, "https://files.example/s/sql/version.txt?dl=1");
        put(ProgramTypes.SqlEN, "https://files.example/s/sql/version.txt?dl=1");
    }};

    static Map<ProgramTypes, String> dbFileUrls = new HashMap<ProgramTypes, String>(){{
        put(ProgramTypes.Universal, "https://files.example/s/universal/data.zip?dl=1");
        put(ProgramTypes._1C, "https://files.example/s/onec/data.zip?dl=1");
        put(ProgramTypes.SQL, "https://files.example/s/sql/data.zip?dl=1");
        put(ProgramTypes.SqlEN, "https://files.example/s/sql/data.zip?dl=1");
    }};

    public static String getUpdateDbFileName()
    {
        // Gives "update_data.sqlite".
        return UpdateDB.updatePrefix + UpdateDB.dbFileName;
    }

    public static String getVersionFileUrl()
    {
        String url = versionFileUrls.get(WorkLib.getProgramType());
        if (url == null)
            url = versionFileUrls.get(ProgramTypes.Universal);
        return url;
    }

    public static String getDbFileUrl()
    {
        String url = dbFileUrls.get(WorkLib.getProgramType());
        if (url == null)
            url = dbFileUrls.get(ProgramTypes.Universal);
        return url;
    }

    public UpdateDB()
    {
    }

    public void checkForUpdate(boolean user_ask)
    {
        // The flag is static, so it blocks a second update started from any instance.
        if (!UpdateDB.inUpdate)
        {
            // A user request bypasses the two-day interval.
            if (isTimeToCheckUpdate() || user_ask)
            {
                startUpdate(user_ask);
            }
        }
    }

    public static boolean updateExists(Context context)
    {
        String db_path = DataBaseHelper.getDbPath(context);
        File db_update_file_name = new File(db_path, getUpdateDbFileName());
        return db_update_file_name.exists();
    }

    private void startUpdate(boolean user_ask) {
        UpdateDB.inUpdate = true;
        // The time is recorded before downloading, so even a failed attempt delays the next
        // automatic check by two days.
        Settings.setLastUpdateTime(new Date());
        String db_path = DataBaseHelper.getDbPath(WorkLib.CurrentContext);
        File temp_file_name = new File(db_path, UpdateDB.versionFileName);
        // false means no progress dialog for the small version file.
        new DownloadTask(false, user_ask).execute(getVersionFileUrl(), temp_file_name.getAbsolutePath());
    }

    private boolean isTimeToCheckUpdate()
    {
        long time_diff = getDateDiff(Settings.getLastUpdateTime(), new Date(), TimeUnit.DAYS);
        // Days are whole, truncated: 47 hours gives 1 and returns false, 48 hours gives 2 and
        // returns true; a later stored time gives a negative value and returns false.
        if (time_diff >= 2)
            return true;
        return false;
    }

    private long getDateDiff(Date date1, Date date2, TimeUnit timeUnit)
    {
        long diffInMillies = date2.getTime() - date1.getTime();
        // TimeUnit.convert truncates toward zero rather than rounding.
        return timeUnit.convert(diffInMillies,TimeUnit.MILLISECONDS);
    }
}
