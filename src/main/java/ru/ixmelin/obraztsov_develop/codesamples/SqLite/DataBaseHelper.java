package ru.ixmelin.obraztsov_develop.codesamples.SqLite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.ixmelin.obraztsov_develop.codesamples.UpdateDB.UpdateDB;

/**
 * Opens a database file of the app's databases folder. The bundled database is built there on
 * first use from the script in the assets; a downloaded update is opened as it is.
 */
public class DataBaseHelper {
    private static final String SCRIPT_ASSET = "data.sql";

    private Context mContext;
    private String mDbName;

    public DataBaseHelper(Context context, String dbName) {
        mContext = context;
        mDbName = dbName;
    }

    public static String getDbPath(Context context) {
        File folder = context.getDatabasePath(UpdateDB.dbFileName).getParentFile();
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * Deletes the files of the databases folder whose names start with prefix.
     */
    public static void deleteDataFiles(Context context, String prefix) {
        File[] files = new File(getDbPath(context)).listFiles();
        if (files == null) return;
        for (File file : files)
            if (file.getName().startsWith(prefix))
                file.delete();
    }

    public SQLiteDatabase getReadableDatabase() {
        File file = new File(getDbPath(mContext), mDbName);
        if (!file.exists() && mDbName.equals(UpdateDB.dbFileName))
            createBundledDataBase(file);
        return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * Runs the bundled script, one statement per ";"-ended line group, into a temporary file that
     * takes the database's name only when complete.
     */
    private void createBundledDataBase(File file) {
        File temp = new File(file.getPath() + ".tmp");
        temp.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(temp, null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(mContext.getAssets().open(SCRIPT_ASSET), "UTF-8"))) {
            db.beginTransaction();
            StringBuilder statement = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                statement.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    db.execSQL(statement.toString());
                    statement.setLength(0);
                }
            }
            db.setTransactionSuccessful();
        } catch (IOException e) {
            throw new IllegalStateException("The bundled database script can't be read", e);
        } finally {
            if (db.inTransaction())
                db.endTransaction();
            db.close();
        }
        temp.renameTo(file);
    }
}
