/*
 * Shows the restart layout, registers with the application and immediately relaunches
 * WebViewActivity. It then finishes itself, so it stays only for the hand-off.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 重新启动WebViewActivity
 */

public class RestartWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restart_web_view);

        AppdialogApplication application=(AppdialogApplication)this.getApplication();
        application.addActivity(this);

        restartMainActivity();
    }

    //是否特定URL启动
    private void restartMainActivity() {
        Intent intent = new Intent();
        // No "landingPage" extra: WebViewActivity.startUp then opens the app's landing page.
        intent.setClass(this, WebViewActivity.class);
        startActivity(intent);

        // This must be called right after startActivity so the slide animation applies to this
        // switch.
        overridePendingTransition(R.animator.right_in, R.animator.left_out);

        finish();
    }
}
