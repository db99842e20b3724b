/*
 * Downloads one URL to a local file on a background thread and drives the two-stage database
 * update. The first task, started by UpdateDB without a progress dialog, fetches the version file.
 * onPostExecute compares that number with the current database version and, if it is newer, starts
 * a second task with a dialog to fetch the zip. When the zip arrives it is unpacked, the database
 * helper is reloaded and MainActivity is refreshed. UpdateDB.inUpdate is cleared on failure, when
 * no newer version exists, after unpacking and on cancel.
 */
package ru.ixmelin.obraztsov_develop.codesamples.UpdateDB;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.ixmelin.obraztsov_develop.codesamples.MainActivity;
import ru.ixmelin.obraztsov_develop.codesamples.R;
import ru.ixmelin.obraztsov_develop.codesamples.SqLite.DataBaseHelper;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Zip;

/**
 * The execute arguments are the URL and then the absolute output path; the result is that path on
 * success or null on failure.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    private PowerManager.WakeLock mWakeLock;
    ProgressDialog mProgressDialog;
    /**
     * True only for the zip stage; it alone shows the progress dialog.
     */
    private boolean mIsDbDownloading = false;
    /**
     * Set only after show() succeeds, so progress updates and dismiss never touch a dialog that
     * failed to appear.
     */
    private boolean mIsProgressShowing = false;
    /**
     * Decides whether failure or no-update messages are shown; it is passed on to the zip task.
     */
    private boolean mUserAsk = false;

    public DownloadTask(boolean is_db_downloading, boolean user_ask)
    {
        super();
        mIsDbDownloading = is_db_downloading;
        mUserAsk = user_ask;

        // The dialog is built for every task, including the version stage that never shows it.
        mProgressDialog = new ProgressDialog(getContext());
        mProgressDialog.setMessage(getContext().getString(R.string.db_download));
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        // Cancelling the dialog cancels the task; the read loop then stops at its next chunk, and
        // onCancelled runs instead of onPostExecute.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadTask.this.cancel(true);
            }
        });
    }

    private Context getContext()
    {
        return WorkLib.CurrentContext;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Fewer than two arguments throws inside the try, which is caught below and reported
            // as null.
            URL url = new URL(sUrl[0]);
            String out_file = sUrl[1];
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();

            // download the file
            input = connection.getInputStream();
            File file = new File(out_file);
            new File(file.getParent()).mkdirs();
            output = new FileOutputStream(file);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling with back button
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;

                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
            // Returning the path lets onPostExecute tell the stages apart by its file name suffix.
            return out_file;
        } catch (Exception e) {
            return null;
        } finally {
            // Close errors are ignored so that disconnect still runs.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // If show() throws, the flag stays false and the download still proceeds without a dialog.
        if (mIsDbDownloading)
            try {
                mProgressDialog.show();
                mIsProgressShowing = true;
            } catch (Exception e)
            {

            }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (mIsDbDownloading && mIsProgressShowing) {
            // The dialog switches to determinate on the first update, which only arrives when the
            // server sent a length.
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (mIsProgressShowing)
        try {
            mProgressDialog.dismiss();
        } catch (Exception e)
        {

        }
        mIsProgressShowing = false;

        if (result == null) {
            UpdateDB.inUpdate = false;
            if (mUserAsk)
                WorkLib.showMessage(getContext().getString(R.string.db_download), getContext().getString(R.string.internet_problem));
        }
        else {
            if (result.endsWith(UpdateDB.versionFileName)) {
                Double new_version;
                try {
                    // The read text ends with a newline, which Double.valueOf trims; e.g. "3.5\n"
                    // gives 3.5.
                    new_version = Double.valueOf(getStringFromFile(result));
                } catch (NumberFormatException e) {
                    // Not a version number: handled as a failed download.
                    onPostExecute(null);
                    return;
                }
                Double current_version = WorkLib.getDbWork().getDbVersion();
                // E.g. 3.5 against 3.4 starts the zip download and leaves inUpdate true for that
                // task; an equal or lower version ends the update here.
                if (new_version > current_version)
                    dowloadDbFile();
                else {
                    if (mUserAsk)
                        WorkLib.showMessage("", getContext().getString(R.string.no_update));
                    UpdateDB.inUpdate = false;
                }
            }
            else if (result.endsWith(UpdateDB.dbZipFileName))
            {
                // Unpack first, then reload the database helper, then refresh the screen, so the
                // activity reads the new data.
                unzipDb(result);
                WorkLib.updateDbWork();
                if (WorkLib.CurrentContext instanceof MainActivity)
                {
                    ((MainActivity)WorkLib.CurrentContext).updateData();
                }
                UpdateDB.inUpdate = false;
            }
        }
    }

    @Override
    protected void onCancelled(String result) {
        // The user cancelled the progress dialog, so the update is over.
        mIsProgressShowing = false;
        UpdateDB.inUpdate = false;
    }

    private void dowloadDbFile() {
        // The zip is saved into the database directory, and the new task shows a dialog and keeps
        // this task's mUserAsk.
        String db_path = DataBaseHelper.getDbPath(getContext());
        File db_zip_file_name = new File(db_path, UpdateDB.dbZipFileName);
        new DownloadTask(true, mUserAsk).execute(UpdateDB.getDbFileUrl(), db_zip_file_name.getAbsolutePath());
    }

    private void unzipDb(String db_zip_file)
    {
        // If the zip is absent, nothing is unpacked, though the caller still reloads the helper.
        if (new File(db_zip_file).exists()) {
            String db_path = DataBaseHelper.getDbPath(getContext());
            // Both calls get the same update prefix; UpdateDB.updateExists looks for the prefixed
            // database file in this same directory.
            DataBaseHelper.deleteDataFiles(getContext(), UpdateDB.updatePrefix);
            Zip.unpackZip(db_path, db_zip_file, UpdateDB.updatePrefix);
        }
    }

    /**
     * Each line is followed by '\n'; an I/O error returns null.
     */
    private String getStringFromFile(String filePath)
    {
        StringBuilder fl = new StringBuilder();
        String line;
        try {
            BufferedReader br = new BufferedReader(new FileReader(filePath));
            while ((line = br.readLine()) != null)
            {
                fl.append(line);
                fl.append('\n');
            }
            //Close our input stream
            br.close();
        }
        //Catch exception if any
        catch (IOException ex) {
            return null;
        }
        return fl.toString();
    }
}
