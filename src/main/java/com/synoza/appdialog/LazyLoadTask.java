/*
 * Runnable that is set up by init and run once. From the entry it decides the download address and
 * the local name, and it refuses any name that resolves outside the file folder. It downloads with
 * the configured timeouts and reports through one handler message.
 */
package com.synoza.appdialog;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.OperationFileHelper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads one entry of the sync list into the file folder: a relative path is fetched from the server's
 * folder (as SyncFileTask does) and kept under that path, a URL under its last segment.
 * Message 1 on success, 0 on failure.
 */
public class LazyLoadTask implements Runnable {

    private static final String LOG_TAG = "LazyLoadTask";

    private AppdialogApplication appdialogApplication;
    private Handler mHandler;
    private String url;

    public void init(AppdialogApplication appdialogApplication, Handler handler, String url) {
        this.appdialogApplication = appdialogApplication;
        this.mHandler = handler;
        this.url = url;
    }

    public void run() {
        Message msg = new Message();
        msg.what = 0;
        String downloadUrl = url;
        String fileName = url;
        if (url.startsWith("http")) {
            fileName = url.substring(url.lastIndexOf("/") + 1);
        } else {
            String serverUrl = appdialogApplication.getServerRequestUrl();
            downloadUrl = serverUrl.substring(0, serverUrl.lastIndexOf("/")) + "/" + url;
        }
        File fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder();
        File file = new File(fileFolder, fileName);
        try {
            // Canonical paths resolve ".." and links, so an entry such as "../x" is rejected
            // before any request; the added separator also rejects the folder itself and sibling
            // folders whose names start with its name.
            if (!file.getCanonicalPath().startsWith(fileFolder.getCanonicalPath() + File.separator)) {
                throw new IOException("Sync list entry outside of the file folder: " + url);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(downloadUrl).openConnection();
            conn.setConnectTimeout(Config.CONNECT_TIMEOUT);
            conn.setReadTimeout(Config.DOWNLOAD_TIMEOUT);
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Creates the folders a nested entry such as "img/a.png" needs before the copy
                // writes into them.
                file.getParentFile().mkdirs();
                OperationFileHelper.copyInputStreamToFile(conn.getInputStream(), file);
                msg.what = 1;
            } else {
                Log.w(LOG_TAG, "Lazy load of " + downloadUrl + " got HTTP " + conn.getResponseCode());
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Lazy load of " + url + " failed: " + e.getLocalizedMessage());
        }
        // Sent once per run; it stays 0 unless the copy returned without throwing.
        mHandler.sendMessage(msg);
    }
}
