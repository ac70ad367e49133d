/*
 * Runnable that is set up by init and run once on a background thread, and reports back only
 * through the handler. It clears both cached zip files, picks the target by the sync type and
 * works out the download address. It then streams the body to disk while hashing it with SHA-1 and
 * raising the progress. Last, it checks the byte count and digest against the sync state.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.SyncState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

/**
 * Downloads the update zip the sync state names into cache/full.zip or cache/incremental.zip.
 * Messages: 2 on each progress change, 0 when the zip has the announced size and sha1, 1 on failure
 * (the partial file is removed, so the next start does not apply it).
 */
public class DownloadZipTask implements Runnable {

    private static final String LOG_TAG = "DownloadZipTask";

    private AppdialogApplication appdialogApplication;
    private Handler mHandler;
    private SyncState syncState;
    /**
     * Last reported percent of the announced size, from 0 to 100; message 2 is sent only when this
     * value changes.
     */
    private int progress;

    public void init(AppdialogApplication appdialogApplication, Handler handler, SyncState syncState) {
        this.appdialogApplication = appdialogApplication;
        this.mHandler = handler;
        this.syncState = syncState;
    }

    public int getProgress() {
        return progress;
    }

    public void run() {
        File cacheFolder = appdialogApplication.getOperationFileHelper().getCacheFolder();
        // UnZipTask prefers full.zip, so a stale one must not survive an incremental download.
        new File(cacheFolder, Config.ZIP_TEMP_FILE_FULL).delete();
        new File(cacheFolder, Config.ZIP_TEMP_FILE_INC).delete();
        // A type equal to UNZIP_TYPE_FULL, ignoring case, selects the full file; any other type,
        // null included, selects the incremental one.
        File zipFile = new File(cacheFolder, Config.UNZIP_TYPE_FULL.equalsIgnoreCase(syncState.getType()) ? Config.ZIP_TEMP_FILE_FULL : Config.ZIP_TEMP_FILE_INC);
        String downloadUrl = syncState.getUrl();
        // A missing or empty url falls back to the path; a path that does not start with "http"
        // counts as relative and is appended to the server URL, e.g. "/z/a.zip" becomes the server
        // URL followed by "/z/a.zip".
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            downloadUrl = syncState.getPath();
            if (downloadUrl != null && !downloadUrl.startsWith("http")) {
                downloadUrl = appdialogApplication.getServerUrl() + downloadUrl;
            }
        }
        Message msg = new Message();
        // Starts as failure, so a bad status, a failed check or any exception still ends in
        // message 1.
        msg.what = 1;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            conn.setConnectTimeout(Config.CONNECT_TIMEOUT);
            conn.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                long size = syncState.getSizeAsLong();
                long total = 0;
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(zipFile)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        sha1.update(buffer, 0, count);
                        total += count;
                        // e.g. size 2000 and total 500 give 25; extra bytes beyond the announced
                        // size are capped at 100. A size of 0 makes the long division throw, which
                        // is caught and ends in message 1.
                        int newProgress = (int) Math.min(100, total * 100 / size);
                        if (newProgress != progress) {
                            progress = newProgress;
                            mHandler.sendEmptyMessage(2);
                        }
                    }
                }
                // %040x keeps the leading zeros of the hex digest.
                String digest = String.format("%040x", new BigInteger(1, sha1.digest()));
                // Success needs exactly the announced byte count; a null sha1 in the sync state
                // skips only the digest comparison, and that comparison ignores case.
                if (total == size && (syncState.getSha1() == null || syncState.getSha1().equalsIgnoreCase(digest))) {
                    msg.what = 0;
                } else {
                    Log.w(LOG_TAG, "Zip check failed: " + total + " of " + size + " bytes, sha1 " + digest);
                }
            } else {
                Log.w(LOG_TAG, "Zip download got HTTP " + conn.getResponseCode());
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Zip download failed: " + e.getLocalizedMessage());
        }
        // Every outcome other than 0 removes the file, including one that downloaded fully but
        // failed the size or digest check.
        if (msg.what != 0) {
            zipFile.delete();
        }
        // Exactly one final message per run, sent after a failed file has been removed.
        mHandler.sendMessage(msg);
    }
}
