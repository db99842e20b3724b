/*
 * Registers the shared preferences file named by Settings.prefName with Android backup.
 * requestBackup tells the system that the data changed.
 */
package ru.ixmelin.obraztsov_develop.codesamples.Utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;

public class SettingBackup extends BackupAgentHelper {
    static final String MY_PREFS_BACKUP_KEY = "MY_PREFS_BACKUP_KEY";
    private static BackupManager mBackupManager;

    @Override
    public void onCreate() {
        // The helper backs up that one preferences file, stored under MY_PREFS_BACKUP_KEY.
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, Settings.prefName);
        addHelper(MY_PREFS_BACKUP_KEY, helper);
    }

    public static void requestBackup() {
        // Without a current context no BackupManager can be made, so the request is skipped.
        if (WorkLib.CurrentContext == null) return;

        // The manager is created once and then reused.
        if (mBackupManager == null)
            mBackupManager = new BackupManager(WorkLib.CurrentContext);

        // dataChanged only schedules a backup; the system decides when it runs.
        mBackupManager.dataChanged();
    }
}
