/*
 * On creation, deletes the data folder supplied by the application's file helper, asks the
 * application to finish its activities, then ends the process; no layout is ever set.
 */
package com.synoza.appdialog.uninstall;

import android.app.Activity;
import android.os.Bundle;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.util.OperationFileHelper;

import java.io.File;

/**
 * Deletes the app's data folder, closes all activities and exits the process.
 */
public class UninstallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();
        appdialogApplication.addActivity(this);
        OperationFileHelper operationFileHelper = appdialogApplication.getOperationFileHelper();
		File dataFolder = operationFileHelper.getDataFolder();
		//Clean data folder
		OperationFileHelper.RecursionDeleteFile(dataFolder);
        appdialogApplication.finishAll();
        // System.exit does not return, so onCreate never completes and no later lifecycle step of
        // this activity runs.
        System.exit(0);
    }
}
