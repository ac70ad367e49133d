/*
 * Downloads an update archive in an AsyncTask and unpacks it into the app's file folder.
 * doInBackground resolves the URL from ServerXMLInfo and saves the archive into the cache folder.
 * It returns a code: 1 downloaded, 0 no update, 2 failure, 4 incomplete, 5 no space, 120
 * cancelled. With notiOn, progress is shown in a system notification, and onPostExecute unzips
 * directly ("full" wipes the folder first, "incremental" overlays) and restarts the web view.
 * Without notiOn, a ProgressBar shows progress and a CustomDialog is shown instead of unzipping
 * here. The mutable progress field links download's percentage to the UI callbacks.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.synoza.util.Config;
import com.synoza.util.CustomDialog;
import com.synoza.util.FileSizeUtil;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DownloadManagerTask extends AsyncTask<Integer, Integer, Integer> {


    private final String LOG_TAG = this.getClass().getName();

    private Context mContext;
    private Resources mResources;
    private ServerXMLInfo serverXMLInfo;
    private OperationFileHelper operationFileHelper;
    private File fileFolder;
    private File cacheFolder;
    private boolean notiOn;
    private int progress;
    @SuppressWarnings("deprecation")
    private NotificationCompat.Builder mBuilder;
    private PendingIntent mDownPendingIntent = null;
    private ProgressBar pb = null;
    private NotificationManager mNotifManager = null;


    /**
     * The same id is used to post, update and cancel the download notification, so each call
     * replaces the one before.
     */
    private final int notificationId = 1234;

    private AppdialogApplication appdialogApplication;

    /**
     * Leaves every field unset. Only doUnzip and fullUnzip can work on such an instance, since
     * they use just their arguments.
     */
    public DownloadManagerTask() {

    }

    /**
     * context must be a WebViewActivity, because it is cast to one to reach the application. Any
     * other Context throws ClassCastException here.
     */
    public DownloadManagerTask(Context context, Resources resources, ServerXMLInfo serverXMLInfo, boolean notiOn, ProgressBar pb) {

        mContext = context;
        mResources = resources;
        operationFileHelper = ((AppdialogApplication) ((WebViewActivity) mContext).getApplication()).getOperationFileHelper();
        fileFolder = operationFileHelper.getFileFolder();
        cacheFolder = operationFileHelper.getCacheFolder();

        this.serverXMLInfo = serverXMLInfo;
        this.notiOn = notiOn;
        this.pb = pb;
        progress = 0;

        appdialogApplication = (AppdialogApplication) ((WebViewActivity) mContext).getApplication();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPreExecute() {
        Log.i(LOG_TAG, "onPreExecute() called.");
        String notiTitle = "";
        // notiOn chooses between a system notification and the in-screen ProgressBar. Later
        // callbacks use the same flag, and mBuilder and mNotifManager exist only when it is true.
        if (notiOn) {

            notiTitle = "DEV1 Die Mitarbeiter App";

            String notiText = mResources.getString(R.string.update_title);

            Bitmap bmIcon = BitmapFactory.decodeResource(this.mContext.getResources(), R.mipmap.icon);
            Intent intent = new Intent(this.mContext, WebViewActivity.class);
            // FLAG_IMMUTABLE is needed for PendingIntents on newer Android versions.
            // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0.
            mDownPendingIntent = PendingIntent.getActivity(this.mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder = new NotificationCompat.Builder(mContext);

            mNotifManager = (NotificationManager) this.mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            mBuilder.setContentTitle(notiTitle)
                    .setContentText(notiText)
                    .setTicker(notiTitle)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(mDownPendingIntent)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setLargeIcon(bmIcon)
                    .setProgress(100, progress, false);
            this.mNotifManager.notify(notificationId, mBuilder.build());

            Toast.makeText(this.mContext, R.string.prepare_install, Toast.LENGTH_SHORT).show();
        } else {
            if (pb != null) {
                pb.setProgress(0);
                pb.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        Log.i(LOG_TAG, "onProgressUpdate() called" + values[0]);

        if (notiOn) {
            super.onProgressUpdate(values);
            mBuilder.setProgress(100, values[0], false);
            mNotifManager.notify(notificationId, mBuilder.build());

        }
        if (pb != null) {
            pb.setProgress(values[0]);
        }
    }

    @Override
    protected Integer doInBackground(Integer... params) {

        String path;
        Log.i(LOG_TAG, "doInBackground called.");
        path = serverXMLInfo.getPath();

        String downloadUrl;
        if (path != null && path.startsWith("http")) {
            downloadUrl = path;
        } else if (appdialogApplication != null) {
            downloadUrl = appdialogApplication.getServerUrl() + path;
        } else {
            downloadUrl = "https://sync.backend.example" + path;
        }
        // onPostExecute rebuilds this same cache-folder path to find the archive, so the two names
        // must match.
        final File saveZipFile = new File(cacheFolder, "Appdialog_update.zip");

        Log.d(LOG_TAG, "save zip file to: " + saveZipFile.toString());


        // Checks for cancel before any network work; the 120 code shows the task-cancel toast.
        if (isCancelled()) {
            return 120;
        }

        return download(saveZipFile, downloadUrl);

    }


    @Override
    protected void onPostExecute(Integer result) {

        Log.i(LOG_TAG, "onPostExecute() called");

        // The notification is removed first. Then, for a downloaded archive, it unzips here and
        // chooses a toast from the unzip result.
        if (notiOn) {
            mNotifManager.cancel(notificationId);

            int subResult = 0;
            if (result == 1) {

                if (serverXMLInfo.getType() != null) {
                    File saveZipFile = new File(cacheFolder, "Appdialog_update.zip");

                    // A "full" archive replaces the whole folder, because fullUnzip deletes it
                    // first. "incremental" only overwrites the files the archive holds.
                    if (serverXMLInfo.getType().equals("full")) {
                        Log.d(LOG_TAG, "un zip type: " + serverXMLInfo.getType());
                        subResult = fullUnzip(saveZipFile, this.fileFolder);
                    } else if (serverXMLInfo.getType().equals("incremental")) {

                        File localVersionFile = new File(fileFolder, "info.xml");
                        // Without a local info.xml, fileFolder is first filled from the packaged
                        // "app" asset directory, so the incremental files land on a complete base.
                        // A copy failure is only logged and unzipping still proceeds.
                        if (!localVersionFile.exists()) {

                            Log.d(LOG_TAG, "local info.xml not exist");
                            try {
                                OperationFileHelper.copyAssetDirToDataDir(mContext, "app", fileFolder);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        Log.d(LOG_TAG, "un zip type: " + serverXMLInfo.getType());
                        subResult = doUnzip(saveZipFile, this.fileFolder);
                    }
                } else {
                    Log.d(LOG_TAG, "un zip type is null ");
                    subResult = 0;
                }

                // subResult 1 restarts via RestartWebViewActivity and 2 shows the error toast. 0
                // remains when the type is null or is neither "full" nor "incremental", e.g.
                // "patch", and shows the no-update toast.
                if (subResult == 1) {

                    Toast.makeText(mContext, R.string.install_finish, Toast.LENGTH_LONG).show();

                    Intent intent = new Intent();

                    intent.setClass(mContext, RestartWebViewActivity.class);
                    mContext.startActivity(intent);
                } else if (subResult == 0) {
                    Toast.makeText(mContext, R.string.noneed_update, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(mContext, R.string.versioncheck_error, Toast.LENGTH_LONG).show();
                }

            } else {
                // Maps each download code to its toast. Code 2 and any unknown value fall to the
                // version-check error.
                switch (result) {
                    case 0:
                        Toast.makeText(mContext, R.string.noneed_update, Toast.LENGTH_LONG).show();
                        break;

                    case 4:
                        Toast.makeText(mContext, R.string.downlod_not_complete, Toast.LENGTH_LONG).show();
                        // Deletes the whole cache folder, not just the archive.
                        OperationFileHelper.RecursionDeleteFile(cacheFolder);
                        break;
                    case 5:
                        Toast.makeText(mContext, R.string.not_enough_space_on_device, Toast.LENGTH_LONG).show();
                        break;
                    case 120:
                        Toast.makeText(mContext, R.string.task_cancel, Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(mContext, R.string.versioncheck_error, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // The bar is set to full and hidden whatever the result. Only code 1 leads on to the
            // dialog; other codes end silently.
            if (pb != null) {
                pb.setProgress(100);
                pb.setVisibility(View.INVISIBLE);
            }
            if (result == 1) {

                // Here no unzip happens; the dialog gets the archive, the target folder and a flag
                // that is true for a "full" update. An unknown type shows no dialog.
                CustomDialog updateDialog = new CustomDialog(mContext);

                if (serverXMLInfo.getType() != null) {
                    File saveZipFile = new File(cacheFolder, "Appdialog_update.zip");

                    if (serverXMLInfo.getType().equals("full")) {
                        Log.d(LOG_TAG, "un zip type: " + serverXMLInfo.getType());
                        updateDialog.showUpdateDialog(mContext, true, saveZipFile, fileFolder);
                    } else if (serverXMLInfo.getType().equals("incremental")) {
                        Log.d(LOG_TAG, "un zip type: " + serverXMLInfo.getType());
                        updateDialog.showUpdateDialog(mContext, false, saveZipFile, fileFolder);
                    }
                }
            }
        }
        onCancelled();
    }

    /**
     * 404 means the server holds no update at that path (0). The space check runs before the body
     * is read; a cancelled or short download leaves no file behind.
     */
    private int download(File saveZipFile, String downloadUrl) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            conn.setConnectTimeout(Config.CONNECT_TIMEOUT);
            conn.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
            // getResponseCode sends the request and waits for the status. A 404 means the server
            // has no update at this path.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                return 0;
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return 2;
            }
            // getContentLength is -1 when the server sends no length. Then the space check passes
            // (-1 is not greater than any size) and the final length check is skipped.
            int lengthOfFile = conn.getContentLength();
            if (lengthOfFile > FileSizeUtil.getAvailableExternalMemorySize()) {
                return 5;
            }
            // total is a long because total * 100 in int arithmetic would overflow once more than
            // about 21 MB had been read.
            long total = 0;
            try (InputStream input = conn.getInputStream(); FileOutputStream output = new FileOutputStream(saveZipFile, false)) {
                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    if (isCancelled()) {
                        saveZipFile.delete();
                        return 120;
                    }
                    output.write(data, 0, count);
                    total += count;
                    // The percentage is rounded down. With lengthOfFile 2,000,000, the first 4096
                    // bytes give 409600 / 2000000 = 0, and 1% is reached after 20,480 bytes. With
                    // an unknown length the old value is kept.
                    int newProgress = lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : progress;
                    // Publishing only when the percentage changes limits UI updates to about 101
                    // however many chunks arrive.
                    if (newProgress != progress) {
                        progress = newProgress;
                        publishProgress(progress);
                    }
                }
            }
            conn.disconnect();
            // A body shorter or longer than the announced length is treated as incomplete. The
            // partial file is removed so it cannot be unzipped later.
            if (lengthOfFile >= 0 && total != lengthOfFile) {
                saveZipFile.delete();
                return 4;
            }
            return 1;
        } catch (IOException e) {
            Log.w(LOG_TAG, "Update download failed: " + e.getLocalizedMessage());
            saveZipFile.delete();
            return 2;
        }
    }

    /**
     * Returns 1 if at least one file was written. It returns 2 when the archive holds no files,
     * cannot be read, or has an entry that resolves outside fileFolder. Extraction stops at the
     * first such entry, leaving earlier files in place.
     */
    public int doUnzip(File saveZipFile, File fileFolder) {

        try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(saveZipFile))) {

            ZipEntry zipEntry;
            String szName = "";
            boolean isUnzip = false;
            while ((zipEntry = inZip.getNextEntry()) != null) {
                // Entry names are used as relative paths under fileFolder, with "/" separating
                // folders.
                szName = zipEntry.getName();
                Log.d(LOG_TAG, szName);
                if (zipEntry.isDirectory()) {

                    // Zip directory names end in "/", so the last character is dropped before the
                    // folder is built.
                    szName = szName.substring(0, szName.length() - 1);
                    File folder = new File(fileFolder + File.separator + szName);
                    if (!isInsideFolder(fileFolder, folder)) {
                        throw new IOException("Zip entry outside of target folder: " + zipEntry.getName());
                    }
                    folder.mkdirs();
                } else {
                    // The name is joined onto fileFolder unchecked. The isInsideFolder test below
                    // rejects names such as "../x" that would leave it.
                    File file = new File(fileFolder + File.separator + szName);
                    Log.d(LOG_TAG, file.toString());
                    if (!isInsideFolder(fileFolder, file)) {
                        throw new IOException("Zip entry outside of target folder: " + szName);
                    }
                    // Archives need not hold an entry for each folder.
                    file.getParentFile().mkdirs();
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // Opening with append false truncates any existing file, so each entry fully
                    // replaces the old copy.
                    try (FileOutputStream out = new FileOutputStream(file, false)) {
                        byte[] buffer = new byte[1024];
                        int len;
                        while ((len = inZip.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            out.flush();
                        }
                    }
                    isUnzip = true;

                }
            }
            if (isUnzip) {
                Log.d(LOG_TAG, "unzip finish");
                return 1;
            } else {
                Log.d(LOG_TAG, "can not unzip");
                return 2;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return 2;
        } catch (IOException e) {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * Both paths are made canonical, which resolves "..", and target must be base itself or lie
     * under base plus a separator. For example, base /data/app with entry "../x" gives /data/x,
     * which is rejected. Adding the separator also keeps /data/app2 from matching /data/app.
     */
    private static boolean isInsideFolder(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Deletes everything in fileFolder before unpacking. A failed unzip then leaves the folder
     * partly filled.
     */
    public int fullUnzip(File saveZipFile, File fileFolder) {

        // clear old file,then unzip

        OperationFileHelper.RecursionDeleteFile(fileFolder);
        return doUnzip(saveZipFile, fileFolder);
    }

    /**
     * Cancels the PendingIntent and the download notification, then every notification this app
     * shows. The ProgressBar is hidden through runOnUiThread, so this may be called from any
     * thread.
     */
    protected void cancelNotification() {
        if (mNotifManager != null) {
            mDownPendingIntent.cancel();
            mNotifManager.cancel(notificationId);
            mNotifManager.cancelAll();
        }
        if (pb != null) {
            ((Activity) mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    pb.setVisibility(View.INVISIBLE);
                }
            });
        }
    }
}
