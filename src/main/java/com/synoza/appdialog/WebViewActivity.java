/*
 * Hosts the app's HTML pages in a GeckoView session and connects them to native Android features.
 * Pages come from the data folder and load through the application's web server URL, and a
 * language variant such as index_en.html is preferred over the plain file. startUp picks the first
 * page from intent extras, application state, sync state and the offline-retention limit.
 * JavaScript travels both ways over one WebExtension port: evaluateJavascript posts {script,
 * callback} messages through mPort, and JSON messages coming back go to
 * WebViewJavaScriptInterface.dispatch. Pickers, permissions, SMS, location, camera, QR, NFC and
 * notifications store a page callback name in a field and later answer by evaluating that
 * function.
 */
package com.synoza.appdialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.work.Data;

import com.synoza.util.BasicGeckoViewPrompt;
import com.synoza.util.Config;
import com.synoza.util.LocaleManager;
import com.synoza.util.NetWorkManager;
import com.synoza.util.NotificationHandler;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.Utility;
import com.synoza.util.WebViewJavaScriptInterface;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.mozilla.geckoview.WebRequestError;

/**
 * the main screen which have a webview to display web contents
 */
public class WebViewActivity extends AppCompatActivity implements NfcAdapter.ReaderCallback {
    /**
     * Static, so it holds the value from whichever instance last paused or resumed. onPause sets
     * it false, onResume sets it true, and isActivityVisible reads it.
     */
    private static boolean activityVisible;
    private final String LOG_TAG = this.getClass().getName();
    /**
     * Prefix of the user agent string. onCreate and recreateSession both append the same fixed
     * suffix, so a rebuilt session keeps the same agent.
     */
    private static final String GECKO_USERAGENT = "Mozilla 5.0 Android appdialog-geckoview-";
    private Context mContext;
    private Resources res;
    private AppdialogApplication appdialogApplication;
    /**
     * onCreate sets index and indexLang for the start page. newsPage and newsPageLang are only
     * assigned when showLandingPage falls back to the news page.
     */
    private File index, indexLang, newsPage, newsPageLang;
    private GeckoView geckoWebView;
    /**
     * Static, so every instance of this activity shares one runtime. onCreate only creates it
     * while it is still null.
     */
    private static GeckoRuntime sGeckoRuntime;
    /**
     * Request codes for ActivityCompat.requestPermissions. onRequestPermissionsResult switches on
     * them to decide which stored callback to answer.
     */
    public static final int MY_SMS_PERMISSIONS = 2;
    public static final int MY_LOCATION_PERMISSIONS = 4;
    public static final int MY_RECORDING_PERMISSIONS = 8;
    public static final int MY_FILEPICKER_PERMISSIONS = 16;
    public static final int MY_POST_NOTIFICATIONS_PERMISSIONS = 32;
    /**
     * Both codes reach the same case in onActivityResult. Only PHOTOPICKER_REQUEST_CODE_IMAGE
     * takes the decode, resize and rotate path for content URIs.
     */
    private static final int NATIVE_FILEPICKER_REQUEST_CODE_DOC = 334;
    private static final int PHOTOPICKER_REQUEST_CODE_IMAGE = 335;
    /**
     * Time in milliseconds of the last back press on the index page. A second press within 2000 ms
     * of it exits the app.
     */
    private long exitTime = 0;
    /**
     * Absolute path of the page file last loaded, or just "index.html" for the default start page.
     * A null value tells startUp that nothing has been shown yet.
     */
    private String currentPage;
    /**
     * Changed through setCurrentPageType. Any value other than "index" makes back navigate inside
     * the page instead of counting towards exit.
     */
    private String currentPageType = "index";
    /**
     * Each field holds the name of a JavaScript function supplied by the page. When the native
     * result arrives later, the matching field is concatenated into a call string and passed to
     * evaluateJavascript.
     */
    private String isLocationAllowedCallback, isRecordingAllowedCallback, pushNotificationPermissionRequestCallback, isSMSAllowedCallback, confirmationCallback, fileChooserCallback, fileChooserMode, openCameraCallback, openQRCallback;
    /**
     * Stored by showFileChooser. A permission grant can then reopen the chooser with the same
     * options, and onActivityResult reads the target width from here. Null or zero for resizeTo
     * means no resizing.
     */
    private Integer fileChooserResizeTo, fileChooserMaxCount;
    /**
     * ACTION_SMS_SENT and ACTION_SMS_DELIVERED are the broadcast actions sendSMS attaches to each
     * message part. EXTRA_MESSAGE_PART carries the index of that part.
     */
    private static final String ACTION_SMS_SENT = "SMS_SENT", ACTION_SMS_DELIVERED = "SMS_DELIVERED", EXTRA_MESSAGE_PART = "msg_part";
    /**
     * Scripts waiting for the next page to report that it has loaded. onload evaluates
     * scriptAppInit first, then scriptPageInit, and clears each so it runs only once.
     */
    private String scriptPageInit =null, scriptAppInit =null;
    /**
     * True from onPause until onResume sets it back to false.
     */
    private boolean isPaused = false;

    /**
     * recreateSession replaces this after a crash or kill. Code must read the field each time
     * rather than keep its own reference.
     */
    private GeckoSession geckoSession;
    /**
     * Receives every JSON message the page sends over the port. It also performs the update and
     * reset menu actions.
     */
    private WebViewJavaScriptInterface webViewJavaScriptInterface;

    /**
     * The live messaging port to the extension. evaluateJavascript can only deliver scripts while
     * it is non-null; onConnect sets it and the disconnect of that same port clears it.
     */
    private WebExtension.Port mPort;

    // variable to store stack size when webView is paused due to system level event, lock screen, etc.
    private int screenLockStack = 0;
    // variable to indicate whether the activity was launched from the recent apps history
    private boolean isLaunchedFromHistory = false;
    // variable to indicate whether the current page has finished loading
    protected boolean isWebViewReady = false;

    /**
     * Null on a device without NFC. Every call into it is guarded, either directly or through
     * nfcJsHook.
     */
    private NfcAdapter nfcAdapter;
    /**
     * Name of the JavaScript function passed to startNFCReader. While set, it takes precedence
     * over the server-configured nfcread function. It is only ever set when nfcAdapter exists,
     * which onResume relies on when it enables reader mode.
     */
    private String nfcJsHook = null;

    /**
     * Lets other code name the function that receives file chooser results without going through
     * showFileChooser.
     */
    public void setFileChooserCallback(String fileChooserCallback) {
        this.fileChooserCallback = fileChooserCallback;
    }


    /**
     * Builds the screen in a fixed order: language, layout, photo picker launchers, start page
     * files, the GeckoView with its session delegates, then the built-in WebExtension. The first
     * page is loaded only from the extension's success callback, so startUp runs only after the
     * extension is installed and the session is open.
     */
    @Override
    @SuppressLint({"SetJavaScriptEnabled", "SourceLockedOrientationActivity"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the NFC adapter for reading tags
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // resize the layout when the soft keyboard is shown
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // get the appdialogApplication
        appdialogApplication = (AppdialogApplication) getApplication();
        appdialogApplication.setWebViewActivity(this);

        mContext = this;

        // Overwrite language setting from launcher by user language settings
        String systemLang = Locale.getDefault().getLanguage();
        // A language saved in preferences wins over the system language. The empty-string default
        // means no language has been saved.
        String userLang = Config.getActivityPreferences(mContext).getString("lang", "");
        appdialogApplication.setLang(!userLang.equals("") ? userLang : systemLang);
        // When a sync state exists and the server info names a different language, the server
        // language replaces the current one. It is saved and applied to the locale, so the page
        // files chosen below use it.
        if (appdialogApplication.getSyncState() != null && appdialogApplication.getServerXMLInfo().getLang() != null && !appdialogApplication.getServerXMLInfo().getLang().equals(appdialogApplication.getLang())) {
            appdialogApplication.setLang(appdialogApplication.getServerXMLInfo().getLang());
            LocaleManager.saveLang(this, appdialogApplication.getLang());
            appdialogApplication.setLocale();
        }

        // Logging and rethrowing keeps the crash but records that layout inflation is where it
        // failed.
        try {
            setContentView(R.layout.activity_main_view);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onCreate => setContentView", e);
            throw e;
        }

        // Server info may not be loaded yet at this point, hence the null checks; onResume reads
        // it when it is still missing.
        if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getHideSoftbuttons()) {
            // Hides the navigation and status bars with sticky immersive mode, so a swipe only
            // shows them briefly.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // Activity result launchers must be registered before the activity is started. That is why
        // both are created here, although showFileChooser launches them much later.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            Intent returnIntent = new Intent();
            // Cancelling the picker yields a null uri and an intent without data. onActivityResult
            // then finds no file and evaluates no callback.
            if (uri != null) {
                returnIntent.setData(uri);
            }
            // The picker result is routed into onActivityResult with a fixed RESULT_OK, so the
            // photo picker and the document picker share one handling path.
            onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, returnIntent);
        });

        // The multi picker allows at most 10 images in one pick.
        pickMediaMulti = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), uris -> {
            // Callback is invoked after the user selects a media item or closes the
            // photo picker.
            Intent returnIntent = new Intent();
            // An empty list means the user closed the picker without choosing.
            if (!uris.isEmpty()) {
                // ClipData must start with one item, so the first URI creates it and the loop
                // appends the rest. onActivityResult reads them back in the same order.
                ClipData clipData = ClipData.newUri(getContentResolver(), "dummy", uris.get(0));
                for (int i = 1; i < uris.size(); i++) {
                    clipData.addItem(new ClipData.Item(uris.get(i)));
                }
                returnIntent.setClipData(clipData);
            }
            onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, returnIntent);
        });

        res = getResources();

        // start page files in the data folder
        String fileFolder = ((AppdialogApplication) getApplication()).getOperationFileHelper().getFileFolder().getAbsolutePath();
        index = new File(fileFolder, "index.html");
        // Example: with language "en" this names index_en.html in the same folder, which
        // showStartPage prefers over index.html.
        indexLang = new File(fileFolder, "index.html".replace(".html", "_" + appdialogApplication.getLang() + ".html"));

        // initiate geckoWebView
        geckoWebView = findViewById(R.id.activity_main);

        // Focus is requested both normally and in touch mode, so the page can receive keyboard
        // input right away.
        geckoWebView.setFocusable(true);
        geckoWebView.setFocusableInTouchMode(true);
        geckoWebView.requestFocus();
        geckoWebView.requestFocusFromTouch();

        // Marks the view as relevant for autofill, so the system can offer stored form data inside
        // pages.
        geckoWebView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);

        // From API level 35 the window draws behind the system bars. The wrapper view is therefore
        // padded by the bar, cutout and keyboard insets so the page content stays visible.
        if (android.os.Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(geckoWebView, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    View mainView = findViewById(R.id.activity_main_wrapper);
                    // The union of system bar, cutout and IME insets. With the keyboard open,
                    // inset.bottom is its height, so the page shrinks to the space above it.
                    Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime());
                    mainView.setPadding(0, inset.top, 0, inset.bottom);
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));
                    // Returning CONSUMED stops the same insets from being applied again further
                    // down the view tree.
                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }

         // Initialize GeckoView
        geckoSession = new GeckoSession();
        webViewJavaScriptInterface = new WebViewJavaScriptInterface(this, res);
        // Initialize GeckoRuntime
        if (sGeckoRuntime == null) {
            // Only the first instance creates the runtime. Later or recreated instances reuse the
            // static one.
            sGeckoRuntime = GeckoRuntimeProvider.get(this);
        }

        // JavaScript is enabled on both the session and the runtime; the page bridge depends on
        // it.
        geckoSession.getSettings().setAllowJavascript(true);
        geckoSession.getSettings().setUserAgentOverride(GECKO_USERAGENT + "155.0.20260903215306");

        sGeckoRuntime.getSettings().setJavaScriptEnabled(true);
        // Remote debugging is turned on only in debug builds.
        if (BuildConfig.DEBUG) {
            sGeckoRuntime.getSettings().setRemoteDebuggingEnabled(true);
        }

        // BasicGeckoViewPrompt handles the page's prompts. Its request code 16 is the same value
        // as MY_FILEPICKER_PERMISSIONS.
        final BasicGeckoViewPrompt prompt = new BasicGeckoViewPrompt(this);
        prompt.filePickerRequestCode = 16;
        geckoSession.setPromptDelegate(prompt);

        // When the content process crashes or is killed, the session is rebuilt on the UI thread
        // and the start page loads again, instead of leaving an empty view.
        geckoSession.setContentDelegate(new GeckoSession.ContentDelegate() {
            @Override
            public void onCrash(final GeckoSession session) {
                Log.w(LOG_TAG, "Gecko crashed");
                runOnUiThread(() -> {
                    recreateSession();
                });
            }

            @Override
            public void onKill(final GeckoSession session) {
                Log.w(LOG_TAG, "Gecko was killed");
                runOnUiThread(() -> {
                    recreateSession();
                });
            }
        });

        geckoSession.setNavigationDelegate(new GeckoSession.NavigationDelegate() {
            @Override
            public GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) {
                // Only logs the failed load. Returning null leaves GeckoView's default error
                // handling in place.
                Log.e("GV", "LOAD ERROR uri=" + uri +
                        " category=" + error.category +
                        " code=" + error.code +
                        " message=");
                return null;
            }

            // Checks run in order and the first matching branch wins. Telephone, SMS and mail
            // links go to other apps, outside addresses are opened externally and denied, and
            // local file addresses are checked for existence. Every path that is not explicitly
            // denied ends in ALLOW.
            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, GeckoSession.NavigationDelegate.LoadRequest request) {
                // The dialer is started, but the request itself still reaches the final ALLOW, as
                // do the sms: and mailto: branches.
                if (request != null && request.uri != null && request.uri.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(request.uri));
                    mContext.startActivity(intent);
                } else if (request != null && request.uri != null && request.uri.startsWith("sms:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(request.uri));
                    mContext.startActivity(intent);
                } else if (request != null && request.uri != null && request.uri.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(request.uri));
                    mContext.startActivity(intent);
                } else if (request != null && request.uri != null && request.uri != null && request.uri.contains("://") && !request.uri.startsWith("file://") && !request.uri.startsWith("http://127.0.0.1") && !request.uri.contains("load_internal=true")) {
                    // links to external websites are opened by an external app
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // Reached for any URI containing "://" except file URIs, addresses starting
                    // with the local loopback prefix tested above, and those carrying
                    // load_internal=true. An https address of another host, for example, ends up
                    // here.
                    i.setData(Uri.parse(request.uri));
                    mContext.startActivity(i);
                    // Denying stops Gecko from also loading the address after the outside app was
                    // started.
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                } else if (request != null && request.uri != null && request.uri.contains("file_")) {
                    // Only URIs that passed the external check get here, so this existence check
                    // covers file and loopback addresses containing "file_".
                    try {
                        URL url = new URL(request.uri);
                        File fileToBeFetched;
                        try {
                            // new File(URI) accepts only absolute file-scheme URIs. For any other
                            // scheme it throws IllegalArgumentException, which the outer catch
                            // swallows, so the load is allowed unchecked. Only a
                            // URISyntaxException falls back to the raw path.
                            fileToBeFetched = new File(url.toURI());
                        } catch (URISyntaxException e) {
                            fileToBeFetched = new File(url.getPath());
                        }
                        // A missing file produces a toast and a denied load instead of an error
                        // page.
                        if (!fileToBeFetched.exists()) {
                            showToast(getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT);
                            return GeckoResult.fromValue(AllowOrDeny.DENY);
                        }
                    } catch (Exception ex) {
                    }
                } else if (request != null && request.uri != null && request.uri.startsWith("file://") && request.uri.contains(".html")) {
                    // The same existence check for local .html pages, with the page-not-found
                    // message.
                    try {
                        URL url = new URL(request.uri);
                        File fileToBeFetched;
                        try {
                            fileToBeFetched = new File(url.toURI());
                        } catch (URISyntaxException e) {
                            fileToBeFetched = new File(url.getPath());
                        }
                        if (!fileToBeFetched.exists()) {
                            showToast(getResources().getString(R.string.page_not_found), Toast.LENGTH_SHORT);
                            return GeckoResult.fromValue(AllowOrDeny.DENY);
                        }
                    } catch (Exception ex) {
                    }
                } else if (request.target == GeckoSession.NavigationDelegate.TARGET_WINDOW_NEW) {
                    // requests for a new window are loaded in the requesting session
                    session.loadUri(request.uri);
                }
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
        });

        // Receives messages that the extension's background script sends over the port.
        final WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
            public WebExtension.Port port = null;

            @Override
            // Receive a message from the background script
            public void onPortMessage(@NonNull final Object message, @NonNull final WebExtension.Port port) {
                Log.d("PortDelegate", "Received message from WebExtension: " + message);
                // Only JSONObject messages are dispatched. Anything else is logged and dropped.
                if (message instanceof JSONObject) {
                    JSONObject json = (JSONObject) message;
                    webViewJavaScriptInterface.dispatch(json);
                } else {
                    Log.e(LOG_TAG, "Not a JSON message: " + message.toString());
                }
            }

            @Override
            public void onDisconnect(@NonNull final WebExtension.Port port) {
                // Comparing against mPort ignores a stale port that disconnects after a newer one
                // has connected; without it the live connection would be cut off.
                if (port == mPort) {
                    mPort = null;
                }
            }
        };

        final WebExtension.MessageDelegate messageDelegate = new WebExtension.MessageDelegate() {
            @Override
            public void onConnect(@NonNull final WebExtension.Port port) {
                // Each new connection replaces the previous port, so scripts always go to the most
                // recently connected page.
                mPort = port;
                mPort.setDelegate(portDelegate);
            }
        };

        // Returning true consumes the long click, so GeckoView's own long-press handling does not
        // follow. The page can still react through its longPress function when it defines one.
        geckoWebView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                evaluateJavascript("if (typeof longPress === 'function') setTimeout(window.longPress(), 100);", null);
                return true;
            }
        });

        // Installs the messaging extension bundled in the app's assets. On success the session
        // opens and startUp runs on the UI thread. On failure a dialog appears whose only button
        // closes the activity.
        sGeckoRuntime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/messaging/", "messaging@example.com")
                .accept(
                        extension -> runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // "browser" is the native app name the extension's scripts use to
                                // reach this delegate.
                                extension.setMessageDelegate(messageDelegate, "browser");
                                // The session is opened only after the message delegate is in
                                // place, so the page's first connect reaches onConnect.
                                geckoSession.open(sGeckoRuntime);
                                geckoWebView.setSession(geckoSession);
                                // Focus is requested again after layout, because the view only
                                // receives its session at this point.
                                geckoWebView.post(() -> {
                                    geckoWebView.requestFocus();
                                    geckoWebView.requestFocusFromTouch();
                                });
                                // startUp() will read out the landingPage from intent extras
                                startUp();
                            }
                        }), error -> {
                            // Without the extension no script can reach the page, so the activity
                            // cannot work. The dialog's button finishes it.
                            Log.e("MessageDelegate", "Error registering WebExtension", error);
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                            dialogBuilder.setTitle("Wir haben ein Problem!")
                                    .setMessage("Die App kann nicht gestartet werden - bitte neu starten")
                                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.dismiss();
                                            WebViewActivity.this.finish();
                                        }
                                    });
                            AlertDialog mDialog = dialogBuilder.create();
                            mDialog.show();
                        }
                );

        // A welcome text left by the application is shown once and then cleared.
        if (appdialogApplication.getWelcomeToast() != null) {
            showToast(appdialogApplication.getWelcomeToast(), Toast.LENGTH_LONG);
            appdialogApplication.setWelcomeToast(null);
        }
    }

    /**
     * Picks the first page and the scripts to run on it. It runs once the extension is ready in
     * onCreate and again from onNewIntent. Landing page sources in order are the intent extra, the
     * application, then the sync state; an expired offline retention overrides all of them.
     */
    public void startUp() {
        // A task relaunched from recent apps carries its old intent. Its extras are ignored so an
        // old landing page, script or alert is not replayed.
        isLaunchedFromHistory = (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
        String landingPage = null;
        if (!isLaunchedFromHistory) {
            landingPage = getIntent().getStringExtra("landingPage");
            // Removing the extra keeps a later startUp on the same intent from opening the page
            // again.
            getIntent().removeExtra("landingPage");
        }

        // If no landing page is passed to the activity check whether AppdialogApplication has stored a landing page to start with
        if (landingPage == null) {
            landingPage = appdialogApplication.getLandingPage();
            if (landingPage != null) {
                // Cleared after use, so a stored landing page applies to one startup only.
                appdialogApplication.setLandingPage(null);
            }
        }

        if (landingPage == null && appdialogApplication.getSyncState() != null) {
            if (appdialogApplication.getSyncState().getLandingPage() != null && !appdialogApplication.getSyncState().getLandingPage().equals("")) {
                landingPage = appdialogApplication.getSyncState().getLandingPage();
            }
        }

        // Check offline retention
        if (appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getOfflineRetention() != null) {
            // lastSyncDate must be in yyyyMMddHHmmss form. A missing or unparsable value throws
            // into the empty catch, and the retention check is skipped.
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date lastSyncDate = (format.parse(appdialogApplication.getLastSyncDate()));
                // Days become milliseconds: 86400 * 1000 is the int 86,400,000, widened to long by
                // the multiplication with the retention days. Example: a retention of 3 days adds
                // 259,200,000 ms to the last sync time. Once that moment has passed,
                // force-sync.html replaces any landing page.
                Date retentionDate = new Date(lastSyncDate.getTime() + appdialogApplication.getServerXMLInfo().getOfflineRetentionAsLong() * (86400 * 1000)); // 86400s in a day and convert it to miliseconds
                if (retentionDate.before(new Date())) {
                    landingPage = "force-sync.html";
                }
            } catch (Exception e) {
            }
        }

        // if a landing page from intent or appdialogApplication was provided show it instead of /data/index.html
        if (landingPage != null && !landingPage.equals("")) {
            showLandingPage(landingPage);
        } else if (currentPage == null) {
            // With neither a landing page nor a page already shown, the start page loads. An
            // activity already showing a page keeps it.
            showStartPage();
        }

        // if a script attribute was set by sync read it and store it in scriptAppInit
        if (appdialogApplication.getSyncState() != null && appdialogApplication.getSyncState().getScript() != null &&
                !appdialogApplication.getSyncState().getScript().equals("")) {
            // The sync script is taken once and cleared from the sync state. An intent script
            // handled just below replaces it.
            scriptAppInit = appdialogApplication.getSyncState().getScript();
            Log.d(LOG_TAG, "passing sync state script: " + scriptAppInit);
            appdialogApplication.getSyncState().setScript(null);
        }

        // set script, alert and other parameters passed via the intent (e.g. from a push notification callback)
        if (!isLaunchedFromHistory) {
            handleIntentExtras(getIntent());
        }
    }

    /**
     * A non-empty script extra replaces scriptAppInit. A non-empty message appears as a toast when
     * alert is "toast", as a dialog when alert is missing or "alert", and not at all for any other
     * value.
     */
    private void handleIntentExtras(Intent intent) {
        if (intent != null) {
            String script = intent.getStringExtra("script");
            if (script != null && !script.equals("")) {
                scriptAppInit = script;
                Log.d(LOG_TAG, "passing intent script: " + script);
            }
            // alert and message from GCM
            String message = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");
            if (message != null && !message.equals("")) {
                String alertType = getIntent().getStringExtra("alert");
                // Example: alert "toast" with title "News" and message "Hi" gives a short toast
                // reading "News", a line break, then "Hi". In the dialog case a missing title is
                // replaced by the gcm_message string.
                if (alertType != null && !alertType.equals("alert")) {
                    if (alertType.equals("toast"))
                        showToast(title + "\n" + message, Toast.LENGTH_SHORT);
                } else
                    showAlert(message, (title != null) ? title : mContext.getString(R.string.gcm_message));

                Log.d(LOG_TAG, "intent alert: " + alertType + " with msg " + message + "/" + title);
            }

        }
    }

    /**
     * Marks the activity hidden, drops the web socket and stops NFC reading; onResume undoes each
     * of these.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "activity is paused with screenLockStack " + screenLockStack);
        activityVisible = false;
        appdialogApplication.disconnectWebSocket();
        isPaused = true;

        // Below API level 29, screenLockStack tracks pauses caused by the screen going off. A
        // pause with the screen on resets it to 0, so it never turns positive; a pause with the
        // screen off decrements it. Example: a pause with the screen off gives -1, so the next
        // onResume skips the wake-up sync. The next pause with the screen on brings it back to 0.
        if (android.os.Build.VERSION.SDK_INT < 29) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm.isScreenOn()) {
                screenLockStack++;
                if (screenLockStack > 0) screenLockStack = 0;
            } else {
                screenLockStack--;
            }
        }

        // Reader mode belongs to the foreground. onResume enables it again when it is configured.
        if (nfcAdapter != null) {
                nfcAdapter.disableReaderMode(this);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens a fresh session on the shared runtime, attaches it to the view, repeats the JavaScript
     * and user agent settings and loads the start page. It runs after a crash or kill and when
     * onResume finds no session.
     */
    private void recreateSession() {
        geckoSession = new GeckoSession();
        geckoSession.open(sGeckoRuntime);
        geckoWebView.setSession(geckoSession);
        geckoSession.getSettings().setAllowJavascript(true);
        geckoSession.getSettings().setUserAgentOverride(GECKO_USERAGENT + "155.0.20260903215306");
        showStartPage();
    }

    /**
     * Re-enables NFC and reloads server info if it is missing, then decides on a wake-up. A
     * wake-up runs only when screenLockStack is not negative, the application asks for one or the
     * intent carries an action, and no on-top activity was open. A WAKEUP or SYNC result returns
     * early after restoring visibility and the web socket. Otherwise the normal path shows any
     * intent landing page and refocuses the view.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "activity is resumed with screenLockStack " + screenLockStack);
        if (geckoSession == null) {
            recreateSession();
        }
        // enable NFC reading if configured by the server or requested by the page
        if ((appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getNfcread() != null && nfcAdapter != null) || nfcJsHook != null) {
            // Reader mode polls NFC-A, B, F and V tags and skips the NDEF check; onTagDiscovered
            // only needs the tag ID.
            nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        }
        activityVisible = true;

        Intent intent = getIntent();
        // Later checks in this method depend on the server info, so it is read here if the
        // application has not loaded it yet.
        if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() == null) {
            appdialogApplication.readServerXMLInfo();
        }

        Log.d(LOG_TAG, "onResume with " + (appdialogApplication.needsWakeUpSync() ? "needsSync " : "no sync needed ") + (appdialogApplication.getOnTopActivityActive() ? "onTopActive " : "no onTopActive "));
        // getOnTopActivityActive is true while the document chooser opened by showFileChooser is
        // in front, so returning from it starts no wake-up.
        if (appdialogApplication != null && screenLockStack >= 0 && (appdialogApplication.needsWakeUpSync() || (intent != null && intent.getAction() != null)) && geckoWebView != null && !appdialogApplication.getOnTopActivityActive()) {
            if (intent != null && intent.getAction() != null) {
                // An intent action selects the local-loading wake-up mode; without one the plain
                // wake-up mode is used.
                appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP_LOCALLOADING);
            } else {
                appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_WAKEUP);
            }

            // Reset before wakeUp, so the same wake-up request is not handled twice.
            appdialogApplication.resetWakeUpSync();

            // The landing page of an intent with an action is shown before wakeUp runs. Clearing
            // the action stops the block below and later resumes from opening it again.
            if (getIntent().getAction() != null) {
                String landingPage = getIntent().getStringExtra("landingPage");
                if (landingPage != null && !landingPage.equals(""))
                    showLandingPage(landingPage);
                getIntent().setAction(null);
            }

            long wakeUpResult = appdialogApplication.wakeUp(intent != null && intent.getAction() != null);
            Log.d(LOG_TAG, "wakeUpResult = " + wakeUpResult);
            // WAKEUP also lets the page show its wake-up notice. Both results return before the
            // normal resume path, so the view is not refocused in these cases.
            if (wakeUpResult == AppdialogApplication.WAKEUP_STATUS_WAKEUP) {
                isPaused = false;
                appdialogApplication.setOnTopActivityActive(false);
                WebViewActivity.activityVisible = true;
                appdialogApplication.reconnectWebSocket();
                evaluateJavascript("if (window.showWakeUpNotification) {showWakeUpNotification();}", null);
                return;
            } else if (wakeUpResult == AppdialogApplication.WAKEUP_STATUS_SYNC) {
                isPaused = false;
                appdialogApplication.setOnTopActivityActive(false);
                WebViewActivity.activityVisible = true;
                appdialogApplication.reconnectWebSocket();
                return;
            }
        }

        isPaused = false;

        // Cleared on every resume, so the flag only suppresses the wake-up check for the one
        // resume after the on-top activity closes.
        if (appdialogApplication != null) appdialogApplication.setOnTopActivityActive(false);

        Log.d(LOG_TAG, "geckoWebView is " + (geckoWebView==null ? "null" : "not null"));
        Log.d(LOG_TAG, "geckoRuntime is " + (sGeckoRuntime==null ? "null" : "not null"));
        Log.d(LOG_TAG, "geckoSession is " + (geckoSession!=null ? "not null" : "null"));

        if (geckoWebView != null) {

            // Reached when the wake-up block did not run. An action still present here means its
            // landing page has not been shown yet.
            if (getIntent().getAction() != null) {
                String landingPage = getIntent().getStringExtra("landingPage");
                if (landingPage != null && !landingPage.equals(""))
                    showLandingPage(landingPage);
                getIntent().setAction(null);
            }
            geckoWebView.requestFocus();
            geckoWebView.requestFocusFromTouch();
        }

        activityVisible = true;

        appdialogApplication.reconnectWebSocket();
        Log.d(LOG_TAG, "End of webViewActivity.onResume");
    }


    /**
     * Closes the session, shuts down the shared runtime and detaches the view. isWebViewReady goes
     * false, so the old page no longer counts as loaded.
     */
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy() is called");

        if (geckoSession != null) {
            geckoSession.close();
        }

        if (sGeckoRuntime != null) {
            sGeckoRuntime.shutdown();
        }

        if (geckoWebView != null) {
            geckoWebView.removeAllViews();
            geckoWebView = null;
        }

        isWebViewReady = false;

        super.onDestroy();
    }


    /**
     * Collects the chosen URIs, copies each into the upload folder after size checks and reports
     * them all to fileChooserCallback. Any failure shows an error and returns, which abandons the
     * whole batch without calling the callback.
     */
    @SuppressLint("SdCardPath")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<Uri> fileUris = new ArrayList<>();
        switch (requestCode) {
            case NATIVE_FILEPICKER_REQUEST_CODE_DOC:
            case PHOTOPICKER_REQUEST_CODE_IMAGE:
                // Only a successful result with an intent is read. ClipData is checked first
                // because a multi-select result puts its items there, possibly alongside data.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            fileUris.add(item.getUri());
                        }
                    } else if (intent.getData() != null) {
                        Uri uri = intent.getData();
                        fileUris.add(uri);
                    }
                }
                break;
        }

        if (filePaths.size() > 0) {
            ArrayList<HashMap<String, String>> fileInfos = new ArrayList<>();
            for (String filepath : filePaths) {
                File file = new File(filepath);
                String filename = file.getAbsolutePath();
                String filetype = OperationFileHelper.getMimeType(filename);
                String newFileName = "";
                Log.i(LOG_TAG, "Got file from chooser: " + filename + " with file type " + filetype);
                // Check if image should be resized
                if (filetype != null && filetype.substring(0,5).equals("image") && fileChooserResizeTo != null && fileChooserResizeTo > 0) {
                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (b == null) {
                        Log.w(LOG_TAG, "Could not create image from " + filename);
                        showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }
                    int origWidth = b.getWidth();
                    int origHeight = b.getHeight();

                    ExifInterface exif = null;
                    try {
                        exif = new ExifInterface(file.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Integer orientation = (exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : null);

                    int destWidth = fileChooserResizeTo;
                    if (origWidth < origHeight) {
                        // if height is larger, the newWidth should be defined by using the factor of height resizing
                        destWidth = (fileChooserResizeTo * origWidth) / origHeight;
                    }

                    // only resize and transform image if new width is smaller
                    if (origWidth > destWidth) {
                        float ratio = origWidth/((float)destWidth);
                        int destHeight = (int)(origHeight/ratio);
                        Bitmap b2 = Bitmap.createScaledBitmap(b, destWidth, destHeight, false);
                        if (b2 == null) {
                            Log.w(LOG_TAG, "Could not create resized image " + filename);
                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }

                        // Handle orientation
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            b2 = Bitmap.createBitmap(b2, 0, 0, b2.getWidth(), b2.getHeight(), matrix, true);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(180);
                            b2 = Bitmap.createBitmap(b2, 0, 0, b2.getWidth(), b2.getHeight(), matrix, true);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(270);
                            b2 = Bitmap.createBitmap(b2, 0, 0, b2.getWidth(), b2.getHeight(), matrix, true);
                        }

                        ByteArrayOutputStream outStream;
                        outStream = new ByteArrayOutputStream();
                        b2.compress(Bitmap.CompressFormat.JPEG, 75, outStream);
                        File f = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
                        try {
                            f.createNewFile();
                            FileOutputStream fo = new FileOutputStream(f);
                            fo.write(outStream.toByteArray());
                            fo.close();
                            // Only change file name if file is a resized image
                            newFileName = f.getName();
                            OperationFileHelper.copyExif(file.getAbsolutePath(), f.getAbsolutePath(), new String[] { ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ORIENTATION });
                        } catch (Exception ex) {
                            Log.w(LOG_TAG, "Could not create resized image " + filename + " in upload folder");
                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }
                    } else {
                        // an image which does not need to be resized is copied as is
                        File fileSrc = new File(filename);
                        File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
                        newFileName = fileNew.getName();
                        try {
                            OperationFileHelper.copy(fileSrc, fileNew);
                        } catch (Exception ex) {
                            Log.w(LOG_TAG, "Could not copy file for upload: " + filename);
                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }
                    }
                } else { // Not an image
                    File fileSrc = new File(filename);
                    // if the size of upload file is bigger than predefined value, an alert will be shown
                    if (fileSrc.length() > appdialogApplication.getMaxUploadSize()) {
                        Log.w(LOG_TAG, "Upload file size is too big: " + filename);
                        showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
                        return;
                    } else if (fileSrc.length() == 0) {
                        Log.w(LOG_TAG, "Upload file size is 0: " + newFileName);
                        showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
                        return;
                    }
                    File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
                    newFileName = fileNew.getName();
                    try {
                        OperationFileHelper.copy(fileSrc, fileNew);
                    } catch (Exception ex) {
                        Log.w(LOG_TAG, "Could not copy file for upload: " + filename);
                        showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }
                }
                HashMap<String, String> fileInfo = new HashMap<>();
                fileInfo.put("filePath", newFileName);
                fileInfo.put("fileType", filetype);
                fileInfos.add(fileInfo);
            }
            if (fileInfos.size() == 1) {
                // in here, the callback should expect a string only, i.e.
                // function myCallback(event) {  ...; event.filePath; ...; };
                // Use of the JSON-stringify parameter turns it into a string, e.g.:
                // myCallback('{"filePath":"path1", "fileType":"mime-type"}');
                evaluateJavascript(fileChooserCallback + "('{\"filePath\":\"" + fileInfos.get(0).get("filePath") + "\", \"fileType\":\"" + fileInfos.get(0).get("fileType") + "\"}');", null);
            } else {
                // In here, the callback should expect an array of strings, i.e.
                // function myCallback(filePathArray) { ...; filePathArray[0], ...; };
                // Use of the JSON-stringify parameter turns it into a string, e.g.:
                // myCallback('[{"filePath":"path1", "fileType":"mime-type"}, {"filePath":"path2", "fileType":"mime-type"}]');
                String callbackValue = fileChooserCallback + "('[";
                int cnt = 0;
                for (HashMap<String, String> fileInfo : fileInfos) {
                    if (cnt > 0)
                        callbackValue = callbackValue + ", ";
                    callbackValue = callbackValue + "{\"filePath\":\"" + fileInfo.get("filePath") + "\", \"fileType\":\"" + fileInfo.get("fileType") + "\"}";
                    cnt++;
                }
                callbackValue = callbackValue + "]');";
                evaluateJavascript(callbackValue, null);
            }
        } else if (fileUris.size() > 0) {
            ArrayList<HashMap<String, String>> fileInfos = new ArrayList<>();
            // URIs are handled in order, and fileInfos receives their entries in the order the
            // picker returned them.
            for (Uri fileUri : fileUris) {
                String newFileName = "";
                // Content URIs are read through the ContentResolver. File URIs are rejected
                // further down, and the scheme must not be null here.
                if (fileUri.getScheme().equals("content")) {
                        try {
                            // This stream is used either for decoding or for plain copying below,
                            // depending on the request code.
                            InputStream iStream = mContext.getContentResolver().openInputStream(fileUri);
                            // The query, since it only applies to a single document, will only return
                            // one row. There's no need to filter, sort, or select fields, since we want
                            // all fields for one document.
                            Cursor returnCursor = mContext.getContentResolver().query(fileUri, null, null, null, null);
                            assert returnCursor != null;
                            // Get the column indexes of the data in the Cursor,
                            // move to the first row in the Cursor, get the data,
                            // and display it.
                            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                            // Display name and size come from the provider's OpenableColumns. They
                            // are read before any copying, so oversized or empty files are
                            // rejected early.
                            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);

                            returnCursor.moveToFirst();
                            // the display name may carry folders; only its last part names the upload file
                            String fileName = new File(returnCursor.getString(nameIndex)).getName();
                            Long fileSize = returnCursor.getLong(sizeIndex);

                            returnCursor.close();

                            // if the size of upload file is bigger than predefined value, an alert will be shown
                            if (fileSize > appdialogApplication.getMaxUploadSize()) {
                                // Rejects the file before any bytes are read. The alert shows the
                                // limit through getMaxUploadSizeLabel.
                                Log.w(LOG_TAG, "Upload file size is too big: " + newFileName);
                                showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
                                return;
                            } else if (fileSize == 0) {
                                Log.w(LOG_TAG, "Upload file size is 0: " + newFileName);
                                showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
                                return;
                            } else {
                                File fileNew;
                                // Images from the photo picker are decoded so they can be resized
                                // and rotated; documents are copied byte for byte.
                                if (requestCode == PHOTOPICKER_REQUEST_CODE_IMAGE) {
                                    // The upload file keeps the provider's display name, even when
                                    // the content is re-encoded as JPEG below.
                                    File file = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), fileName);
                                    // decodeStream consumes iStream, so it is closed right after,
                                    // and any later read opens a new stream.
                                    Bitmap b = BitmapFactory.decodeStream(iStream);
                                    iStream.close();
                                    if (b == null) {
                                        Log.w(LOG_TAG, "Could not create image from " + fileName);
                                        showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                        return;
                                    }
                                    int origWidth = b.getWidth();
                                    int origHeight = b.getHeight();

                                    ExifInterface exif = null;
                                    try {
                                        // iStream is used up by decodeStream, so EXIF reads a fresh stream
                                        if (Build.VERSION.SDK_INT > 23 ) {
                                            try (InputStream exifStream = mContext.getContentResolver().openInputStream(fileUri)) {
                                                exif = new ExifInterface(exifStream);
                                            }
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                    // Without EXIF data the image counts as upright, and no
                                    // rotation is applied.
                                    Integer orientation = (exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) : ExifInterface.ORIENTATION_NORMAL);

                                    // without a resizeTo the image keeps its size
                                    int destWidth = fileChooserResizeTo == null || fileChooserResizeTo <= 0 ? origWidth : origWidth >= origHeight ? fileChooserResizeTo : (fileChooserResizeTo * origWidth) / origHeight;

                                    // only resize and transform image if new width is smaller
                                    if (origWidth > destWidth) {
                                        // Example: origWidth 3000 and destWidth 750 give a ratio
                                        // of 4.0 and a destHeight of 4000/4.0 = 1000.
                                        float ratio = origWidth/((float)destWidth);
                                        int destHeight = (int)(origHeight/ratio);
                                        // The final false turns off filtering for this scale step.
                                        Bitmap b2 = Bitmap.createScaledBitmap(b, destWidth, destHeight, false);
                                        if (b2 == null) {
                                            Log.w(LOG_TAG, "Could not create resized image " + fileName);
                                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                            return;
                                        }

                                        // Handle orientation
                                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(90);
                                            b2 = Bitmap.createBitmap(b2, 0, 0, b2.getWidth(), b2.getHeight(), matrix, true);
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(180);
                                            b2 = Bitmap.createBitmap(b2, 0, 0, b2.getWidth(), b2.getHeight(), matrix, true);
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                            Matrix matrix = new Matrix();
                                            matrix.postRotate(270);
                                            b2 = Bitmap.createBitmap(b2, 0, 0, b2.getWidth(), b2.getHeight(), matrix, true);
                                        }

                                        ByteArrayOutputStream outStream;
                                        outStream = new ByteArrayOutputStream();
                                        // The image is re-encoded as JPEG at quality 80 into
                                        // memory first, then written to the upload folder in one
                                        // go.
                                        b2.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                                        fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), file.getName());
                                        try {
                                            fileNew.createNewFile();
                                            FileOutputStream fo = new FileOutputStream(fileNew);
                                            fo.write(outStream.toByteArray());
                                            fo.close();
                                            newFileName = fileNew.getName();
                                            OperationFileHelper.copyExif(file.getAbsolutePath(), fileNew.getAbsolutePath(), new String[] { ExifInterface.TAG_IMAGE_LENGTH, ExifInterface.TAG_IMAGE_WIDTH, ExifInterface.TAG_ORIENTATION });
                                        } catch (Exception ex) {
                                            Log.w(LOG_TAG, "Could not create resized image " + fileName + " in upload folder");
                                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                            return;
                                        }
                                    } else {
                                        // an image which does not need to be resized is copied as is
                                        fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), fileName);
                                        newFileName = fileNew.getName();
                                        OperationFileHelper.copyInputStreamToFile(mContext.getContentResolver().openInputStream(fileUri), fileNew);
                                    }
                                } else {
                                    // Non-image documents are streamed unchanged into the upload
                                    // folder under their display name.
                                    fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(), fileName);
                                    newFileName = fileNew.getName();
                                    OperationFileHelper.copyInputStreamToFile(iStream, fileNew);
                                }
                                try {
                                    // The limit is checked again after copying, because the
                                    // reported size and the written file can differ, for example
                                    // after resizing.
                                    if (fileNew.length() > appdialogApplication.getMaxUploadSize()) {
                                        Log.w(LOG_TAG, "Upload file size is too big: " + newFileName);
                                        showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint), appdialogApplication.getMaxUploadSizeLabel()), mContext.getString(R.string.filechooser_size_error_big));
                                        // The copied file is deleted, so a rejected upload does
                                        // not stay in the upload folder.
                                        if (fileNew.exists()) {
                                            fileNew.delete();
                                        }
                                        return;
                                    } else if (fileNew.length() == 0) {
                                        Log.w(LOG_TAG, "Upload file size is 0: " + newFileName);
                                        showAlert(mContext.getString(R.string.filechooser_size_error_zero), mContext.getString(R.string.filechooser_error));
                                        if (fileNew.exists()) {
                                            fileNew.delete();
                                        }
                                        return;
                                    }
                                } catch (Exception e) {
                                    Log.w(LOG_TAG, "Could not copy file for upload");
                                    showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Could not copy file for upload");
                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }
                } else if (fileUri.getScheme().equals("file")) {
                    // File URIs are not supported, and this error aborts the whole batch.
                    Log.w(LOG_TAG, "No handling for file:// file picker results...");
                    showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                    return;
                }
                HashMap<String, String> fileInfo = new HashMap<>();
                // the name goes into a JSON string inside the quoted script of the callback: escaped for JSON, then for the script
                String jsonName = JSONObject.quote(newFileName);
                // Example: the name it's"a.jpg becomes it's\"a.jpg after JSON quoting, then
                // it\'s\\"a.jpg after both replacements. The single-quoted script literal turns
                // that back into it's\"a.jpg, which JSON parsing on the page reads as it's"a.jpg.
                fileInfo.put("filePath", jsonName.substring(1, jsonName.length() - 1).replace("\\", "\\\\").replace("'", "\\'"));
                fileInfo.put("fileType", OperationFileHelper.getMimeType(newFileName));
                fileInfos.add(fileInfo);
            }
            // One file yields a single object string and several files an array string. A callback
            // used with multiple selection must accept both shapes.
            if (fileInfos.size() == 1) {
                // in here, the callback should expect a string only, i.e.
                // function myCallback(event) {  ...; event.filePath; ...; };
                // Use of the JSON-stringify parameter turns it into a string, e.g.:
                // myCallback('{"filePath":"path1", "fileType":"mime-type"}');
                evaluateJavascript(fileChooserCallback + "('{\"filePath\":\"" + fileInfos.get(0).get("filePath") + "\", \"fileType\":\"" + fileInfos.get(0).get("fileType") + "\"}');", null);
            } else {
                // In here, the callback should expect an array of strings, i.e.
                // function myCallback(filePathArray) { ...; filePathArray[0], ...; };
                // Use of the JSON-stringify parameter turns it into a string, e.g.:
                // myCallback('[{"filePath":"path1", "fileType":"mime-type"}, {"filePath":"path2", "fileType":"mime-type"}]');
                String callbackValue = fileChooserCallback + "('[";
                int cnt = 0;
                for (HashMap<String, String> fileInfo : fileInfos) {
                    if (cnt > 0)
                        callbackValue = callbackValue + ", ";
                    callbackValue = callbackValue + "{\"filePath\":\"" + fileInfo.get("filePath") + "\", \"fileType\":\"" + fileInfo.get("fileType") + "\"}";
                    cnt++;
                }
                callbackValue = callbackValue + "]');";
                evaluateJavascript(callbackValue, null);
            }
        }
    }

    /**
     * setIntent makes getIntent return the new intent, which startUp and onResume read for the
     * landing page, script and alert extras.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        Log.d(LOG_TAG, "new intent is called");
        super.onNewIntent(newIntent);

        setIntent(newIntent);

        startUp();
    }

    /**
     * onBackPressed and backPressed read this value to choose between page navigation and the exit
     * rule.
     */
    public void setCurrentPageType(String pageType) {
        currentPageType = pageType;
    }


    /**
     * when Android back key is pressed on a page other than the index page
     * go back, otherwise exit the app on a second press within two seconds
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Any page type other than "index" navigates back in the session history.
        if (currentPageType != null && !currentPageType.equals("index")) {
            geckoSession.goBack();
        } else {
            // exit on double click
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                // Example: a press at 10,000 ms with exitTime 0 shows the hint and stores 10,000.
                // A second press at 11,500 comes 1,500 ms later, within 2000, so finishAll closes
                // the app.
                Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                appdialogApplication.finishAll();
            }
        }
    }

    /**
     * Uses the same exit rule as onBackPressed, but on other pages the page decides. Its
     * navigateBack function runs when defined; otherwise the browser history goes back one step.
     */
    public void backPressed() {
        if (currentPageType != null && !currentPageType.equals("index")) {
            evaluateJavascript("if (typeof navigateBack === 'function') {navigateBack();} else {window.history.go(-1);}", null);
        } else {
            // exit on double click
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                Toast.makeText(getApplicationContext(), R.string.back_exit, Toast.LENGTH_SHORT).show();
                exitTime = System.currentTimeMillis();
            } else {
                appdialogApplication.finishAll();
            }
        }
    }

    // Check if keyboard is hardware or finger.
    public boolean isHardwareKeyboard(KeyEvent event) {

        Configuration config = getResources().getConfiguration();
        // Returns true if the device configuration reports any keyboard or the event's source
        // includes the keyboard bits; either one is enough.
        boolean isHardware = config.keyboard != Configuration.KEYBOARD_NOKEYS;
        boolean isHardwareSource = (event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD;
        if (isHardware || isHardwareSource) {
            return true;
        } else {
            return false;
        }
    }

    // Send space and enter keys from a hardware keyboard with shift pressed.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Back key up events are swallowed. Each down event asks the page for its type, with
        // gotCurrentPageType named as the result callback, and then continues through the normal
        // dispatch below.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            evaluateJavascript("getCurrentPageType()", "gotCurrentPageType");
        }

        if (!isHardwareKeyboard(event)) {
            return super.dispatchKeyEvent(event);
        }

        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }

        switch (event.getKeyCode())
        {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
                // The copy keeps every field of the original event and only adds META_SHIFT_ON to
                // its meta state.
                KeyEvent keyEvent = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(), event.getKeyCode(), event.getRepeatCount(), (event.getMetaState() | KeyEvent.META_SHIFT_ON), event.getDeviceId(), event.getScanCode(), event.getFlags(), event.getSource());
                return super.dispatchKeyEvent(keyEvent);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (com.synoza.appdialog.BuildConfig.DEBUG) {
            // Debug builds inflate the demo menu, release builds the normal one.
            getMenuInflater().inflate(R.menu.menu_main_demo, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_update) {
            // Update needs a network connection; without one only a toast appears. Reset works
            // offline.
            if (!NetWorkManager.isNetworkAvailable(mContext)) {
                Toast.makeText(this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
            } else {
                webViewJavaScriptInterface.update();
            }
            return true;
        } else if (id == R.id.action_reset) {
            webViewJavaScriptInterface.reset();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Splits page into file name and query, prefers the language variant, and loads it through the
     * web server URL on the UI thread. Example: "news.html?id=5" with language "en" loads
     * news_en.html?id=5 if that file exists, else news.html?id=5. If neither exists, only a
     * warning is logged.
     */
    public void loadPage(String page) {

        String pageFile;
        // indexOf > 0 treats a "?" at position 0 as part of the name, so splitting needs at least
        // one character before it.
        if (page.indexOf("?") > 0) {
            pageFile = page.substring(0, page.indexOf("?"));
        } else {
            pageFile = page;
        }

        String pageSearch;
        if (page.indexOf("?") > 0) {
            pageSearch = page.substring(page.indexOf("?") + 1);
        } else {
            pageSearch = null;
        }

        // check if a specific language exists, otherwise load default
        File fileLang = new File(appdialogApplication.getOperationFileHelper().getFileFolder(), pageFile.replace(".html", "_" + appdialogApplication.getLang() + ".html"));
        File file = new File(appdialogApplication.getOperationFileHelper().getFileFolder(), pageFile);
        if (fileLang.exists()) {
            // currentPage is set at once on the calling thread, while the load itself is posted to
            // the UI thread.
            currentPage = fileLang.toString();
            String search = pageSearch;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared right before loading, so getIsWebViewReady reports false until
                    // onload runs for the new page.
                    isWebViewReady = false;
                    geckoSession.load(new GeckoSession.Loader().uri(appdialogApplication.getWebServer().getUrl() + fileLang.getName() + (search != null ?  "?" + search : "")));
                }
            });
        } else if (file.exists()) {
            currentPage = file.toString();
            String search = pageSearch;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isWebViewReady = false;
                    geckoSession.load(new GeckoSession.Loader().uri(appdialogApplication.getWebServer().getUrl() + file.getName() + (search != null ?  "?" + search : "")));
                }
            });
        } else {
            Log.w(LOG_TAG, "Could not load " + page);
        }
    }

    /**
     * The difference between the current date and the start date
     *
     * @return return false if the difference is less than one day
     */
    private boolean dateDifference() {

        // Compares now with the stored start time and always stores now as the new start time, so
        // each call measures from the previous call. Release builds count whole days and return
        // true from 1 day on. Debug builds take the minutes within the hour, (seconds % 3600) /
        // 60, and return true from 5. Example: 90,000 s gives 1 day in release; 7,500 s gives 300
        // / 60 = 5 in debug.
        Calendar c = Calendar.getInstance();
        Date curDate = c.getTime();
        Date startDate = getStartTime();
        long between = (curDate.getTime() - startDate.getTime()) / 1000; // Time in seconds
        long diff;
        if (BuildConfig.DEBUG) {
            diff = between % 3600 / 60;
        } else {
            diff = between / (3600 * 24);
        }

        Log.d(LOG_TAG, "the difference between two date is " + diff);
        String newStartDate = Utility.DateToString(curDate);
        setStartTime(newStartDate);
        if (BuildConfig.DEBUG) {
            if (diff < 5) return false;
        } else {
            if (diff < 1) return false;
        }
        return true;
    }

    /**
     * Restarts this app
     */
    public void restartApp() {
        // Starts a new task from the package's launch intent, then kills this process, so the app
        // comes back in a fresh process.
        Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.animator.right_in, R.animator.left_out);
        // kill the current process
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Shows a dialog whose single OK button only closes it.
     */
    public void showAlert(final String msg, final String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.myAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * Without a callback no dialog is shown at all. OK closes the dialog and runs the stored
     * confirmationCallback; Cancel only closes it, and the page hears nothing.
     */
    public void showConfirmation(final String msg, final String title, final String callback) {
        if (callback == null)
            return;
        // Kept in a field, so a second confirmation opened before the first is answered changes
        // the callback that either OK button runs.
        confirmationCallback = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.myAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmationHandler();
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    private void confirmationHandler() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A bare function name gets "()" appended. Example: "doIt" becomes "if (typeof
                // doIt == 'function') doIt();". A name containing "(" after its first character is
                // used as written.
                evaluateJavascript("if (typeof " + confirmationCallback + " == 'function') " + confirmationCallback + (confirmationCallback.indexOf("(") > 0 ? "" : "()") + ";", null);
            }
        });
    }

    private void setStartTime(String startTime) {
        // Stored in a preferences file named after this class, separate from Config's activity
        // preferences.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(WebViewActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("app_date", startTime);
        editor.apply();
    }

    private Date getStartTime() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(WebViewActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String startTime = sharedPreferences.getString("app_date", "");
        // On the first call no time is stored yet. Now is saved and returned, which gives
        // dateDifference a difference of 0.
        if (startTime.isEmpty()) {
            Log.i(LOG_TAG, "app start time is not found.");
            Calendar c = Calendar.getInstance();
            Date appStartTime = c.getTime();
            String strAppStartTime = Utility.DateToString(appStartTime);
            setStartTime(strAppStartTime);
            return appStartTime;
        } else {
            return Utility.StringToDate(startTime);
        }
    }

    /**
     * Returns true only if a running process has this package's name and IMPORTANCE_FOREGROUND. A
     * null process list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            Log.d(LOG_TAG, "app runs in background");
            return false;
        }

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess != null && appProcess.processName != null && appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.d(LOG_TAG, "app runs in foreground");
                return true;
            }
        }
        return false;
    }

    /**
     * Posts to the UI thread, so it can be called from any thread.
     */
    public void showToast(final String text, final int length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, text, length);
                // getView can return null; the text then keeps its default alignment.
                if (toast.getView() != null) {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null)
                        v.setGravity(Gravity.CENTER);
                }
                toast.show();
            }
        });
    }

    /**
     * Calls the page's showLoading or hideLoading only if the page defines them, so pages without
     * a loading indicator are unaffected.
     */
    public void showLoading(final boolean mode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mode) {
                    evaluateJavascript("if (typeof showLoading === 'function') showLoading();", null);
                } else {
                    evaluateJavascript("if (typeof hideLoading === 'function') hideLoading();", null);
                }
            }
        });
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void clearCache() {
    }

    /**
     * Answers the page with isAbleToLocate Y or N. It answers N at once when GPS and network
     * location are both off or an earlier request was denied, and Y when permission is already
     * held. Otherwise a rationale dialog leads to the system prompt, and
     * onRequestPermissionsResult answers later. Nothing is answered while the activity is
     * finishing.
     */
    public void isLocationAllowed(String callback) {
        isLocationAllowedCallback = callback;
        String choiceLocationPermission = Config.getActivityPreferences(this).getString("locationPermission", "");
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;
        try {
            // Each provider check has its own try, so a failure in one leaves only that flag
            // false.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }
        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            // notify user
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                    } catch (Exception ex) {
                        Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + ex.getLocalizedMessage());
                    }
                }
            });
        } else if (!isFinishing()) {
            if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS)) {
                // onRequestPermissionsResult writes the "denied" choice. After one refusal the
                // page is told N without being asked again.
                if (choiceLocationPermission.equals("denied")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                            } catch (Exception ex) {
                                Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + ex.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                    String message = getResources().getString(R.string.location_permission_rationale);
                    builder.setTitle(R.string.title_info);
                    builder.setMessage(message);
                    // The dialog cannot be cancelled, so Proceed is the only way out, and it
                    // always leads to the system prompt.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getLocationPermissions();
                        }
                    });

                    Dialog noticeDialog = builder.create();
                    noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    noticeDialog.show();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
                        } catch (Exception ex) {
                            Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + ex.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    public void getLocationPermissions() {
        ActivityCompat.requestPermissions(
                this,
                AppdialogApplication.LOCATION_PERMISSIONS,
                MY_LOCATION_PERMISSIONS);
    }

    /**
     * Answers recordingPermission Y at once when the permission is held; otherwise the result
     * arrives later, from the rationale dialog and system prompt through
     * onRequestPermissionsResult.
     */
    public void isRecordingAllowed(String callback) {
        isRecordingAllowedCallback = callback;
        String choicePermission = Config.getActivityPreferences(this).getString("recordingPermission", "");
        if (!isFinishing()) {
            if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.RECORDING_PERMISSIONS)) {
                if (choicePermission.equals("allowed")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(isRecordingAllowedCallback + "('{\"recordingPermission\":\"N\"}')", null);
                            } catch (Exception ex) {
                                Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback + ": " + ex.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                    String message = getResources().getString(R.string.recording_permission_rationale);
                    builder.setTitle(R.string.title_info);
                    builder.setMessage(message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getRecordingPermissions();
                        }
                    });

                    Dialog noticeDialog = builder.create();
                    noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    noticeDialog.show();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateJavascript(isRecordingAllowedCallback + "('{\"recordingPermission\":\"Y\"}')", null);
                        } catch (Exception ex) {
                            Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback + ": " + ex.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    public void getRecordingPermissions() {
        ActivityCompat.requestPermissions(
                this,
                AppdialogApplication.RECORDING_PERMISSIONS,
                MY_RECORDING_PERMISSIONS);
    }

    /**
     * onRequestPermissionsResult sends permission Y or N to this callback.
     */
    public void getPostNotificationsPermissions(String callback) {
        pushNotificationPermissionRequestCallback = callback;
        ActivityCompat.requestPermissions(
                this,
                AppdialogApplication.POST_NOTIFICATIONS_PERMISSIONS,
                MY_POST_NOTIFICATIONS_PERMISSIONS);
    }

    /**
     * Opens the system screen where the user can allow exact alarms; getIsAbleExactAlarms reports
     * the outcome when asked.
     */
    public void getScheduleExactAlarmPermissions(String callback) {
        Intent intent = new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        startActivity(intent);
    }

    /**
     * Answers the callback with true at once when SMS permission is held. Otherwise
     * onRequestPermissionsResult sends the prompt's result as true or false.
     */
    public void isSMSAllowed(String callback) {
        isSMSAllowedCallback = callback;
        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
            ActivityCompat.requestPermissions(
                this,
                AppdialogApplication.SMS_PERMISSIONS,
                MY_SMS_PERMISSIONS);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        evaluateJavascript(isSMSAllowedCallback + "(true)", null);
                    } catch (Exception ex) {
                        Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": " + ex.getLocalizedMessage());
                    }
                }
            });
        }
    }

    /**
     * Splits the text into parts and sends them as one multipart message. It returns true once
     * SmsManager has accepted the message, which says nothing about delivery. Without permission,
     * or on any exception, it shows a failure toast and returns false.
     */
    public boolean sendSMS(String phoneNo, String msg) {
        if (AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
            try {
                SmsManager sm = SmsManager.getDefault();
                ArrayList<String> parts = sm.divideMessage(msg);
                int count = parts.size();
                ArrayList<PendingIntent> sentPis = new ArrayList<>(count);
                ArrayList<PendingIntent> delPis = new ArrayList<>(count);
                // Each part uses its own request code i, because PendingIntents that differ only
                // in extras count as the same one. Example: a message divided into 3 parts uses
                // codes 0, 1 and 2 for both the sent and the delivered intents.
                for (int i = 0; i < count; i++) {
                    Intent iSent = new Intent(ACTION_SMS_SENT).putExtra(EXTRA_MESSAGE_PART, i);
                    PendingIntent piSent = PendingIntent.getBroadcast(this, i, iSent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    sentPis.add(piSent);
                    Intent iDel = new Intent(ACTION_SMS_DELIVERED).putExtra(EXTRA_MESSAGE_PART, i);
                    PendingIntent piDel = PendingIntent.getBroadcast(this, i, iDel, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    delPis.add(piDel);
                }
                sm.sendMultipartTextMessage(phoneNo, null, parts, sentPis, delPis);
                showToast(String.format(getResources().getString(R.string.sms_success), phoneNo), Toast.LENGTH_SHORT);
                Log.i(LOG_TAG, "SMS sent: " + phoneNo);
                return true;
            } catch (Exception ex) {
                showToast(String.format(getResources().getString(R.string.sms_failure), phoneNo), Toast.LENGTH_SHORT);
                Log.i(LOG_TAG, "SMS failed: " + phoneNo + " - " + ex.getLocalizedMessage());
                return false;
            }
        } else {
            showToast(String.format(getResources().getString(R.string.sms_failure), phoneNo), Toast.LENGTH_SHORT);
            Log.i(LOG_TAG, "SMS failed: " + phoneNo + " due to missing permission");
            return false;
        }
    }

    /**
     * Answers the stored callback for the request code that started the prompt. Each case decides
     * on grantResults[0], the first permission of the group. An empty result array, as after an
     * interrupted prompt, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_SMS_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(isSMSAllowedCallback + "(true)", null);
                            } catch (Exception ex) {
                                Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": " + ex.getLocalizedMessage());
                            }
                         }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(isSMSAllowedCallback + "(false)", null);
                            } catch (Exception ex) {
                                Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": " + ex.getLocalizedMessage());
                            }
                        }
                    });
                }
                break;
            case MY_LOCATION_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (isLocationAllowedCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
                                } catch (Exception ex) {
                                    Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + ex.getLocalizedMessage());
                                }
                            }
                        });
                    }
                } else {
                    SharedPreferences sharedPreferences = Config.getActivityPreferences(mContext);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Remembering the denial makes isLocationAllowed answer N without prompting
                    // next time.
                    editor.putString("locationPermission", "denied");
                    editor.apply();
                    if (isLocationAllowedCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                                } catch (Exception ex) {
                                    Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": " + ex.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }
                break;
            case MY_RECORDING_PERMISSIONS:
                // Answers directly on the calling thread, unlike the other cases, which post to
                // the UI thread.
                evaluateJavascript(isRecordingAllowedCallback + "('{\"recordingPermission\":\"" + (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "Y" : "N") + "\"}')", null);
                break;
            case MY_FILEPICKER_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reopens the chooser with the options stored by the first call.
                    showFileChooser(fileChooserCallback, fileChooserMode, fileChooserResizeTo, fileChooserMaxCount);
                } else {
                    appdialogApplication.showAlert(getResources().getString(R.string.need_filechooser_permissions), getResources().getString(R.string.no_permission));
                }
                break;

            case MY_POST_NOTIFICATIONS_PERMISSIONS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pushNotificationPermissionRequestCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(pushNotificationPermissionRequestCallback + "('{\"permission\":\"Y\"}')", null);
                                } catch (Exception ex) {
                                    Log.w(LOG_TAG, "Could not execute pushNotificationPermissionRequestCallback " + pushNotificationPermissionRequestCallback + ": " + ex.getLocalizedMessage());
                                }
                            }
                        });
                    }
                } else {
                    if (pushNotificationPermissionRequestCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(pushNotificationPermissionRequestCallback + "('{\"permission\":\"N\"}')", null);
                                } catch (Exception ex) {
                                    Log.w(LOG_TAG, "Could not execute pushNotificationPermissionRequestCallback " + pushNotificationPermissionRequestCallback + ": " + ex.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }
        }
    }

    /**
     * Check if a landing page exists and show it
     *
     * @param landingPage (String) value from server
     */

    private void showLandingPage(String landingPage) {
        // Strips an anchor, lets the application rewrite the query part, then loads the language
        // variant or the plain file. If neither exists it falls back to the news page in the same
        // two forms, and finally to the start page. Example: "info.html#top" with language "en"
        // loads info_en.html#top if that file exists.
        String fileFolder = ((AppdialogApplication) getApplication()).getOperationFileHelper().getFileFolder().getAbsolutePath();
        SharedPreferences sharedPreferences = Config.getActivityPreferences(mContext);

        String anchor = "";
        // Only a "#" after the first character counts. The anchor keeps its "#" and is appended to
        // the URL again.
        if (landingPage.indexOf("#") > 0) {
            anchor = landingPage.substring(landingPage.indexOf("#"));
            landingPage = landingPage.substring(0, landingPage.indexOf("#"));
        }

        if (appdialogApplication != null) {
            landingPage = appdialogApplication.parseQueryStringParams(landingPage);
        }

        File landingPageLangFile = new File(fileFolder, landingPage.replace(".html", "_" + appdialogApplication.getLang() + ".html"));
        File landingPageFile = new File(fileFolder, landingPage);

        if (landingPageLangFile.exists()) {
            Log.d(LOG_TAG, "loading landing page " + landingPage + " in language " + appdialogApplication.getLang() + " from data folder");
            currentPage = landingPageLangFile.toString();
            geckoSession.load(new GeckoSession.Loader().uri(appdialogApplication.getWebServer().getUrl() + landingPageLangFile.getName() + anchor));
        } else if (landingPageFile.exists()) {
            Log.d(LOG_TAG, "loading landing page " + landingPage + " from data folder");
            currentPage = landingPageFile.toString();
            geckoSession.load(new GeckoSession.Loader().uri(appdialogApplication.getWebServer().getUrl() +  landingPageFile.getName() + anchor));
        } else {
            // The news page fallbacks are loaded without the anchor.
            newsPage = new File(fileFolder, "employee-app-news.html");
            newsPageLang = new File(fileFolder, "employee-app-news.html".replace(".html", "_" + appdialogApplication.getLang() + ".html"));
            if (newsPageLang.exists()) {
                Log.d(LOG_TAG, "loading news page in language " + appdialogApplication.getLang() + " from config");
                currentPage = newsPageLang.toString();
                geckoSession.load(new GeckoSession.Loader().uri(appdialogApplication.getWebServer().getUrl() + newsPageLang.getName()));
            } else if (newsPage.exists()) {
                Log.d(LOG_TAG, "loading news page from config");
                currentPage = newsPage.toString();
                geckoSession.load(new GeckoSession.Loader().uri(appdialogApplication.getWebServer().getUrl() + newsPage.getName()));
            } else {
                Log.d(LOG_TAG, "Cannot find push landing page employee-app-news.html, loading start page instead ...");
                showStartPage();
            }
        }
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public String getCurrentPage() {
        return currentPage;
    }


    /**
     * Stores the callback and options in fields for onActivityResult and the permission retry.
     * Image mode opens the photo picker, using the multi-select one whenever maxCount is at least
     * 1; that picker is capped at 10 items. Any other mode opens the system document picker, which
     * allows multiple selection only when maxCount is above 1.
     */
    public void showFileChooser(String callback, String mode, Integer resizeTo, Integer maxCount) {
        fileChooserCallback = callback;
        fileChooserMode = mode;
        fileChooserResizeTo = resizeTo;
        fileChooserMaxCount = maxCount;
        // image mode uses the PhotoPicker, with multi select if maxCount is at least 1
        if (mode != null && mode.equals("image")) {
            // Start PhotoPicker.
            if (maxCount != null && maxCount >= 1) {
                pickMediaMulti.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            } else {
                pickMedia.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            }
        } else {
            if (appdialogApplication != null) {
                // Marks an on-top activity, so the onResume after the picker closes starts no
                // wake-up sync.
                appdialogApplication.setOnTopActivityActive(true);
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            if (maxCount != null && maxCount > 1) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            startActivityForResult(intent, NATIVE_FILEPICKER_REQUEST_CODE_DOC);
        }
    }

    public boolean getIsWebViewReady() {
        return isWebViewReady;
    }

    /**
     * Joins scripts with ";" so they run in order. Example: "a()" then "b()" gives "a();b()",
     * which runs once at the next onload.
     */
    public void appendToScriptAppInit(String script) {
        Log.i(LOG_TAG, "Appended to scriptAppInit: " + script);
        if (scriptAppInit != null) {
            scriptAppInit = scriptAppInit + ";" + script;
        } else {
            scriptAppInit = script;
        }
    }

    /**
     * Sends the script, plus the optional name of a callback for its result, as one JSON message
     * over the extension port. With no connected port the script is only logged and is lost.
     * Scripts that must survive a page load therefore wait in scriptAppInit until onload.
     */
    public void evaluateJavascript(String script, String callback) {
        if (mPort != null) {
            JSONObject message = new JSONObject();
            try {
                message.put("script", script);
                if (callback != null) {
                    message.put("callback", callback);
                }
                mPort.postMessage(message);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not build JSON for sending javascript");
            }
        } else {
            Log.e(LOG_TAG, "mPort is not available for sending javascript " + script);
        }

    }

    @SuppressLint("SdCardPath")
    public void showStartPage() {
        Uri imprintUrl = Uri.parse(appdialogApplication.getWebServer().getUrl() + "employee-app-imprint.html");
        // Uses the same preference as loadPage: the language variant, then index.html. With
        // neither file present, the server's index.html URL is loaded anyway, and currentPage
        // records only the name.
        if (indexLang.exists()) {
            Log.d(LOG_TAG, "loading html in language " + appdialogApplication.getLang() + " from data folder");
            currentPage = indexLang.toString();
            geckoSession.load(new GeckoSession.Loader().uri(Uri.parse(appdialogApplication.getWebServer().getUrl() + indexLang.getName())));
        } else if (index.exists()) {
            Log.d(LOG_TAG, "loading html from data folder");
            currentPage = index.toString();
            geckoSession.load(new GeckoSession.Loader().uri(Uri.parse(appdialogApplication.getWebServer().getUrl() + index.getName())));
        } else {
            Log.d(LOG_TAG, "loading default html");
            currentPage = "index.html";
            geckoSession.load(new GeckoSession.Loader().uri(appdialogApplication.getWebServer().getUrl() + "index.html"));
        }
    }

    /**
     * Marks the page ready and runs the queued scripts in a fixed order, the app script before the
     * page script. Each is cleared after sending, so a later onload does not repeat it.
     */
    @SuppressLint("NewApi")
    public void onload() {
        isWebViewReady = true;

        // If an appInit script is provided apply it
        if (scriptAppInit != null) {
            Log.i(LOG_TAG, "Applying script from scriptAppInit: " + scriptAppInit);
            evaluateJavascript(scriptAppInit, null);
            scriptAppInit = null;
        }

        // If a pageInit script is provided apply it
        if (scriptPageInit != null) {
            evaluateJavascript(scriptPageInit, null);
            scriptPageInit = null;
        }
    }

    /**
     * From API level O a one-shot effect at default strength is used; older versions use the
     * duration-only call.
     */
    public void vibrate(int ms) {
        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(ms);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the saved locale, so resources load in the app's language
        // from the start.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    /**
     * Below API level S exact alarms need no separate grant, so true is returned.
     */
    public boolean getIsAbleExactAlarms() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return alarmManager.canScheduleExactAlarms();
        else
            return true;
    }

    /**
     * Normalises datetime to yyyyMMddHHmmss and schedules a one-time notification. It uses an
     * exact alarm through AlarmHelper when allowed, and otherwise NotificationHandler with a
     * computed delay. Only frequency "none" is handled; any other value, including null, schedules
     * nothing here.
     */
    public void scheduleNotification(String id, String title, String text, String landingPage, String datetime, String frequency) {
        if (datetime == null) {
            Log.w(LOG_TAG, "Cannot schedule notification without datetime");
            return;
        }
        // Example: the pattern "yyyyMMddTHHmm" loses its T and, at 12 characters, gains "00"
        // seconds to match the parse pattern.
        datetime = datetime.replace("T", "");
        if (datetime.length() == 12) {
            datetime += "00";
        }
        if (frequency != null && frequency.equals("none")) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                alarmManager.canScheduleExactAlarms()) {
                AlarmHelper alarmHelper = new AlarmHelper(this);
                alarmHelper.addOrUpdateScheduledNotification(id, title, text, landingPage, datetime, frequency);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                Date date;
                try {
                    date = sdf.parse(datetime);
                } catch (ParseException ex) {
                    Log.v("Exception", ex.getLocalizedMessage());
                    return;
                }
                // The delay is in milliseconds from now; a time already in the past gives a
                // negative value.
                long duration = date.getTime() - System.currentTimeMillis();
                Data inputData = new Data.Builder()
                        .putString("title", title)
                        .putString("text", text)
                        .putString("landingpage", landingPage)
                        .putLong("id", (int)(Math.random() * 50 + 1))
                        .build();
                // The caller's id is passed on, so cancelNotification can cancel this reminder by
                // the same id.
                NotificationHandler.scheduleReminder(duration, inputData, id);
            }
        }
    }

    /**
     * Removes the notification on both scheduling paths, since the caller cannot tell which one
     * was used. The remaining alarms are rescheduled when exact alarms are allowed.
     */
    public void cancelNotification(String id) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        AlarmHelper alarmHelper = new AlarmHelper(this);
        alarmHelper.removeNotification(id);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            alarmManager.canScheduleExactAlarms()) {
            alarmHelper.reschedule();
        }
        NotificationHandler.cancelReminder(id);
    }

    /**
     * Stores the callback and starts CameraActivity, adding resizeTo as an extra when given.
     * openCameraCallback later uses the stored name.
     */
    public void openCamera(String callback, Integer resizeTo) {
        openCameraCallback = callback;
        Intent intent = new Intent(this, CameraActivity.class);
        if (resizeTo != null) {
            intent.putExtra("resizeTo", resizeTo);
        }
        startActivity(intent);
    }

    public void openCameraCallback(ArrayList<HashMap<String, String>> fileInfos) {
        // Only the first entry of fileInfos is reported, as a single JSON object string.
        evaluateJavascript(openCameraCallback + "('{\"filePath\":\"" + fileInfos.get(0).get("filePath") + "\", \"fileType\":\"" + fileInfos.get(0).get("fileType") + "\"}');", null);
    }

    /**
     * openQRCallback later uses the stored name.
     */
    public void openQR(String callback) {
        openQRCallback = callback;
        Intent intent = new Intent(this, QRActivity.class);
        startActivity(intent);
    }

    /**
     * Wraps the value as {"value": ...}, using JSON null when nothing was read. The object literal
     * goes through JSON.stringify, so the callback receives a string, for example
     * cb(JSON.stringify({"value":"abc"})).
     */
    public void openQRCallback(String value) {
        try {
            JSONObject retJson = new JSONObject();
            if (value == null) {
                retJson.put("value", JSONObject.NULL);
            } else {
                retJson.put("value", value);
            }
            evaluateJavascript(openQRCallback + "(JSON.stringify(" + retJson.toString() + "))", null);
        }  catch (JSONException ex) {
            Log.e(LOG_TAG, "Invalid JSON when applying callback", ex);
        }
    }

    /**
     * Takes the last known location from the fused provider and, when there is one,
     * reverse-geocodes its first address line. The callback receives a string whose "location"
     * member is itself a JSON string with longitude, latitude and desc. A null last location or a
     * SecurityException leads to no callback at all.
     */
    public void getLocationData(String callback) {
        FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        try {
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                if (location != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    Geocoder gcd = new Geocoder(this, Locale.getDefault());
                    List<Address> listAddresses;
                    String desc = "";
                    try {
                        listAddresses = gcd.getFromLocation(latitude, longitude, 1);
                        if (listAddresses != null && listAddresses.size() > 0) {
                            desc = listAddresses.get(0).getAddressLine(0);
                        }
                    } catch (IOException e) {
                        // A geocoder failure leaves desc empty, and the coordinates are still
                        // reported.
                        Log.w(LOG_TAG, "Geocoder failed with IOException in getLocation: " + e.getLocalizedMessage());
                    }
                    JSONObject returnObj = new JSONObject();
                    JSONObject locationObj = new JSONObject();
                    try {
                        locationObj.put("longitude", longitude);
                        locationObj.put("latitude", latitude);
                        locationObj.put("desc", desc);
                        returnObj.put("location", locationObj.toString());
                    } catch (JSONException e) {
                        Log.w(LOG_TAG, "JSON Exception in getLocation: " + e.getLocalizedMessage());
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(callback + "(JSON.stringify(" + returnObj.toString() + "))", null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        } catch (SecurityException e) {

        }
    }

    @Override
    public void onTagDiscovered(Tag tag) {
        // Formats the tag UID as upper-case hex bytes joined by colons. Bytes 0x04, 0xA1 and 0x3F,
        // for example, become "04:A1:3F". The result goes to a page function only if that function
        // exists.
        byte[] uid = tag.getId();
        StringBuilder hex = new StringBuilder();
        for (byte b: uid) {
            if (hex.length() > 0)
                hex.append(":");
            hex.append((String.format("%02X", b)));
        }

        // A hook set by startNFCReader wins over the function named in the server configuration.
        if (nfcJsHook != null) {
            evaluateJavascript("if (typeof " + nfcJsHook + " === \"function\") {" + nfcJsHook + "(\"" + hex.toString() + "\");}", null);
        } else if (appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getNfcread() != null) {
            evaluateJavascript("if (typeof " + appdialogApplication.getServerXMLInfo().getNfcread() + " === \"function\") {" + appdialogApplication.getServerXMLInfo().getNfcread() + "(\"" + hex.toString() + "\");}", null);
        }
    }

    /**
     * Reads the text of an NFC text record payload. The low six bits of the status byte give the
     * language code length, and the text starts right after the code. Example: payload 0x02, 'e',
     * 'n', 'H', 'i' gives length 2, offset 3 and the text "Hi", decoded with the platform default
     * charset.
     */
    private String parseTextRecord(byte[] payload) {
        int languageCodeLength = payload[0] & 0x3F;
        return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1);
    }

    public void startNFCReader(String jsFunction) {
        // a device without NFC has no adapter, so there is nothing to read
        if (nfcAdapter == null) return;
        // Stored so onResume can turn reader mode back on after a pause, and so tags are reported
        // to this function.
        nfcJsHook = jsFunction;
        nfcAdapter.enableReaderMode(this, this, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
    }


    /**
     * With the hook cleared, onResume enables reading again only if the server configures nfcread.
     */
    public void stopNFCReader() {
        if (nfcAdapter != null) nfcAdapter.disableReaderMode(this);
        nfcJsHook = null;
    }

    /**
     * Registered in onCreate: one launcher for a single pick, one for picking up to 10 images.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    ActivityResultLauncher<PickVisualMediaRequest> pickMediaMulti;
}
