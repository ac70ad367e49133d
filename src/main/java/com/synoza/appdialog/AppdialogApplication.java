/*
 * Runs the app shell around a web view that shows locally stored web content, and keeps that
 * content updated from a server. On startup, startup() copies the bundled assets into a data
 * folder when needed, and a local web server serves files from that folder. Updates follow a chain
 * of states through stateChange: read the sync state, optionally ask the user, download the zip,
 * unzip it, then reload or refresh the page. Downloads, unzips, server calls and lazy loads run on
 * their own threads and report back through Handler subclasses that call stateChange or push
 * JavaScript into the page. The shared field applicationState (0 meaning idle) gates wake-ups and
 * queued server calls, while the splashScreenActivity and webViewActivity references decide where
 * messages, dialogs and scripts go.
 */
package com.synoza.appdialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.synoza.util.Config;
import com.synoza.util.CrashHandler;
import com.synoza.util.CustomDialog;
import com.synoza.util.JSONParser;
import com.synoza.util.LocalWebServer;
import com.synoza.util.LocaleManager;
import com.synoza.util.NetWorkManager;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.synoza.util.SyncState;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewException;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.transports.WebSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.gecko.util.ThreadUtils;

public class AppdialogApplication extends Application implements LifecycleObserver {

    //note that you can find out static app code version in internal.js
    public static final int STATE_APPLYUPDATE   = 15;
    /**
     * State codes passed to stateChange; apart from the three timeout pseudo-states, each one
     * becomes the new applicationState until resetApplicationState puts it back to 0.
     */
    public static final int STATE_CALLSERVERRESULT = 18;
    public static final int STATE_SKIPSPLASH = 17;
    public static final int STATE_NOSPACE = 16;
    public static final int STATE_DOWNLOAD_YES = 13;
    public static final int STATE_DOWNLOAD_NO = 14;
    public static final int STATE_SYNCSTATEREADY = 10;
    public static final int STATE_ZIPREADY = 11;
    public static final int STATE_UNZIPREADY = 12;
    /**
     * The error codes (90 and 96 to 99) are all at least STATE_ERROR, so the closing ">=
     * STATE_ERROR" branches of stateChange catch any of them that no earlier branch has handled.
     */
    public static final int STATE_ERROR = 90;
    public static final int STATE_ERROR_CALLSERVER = 96;
    public static final int STATE_ERROR_DOWNLOADZIP = 97;
    public static final int STATE_ERROR_NOZIP = 98;
    public static final int STATE_ERROR_UNZIP = 99;

    /**
     * Permission groups meant for hasPermissions, which returns false as soon as one permission in
     * the group is not granted.
     */
    public static final String [] RUNTIME_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String [] SMS_PERMISSIONS = {
            Manifest.permission.SEND_SMS};
    public static final String [] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION};
    public static final String [] RECORDING_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO};
    public static final String [] POST_NOTIFICATIONS_PERMISSIONS = {
            Manifest.permission.POST_NOTIFICATIONS};

    /**
     * Values returned by getNetworkState; Wi-Fi is checked before cellular, so a network offering
     * both transports counts as Wi-Fi.
     */
    public static int NETWORKSTATE_OFFLINE = 0;
    public static int NETWORKSTATE_UMTS = 1;
    public static int NETWORKSTATE_WIFI = 2;

    /**
     * Results of wakeUp: NONE when nothing was started, SYNC for a full sync, WAKEUP for a sync in
     * "wakeup" mode, NOTYET when a wake-up interval is set but has not yet passed.
     */
    public static final int WAKEUP_STATUS_NONE = 0;
    public static final int WAKEUP_STATUS_SYNC = 1;
    public static final int WAKEUP_STATUS_WAKEUP = 2;
    public static final int WAKEUP_STATUS_NOTYET = 3;


    /**
     * Values for updateSilentMode. Modes 2, 3 and 4 replace toasts with the page's wake-up and
     * local-loading notifications, and any value above 0 makes a downloaded zip apply without the
     * confirmation dialog.
     */
    public static final int UPDATE_SILENT_MODE_OFF = 0;
    public static final int UPDATE_SILENT_MODE_NOPROMPTS = 1;
    public static final int UPDATE_SILENT_MODE_WAKEUP = 2;
    public static final int UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING = 3;
    public static final int UPDATE_SILENT_MODE_BACKGROUND = 4;

    /**
     * Built from the runtime class name, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getName();

    /**
     * 0 means idle. wakeUp refuses to start while it is nonzero, and queued server calls wait for
     * it. Only resetApplicationState puts it back to 0.
     */
    private int applicationState;
    /**
     * Set by the terminal outcome of a sync or by a timeout. Together with stick2SplashScreen it
     * decides, at the end of stateChange, whether the splash screen gives way to the web view.
     */
    private boolean canStartWebView;
    /**
     * Held true by initTimeouts for the first two seconds so the splash screen stays visible at
     * least that long, even when a sync finishes at once.
     */
    private boolean stick2SplashScreen;

    /**
     * One of the UPDATE_SILENT_MODE_* values. The auto-refresh timer resets it to OFF before it
     * starts a sync.
     */
    private int updateSilentMode = UPDATE_SILENT_MODE_OFF;
    /**
     * When true, the next resetApplicationState starts a new sync instead of starting a queued
     * server call.
     */
    private boolean needsSync = false;
    /**
     * Raised by showImage before it starts the image activity; readers of the flag are outside
     * this class.
     */
    private boolean onTopActivityActive;
    private OperationFileHelper operationFileHelper;
    /**
     * Created lazily by addActivity. finishAll finishes every entry and then drops the list.
     */
    private List<Activity> activities;
    private SplashScreenActivity splashScreenActivity;
    private WebViewActivity webViewActivity;
    private ServerXMLInfo serverXMLInfo;
    private SyncState syncState;
    private NotificationManager downloadNotificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * A fixed id, so each progress update replaces the same notification and cancel removes
     * exactly that one.
     */
    private final int downloadNotificationId = 1234;
    /**
     * Set whenever the whole process moves to the background, and cleared only through
     * resetWakeUpSync.
     */
    private boolean needsWakeUpSync;
    private ArrayList<String> productTokens;
    private String welcomeToast = null;
    private LazyLoadTask lazyLoadTask;
    /**
     * The nonce most recently taken by useNonce; it is null when the stored list was empty.
     */
    private String currentNonce;
    private String lang;
    private GoogleAuthenticator googleAuthenticator;
    /**
     * Epoch milliseconds until which lazy loading is paused; null means not paused.
     */
    private Long lazyLoadSuspendUntil;
    /**
     * Size of the sync list when lazyLoad started, used as the denominator of the "x of total"
     * progress shown in the page.
     */
    private int lazyLoadTotal;
    private Socket mSocket;
    private boolean isInForeground;
    private String landingPage;

    /**
     * Kept after the unzip finishes, so the UNZIPREADY branch can ask whether the current page was
     * part of the update.
     */
    private UnZipTask unZipTask;
    private DownloadZipTask downloadZipTask;
    private CallServerTask callServerTask;
    /**
     * Server calls waiting for the running callServerTask to be handled. They are taken from the
     * front one at a time by startQueuedCallServer.
     */
    private ArrayDeque<CallServerTask> callServerTasksQueue = new ArrayDeque<>();

    //Timers
    private long startTime;
    /**
     * The three timeout fields hold the pseudo-states 1, 2 and 3 once initTimeouts has run. The
     * timer passes each one to stateChange once and then sets it to 0, so 0 means fired or
     * cancelled.
     */
    private int stateTimeout1;     //2 sec
    private int stateTimeout2;     //12 sec
    private int stateTimeout3;     //18 sec
    /**
     * Created in initTimeouts with the no-argument Handler constructor, so it runs the escalation
     * timer on the Looper of the thread that called initTimeouts.
     */
    private Handler timerHandler;
    /**
     * Only created when the server info defines a silent auto-refresh; otherwise
     * runnableAutoRefresh is never posted.
     */
    private Handler timerHandlerAutoRefresh;
    /**
     * Runs once a minute and starts a sync when the configured silent auto-refresh interval has
     * passed. For example, with an interval of 30 minutes and a last sync 31 minutes ago,
     * 1,860,000 ms exceeds 1,800,000 ms and a sync starts.
     */
    private Runnable runnableAutoRefresh = new Runnable() {
        @Override
        public void run() {
            // The interval is in minutes. A null value means never refresh, -1 means every tick,
            // and 0 means refresh only when no last sync date can be read.
            Long autoRefresh = getServerXMLInfo()!=null ? getServerXMLInfo().getAutoRefreshSilentAsLong() : null;
            Long millisSinceSync = getMillisSinceLastSync();
            if(autoRefresh!=null && (millisSinceSync==null || autoRefresh==-1 || (autoRefresh!=0 && millisSinceSync>autoRefresh*60*1000))) {
                // Silent mode is switched off first, so this sync shows the normal toasts and
                // dialogs instead of the wake-up notifications.
                setUpdateSilentMode(UPDATE_SILENT_MODE_OFF);
                readSyncState();
            }
            // Reschedules itself whether or not a sync was started, so once posted the check keeps
            // repeating every 60 seconds.
            timerHandlerAutoRefresh.postDelayed(this, 60000);
        }
    };
    /**
     * Escalation timer, ticking once a second from initTimeouts. It fires timeout 1 after 2 s,
     * timeout 2 after 12 s and timeout 3 after 18 s. The longest delay is tested first, so a late
     * tick still fires any pending earlier timeouts in order 1, 2, 3.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            long millis = System.currentTimeMillis();
            // 5 * 60 * 60 is 18,000 ms, which is 18 seconds. After this branch fires, the runnable
            // is not posted again, so the timer stops.
            if (stateTimeout3>0 && millis - startTime > 5 * 60 * 60) {
                if (stateTimeout1!=0) {
                    stateChange(stateTimeout1);
                    stateTimeout1=0;
                }
                if (stateTimeout2!=0)  {
                    stateChange(stateTimeout2);
                    stateTimeout2=0;
                }
                stateChange(stateTimeout3);
                stateTimeout3 = 0;
            }
            else if (stateTimeout2>0 && millis - startTime > 12000) {
                // Each field is cleared only after stateChange returns, because stateChange
                // recognises a timeout by comparing the passed state with these same fields.
                if (stateTimeout1!=0) {
                    stateChange(stateTimeout1);
                    stateTimeout1=0;
                }
                stateChange(stateTimeout2);
                stateTimeout2=0;
                timerHandler.postDelayed(this, 1000);
            }
            else if (stateTimeout1>0 && (millis - startTime) > 2000) {
                stateChange(stateTimeout1);
                stateTimeout1=0;
                timerHandler.postDelayed(this, 1000);
            }
            else {
                // Nothing is due yet. This branch also keeps ticking once stateChange has zeroed
                // all three fields without timeout 3 ever firing.
                timerHandler.postDelayed(this, 1000);
            }
        }
    };


    /**
     * Receives the result of one lazy-load task on the main Looper and holds the application only
     * through a WeakReference. Message 1 means success and chains straight to the next URL.
     */
    private static class LazyLoadTaskHandler extends Handler {
        private final WeakReference<AppdialogApplication> mAppdialogApplication;

        public LazyLoadTaskHandler(AppdialogApplication appdialogApplication) {
            super(Looper.getMainLooper());
            mAppdialogApplication = new WeakReference<AppdialogApplication>(appdialogApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication appdialogApplication = mAppdialogApplication.get();
            if (appdialogApplication != null) {
                // In both branches the page's lazy-load notification is hidden before the next
                // step.
                if (msg.what == 1) {
                    appdialogApplication.lazyLoadTask = null;
                    appdialogApplication.evaluateJavascript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
                    appdialogApplication.lazyLoadNext();
                } else {
                    // On failure the chain stops. The URLs still in the sync list stay there until
                    // lazyLoad or lazyLoadResume starts it again.
                    appdialogApplication.lazyLoadTask = null;
                    appdialogApplication.evaluateJavascript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}", null);
                    appdialogApplication.showToast(appdialogApplication.getResources().getString(R.string.versioncheck_error));
                }
            }
        }
    }

    /**
     * Turns an UnZipTask result code into a state: success, no space, missing zip, or any other
     * code as a generic unzip error.
     */
    private static class UnZipTaskHandler extends Handler {
        private final WeakReference<AppdialogApplication> mAppdialogApplication;

        /**
         * No Looper is given here, so the handler is bound to the thread that creates it;
         * stateChange creates it, so it ends up on whichever thread called stateChange.
         */
        public UnZipTaskHandler(AppdialogApplication appdialogApplication) {
            mAppdialogApplication = new WeakReference<AppdialogApplication>(appdialogApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication appdialogApplication = mAppdialogApplication.get();
            if (appdialogApplication != null) {
                // The new bundle may carry a changed config, so the server info is read again
                // after the UNZIPREADY branch has run, even though those branches already read it
                // once.
                if (msg.what == UnZipTask.UNZIP_OK) {
                    appdialogApplication.stateChange(STATE_UNZIPREADY);
                    appdialogApplication.readServerXMLInfo();
                } else if (msg.what == UnZipTask.UNZIP_NO_SPACE) {
                    appdialogApplication.stateChange(STATE_NOSPACE);
                } else if (msg.what == UnZipTask.UNZIP_ERROR_NOZIP) {
                    appdialogApplication.stateChange(STATE_ERROR_NOZIP);
                } else {
                    appdialogApplication.stateChange(STATE_ERROR_UNZIP);
                }
            }
        }
    }

    /**
     * Handles download results. Message 0 means the zip is complete, 2 is a progress tick, and any
     * other value is a failure.
     */
    private static class DownloadZipTaskHandler extends Handler {
        private final WeakReference<AppdialogApplication> mAppdialogApplication;

        public DownloadZipTaskHandler(AppdialogApplication appdialogApplication) {
            mAppdialogApplication = new WeakReference<AppdialogApplication>(appdialogApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication appdialogApplication = mAppdialogApplication.get();
            if (appdialogApplication != null) {
                // On completion the state moves to ZIPREADY first; only after that is the download
                // notification removed and the task reference dropped.
                if (msg.what == 0) {
                    appdialogApplication.stateChange(STATE_ZIPREADY);
                    if (appdialogApplication.downloadNotificationManager != null) {
                        appdialogApplication.downloadNotificationManager.cancel(appdialogApplication.downloadNotificationId);
                    }
                    if (appdialogApplication.downloadZipTask != null) {
                        // Clearing the task makes later progress ticks skip every output, and it
                        // also stops timeout 2 from checking the download percentage.
                        appdialogApplication.downloadZipTask = null;
                    }
                } else if (msg.what == 2) {
                    // progress update: splash screen shows it directly, otherwise notification and web view
                    if (appdialogApplication.downloadZipTask != null
                            && (appdialogApplication.webViewActivity == null || !appdialogApplication.webViewActivity.isActivityVisible())
                            && appdialogApplication.splashScreenActivity != null) {
                        // The progress value is used as a percentage: the notification below is
                        // built with a maximum of 100.
                        appdialogApplication.splashScreenActivity.showProgress(appdialogApplication.downloadZipTask.getProgress());
                    } else {
                        // The notification is created here on the first tick when a web view
                        // exists but was hidden when downloadZip ran, because downloadZip only
                        // creates it for a visible web view.
                        if (appdialogApplication.downloadNotificationManager == null
                                && appdialogApplication.downloadZipTask != null
                                && appdialogApplication.webViewActivity != null) {
                            appdialogApplication.startDownloadNotification();
                        }
                        // Each tick rebuilds the notification from the shared builder and posts it
                        // under the same id, which replaces the previous progress bar.
                        if (appdialogApplication.downloadNotificationManager != null
                                && appdialogApplication.downloadZipTask != null
                                && appdialogApplication.webViewActivity != null) {
                            appdialogApplication.downloadNotificationBuilder.setProgress(100, appdialogApplication.downloadZipTask.getProgress(), false);
                            appdialogApplication.downloadNotificationManager.notify(appdialogApplication.downloadNotificationId, appdialogApplication.downloadNotificationBuilder.build());
                        }
                        if (appdialogApplication.webViewActivity != null && appdialogApplication.downloadZipTask != null) {
                            // The progress number is written into the script as a plain number.
                            // Given 42, the page receives window.setLoadingPercent(42).
                            String progressValue = "" + appdialogApplication.downloadZipTask.getProgress();
                            appdialogApplication.evaluateJavascript("if (window.setLoadingPercent) {window.setLoadingPercent(" + progressValue + ");}", null);
                        }
                    }
                } else {
                    // A failed download ends as STATE_ERROR_DOWNLOADZIP, which the error branches
                    // of stateChange report and reset.
                    appdialogApplication.stateChange(STATE_ERROR_DOWNLOADZIP);
                    if (appdialogApplication.downloadNotificationManager != null) {
                        appdialogApplication.downloadNotificationManager.cancel(appdialogApplication.downloadNotificationId);
                    }
                    if (appdialogApplication.downloadZipTask != null) {
                        appdialogApplication.downloadZipTask = null;
                    }
                }
            }
        }
    }

    /**
     * Receives the result of a server call on the main Looper. The running callServerTask must
     * still be set while stateChange handles the result, because that branch reads the response
     * from it.
     */
    private static class CallServerTaskHandler extends Handler {
        private final WeakReference<AppdialogApplication> mAppdialogApplication;

        public CallServerTaskHandler(AppdialogApplication appdialogApplication) {
            super(Looper.getMainLooper());
            mAppdialogApplication = new WeakReference<AppdialogApplication>(appdialogApplication);
        }

        @Override
        public void handleMessage(Message msg) {
            AppdialogApplication appdialogApplication = mAppdialogApplication.get();
            if (appdialogApplication != null) {
                // Order matters here. stateChange runs first and its resetApplicationState cannot
                // start a queued call while callServerTask is still set. The task is then cleared
                // and startQueuedCallServer is called again to start the next one.
                if (msg.what == CallServerTask.RESULT_OK) {
                    appdialogApplication.stateChange(STATE_CALLSERVERRESULT);
                    appdialogApplication.callServerTask = null;
                    appdialogApplication.startQueuedCallServer();
                    // The page's loading indicator stays visible only when the response started a
                    // new sync with a known zip size (applicationState 10 and sync state 2), since
                    // the download continues from there.
                    if (appdialogApplication.getApplicationState() != STATE_SYNCSTATEREADY || appdialogApplication.getSyncState() == null
                            || appdialogApplication.getSyncState().getState() != 2) {
                        appdialogApplication.evaluateJavascript("if (window.hideLoading) {hideLoading();}", null);
                    }
                } else {
                    appdialogApplication.stateChange(STATE_ERROR_CALLSERVER);
                    appdialogApplication.evaluateJavascript("if (window.hideLoading) {hideLoading();}", null);
                    // Silent calls fail without a toast. The error callback, if given, is run as
                    // JavaScript before the task is dropped.
                    if (appdialogApplication.callServerTask != null && !appdialogApplication.callServerTask.getSilent()) {
                        appdialogApplication.showToast(appdialogApplication.getResources().getString(R.string.versioncheck_error));
                    }
                    if (appdialogApplication.callServerTask != null && appdialogApplication.callServerTask.getCallbackClientError() != null) {
                        appdialogApplication.evaluateJavascript(appdialogApplication.callServerTask.getCallbackClientError(), null);
                    }
                    appdialogApplication.callServerTask = null;
                    appdialogApplication.startQueuedCallServer();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // Order in startup: Firebase is initialised before the messaging calls below, and the
        // process lifecycle observer is registered before any activity starts so that
        // isInForeground is tracked from the beginning.
        super.onCreate();

        // Must run before FirebaseMessaging.getInstance() is used further down.
        FirebaseApp.initializeApp(this);

        // Uses the whole-process lifecycle, so ON_STOP and ON_START mean the entire app went to
        // the background or came back, not a single activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        operationFileHelper = new OperationFileHelper(this);

        googleAuthenticator = new GoogleAuthenticator();

        // The crash handler is set up before the network calls so that failures during them can be
        // reported.
        crashHandler = CrashHandler.getInstance();
        crashHandler.init(this);

        // The token arrives asynchronously, so getTokenFCM and sendFCMToken see null until this
        // listener has run. A failed request only logs a warning.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w(LOG_TAG, "FCM getInstanceId failed", task.getException());
                    return;
                }
                // Get the FCM token
                tokenFCM = Objects.requireNonNull(task.getResult());
                Log.d(LOG_TAG, "Got FCM token from listener: " + tokenFCM);
            }
        });

        // Every install joins this topic; its completion result is not checked.
        FirebaseMessaging.getInstance().subscribeToTopic("android_all");

        // Serves files from the same folder that startup fills and that internal.js is written to.
        webServer = new LocalWebServer(this, operationFileHelper.getFileFolder());
        try {
          webServer.start();
          Log.d("WebServer", "Started: " + webServer.getUrl());
        } catch (IOException ioe) {
          // The app cannot show its content without the local server, so a failed start stops the
          // process during onCreate.
          throw new RuntimeException("Could not start webserver", ioe);
        }

        // Applies the saved language to the application context; attachBaseContext has already
        // applied it to the base context.
        setLocale();
    }

    /**
     * timer logic just running in background to deal with network problems
     * warning events to show up on splash screen / webview
     */
    public void initTimeouts() {
        // The small values 1, 2 and 3 are the pseudo-states the timer passes to stateChange. They
        // cannot clash with the named states, which start at 10.
        stateTimeout1 = 1;
        stateTimeout2 = 2;
        stateTimeout3 = 3;
        stick2SplashScreen = true;
        canStartWebView = false;
        startTime = System.currentTimeMillis();
        // Restarting the timers creates new Handlers and posts the runnables again, without
        // removing anything posted earlier.
        this.timerHandler = new Handler();
        this.timerHandler.postDelayed(runnable, 1000);
        // The auto-refresh timer depends on server info read before this call, so startup must
        // have run first for it to be scheduled.
        if((getServerXMLInfo() != null) && (getServerXMLInfo().getAutoRefreshSilent() != null)) {
            this.timerHandlerAutoRefresh = new Handler();
            this.timerHandlerAutoRefresh.postDelayed(runnableAutoRefresh, 60000);
        }
    }

    /**
     * deploy app from asset folder to data folder
     */
    public void startup()  {
        // Leftover uploads are deleted on every startup, before anything else happens.
        OperationFileHelper.RecursionDeleteFolder(operationFileHelper.getUploadFolder());
        try {
            // A read failure is ignored, because a null serverXMLInfo already means "no installed
            // content" and leads to a fresh copy below.
            readServerXMLInfo();
        } catch (Exception e) {
            //nop
        }
        // First run, or unreadable installed content: the bundled "app" asset folder is copied
        // into the data folder.
        if(serverXMLInfo==null) {

            try {
                if(splashScreenActivity!=null) {
                    splashScreenActivity.showMessage(this.getResources().getString(R.string.app_startup));
                }
                // A failed copy is treated as lack of space. The toast gets 3 seconds to show
                // before all activities finish and the process exits.
                operationFileHelper.copyAssetDirToDataDir(this, "app", operationFileHelper.getFileFolder());
            } catch (Exception e) {
                showToast(this.getResources().getString(R.string.app_nospace));
                try {
                    Thread.sleep(3000);
                } catch (Exception e1) {
                }
                this.finishAll();
                System.exit(0);
            }
            // Read again after the copy. If the server info is still missing, the bundled content
            // is unusable on this device and the app exits the same way.
            this.readServerXMLInfo();

            if(serverXMLInfo==null) {
                showToast(this.getResources().getString(R.string.app_incompatible));
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {
                }
                this.finishAll();
                System.exit(0);
            }
        }
        else {
            // With content already installed, the bundled content replaces it only when the
            // bundle's lfsync date is newer than the installed date and no user is recorded. An
            // exception only logs a warning and the installed content is kept.
            ServerXMLInfo apkInfo = ServerXMLInfo.readFromAPK(this);
            if (apkInfo != null) {
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    Date apkDate = sdf.parse(apkInfo.getLfsync());
                    Date lastDate = sdf.parse(serverXMLInfo.getDate());
                    String user = serverXMLInfo.getUser();
                    // The splash message appears only when the web view is not the visible screen.
                    if ((apkDate != null) && (lastDate != null) && apkDate.after(lastDate) && user == null) {
                        if (this.splashScreenActivity != null && (webViewActivity==null || (webViewActivity != null && !webViewActivity.isActivityVisible()))) {
                            splashScreenActivity.showMessage(this.getResources().getString(R.string.app_startup));
                        }
                        operationFileHelper.copyAssetDirToDataDir(this, "app", operationFileHelper.getFileFolder());
                    } else if (apkDate == null) {
                        // A bundle whose date parses to null is also copied over the installed
                        // content.
                        operationFileHelper.copyAssetDirToDataDir(this, "app", operationFileHelper.getFileFolder());
                    }
                } catch (Exception e) {
                    Log.w(LOG_TAG,"Something went wrong while re-extracting package... maybe not enough space on device");
                }
            }
        }
        // internal.js is rewritten on every startup, and a fresh SyncState replaces any earlier
        // one.
        generateInternalJs();
        syncState = new SyncState(this);
    }


    /**
     * Activities registered here are finished by finishAll; the list is created on first use.
     */
    public void addActivity(Activity act) {
        if(this.activities==null) {
            this.activities = new ArrayList<>();
        }
        this.activities.add(act);
    }

    public void setSplashScreenActivity(SplashScreenActivity splashScreenActivity) {
        this.splashScreenActivity = splashScreenActivity;
    }
    public void setWebViewActivity(WebViewActivity webViewActivity) {this.webViewActivity = webViewActivity;}
    public WebViewActivity getWebViewActivity() {
        return this.webViewActivity;
    }


    /**
     * Finishes everything the application knows about, then drops every reference so later calls
     * see no activity.
     */
    public void finishAll() {
        if(this.activities!=null) {
            for (Activity act : this.activities) {
                if(! act.isFinishing()) {
                    act.finish();
                }
            }
        }
        // On API 21 and above the splash screen uses finishAndRemoveTask, which also removes its
        // task from the recent-apps list.
        if(splashScreenActivity!=null) {
            if(!splashScreenActivity.isFinishing()) {
                final int version = Build.VERSION.SDK_INT;
                if (version >= 21) {
                    splashScreenActivity.finishAndRemoveTask();
                }
                else {
                    splashScreenActivity.finish();
                }
            }
            splashScreenActivity = null;
        }
        if(webViewActivity!=null) {
            if(!webViewActivity.isFinishing()) {
                webViewActivity.finish();
            }
            webViewActivity = null;
        }
        // Nulling the list lets a later addActivity start again with an empty one.
        this.activities = null;
    }

    /**
     * start Webview and close the splash screen
     */
    public void startWebView() {
        // Called from the end of stateChange once both start conditions hold.
        Log.d(LOG_TAG, "startWebView called...");
        // When the app is in the background the splash screen stays. A later stateChange, checking
        // the same conditions, can start the web view once the app is back in front.
        if (! this.isInForeground()) {
            //that should new app start from background stay on SplashScreen ... no funny surprises.
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        // NEW_TASK is needed because the activity is started from the application context.
        // CLEAR_TOP brings back an existing web view instance and closes anything above it.
        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // The splash screen is stopped and released only after the web view intent has been sent.
        if (splashScreenActivity != null) {
            splashScreenActivity.stopAnimation();
            final int version = Build.VERSION.SDK_INT;
            if (version >= 21) {
                splashScreenActivity.finishAndRemoveTask();
            }
            else {
                splashScreenActivity.finish();
            }
            splashScreenActivity = null;
        }
    }

    /**
     * Used when the web view exists but is hidden. Unlike startWebView, it leaves the splash
     * screen in place.
     */
    public void restartWebView() {
        if (! this.isInForeground()) {
            //that should new app start from background stay on SplashScreen ... no funny surprises.
            return;
        }
        // An existing web view is reset to its start page and moved to the front with
        // REORDER_TO_FRONT, instead of being created again.
        if(webViewActivity!=null) {
            Log.d(LOG_TAG, "webViewActivity is already existing - reusing it...");
            webViewActivity.showStartPage();
            Intent i = new Intent(this, WebViewActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(this, WebViewActivity.class);
        intent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Replaces the cached server info and may leave it null. The server URL getters, the socket
     * settings and wakeUp all read this cache.
     */
    public void readServerXMLInfo() {
        serverXMLInfo = ServerXMLInfo.read(this, operationFileHelper.getFileFolder());
    }

    /**
     * Decides, when the app resumes, whether to start a full sync, a "wakeup" sync or nothing,
     * based on the time since the last sync. It requires an idle applicationState and a network
     * connection.
     */
    public long wakeUp(boolean force) {
        if(this.applicationState!=0) {
            Log.w(LOG_TAG,"Cannot start wakeUp, applicationState is "+this.applicationState);
        }
        // A busy state or no network returns NONE at once, without reading the sync age.
        if( (!NetWorkManager.isNetworkAvailable(this)) || (this.applicationState!=0)) {
            return WAKEUP_STATUS_NONE;
        }
        Log.d(LOG_TAG,"Network available "+this.applicationState);

        Long rf = null;
        if (getServerXMLInfo()==null) {
            readServerXMLInfo();
        }
        if (getServerXMLInfo()!=null) {
            rf = getServerXMLInfo().getAutoRefreshAsLong();
        }
        // The full-sync interval defaults to 240 minutes (4 * 60) when the server info gives none.
        if (rf==null) {
            rf = 4*60L;
        }

        Long rfw = null;
        if (getServerXMLInfo()!=null) {
            rfw = getServerXMLInfo().getWakeUpRefreshAsLong();
        }
        // The wake-up interval defaults to 0, which disables wake-up syncs.
        if (rfw==null) {
            rfw = 0L;
        }

        Long millisSinceSync = getMillisSinceLastSync();
        // A full sync runs when the last sync date is missing or unreadable, when rf is -1 and
        // more than 5 s have passed, or when rf is positive and the interval has passed. For
        // example, rf = 240 with a last sync 5 hours ago gives 18,000,000 ms > 14,400,000 ms, so a
        // full sync starts. force skips the age test when rf is -1 or positive.
        if(millisSinceSync==null || (rf==-1 && (millisSinceSync>5*1000 || force)) || (rf>0 && (millisSinceSync>rf*60*1000 || force))) {
            readSyncState();
            return WAKEUP_STATUS_SYNC;
        } else if (millisSinceSync==null || (rfw==-1 && (millisSinceSync>5*1000 || force)) || (rfw>0 && (millisSinceSync>rfw*60*1000 || force))) {

            // The same test against rfw. It starts a sync in "wakeup" mode, which is passed on to
            // SyncState.
            readSyncState("wakeup");
            return WAKEUP_STATUS_WAKEUP;
        }
        else if (rfw!=0){
            // A wake-up interval is set but has not passed yet, so NOTYET is returned.
            Log.d(LOG_TAG,"No need for wake up, just "+millisSinceSync/1000+" secs since last sync");
            return WAKEUP_STATUS_NOTYET;
        }
        // Reached when rf and rfw are both 0, or when rf is positive, rfw is 0 and the full-sync
        // interval has not passed.
        return WAKEUP_STATUS_NONE;
    }

    public boolean hasWebViewActivity() {
        return webViewActivity!=null;
    }

    /**
     * Calls run directly, so the unzip happens on the caller's thread and blocks it. Results go to
     * a plain Handler and no stateChange follows.
     */
    public void unzip() {
        unZipTask = new UnZipTask();
        // A null expand size is passed, whereas the stateChange paths pass the size announced by
        // the sync state.
        unZipTask.init (this,new Handler(),null);
        unZipTask.run();
    }

    // sync states: 1 = no update needed, 2 = zip size known, 3 = offline, 4 = error, 5 = socket error
    public synchronized void stateChange(int state) {
        // Timeout pseudo-states never overwrite applicationState, so a timer tick cannot mark a
        // running update as finished or failed. The method is synchronized because handlers and UI
        // callbacks on different threads call it.
        if(state!=stateTimeout1 && state!=stateTimeout2 && state!=stateTimeout3) {
            applicationState = state;
        }
        // Sync state 1 (no update needed) with a visible web view. Silent modes hide the page
        // notifications, or queue the hiding until the page is ready; otherwise a toast is shown.
        // The sync list is then reloaded so lazy loading can continue.
        if(state==STATE_SYNCSTATEREADY && syncState.getState()==1 && webViewActivity!=null && webViewActivity.isActivityVisible() ) {
            if (updateSilentMode==UPDATE_SILENT_MODE_WAKEUP || updateSilentMode==UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING || updateSilentMode==UPDATE_SILENT_MODE_BACKGROUND ) {
                if(! webViewActivity.getIsWebViewReady()) {
                    webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                }
                else {
                    evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}",null);
                }
            }
            else {
                webViewActivity.showToast(this.getResources().getString(R.string.noneed_update), Toast.LENGTH_SHORT);
            }
            operationFileHelper.readSyncList();
            lazyLoad();
            resetApplicationState();
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==1 && splashScreenActivity!=null) {
            // On the splash screen the result is shown as a message, and the web view is allowed
            // to start.
            splashScreenActivity.showMessage(this.getResources().getString(R.string.noneed_update));
            canStartWebView = true;
            resetApplicationState();
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==1) {
            // No screen to report to, so the app just goes back to idle.
            resetApplicationState();
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==3  && webViewActivity!=null && webViewActivity.isActivityVisible() ) {
            // Sync state 3 (offline): a toast is shown, the app goes back to idle, and the page's
            // wake-up and local-loading notifications are hidden.
            webViewActivity.showToast(this.getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT);
            resetApplicationState();
            if(! webViewActivity.getIsWebViewReady()) {
                webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            }
            else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}",null);
            }
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==3  && splashScreenActivity!=null) {
            // Offline while the splash screen is shown: the installed content is opened anyway.
            canStartWebView = true;
            resetApplicationState();
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==3) {
            resetApplicationState();
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==5 && webViewActivity!=null) {
            // Sync state 5 (socket error). This branch does not require the web view to be
            // visible, and the toast is suppressed in the three silent modes.
            if (updateSilentMode != UPDATE_SILENT_MODE_BACKGROUND && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP && updateSilentMode != UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
                webViewActivity.showToast(this.getResources().getString(R.string.socket_error), Toast.LENGTH_SHORT);
            }
            resetApplicationState();
            if(! webViewActivity.getIsWebViewReady()) {
                webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            }
            else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}",null);
            }
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==5  && splashScreenActivity!=null) {
            // Only reached when no web view exists, because the branch above takes every case with
            // one.
            splashScreenActivity.showMessage(this.getResources().getString(R.string.socket_error));
            canStartWebView = true;
            resetApplicationState();
            if(webViewActivity!=null && ! webViewActivity.getIsWebViewReady()) {
                webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            }
            else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}",null);
            }
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==4 && webViewActivity!=null && webViewActivity.isActivityVisible() ) {
            // Sync state 4 (error) on a visible web view: a toast is shown and the page
            // notifications are hidden.
            webViewActivity.showToast(this.getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);
            resetApplicationState();
            if(! webViewActivity.getIsWebViewReady()) {
                webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
            }
            else {
                evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}",null);
            }
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==4  && splashScreenActivity!=null) {
            // A sync error on the splash screen still lets the installed content open.
            splashScreenActivity.showMessage(this.getResources().getString(R.string.versioncheck_error));
            canStartWebView = true;
            resetApplicationState();
        }
        else if(state==STATE_SYNCSTATEREADY && syncState.getState()==2) {
            // Sync state 2 (a zip of known size is available). Free space is checked against the
            // zip size first. If space is short, a warning is shown and nothing is downloaded.
            if( operationFileHelper.getAvailableBytes()<syncState.getSizeAsLong()) {
                if(splashScreenActivity!=null) {
                    showNoSpaceWarning(splashScreenActivity);
                    canStartWebView = true;
                    resetApplicationState();
                }
                else {
                    showNoSpaceWarning(webViewActivity);
                    resetApplicationState();
                }
            }
            else {
                // Assumes serverXMLInfo is loaded, because its prompt limits are read directly
                // here.
                boolean connected = NetWorkManager.isWifiConnected(this);
                // The prompt limits default to 1 MiB (1,048,576 bytes) on mobile data and 3 MiB on
                // Wi-Fi. A limit of 0 means never ask.
                long maxUmts = serverXMLInfo.getAskUmtsAsLong( )!=null ? this.serverXMLInfo.getAskUmtsAsLong() : 1024*1024; // 1M is the default that should ask to download (from xml)
                long maxWifi = serverXMLInfo.getAskWifiAsLong() != null ? this.serverXMLInfo.getAskWifiAsLong() : 1024*1024*3; // 3M is the default that should ask to download (from xml)
                // For example, a 2,000,000-byte zip on mobile data with the default limit exceeds
                // 1,048,576, so the size dialog appears. The same zip on Wi-Fi downloads without
                // asking.
                long maxAllowedSize = connected ? maxWifi:maxUmts;
                // A force flag of "Y" from the server skips the size prompt, whatever the limit.
                if(maxAllowedSize != 0 && syncState.getSizeAsLong()>maxAllowedSize && (syncState.getForce()==null || !syncState.getForce().equals("Y")) ) {
                    // While the dialog is open, all timeouts are cancelled and the splash hold is
                    // released, so nothing moves on until the user answers.
                    stateTimeout1 = 0;
                    stateTimeout2 = 0;
                    stateTimeout3 = 0;
                    stick2SplashScreen = false;
                    showDownloadSizeDialog(syncState.getSizeAsLong(),webViewActivity!=null?webViewActivity:splashScreenActivity);
                }
                else {
                    // The background-download toast only appears on a visible web view outside the
                    // silent modes.
                    if( webViewActivity!= null && webViewActivity.isActivityVisible() && updateSilentMode!=UPDATE_SILENT_MODE_WAKEUP && updateSilentMode!=UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING && updateSilentMode!=UPDATE_SILENT_MODE_BACKGROUND ) {
                        webViewActivity.showToast(LocaleManager.getResourceString(this, R.string.sync_in_background), Toast.LENGTH_SHORT);
                    }
                    if(webViewActivity!=null) {
                        evaluateJavascript("if (window.showLocalLoading) {showLocalLoading();}",null);
                    }
                    // applicationState stays at 10 during the download, so wakeUp and queued calls
                    // wait until the update finishes.
                    downloadZip();
                }
            }
        }
        else if(state==STATE_DOWNLOAD_NO && webViewActivity!=null && webViewActivity.isActivityVisible() ) {
            // The user declined the download: the app goes back to idle without changes.
            resetApplicationState();
        }
        else if(state==STATE_DOWNLOAD_NO && splashScreenActivity!=null) {
            canStartWebView = true;
            resetApplicationState();
        }
        else if(state==STATE_DOWNLOAD_NO) {
            resetApplicationState();
        }

        else if(state==STATE_DOWNLOAD_YES) {
            // On the splash screen the user may tap to continue while the download runs.
            if(splashScreenActivity!=null) {
                splashScreenActivity.showAdditionalMessage(getResources().getString(R.string.download_in_background));
                splashScreenActivity.allowTouchToStart();
            }
            downloadZip();
        }
        else if(state==STATE_ZIPREADY && webViewActivity!=null) {
            // The web view cache is cleared before the new content is applied.
            webViewActivity.clearCache();
            // A forced update, any silent mode, or a hidden web view applies the zip without
            // asking. The return also skips the splash-to-web-view check at the end of the method.
            if(this.syncState.getForce()!=null && this.syncState.getForce().equals("Y")) {
                stateChange(AppdialogApplication.STATE_APPLYUPDATE);
                return;
            }
            else {
                // Any silent mode above 0 applies the update at once; mode OFF falls through to
                // the visibility check.
                if(this.updateSilentMode > 0) {
                    stateChange(AppdialogApplication.STATE_APPLYUPDATE); //p.ex. WAKEUP mode, we dont want to wait until user confirms manually
                    return;
                }
                else if(!webViewActivity.isActivityVisible()) {
                    // The web view is not visible, so nobody can answer a dialog, and the update
                    // is applied directly.
                    stateChange(AppdialogApplication.STATE_APPLYUPDATE); //user was in home screen
                    return;
                } else {
                    // applicationState stays at STATE_ZIPREADY until the user chooses in the
                    // dialog.
                    showApplyUpdateDialog(webViewActivity);
                }
            }
        }
        else if(state==STATE_ZIPREADY && splashScreenActivity!=null) {

            // On the splash screen a downloaded zip is always unpacked at once, on a new thread.
            splashScreenActivity.showMessage(this.getResources().getString(R.string.one_moment));

            // The expanded size from the sync state goes to the task; the UNZIP_NO_SPACE result
            // shows it checks free space.
            unZipTask = new UnZipTask();
            UnZipTaskHandler unZipTaskHandler = new UnZipTaskHandler(this);
            unZipTask.init (this,unZipTaskHandler,syncState.getExpandSizeAsLong());
            Thread threadUnzip = new Thread(unZipTask);
            threadUnzip.start();
        }
        else if(state==STATE_UNZIPREADY && webViewActivity!=null && webViewActivity.isActivityVisible()) {
            // Visible web view after a successful unzip. Old files go first, then the loading
            // overlay is hidden.
            operationFileHelper.deleteObsoleteFiles();
            webViewActivity.showLoading(false);
            // A language change carried by the new server info is saved and applied. A null
            // current language counts as a change.
            if (serverXMLInfo!=null && serverXMLInfo.getLang()!=null && ! serverXMLInfo.getLang().equals(getLang())) {
                setLang(serverXMLInfo.getLang());
                LocaleManager.saveLang(this,getLang());
                setLocale();
            }
            // Which page to show next: a pending landing page (used once, then cleared), then the
            // sync state's landing page, then the silent-mode refresh, and otherwise a "finished"
            // toast.
            if(landingPage!=null) {
                webViewActivity.loadPage(landingPage);
                landingPage=null;
            }
            else if (syncState.getLandingPage()!=null && !syncState.getLandingPage().isEmpty()) {
                webViewActivity.loadPage(syncState.getLandingPage());
            }
            else if( updateSilentMode == UPDATE_SILENT_MODE_WAKEUP || updateSilentMode == UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING  || updateSilentMode==UPDATE_SILENT_MODE_BACKGROUND) {
                // In silent modes the page stays where it is; only its notifications are hidden.
                if(! webViewActivity.getIsWebViewReady()) {
                    webViewActivity.appendToScriptAppInit("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}");
                }
                else {
                    evaluateJavascript("if (window.hideWakeUpNotification) {hideWakeUpNotification();} if (window.hideLocalLoading) {hideLocalLoading();}", null);
                }
                // The current page is refreshed only if the update replaced it.
                if(unZipTask !=null) {
                    String url = webViewActivity.getCurrentPage();
                    if(url!=null) {
                        // Only the last path segment is compared. For example, ".../app/news.html"
                        // becomes "news.html", which is looked up in the unzipped entries.
                        url = url.substring(url.lastIndexOf("/")+1);
                        // refresh the current page if the update contained it
                        if(unZipTask.inEntries(url)) {
                            // The sync script is added to the app-init script before the refresh,
                            // so it runs in the reloaded page. It is cleared so the general step
                            // below does not run it again.
                            if (syncState.getScript()!=null && ! syncState.getScript().isEmpty()) {
                                webViewActivity.appendToScriptAppInit(syncState.getScript());
                                syncState.setScript(null);
                            }
                            evaluateJavascript("if (window.refreshCurrentPage) {refreshCurrentPage();}",null);
                        }
                    }
                }
            }
            else {
                // Outside the silent modes the user gets a long toast saying the install finished.
                Context context = webViewActivity;
                CharSequence text = context.getString(R.string.install_finish);
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }

            // Any script left over, for example when a landing page was loaded instead, is run
            // directly in the current page.
            if (syncState.getScript()!=null && ! syncState.getScript().isEmpty()) {
                evaluateJavascript(syncState.getScript(), null);
                syncState.setScript(null);
            }
            // After going back to idle, the server info is read again and internal.js rewritten so
            // the new bundle sees current values; lazy loading then starts.
            resetApplicationState();
            readServerXMLInfo();
            generateInternalJs();
            lazyLoad();
        }

        else if(state==STATE_UNZIPREADY && splashScreenActivity!=null) {
            // Same clean-up as above, but with the splash screen the web view is also allowed to
            // open afterwards.
            canStartWebView = true;
            operationFileHelper.deleteObsoleteFiles();
            resetApplicationState();
            readServerXMLInfo();
            generateInternalJs();
            lazyLoad();
        }
        else if(state==STATE_UNZIPREADY) {
            // No screen at all: only the file clean-up and reloads run.
            operationFileHelper.deleteObsoleteFiles();
            resetApplicationState();
            readServerXMLInfo();
            generateInternalJs();
            lazyLoad();
        }
        else if(state==STATE_NOSPACE) {
            // The zip is gone (UnZipTask deletes it); warn and go on, else the state stays 16 for good.
            showNoSpaceWarning(webViewActivity!=null ? webViewActivity : splashScreenActivity);
            // The NOSPACE path also frees the splash screen to open the installed content.
            canStartWebView = true;
            resetApplicationState();
        }
        else if(state==STATE_APPLYUPDATE && webViewActivity!=null) {
            // The three silent modes skip the loading overlay, so the update installs unnoticed.
            if (updateSilentMode == UPDATE_SILENT_MODE_BACKGROUND || updateSilentMode == UPDATE_SILENT_MODE_WAKEUP  || updateSilentMode == UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {

            }
            else {
                webViewActivity.showLoading(true);
            }
            // Same unzip as on the splash path, but the result comes back while the web view
            // exists, so UNZIPREADY takes the web view branches.
            unZipTask = new UnZipTask();
            UnZipTaskHandler unZipTaskHandler = new UnZipTaskHandler(this);
            unZipTask.init (this,unZipTaskHandler,syncState.getExpandSizeAsLong());
            Thread threadUnzip = new Thread(unZipTask);
            threadUnzip.start();
        }
        else if(state==STATE_CALLSERVERRESULT && webViewActivity!=null && callServerTask!=null) {
            // A server call can return a sync state instead of a normal result. With a size it is
            // treated like a fresh state-2 sync. The return skips landing page and callbacks; with a
            // size applicationState stays set until that sync finishes, without one it is reset.
            if(callServerTask.getSyncState()!=null) {
                // The server's sync state replaces the current one, so later branches and the
                // download read this one.
                syncState = callServerTask.getSyncState();
                // A state set here to 2 takes the download path of STATE_SYNCSTATEREADY, including
                // the size prompt.
                if(syncState.getSizeAsLong()!=null) {
                    syncState.setState(2);
                    stateChange(STATE_SYNCSTATEREADY);
                }
                else {
                   // Without a size the response cannot be applied: a minor-error toast unless the
                   // call was silent, the error callback if one was given, and a return to idle.
                   if (! callServerTask.getSilent() ) {
                       webViewActivity.showToast(getResources().getString(R.string.minor_error), Toast.LENGTH_SHORT);
                   }
                   if(callServerTask.getCallbackClientError()!=null) {
                       evaluateJavascript(callServerTask.getCallbackClientError(),null);
                   }
                   resetApplicationState();
                }
                // Skips the landing page, callbacks and message below for sync responses.
                return;
            }

            // The landing page is loaded before any callbacks run.
            if(callServerTask.getLandingPage()!=null) {
                String lp = callServerTask.getLandingPage();
                // Anything from "#" on is cut off before the query string is read, so only the
                // part before the fragment is loaded.
                if(lp.indexOf("#")>0) {
                    String anchor = lp.substring(lp.indexOf("#"));
                    lp = lp.substring(0,lp.indexOf("#"));
                }
                // The query parameters are stored as "cli_" preferences and the page is loaded
                // without them.
                lp = parseQueryStringParams(lp);
                loadPage(lp);
            }
            // The server callback runs before the message alert and the client callback.
            if(callServerTask.getCallbackServer()!=null && !callServerTask.getCallbackServer().isEmpty()) {
                evaluateJavascript(callServerTask.getCallbackServer(), null);
            }
            // A server message is shown as an alert with the standard message title.
            if(callServerTask.getMessage()!=null) {
                showAlert(callServerTask.getMessage(), getResources().getString(R.string.js_title_message));
            }
            // JSON is passed to the client callback as a single-quoted string. For example,
            // callback onData with {"a":1} becomes onData('{\"a\":1}').
            if(callServerTask.getJson()!=null) {
                evaluateJavascript(callServerTask.getCallbackClient() + "('" + escapeJsString(callServerTask.getJson())+"')", null);
            }
            else if(callServerTask.getCallbackClient()!=null) {
                // Without JSON, the client callback is run as a script on its own.
                evaluateJavascript(callServerTask.getCallbackClient(), null);
            }
            // The reset cannot start the next queued call here, because callServerTask is still
            // set; CallServerTaskHandler starts it after this returns.
            resetApplicationState();
        }
        else if(state==STATE_CALLSERVERRESULT) {
            // A result that arrives after the web view or the task is gone is dropped, and the app
            // goes back to idle.
            Log.w(LOG_TAG,"Call server result, but no callserverTask or webViewActivity gone");
            resetApplicationState();
        }
        else if(state==stateTimeout3 && splashScreenActivity!=null) {
            // 18 seconds have passed and the splash screen is still up, so the web view may open
            // even though the sync has not finished.
            canStartWebView = true;
        }
        else if(state==stateTimeout2 && splashScreenActivity!=null) {
            // At 12 seconds the splash screen gives way only if a download is running and is below
            // 70%. A download that is nearly done is allowed to finish first.
            if (downloadZipTask!=null && downloadZipTask.getProgress()<70) {
                canStartWebView = true;
            }
        }
        else if(state==stateTimeout1) {
            // At 2 seconds the minimum splash time is over. If a terminal state has already set
            // canStartWebView, the check below starts the web view at once.
            stick2SplashScreen = false;
        }
        else if(state==AppdialogApplication.STATE_SKIPSPLASH && splashScreenActivity!=null) {
            // Lets the web view start without waiting for the sync.
            canStartWebView = true;
        }
        else if(state>=STATE_ERROR && splashScreenActivity!=null) {
            // An error while the splash screen is shown: an error message, permission to open the
            // installed content, a crash report with the state code, and a return to idle.
            splashScreenActivity.showMessage(this.getResources().getString(R.string.versioncheck_error));
            canStartWebView = true;
            crashHandler.sendError("State change failure "+state);
            resetApplicationState();
        }
        else if(state>=STATE_ERROR && webViewActivity!=null) {
            webViewActivity.showLoading(false);
            // STATE_ERROR_CALLSERVER gets no toast here, because CallServerTaskHandler already
            // shows one when the call was not silent.
            if(state!=STATE_ERROR_CALLSERVER) {
                webViewActivity.showToast(this.getResources().getString(R.string.versioncheck_error), Toast.LENGTH_SHORT);
            }
            // Every error reaching this branch is also reported to the crash handler with its
            // numeric state.
            crashHandler.sendError("State change failure "+state);
            resetApplicationState();
        }

        // Checked after every state change: once the web view may start and the splash hold has
        // ended, the splash screen is swapped for the web view and the timeouts are cancelled.
        if(canStartWebView && !stick2SplashScreen && splashScreenActivity!=null && webViewActivity==null) {
            stateTimeout1 = 0;
            stateTimeout2 = 0;
            stateTimeout3 = 0;
            startWebView();
        }
        else if(canStartWebView && !stick2SplashScreen && splashScreenActivity!=null && webViewActivity!=null && !webViewActivity.isActivityVisible()) {
            // The web view exists but is hidden behind the splash screen, so it is brought back
            // with restartWebView.
            stateTimeout1 = 0;
            stateTimeout2 = 0;
            stateTimeout3 = 0;
            restartWebView();
        }
    }
    /**
     * Starts a normal sync, without a mode.
     */
    public void readSyncState() {
        readSyncState(null);
    }
    /**
     * Shows the matching "connecting" feedback for the current screen and silent mode, then starts
     * an asynchronous sync-state request. mode is passed on to SyncState; wakeUp passes "wakeup".
     */
    public void readSyncState(String mode) {
      // Only a visible web view gets page notifications or toasts; otherwise the splash screen, if
      // there is one, gets a message.
      if( webViewActivity!= null && webViewActivity.isActivityVisible() ) {
          if(updateSilentMode==UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING) {
              if(! webViewActivity.getIsWebViewReady()) {
                  webViewActivity.appendToScriptAppInit("if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}");
              }
              else {
                  evaluateJavascript("if (window.showWakeUpNotification) {showWakeUpNotification();} if (window.showLocalLoading) {showLocalLoading();}", null);
              }
          }
          else if(updateSilentMode==UPDATE_SILENT_MODE_WAKEUP || updateSilentMode==UPDATE_SILENT_MODE_BACKGROUND) {
              if(! webViewActivity.getIsWebViewReady()) {
                  webViewActivity.appendToScriptAppInit("if (window.showWakeUpNotification) {showWakeUpNotification();}");
              }
              else {
                  evaluateJavascript("if (window.showWakeUpNotification) {showWakeUpNotification();}", null);
              }
          }
          else {
              webViewActivity.showToast(this.getResources().getString(R.string.connect_server), Toast.LENGTH_SHORT);
          }
      }
      else if(splashScreenActivity!=null) {
          splashScreenActivity.showMessage(this.getResources().getString(R.string.connect_server));
      }
      // Each sync gets a new SyncState object, replacing the one that the previous result left
      // behind.
      syncState = new SyncState(this);
      // The server info is loaded on demand, because the request needs the server settings.
      if(serverXMLInfo==null) {
          readServerXMLInfo();
      }

      // Returns at once; the result comes later from SyncState.
      syncState.getSyncStateAsync(serverXMLInfo, mode);
    }

    public ServerXMLInfo getServerXMLInfo() {
        return serverXMLInfo;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public void setUpdateSilentMode(int updateSilentMode) {
        this.updateSilentMode = updateSilentMode;
    }

    public OperationFileHelper getOperationFileHelper() {
        return operationFileHelper;
    }

    /**
     * Stores the date in the format getMillisSinceLastSync reads back: yyyyMMddHHmmss, interpreted
     * as UTC.
     */
    public void setLastSyncDate(String d) {
        SharedPreferences prefs = Config.getActivityPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastSync",d);
        editor.apply();
    }

    /**
     * Returns null when no sync date has ever been stored.
     */
    public String getLastSyncDate() {
        final SharedPreferences prefs = Config.getActivityPreferences(this);
        String d = prefs.getString("lastSync",null);
        return d;
    }

    /**
     * Stores a semicolon-separated list of nonces, which useNonce takes apart one at a time.
     */
    public void setNonces(String hashedNonces) {
        SharedPreferences prefs = Config.getActivityPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nonces",hashedNonces);
        editor.apply();
    }
    public String getCurrentNonce() {
        return currentNonce;
    }

    /**
     * Takes the first nonce off the stored list and saves the rest. For example, "a;b;c" returns
     * "a" and stores "b;c", and then "c" returns "c" and stores "".
     */
    public String useNonce() {
        final SharedPreferences prefs = Config.getActivityPreferences(this);
        String nonces = prefs.getString("nonces",null);
        String nonce = null;
        // A semicolon at position 0 does not count as a separator, so ";b" is returned whole as a
        // single nonce.
        if(nonces!=null && nonces.indexOf(";")>0) {
            nonce = nonces.substring(0,nonces.indexOf(";"));
            nonces = nonces.substring(nonces.indexOf(";")+1);
        }
        else if(nonces!=null && nonces.length()>0) {
            // The last nonce empties the list.
            nonce = nonces;
            nonces = "";
        }
        // A missing or empty list sets currentNonce to null.
        currentNonce = nonce;
        // With a missing list the value written is null, which SharedPreferences treats as
        // removing the key.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("nonces",nonces);
        editor.apply();
        return nonce;
    }

    /**
     * Milliseconds since the stored last sync date. Returns null when no date is stored or the
     * date cannot be parsed; wakeUp and the auto-refresh timer treat null as "sync now".
     */
    public Long getMillisSinceLastSync() {
       String syncDateStr = getLastSyncDate();
       SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
       // The stored date is read as UTC, matching setLastSyncDate.
       sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
       long millis = System.currentTimeMillis();
       try {
           // Parsing a missing date throws, and the catch below turns that into null.
           Date lastSync = sdf.parse(syncDateStr);
           return millis - lastSync.getTime();
       }
       catch (Exception e) {
           return null;
       }
    }

    public int getApplicationState() {
        return this.applicationState;
    }

    /**
     * Marks the app idle. A pending needsSync takes priority and starts a new sync at once;
     * otherwise the next queued server call may start.
     */
    public void resetApplicationState() {
        applicationState = 0;
        if(needsSync) {
            needsSync = false;
            readSyncState();
        }
        else {
            startQueuedCallServer();
        }
    }

    // Queued calls run one at a time, once the app is idle and the running call has been handled.
    private void startQueuedCallServer() {
        // All three conditions must hold: idle, no call running, and something queued. The head of
        // the queue runs on a new thread and becomes callServerTask.
        if(applicationState==0 && callServerTask==null && ! callServerTasksQueue.isEmpty()) {
            callServerTask = callServerTasksQueue.pollFirst();
            Thread threadCallServer = new Thread(callServerTask);
            threadCallServer.start();
        }
    }

    public void setProductTokens(ArrayList<String> productTokens) {
        this.productTokens = productTokens;
    }

    public void setLandingPage(String landingPage) {
        this.landingPage = landingPage;
    }

    public String getLandingPage() {
        return this.landingPage;
    }

    public ArrayList<String> getProductTokens() {
        return productTokens;
    }

    /**
     * Rewrites internal.js in the content folder with the container version, the uuid and user
     * from the server info, the device language, and the manufacturer and model, each as a
     * JavaScript variable.
     */
    public void generateInternalJs() {
      if(operationFileHelper!=null) {
          // Each call replaces the whole file; an I/O error only logs.
          try (FileOutputStream out = new FileOutputStream(new File(operationFileHelper.getFileFolder() + "/internal.js"))) {
              out.write("var INTERNAL_CONTAINERVERSION = 9.5\n".getBytes());
              if (serverXMLInfo != null && serverXMLInfo.getUuid() != null) {
                  out.write(("var INTERNAL_UUID = \"" + serverXMLInfo.getUuid() + "\"\n").getBytes());
              }
              if (serverXMLInfo != null && serverXMLInfo.getUser() != null) {
                  // Double quotes in the user name are escaped, so the value stays one string
                  // literal.
                  out.write(("var INTERNAL_USER = \"" + serverXMLInfo.getUser().replace("\"", "\\\"") + "\"\n").getBytes());
              }
              // Uses the JVM default locale language, not the lang field of this class.
              out.write(("var INTERNAL_LANG = \"" + Locale.getDefault().getLanguage() + "\"\n").getBytes());
              out.write(("var INTERNAL_MANUFACTURER_MODEL = \"" + Build.MANUFACTURER.replace("\"","'") + " " + Build.MODEL.replace("\"","'") + "\"\n").getBytes());
          }
          catch (IOException e) {
              Log.e("Exception", "internal.js generation failed: " + e.getLocalizedMessage());
          }
      }
      else {
          Log.e("Exception", "internal.js generation failed - no operationFileHelper");
      }
    }

    /**
     * Takes the query string off a landing page, stores each parameter as a "cli_" preference, and
     * returns the page without the query. For example, "page.html?x=1&y=a%20b" stores cli_x = "1"
     * and cli_y = "a b" and returns "page.html".
     */
    public String parseQueryStringParams(String landingPage) {
        SharedPreferences prefs = Config.getActivityPreferences(this);

        // A "?" at position 0 is not treated as a query start, so such a page is returned
        // unchanged.
        if(landingPage!=null && landingPage.indexOf("?")>0) {
            String qs = landingPage.substring(landingPage.indexOf("?")+1);
            landingPage = landingPage.substring(0,landingPage.indexOf("?"));
            // The loop stops at the first part without an "=" after its first character, and the
            // rest of the query is dropped.
            while(qs.indexOf("=")>0) {
                String key = qs.substring(0,qs.indexOf("="));
                String value = "";
                // A value runs up to the next "&". Without another "&" it takes the rest of the
                // query and ends the loop.
                if(qs.indexOf("&")>0) {
                    value = qs.substring(qs.indexOf("=")+1,qs.indexOf("&"));
                    qs = qs.substring(qs.indexOf("&")+1);
                }
                else {
                    value = qs.substring(qs.indexOf("=")+1);
                    qs = "";
                }
                // API 33 and above use the Charset overload; older devices use the name-based
                // overload, which declares UnsupportedEncodingException.
                final int version = Build.VERSION.SDK_INT;
                if (version>=33) {
                    key = URLDecoder.decode(key, StandardCharsets.UTF_8);
                    value = URLDecoder.decode(value,StandardCharsets.UTF_8);
                }
                else {
                    try {
                        key = URLDecoder.decode(key, "UTF-8");
                        value = URLDecoder.decode(value, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.w(LOG_TAG, "Unsupported query string encoding for " + value + ": " + e.getLocalizedMessage());
                    }
                }
                // Each parameter is applied with its own editor, so a later duplicate key
                // overwrites an earlier one.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("cli_"+key,value);
                editor.apply();
            }
        }
        return landingPage;
    }

    /**
     * Does nothing when no web view exists.
     */
    public void loadPage(String lp) {
        if(webViewActivity!=null) {
            webViewActivity.loadPage(lp);
        }
    }
    /**
     * Sends a script to the page on the UI thread. If the web view is not ready yet, the script is
     * added to its app-init script instead, so it runs once the page has loaded.
     */
    public synchronized void evaluateJavascript(final String jsCode, final String callback) {
        if(webViewActivity!=null) {
            try {
                // It is posted because callers include background threads such as the socket
                // listener.
                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The web view is checked again inside the runnable, because the reference
                        // may have changed between posting and running.
                        if (webViewActivity!=null && webViewActivity.getIsWebViewReady()) {
                            webViewActivity.evaluateJavascript(jsCode, callback);
                        } else if (webViewActivity!=null) {
                            webViewActivity.appendToScriptAppInit(jsCode);
                        }
                    }});
            }
            catch (Exception e) {
                showToast(this.getResources().getString(R.string.minor_error));
            }
        }
    }
    /**
     * Sent to the web view if there is one, otherwise to the splash screen, otherwise dropped.
     */
    public void showToast(String message) {
        if(webViewActivity!=null) {
            webViewActivity.showToast(message,Toast.LENGTH_SHORT);
        }
        else if(splashScreenActivity!=null) {
            splashScreenActivity.showToast(message);
        }
    }
    /**
     * The splash screen version takes no duration, so length only applies to the web view.
     */
    public void showToast(String message,int length) {
        if(webViewActivity!=null) {
            webViewActivity.showToast(message,length);
        }
        else if(splashScreenActivity!=null) {
            splashScreenActivity.showToast(message);
        }
    }
    /**
     * Alerts need the web view; without it the message is dropped.
     */
    public void showAlert(String message, String title) {
        if(webViewActivity!=null) {
            webViewActivity.showAlert(message, title);
        }
    }
    /**
     * Starts the zip download on a new thread. The notification is created up front only for a
     * visible web view; otherwise the handler creates it on the first progress tick.
     */
    private void downloadZip() {

        if(webViewActivity != null && webViewActivity.isActivityVisible()) {
            startDownloadNotification();
        }
        // The task gets the current syncState, which is where it finds the zip to fetch.
        downloadZipTask = new DownloadZipTask();
        DownloadZipTaskHandler downloadZipTaskHandler = new DownloadZipTaskHandler(this);
        downloadZipTask.init(this, downloadZipTaskHandler,syncState);
        Thread threadDownloadZip = new Thread(downloadZipTask);
        threadDownloadZip.start();
    }
    /**
     * Only one direct server call can run at a time. A second call while one is pending is refused
     * with a toast instead of being queued.
     */
    public void callServer(String params, String callback,String callbackError, boolean silent) {
        if(webViewActivity==null) {
            return;
        }
        // The refusal text is fixed English, not a string resource.
        if(callServerTask!=null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }
        callServerTask = new CallServerTask();
        CallServerTaskHandler callServerTaskHandler = new CallServerTaskHandler(this);
        callServerTask.init(this, callServerTaskHandler,params, callback,callbackError, silent);
        Thread threadCallServer = new Thread(callServerTask);
        threadCallServer.start();
    }

    /**
     * Same single-call rule as callServer, with files added to the request.
     */
    public void callServerMultipart(String params, String[] files, String callback,String callbackError, boolean silent) {
        if(webViewActivity==null) {
            return;
        }
        if(callServerTask!=null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }
        callServerTask = new CallServerTask();
        CallServerTaskHandler callServerTaskHandler = new CallServerTaskHandler(this);
        callServerTask.init(this, callServerTaskHandler,params, files, callback,callbackError, silent);
        Thread threadCallServer = new Thread(callServerTask);
        threadCallServer.start();
    }

    /**
     * Like callServer, but a call made while another is pending is queued instead of refused.
     */
    public void callServerQueued(String params, String callback,String callbackError, boolean silent) {
        if(webViewActivity==null) {
            return;
        }
        // The handler is created up front and shared by the queued task, so its result goes
        // through CallServerTaskHandler like any other call.
        CallServerTaskHandler callServerTaskHandler = new CallServerTaskHandler(this);

        // While a call is pending the call is appended and started once that one has been handled
        // (startQueuedCallServer); otherwise it starts immediately.
        if(callServerTask!=null) {
            CallServerTask callServerTaskNext = new CallServerTask();
            callServerTaskNext.init(this,callServerTaskHandler,params,callback,callbackError,silent);
            callServerTasksQueue.addLast(callServerTaskNext);
            return;
        }

        callServerTask = new CallServerTask();
        callServerTask.init(this, callServerTaskHandler,params, callback,callbackError,silent);
        Thread threadCallServer = new Thread(callServerTask);
        threadCallServer.start();
    }

    /**
     * Same single-call rule, but the request goes to the given URL instead of the configured
     * server.
     */
    public void callServerExternal(String url, String params, String callback,String callbackError, boolean silent) {
        if(webViewActivity==null) {
            return;
        }
        if(callServerTask!=null) {
            webViewActivity.showToast("Another request is still pending. Please wait until finished.", Toast.LENGTH_SHORT);
            return;
        }
        callServerTask = new CallServerTask();
        CallServerTaskHandler callServerTaskHandler = new CallServerTaskHandler(this);
        callServerTask.init(this, callServerTaskHandler,url, params, callback,callbackError, silent);
        Thread threadCallServer = new Thread(callServerTask);
        threadCallServer.start();
    }
    /**
     * Starts working through the sync list, if one exists, one URL at a time.
     */
    public void lazyLoad() {
        if(operationFileHelper.getSyncList()!=null) {
            // The total is fixed at the start so the page can show progress.
            this.lazyLoadTotal = operationFileHelper.getSyncList().size();
            lazyLoadNext();
        }
    }
    /**
     * Loads the next URL from the sync list on its own thread; LazyLoadTaskHandler calls this
     * again after each success, which forms the chain.
     */
    public void lazyLoadNext() {
        // The list is saved before the pop, so the saved copy still contains the URL about to load
        // and an interrupted run starts again with it.
        operationFileHelper.persistSyncList();
        // Suspended: the head stays in the list, so that resuming loads it.
        if(lazyLoadSuspendUntil==null || lazyLoadSuspendUntil < System.currentTimeMillis()) {
            // A null URL means the list is empty and the chain ends.
            String url = operationFileHelper.popSyncList();
            if(url!=null) {
              if(webViewActivity!=null && operationFileHelper.getSyncList()!=null) {
                  // For example, with a total of 5 and 4 URLs left after the pop, the page shows 1
                  // of 5.
                  evaluateJavascript("if (window.showLazyLoadNotification) {showLazyLoadNotification("+(this.lazyLoadTotal - operationFileHelper.getSyncList().size())+", "+this.lazyLoadTotal+");}",null);
              }
              LazyLoadTaskHandler lazyLoadTaskHandler = new LazyLoadTaskHandler(this);
              lazyLoadTask = new LazyLoadTask();
              lazyLoadTask.init(this, lazyLoadTaskHandler, url);
              Thread threadLazyLoad = new Thread(lazyLoadTask);
              threadLazyLoad.start();
            }
        }
    }
    /**
     * Hides the page's lazy-load notification and pauses loading for 24 hours. A task already
     * running still finishes, but the lazyLoadNext it triggers then stops.
     */
    public void lazyLoadSuspend() {
        if(webViewActivity!=null) {
            evaluateJavascript("if (window.hideLazyLoadNotification) {hideLazyLoadNotification();}",null);
        }
        // 24 * 60 * 60 * 1000 = 86,400,000 ms.
        this.lazyLoadSuspendUntil = System.currentTimeMillis()+(24*60*60*1000); //suspend for 24 hours
    }
    /**
     * Clears the pause and restarts from the current list, so the total is recalculated from what
     * is left.
     */
    public void lazyLoadResume() {
        this.lazyLoadSuspendUntil = null;
        lazyLoad();
    }
    /**
     * Creates the download progress notification, starting at 0 of 100. Tapping it opens
     * WebViewActivity.
     */
    public void startDownloadNotification() {
        String notiTitle = "DEV1 Die Mitarbeiter App";
        String notiText = getResources().getString(R.string.update_title);

        // Creating notification icon
        Bitmap bmIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);

        // The intent targets the web view screen.
        Intent notificationIntent = new Intent(this, WebViewActivity.class);

        //Create PendingIntent and NotificationManager
        PendingIntent downloadNotificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT| PendingIntent.FLAG_IMMUTABLE);
        // Kept in fields, so the download handler can update and cancel this same notification.
        downloadNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Built without a channel id.
        downloadNotificationBuilder = new NotificationCompat.Builder(this);

        downloadNotificationBuilder
          .setContentTitle(notiTitle)
          .setContentText(notiText)
          .setTicker(notiTitle)
          .setWhen(System.currentTimeMillis())
          .setContentIntent(downloadNotificationPendingIntent)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setLargeIcon(bmIcon)
          .setProgress(100, 0, false);

        Notification downloadNotification = downloadNotificationBuilder.build();
        downloadNotificationManager.notify(downloadNotificationId, downloadNotification);
    }

    /**
     * Asks whether to download an update larger than the configured limit. Cancel leads to
     * STATE_DOWNLOAD_NO and Yes to STATE_DOWNLOAD_YES.
     */
    private void showDownloadSizeDialog(long zipSize, Activity activity) {
        if(activity!=null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The size is shown in kB, or in MB once it passes 1024 kB. For example, 2,500,000
            // bytes is about 2441 kB, which becomes about 2.38 MB and is printed as "2 MB" with
            // "%.0f".
            double zs = (double)zipSize;
            zs = zs / 1024.0;
            String zUnit = "kB";
            if( zs > 1024.0) {
                zs = zs / 1024.0;
                zUnit = "MB";
            }
            // The formatted size is put into the localized warning text.
            String message = String.format(this.getResources().getString(R.string.update_warning),String.format ("%.0f", zs)+" "+zUnit);
            builder.setTitle(R.string.warning_title);
            builder.setMessage(message);
            //set listeners
            builder.setNegativeButton(R.string.cancel_btn, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The dialog is dismissed before the state change, which may open a web view
                    // or another dialog.
                    stateChange(STATE_DOWNLOAD_NO);
                }
            });
            // The Yes button leads to STATE_DOWNLOAD_YES.
            builder.setPositiveButton(R.string.yes_btn, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.i(LOG_TAG, "confirm to download zip file");
                    dialog.dismiss();
                    stateChange(AppdialogApplication.STATE_DOWNLOAD_YES);
                }
            });

            Dialog noticeDialog = builder.create();
            noticeDialog.show();
        }
    }

    /**
     * Asks whether to apply a downloaded update. No returns the app to idle and leaves the zip
     * unapplied; Yes leads to STATE_APPLYUPDATE.
     */
    private void showApplyUpdateDialog(Activity activity) {
        if(activity!=null && !activity.isFinishing()) {
            // Uses the app's own bottom-anchored dialog layout instead of an AlertDialog.
            final CustomDialog dialog = new CustomDialog(activity);
            String bt_yes, bt_no;

            View mView = LayoutInflater.from(activity).inflate(R.layout.dialog_toast, null);
            dialog.setCustomDialog(mView, R.id.positiveButton, R.id.negativeButton, R.id.toast_title);
            // Touches outside do not close the dialog, so it cannot be closed without an answer
            // that moves applicationState on.
            dialog.setCanceledOnTouchOutside(false);

            bt_no = getResources().getString(R.string.download_toast_bt_n);
            bt_yes = getResources().getString(R.string.yes_btn);
            String title = getResources().getString(R.string.download_toast_info);

            dialog.setOnTitleText(title);

            dialog.setOnNegativeListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Choosing No only resets the state; the zip stays until a later sync.
                    resetApplicationState();
                }
            });
            dialog.setOnNegativeButtonText(bt_no);
            dialog.setOnPositiveButtonText(bt_yes);
            dialog.setOnPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The state change starts the unzip thread before the dialog closes.
                    stateChange(AppdialogApplication.STATE_APPLYUPDATE);
                    dialog.dismiss();
                }
            });
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
        }

    }

    /**
     * The confirmation and its callback are handled by the web view.
     */
    public void showConfirmationDialog(String message, String title, final String callback) {
        if(webViewActivity!=null && !webViewActivity.isFinishing()) {
            webViewActivity.showConfirmation(message, title, callback);
        }
    }

    /**
     * Only informs the user: the single button just closes the dialog.
     */
    private void showNoSpaceWarning(Activity activity) {
        if(activity!=null && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = this.getResources().getString(R.string.not_enough_space_on_device);
            builder.setTitle(R.string.warning_title);
            builder.setMessage(message);
            //set listeners
            builder.setPositiveButton(R.string.yes_btn, new Dialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            Dialog noticeDialog = builder.create();
            noticeDialog.show();
        }

    }
    /**
     * Opens an image viewer: from the local content folder if the file exists, otherwise from the
     * server when online, otherwise a toast.
     */
    public void showImage(String filepath) {
        if(webViewActivity!=null) {
            File file = new File(getOperationFileHelper().getFileFolder(),filepath);
            // The file path is taken relative to the content folder.
            if(file.exists()) {
                Intent intent = new Intent(this.webViewActivity,ImageViewActivity.class);
                intent.putExtra("file",file.getAbsolutePath());
                this.setOnTopActivityActive(true);
                this.webViewActivity.startActivity(intent);
            }
            else if(NetWorkManager.isNetworkAvailable(this.webViewActivity)){
                // The server URL carries the uuid, a time-based one-time password made from the
                // configured OTP key, and the encoded file path. Missing values are sent as empty
                // strings.
                Intent intent = new Intent(this.webViewActivity,ImageViewActivity.class);
                String otp = "";
                // The password is only generated when the server info, its OTP key and the
                // authenticator all exist.
                if(getServerXMLInfo()!=null && getServerXMLInfo().getOtpKey()!=null && getGoogleAuthenticator()!=null) {
                    otp = ""+getGoogleAuthenticator().getTotpPassword(getServerXMLInfo().getOtpKey());
                }
                String uuid = "";
                if(getServerXMLInfo()!=null) {
                    uuid = getServerXMLInfo().getUuid();
                }
                String app = "employee";
                // The single-argument URLEncoder.encode uses the platform default charset.
                intent.putExtra("url",getServerRequestUrl()+"?action=file&app="+app+"&uuid="+uuid+"&otp="+otp+"&id="+ URLEncoder.encode(filepath));
                this.setOnTopActivityActive(true);
                this.webViewActivity.startActivity(intent);
            }
            else {
                // The offline message is fixed text, not a string resource.
                this.showToast("Aktion nur online möglich");
            }
        }
    }

    public void startVideoMeet(String video_server,String video_room,String video_displayname,boolean video_audioonly,String video_token) {
        if(webViewActivity!=null) {
            try {
                // URLEncoder turns spaces into "+".
                String url = "appdialogconnect://" + video_server + "/" + URLEncoder.encode(video_room, "utf-8");
                if(video_token!=null) {
                    url += "?jwt="+URLEncoder.encode(video_token,"utf-8");
                }
                if(video_displayname!=null) {
                    // The display name starts the fragment, so later options are joined with "&".
                    url += "#userInfo.displayName=%22"+URLEncoder.encode(video_displayname,"utf-8")+"%22";
                }
                // Without a display name, the audio-only option opens the fragment itself with
                // "#".
                if(video_audioonly) {
                    if(video_displayname!=null) {
                        url += "&";
                    }
                    else {
                        url+="#";
                    }
                    url+="config.startAudioOnly=true";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                this.webViewActivity.startActivity(intent);
            }
            catch (Exception e){
                Log.w(LOG_TAG,"Could not create video meet url");
            }
        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install, and also when the
     * context or the array is null.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        final int version = Build.VERSION.SDK_INT;
        // The first permission that is not granted ends the check with false.
        if (version >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Creates the socket.io connection once. Later calls only reconnect a disconnected socket, so
     * a different domain passed later has no effect.
     */
    public synchronized void connectWebSocket(String domain) {
        // synchronized so two callers cannot create two sockets.
        if( mSocket == null ) {

            try {

                // WebSocket transport only, with unlimited reconnection attempts, a backoff of 1
                // to 5 s with 0.5 randomization, and a 20 s connection timeout.
                IO.Options options = IO.Options.builder()
                        // IO factory options
                        .setForceNew(true)
                        .setMultiplex(true)

                        // low-level engine options
                        .setTransports(new String[]{WebSocket.NAME})
                        .setUpgrade(true)
                        .setRememberUpgrade(true)

                        // Manager options
                        .setPath(getSocketServerPath()+"/socket.io")
                        .setQuery("domain=" + domain + "&uuid=" + (serverXMLInfo!=null ? serverXMLInfo.getUuid() : ""))
                        .setExtraHeaders(null)
                        .setReconnection(true)
                        .setReconnectionAttempts(Integer.MAX_VALUE)
                        .setReconnectionDelay(1_000)
                        .setReconnectionDelayMax(5_000)
                        .setRandomizationFactor(0.5)
                        .setTimeout(20_000)

                        .setAuth(null)

                        .build();

                // A URL that cannot be parsed only logs, and mSocket stays null.
                mSocket = IO.socket(getSocketServerUrl(), options);

                mSocket.connect();

                // Each "message" event is passed to the page's webSocketEvent function if the page
                // defines one.
                mSocket.on("message", new Emitter.Listener() {
                    @Override
                    public void call(final Object... args) {
                        Object arg = args[0];
                        // JSON, numbers and booleans go in as literals. Anything else is escaped
                        // and quoted: for example, hi'x becomes 'hi\'x'.
                        String payload = (arg instanceof JSONObject || arg instanceof JSONArray || arg instanceof Number || arg instanceof Boolean)
                                ? arg.toString()
                                : "'" + escapeJsString(String.valueOf(arg)) + "'";
                        evaluateJavascript("if (window.webSocketEvent) {webSocketEvent("+payload+")}", null);
                        Log.d(LOG_TAG,"websocket 'message' event: "+args[0].toString());
                    }
                });

            } catch (URISyntaxException e) {
                Log.w(LOG_TAG, "Socket URL error");
            }
        }
        else if (! mSocket.connected()) {
            // Only connects again; the listener and options from the first call stay in place.
            mSocket.connect();
        }
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                sb.append("\\\\");
            } else if (c == '\'') {
                sb.append("\\'");
            } else if (c == '"') {
                sb.append("\\\"");
            } else if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                // Locale.ROOT keeps the hex digits as plain ASCII whatever the device locale.
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Disconnects but keeps the socket object, so reconnectWebSocket and connectWebSocket can
     * reuse it.
     */
    public void disconnectWebSocket() {
        if( mSocket != null && mSocket.connected()) {
            mSocket.disconnect();
        }
    }

    /**
     * Does nothing when no socket has been created yet.
     */
    public void reconnectWebSocket() {
        if( mSocket != null && !mSocket.connected()) {
            mSocket.connect();
        }
    }

    public GoogleAuthenticator getGoogleAuthenticator() {
        return googleAuthenticator;
    }

    /**
     * Joins protocol, server name, path and file from the server info. If any of the four is
     * missing or empty, a built-in default address is returned.
     */
    public String getServerRequestUrl() {
        return serverXMLInfo!=null && serverXMLInfo.getServerProtocol()!=null && !serverXMLInfo.getServerProtocol().isEmpty() && serverXMLInfo.getServerName()!=null && !serverXMLInfo.getServerName().isEmpty()
                && serverXMLInfo.getServerPath()!=null && !serverXMLInfo.getServerPath().equals("") && serverXMLInfo.getServerFile()!=null && !serverXMLInfo.getServerFile().equals("")
                ? serverXMLInfo.getServerProtocol()+serverXMLInfo.getServerName()+serverXMLInfo.getServerPath()+serverXMLInfo.getServerFile(): "https://sync-dev1.vendor.example/app/app.php";
    }

    /**
     * Protocol plus server name only, with a built-in default when either is missing.
     */
    public String getServerUrl() {
        return serverXMLInfo!=null && serverXMLInfo.getServerProtocol()!=null && !serverXMLInfo.getServerProtocol().isEmpty() && serverXMLInfo.getServerName()!=null && !serverXMLInfo.getServerName().isEmpty()
                ? serverXMLInfo.getServerProtocol()+serverXMLInfo.getServerName() : "https://sync-dev1.vendor.example";
    }

    /**
     * Socket server address from the server info, or a built-in default.
     */
    public String getSocketServerUrl() {
        return serverXMLInfo!=null && serverXMLInfo.getSocketServerUrl()!=null && !serverXMLInfo.getSocketServerUrl().isEmpty()
                ? serverXMLInfo.getSocketServerUrl() : "https://dev1.vendor.example";
    }

    /**
     * Socket path prefix; connectWebSocket appends "/socket.io" to it.
     */
    public String getSocketServerPath() {
        return serverXMLInfo!=null && serverXMLInfo.getSocketServerPath()!=null && !serverXMLInfo.getSocketServerPath().isEmpty()
                ? serverXMLInfo.getSocketServerPath() : "/chat";
    }

    /**
     * The default is 5 * 1024 * 1024 = 5,242,880 bytes.
     */
    public Long getMaxUploadSize() {
        return serverXMLInfo!=null && serverXMLInfo.getMaxUploadSizeAsLong()!=null
                ? serverXMLInfo.getMaxUploadSizeAsLong() : 5L*1024*1024;
    }

    /**
     * Division happens in long arithmetic, so the label shows whole units. For example, 5,242,880
     * gives 5 after two divisions, 50 after times 10 and rounding, and "5 MB" after dividing by
     * 10.
     */
    public String getMaxUploadSizeLabel() {
        Long size = getMaxUploadSize();
        if(size<1024) {
            return size+" Bytes";
        }
        else if(size<1024*1024) {
            // The kB case follows the same steps with one division by 1024.
            return (int)(Math.round(size/1024*10))/10+" kB";
        }
        else {
            return (int)(Math.round(size/1024/1024*10))/10+" MB";
        }
    }

    //for camera
    public void setOnTopActivityActive(boolean onTopActivityActive) {
        // Set to true by showImage before it starts the image activity.
        this.onTopActivityActive = onTopActivityActive;
    }

    /**
     * Takes effect at the next resetApplicationState, which then starts a sync.
     */
    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public boolean getOnTopActivityActive() {
        return this.onTopActivityActive;
    }

    /**
     * Classifies the active network as Wi-Fi, cellular or offline. Any other transport, or no
     * active network, counts as offline.
     */
    public static int getNetworkState(Context context) {
        int networkState = NETWORKSTATE_OFFLINE;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final int version = Build.VERSION.SDK_INT;

        if(cm!=null) {
            // API 23 and above use NetworkCapabilities; older versions use the legacy NetworkInfo
            // type.
            if (version>=Build.VERSION_CODES.M) {
                NetworkCapabilities activeNetwork = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if(activeNetwork!=null) {
                    // Wi-Fi is checked first, so it wins when both transports are reported.
                    if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                        networkState = NETWORKSTATE_WIFI;
                    } else if (activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                        networkState = NETWORKSTATE_UMTS;
                    }
                }
            }
            else {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if(activeNetwork!=null) {
                  if(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI) {
                      networkState = NETWORKSTATE_WIFI;
                  }
                  else if (activeNetwork.getType()==ConnectivityManager.TYPE_MOBILE) {
                      networkState = NETWORKSTATE_UMTS;
                  }
                }
            }
        }

        return networkState;
    }

    /**
     * ON_STOP from the process lifecycle means no activity of the app is started any more.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        this.isInForeground = false;
        // Every trip to the background asks for a wake-up sync on return, until resetWakeUpSync
        // clears the flag.
        this.needsWakeUpSync = true;
    }

    /**
     * Also enables startWebView and restartWebView, which do nothing while the app is in the
     * background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        this.isInForeground = true;
    }

    public boolean isInForeground() {
        return this.isInForeground;
    }

    public boolean needsWakeUpSync() {
        return this.needsWakeUpSync;
    }

    public void resetWakeUpSync() {
        this.needsWakeUpSync = false;
    }

    /**
     * Starts the in-app review flow on the web view. Success and failure are both ignored, and the
     * app carries on either way.
     */
    public void requestReview() {
        if(webViewActivity!=null) {
            ReviewManager manager = ReviewManagerFactory.create(this);
            Task<ReviewInfo> request = manager.requestReviewFlow();
            request.addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    // We got the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    // The flow needs an activity, so the current web view is used.
                    Task<Void> flow = manager.launchReviewFlow(webViewActivity, reviewInfo);
                    flow.addOnCompleteListener(tsk -> {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                    });
                } else {
                    // There was some problem, continue regardless of the result.
                    int reviewErrorCode = ((ReviewException) task.getException()).getErrorCode();
                }
            });
        }
    }

    /**
     * Null until the Firebase token request in onCreate has succeeded, or until setTokenFCM sets
     * one.
     */
    public String getTokenFCM() {
        return this.tokenFCM;
    }

    public void setTokenFCM(String token) {
        this.tokenFCM = token;
    }

    /**
     * Posts the FCM token, the app name, the optional uuid, the app version, the OS version and
     * the language to the server's fcm share action on a background thread. Without a token it
     * does nothing.
     */
    public void sendFCMToken() {
        if(tokenFCM!=null) {
            final JSONParser jsonParser = new JSONParser();
            final HashMap<String,String> params = new HashMap<String,String>();
            params.put("token",tokenFCM);
            params.put("app","employee");

            // Uses the configured server address when all four parts are present; otherwise the
            // built-in default with the same query.
            String serverShareUrl = serverXMLInfo!=null && serverXMLInfo.getServerProtocol()!=null && !serverXMLInfo.getServerProtocol().isEmpty() && serverXMLInfo.getServerName()!=null && !serverXMLInfo.getServerName().isEmpty()
                    && serverXMLInfo.getServerPath()!=null && !serverXMLInfo.getServerPath().equals("") && serverXMLInfo.getServerFile()!=null && !serverXMLInfo.getServerFile().isEmpty()
                    ?
                    serverXMLInfo.getServerProtocol()+serverXMLInfo.getServerName()+serverXMLInfo.getServerPath()+serverXMLInfo.getServerFile()+"?action=fcm&method=share&app_version=9.5&os_version="+ Uri.encode(Config.VALUE_OS_VERSION)+"&os_lang="+java.util.Locale.getDefault().getLanguage():
                    "https://sync-dev1.vendor.example/app/app.php"+"?action=fcm&method=share&app_version=9.5&os_version="+ Uri.encode(Config.VALUE_OS_VERSION)+"&os_lang="+java.util.Locale.getDefault().getLanguage();

            // The uuid is sent only when the server info provides one.
            if(serverXMLInfo!=null && serverXMLInfo.getUuid()!=null) {
                params.put("uuid", serverXMLInfo.getUuid());
            }

            try {
                // Sending POST request to server
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            // The response is only logged; a failure prints its stack trace and
                            // nothing is retried.
                            String json = jsonParser.makeHttpRequest(serverShareUrl, "POST", params);
                            Log.d(LOG_TAG, "response from server: " + json);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            } catch (Exception e) {
                Log.w(LOG_TAG, "The JSON call to store reg id failed");
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the saved locale to the base context before anything else in the application uses
     * resources.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can reset the locale, so the saved one is applied again.
        LocaleManager.setLocale(this);
    }

    public void setLocale() {
        LocaleManager.setLocale(this);
    }

    /**
     * Set from the server info after an update and saved by LocaleManager in stateChange.
     */
    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * May be null before any server language has been applied, and stateChange counts null as a
     * change.
     */
    public String getLang() {
        return lang;
    }

    /**
     * Opens this app's page in the system settings, for example so the user can grant permissions.
     */
    public void showAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package name becomes a package: URI that tells the settings screen which app to
        // show.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Stored here for other classes to read; nothing in this class shows it.
     */
    public void setWelcomeToast(String welcomeToast) {
        this.welcomeToast = welcomeToast;
    }

    public String getWelcomeToast() {
        return this.welcomeToast;
    }

    // FCM Management

    private String tokenFCM;

    // Local web server

    private LocalWebServer webServer;

    /**
     * The server started in onCreate; it stays running for the life of the process.
     */
    public LocalWebServer getWebServer() {
        return webServer;
    }

    // Crash reporting

    public CrashHandler crashHandler;

}
