/*
 * Resets the app to its first-run state and then restarts the web view, without setting any layout
 * of its own. It deletes the data folder and rebuilds it from the bundled "app" assets. It then
 * reloads the server XML info, regenerates the internal JS and clears the activity preferences
 * before handing off to the application's restart.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.OperationFileHelper;

import java.io.File;

/**
 * 重置应用数据并重新启动WebView
 */

public class ResetActivity extends Activity {
    private final String LOG_TAG = getClass().getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppdialogApplication application=(AppdialogApplication)this.getApplication();
        application.addActivity(this);

        File dataFolder = application.getOperationFileHelper().getDataFolder();
        Log.d(LOG_TAG,"Deleting dataFolder: " +dataFolder.toString());
        // Deletes before rebuilding, so the asset copy below starts from an empty data folder.
        OperationFileHelper.RecursionDeleteFile(dataFolder);

        try {
            // initFolders must run first to recreate the deleted folders before assets are copied
            // into the file folder. An exception is only printed, so the reset still continues.
            application.getOperationFileHelper().initFolders();
            OperationFileHelper.copyAssetDirToDataDir(this, "app", application.getOperationFileHelper().getFileFolder());
            application.readServerXMLInfo();
            application.generateInternalJs();
        }catch (Exception e){
            e.printStackTrace();
        }

        SharedPreferences preferences = Config.getActivityPreferences(this);
        // commit() writes synchronously, so the cleared preferences are stored before the web view
        // restarts.
        preferences.edit().clear().commit();

        overridePendingTransition(R.animator.right_in, R.animator.left_out);

        application.restartWebView();

        finish();
    }

    //是否特定URL启动
    private void restartMainActivity(boolean landingPage) {
        Intent intent = new Intent();
        // WebViewActivity reads a page name: null → its landing page, "" → the start page
        intent.putExtra("landingPage", landingPage ? null : "");
        intent.setClass(this, WebViewActivity.class);
        startActivity(intent);

        overridePendingTransition(R.animator.right_in, R.animator.left_out);

        finish();

    }
}
