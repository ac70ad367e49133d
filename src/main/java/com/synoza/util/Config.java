/*
 * Central constants for the app: file and folder names, download limits and timeouts, request
 * parameter names, preference keys, response tags, numeric status codes and notification bundle
 * keys. Every constant is a static final literal or a literal expression, except VALUE_OS_VERSION,
 * which is built from the device SDK level when the class loads; for example, SDK 34 gives
 * "Android SDK34". getActivityPreferences returns the one private preferences file that is named
 * after the application class. getServerResponse hands a non-empty response string to XMLParser
 * and returns the first ServerXMLInfo it yields, or null.
 */
package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import java.io.ByteArrayInputStream;
import java.util.List;

public class Config {

    /*
     * General
     */
    public static final String DEFAULT_HTML = "index.html";
    /**
     * DEFAULT_HTML holds the same text, but the two are separate constants, so changing one leaves
     * the other as it is.
     */
    public static final String INDEX_HTML = "index.html";
    /**
     * This is not the same as GenConfig.APP_VERSION, which holds "1", so code has to name the
     * class to get the one it wants.
     */
    public static final String APP_VERSION = "9.5";

    public static final String CACHE_FOLDER = "cache";
    public static final String FILE_FOLDER = "files";
    public static final String SYNC_FOLDER = "sync";
    public static final String UPLOAD_FOLDER = "upload";
    public static final String LOCAL_VERSION_FILE = "app/info.xml";
    /**
     * Evaluates to 51,200,000; the product is computed in int and fits, so nothing overflows
     * before it widens to long.
     */
    public static final long AVAILABLE_SPACE = 50 * 1024 * 1000;

    public static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * These are SimpleDateFormat patterns: HH is the hour from 0 to 23 and mm the minute, while MM
     * in DATE_FORMAT is the month.
     */
    public static final String DATE_FORMAT_DEBUG = "yyyy-MM-dd HH:mm:ss";


    /*
     * Download/Sync
     */
    public static final int CONNECT_TIMEOUT = 15000; // 15s
    /**
     * JSONParser sets CONNECT_TIMEOUT as the connect timeout and this value as the read timeout on
     * every request, both in milliseconds.
     */
    public static final int DOWNLOAD_TIMEOUT = 120000; // 2min
    public static final long MAX_DOWNLOAD_SIZE = 1024 * 1024; // 1MB
    /**
     * 3072 * 1024 evaluates to 3,145,728, three times MAX_DOWNLOAD_SIZE (1,048,576).
     */
    public static final long MAX_DOWNLOAD_SIZE_WIFI = 3072 * 1024; // 3MB
    public static final long DEFAULT_AUTOREFRESH = 4 * 60;
    public static final long DEFAULT_WAKEUPREFRESH = 0;
    public static final String GECKO_VERSION = "155.0.20260903215306";
    public static final String ZIP_TEMP_FILE = "Appdialog_update.zip";
    public static final String ZIP_TEMP_FILE_FULL = "full.zip";
    public static final String ZIP_TEMP_FILE_INC = "incremental.zip";
    public static final String DOWNLOAD_URL_FILE = "urlpath.xml";
    /**
     * A bare file name, whereas LOCAL_VERSION_FILE names a file of the same name under the app
     * folder.
     */
    public static final String VERSION_FILE = "info.xml";

    /*
     * Actions for the sync process
     */
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_ACTION_FILE = "file";
    public static final String PARAM_ACTION_CRASHLOG = "crashlog";
    public static final String PARAM_ACTION_FCM = "fcm";
    public static final String PARAM_ACTION_SERVERCALL = "servercall";

    /*
     * Params for the sync process
     */
    public static final String PARAM_APP = "app";
    public static final String PARAM_OS_VERSION = "os_version";
    public static final String PARAM_APP_VERSION = "app_version";
    public static final String PARAM_LAZYLOAD = "lazy_load";
    public static final String PARAM_LOG = "log";
    public static final String PARAM_SYNC_MODE = "sync_mode";
    public static final String PARAM_LSYNC = "lsync";
    public static final String PARAM_LFSYNC = "lfsync";
    public static final String PARAM_OTP = "otp";
    public static final String PARAM_LINE = "line";
    public static final String PARAM_PARAMS = "params";
    public static final String PARAM_LANG = "lang";
    /**
     * The key sent is the text "product", not a word taken from the constant's name.
     */
    public static final String PARAM_INAPP_TOKEN = "product";
    public static final String PARAM_DIRECT_REPLY_CONVERSATION = "conversation";
    public static final String PARAM_DIRECT_REPLY_MESSAGE = "message";
    /**
     * Unlike the other PARAM_ constants, these four hold a whole key=value pair with the key
     * "method", not a bare key name.
     */
    public static final String PARAM_FCM_ACTION_ACTIVATE = "method=activate";
    public static final String PARAM_FCM_ACTION_DEACTIVATE = "method=deactivate";
    public static final String PARAM_FCM_ACTION_CHECK = "method=check";
    public static final String PARAM_FCM_ACTION_SHARE = "method=share";
    public static final String PARAM_FCM_TOKEN = "token";
    public static final String PARAM_FILE_NAME = "name";
    public static final String PARAM_UUID = "uuid";
    public static final String PARAM_NONCE = "nonce";
    public static final String PARAM_MANUFACTURER_MODEL = "manufacturer_model";
    public static final String PARAM_OS_LANG = "os_lang";
    /**
     * Value
     */
    public static final String VALUE_OS_VERSION = "Android SDK" + Build.VERSION.SDK_INT;
    public static final String VALUE_SYNC_MODE_WAKEUP = "wakeup";
    /*
     * Default Shared-Preference names
     */
    public static final String PREFTAG_EXTPERMISSION = "extPermission";
    /**
     * The recording and location permission values use the same "allowed" and "denied" texts, so a
     * stored value alone does not tell which permission it belongs to.
     */
    public static final String PREFVALUE_EXTPERMISSION_ALLOWED = "allowed";
    public static final String PREFVALUE_EXTPERMISSION_DENIED = "denied";
    public static final String PREFTAG_INTSTORAGE = "intStorage";
    /**
     * LocaleManager.saveLang writes the language under this key in the getActivityPreferences
     * file, and setLocale reads it back, falling back to the device default language when none is
     * stored.
     */
    public static final String PREFTAG_LANG = "lang";
    public static final String PREFTAG_RECORDINGPERMISSION = "recordingPermission";
    public static final String PREFVALUE_RECORDINGPERMISSION_ALLOWED = "allowed";
    public static final String PREFVALUE_RECORDINGPERMISSION_DENIED = "denied";
    public static final String PREFTAG_LOCATIONPERMISSION = "locationPermission";
    public static final String PREFVALUE_LOCATIONPERMISSION_ALLOWED = "allowed";
    public static final String PREFVALUE_LOCATIONPERMISSION_DENIED = "denied";
    public static final String PREFTAG_FCMSTATE = "fcmState";
    public static final String PREFTAG_SCHEDULEDNOTIFICATIONS = "scheduledNotifications";
    public static final String PREFTAG_NONCES = "nonces";
    public static final String PREFTAG_LASTSYNC = "lastSync";

    /*
     * Server-Tags used in the API
     */
    public static final String TAG_SERVER_PROTOCOL = "serverprotocol";
    public static final String TAG_SERVER_NAME = "servername";
    public static final String TAG_SERVER_FILE = "serverfile";
    public static final String TAG_SERVER_PATH = "serverpath";
    public static final String TAG_SOCKET_SERVER_PATH = "socketserverpath";
    public static final String TAG_SOCKET_SERVER_URL = "socketserverurl";
    /**
     * TAG_LANG, PARAM_LANG and PREFTAG_LANG all hold "lang" but are separate constants, so
     * changing the text of one leaves the other two unchanged.
     */
    public static final String TAG_LANG = "lang";
    public static final String TAG_FORCE = "force";
    public static final String TAG_HIDESOFTBUTTONS = "hidesoftbuttons";
    public static final String TAG_LANDINGPAGE = "landingpage";
    public static final String TAG_LAZYLOAD = "lazyload";
    public static final String TAG_AUTOREFRESH = "autorefresh";
    public static final String TAG_WAKEUPREFRESH = "wakeuprefresh";
    public static final String TAG_AUTOREFRESHSILENT = "autorefreshsilent";
    public static final String TAG_CONVERSATIONCHECKHANDLER = "conversationCheckHandler";
    public static final String TAG_CONVERSATIONREPLYHANDLER = "conversationReplyHandler";
    public static final String TAG_CONVERSATIONREADHANDLER = "conversationReadHandler";
    public static final String TAG_EXPANDSIZE = "expandsize";
    public static final String TAG_OTPKEY = "otpkey";
    public static final String TAG_ASKWIFI = "askwifi";
    public static final String TAG_ASKUMTS = "askumts";
    public static final String TAG_MAXUPLOADSIZE = "maxuploadsize";
    public static final String TAG_OFFLINERETENTION = "offlineretention";

    /*
     * Unzip Status
     */
    public static final String UNZIP_TYPE_NON = "nop";
    /**
     * Together with UNZIP_TYPE_NON, whose text is "nop", these name the unzip kind; "full" and
     * "incremental" match the stems of ZIP_TEMP_FILE_FULL and ZIP_TEMP_FILE_INC.
     */
    public static final String UNZIP_TYPE_FULL = "full";
    public static final String UNZIP_TYPE_INC = "incremental";

    /*
     * HTTP Header Tags
     */
    public static final String TAG_NFCREAD = "nfcread";
    public static final String TAG_ERROR = "error";
    public static final String TAG_APP = "app";
    public static final String TAG_GCM = "gcm";
    public static final String TAG_URL = "url";
    public static final String TAG_SCRIPT = "script";
    public static final String TAG_TYPE = "type";
    public static final String TAG_USER = "user";
    public static final String TAG_PATH = "path";
    public static final String TAG_DATE = "date";
    public static final String TAG_SIZE = "size";
    public static final String TAG_SHA = "sha1";
    public static final String TAG_FULL = "full";
    public static final String TAG_UUID = "uuid";
    public static final String TAG_SECRET = "secret";

    /**
     * getServerResponse passes this to XMLParser.getInfos as the root tag name for the server
     * reply.
     */
    public static final String TAG_SERVERROOT = "response";
    public static final String TAG_LOCALROOT = "info";


    /*
     * Static References
     */
    public static final int TASK_CANCELLED = 120;
    /**
     * Error codes 2 to 6 are consecutive, and TASK_CANCELLED uses 120, so it cannot collide with
     * them.
     */
    public static final int ERROR = 2;
    public static final int URL_ERROR = 3;
    public static final int DOWNLOAD_NOT_COMPLETE = 4;
    public static final int NON_SPACE = 5;
    public static final int HTTP_NOT_FOUND = 6;

    /**
     * SUCCESSES and TO_UPDATE share the value 1 and NON_UPDATE is 0, so a status of 1 matches both
     * names; CustomDialog tests only TO_UPDATE, and a result equal to SUCCESSES takes the same
     * branch.
     */
    public static final int SUCCESSES = 1;
    public static final int NON_UPDATE = 0;
    public static final int TO_UPDATE = 1;

    public static final int SYSTEM_SLEEP_TIME = 2000;
    /*
     * Request Timeouts
     */
    public static final int TIMEOUT1 = 2000;
    public static final int TIMEOUT2 = 12000;
    public static final int TIMEOUT3 = 18000;

    /*
     * Params for the Loading process
     */
    public static final String splashIconPNGAssetPath = "app/splash/icon.png";
    /**
     * Asset paths under app/splash: the icon has PNG and SVG variants, and the background has PNG
     * and JPG variants.
     */
    public static final String splashIconSVGAssetPath = "app/splash/icon.svg";
    public static final String splashBackgroundPNGAssetPath = "app/splash/background.png";
    public static final String splashBackgroundJPGAssetPath = "app/splash/background.jpg";


    /**
     * Cryptography
     */
    public static final String CRYPTO_IV = "jKJkljdaLKJAdkla";

    /**
     * Rich Push Notifications
     */
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_LANDINGPAGE = "landingpage";
    public static final String BUNDLE_MESSAGE = "message";
    public static final String BUNDLE_TITLE = "title";
    public static final String BUNDLE_SCRIPT = "script";
    /**
     * Bundle keys are case-sensitive, so "landingPage" here and "landingpage" in EXTRA_LANDINGPAGE
     * are different keys.
     */
    public static final String BUNDLE_LANDINGPAGE = "landingPage";
    public static final String BUNDLE_ALERT = "alert";
    /**
     * The FG keys are entries separate from BUNDLE_ALERT, BUNDLE_LANDINGPAGE and BUNDLE_SCRIPT, so
     * one bundle can carry both variants.
     */
    public static final String BUNDLE_ALERT_FG = "alertFG";
    public static final String BUNDLE_LANDINGPAGE_FG = "landingPageFG";
    public static final String BUNDLE_SCRIPT_FG = "scriptFG";
    public static final String BUNDLE_SENDER = "sender";
    public static final String BUNDLE_CONVERSATION = "conversation";
    public static final String BUNDLE_SOUND = "sound";
    public static final String BUNDLE_SUPPRESSNOTIFICATION = "suppressNotification";
    public static final String BUNDLE_CHANNEL_NAME = "channelName";
    public static final String BUNDLE_CHANNEL_DESCRIPTION = "channelDesc";
    public static final String BUNDLE_CHANNEL_ID = "channelId";

    /**
     * Transient Preferences
     */
    public static final String APP_START_DATE = "app_date";

    /**
     * Default Shared-Preferences of the application
     */
    public static SharedPreferences getActivityPreferences(Context mContext) {
        // The file takes the simple name of the application class, so every caller shares one
        // file, and renaming that class would make readers open a new, empty file.
        String name = AppdialogApplication.class.getSimpleName();
        // MODE_PRIVATE keeps the file to this app, and Android returns the same SharedPreferences
        // instance for the same name within a process.
        return mContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /*
     * Server Response
     */
    public static ServerXMLInfo getServerResponse(String json) {
        // Stays null for null or empty input, a null or empty list, or any parsing exception.
        ServerXMLInfo response = null;

        if (json != null && !json.isEmpty()) {
            // String.getBytes uses the platform default charset, which on Android is UTF-8.
            ByteArrayInputStream json_byte = new ByteArrayInputStream(json.getBytes());
            Log.d("config", "Response received (" + json.length() + " chars)");

            try {
                List<ServerXMLInfo> infoList = XMLParser.getInfos(json_byte, Config.TAG_SERVERROOT);
                // A null list leaves response null, while an empty list makes get(0) throw
                // IndexOutOfBoundsException, which the catch below also turns into null. Only the
                // first entry is kept.
                if (infoList != null) {
                    response = infoList.get(0);
                }
            } catch (Exception e) {
                // Every exception is printed and swallowed, so callers learn of a failure only
                // through the null return.
                e.printStackTrace();
            }
        }

        return response;
    }
}
