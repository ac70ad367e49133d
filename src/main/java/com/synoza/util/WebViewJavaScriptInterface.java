/*
 * Bridges a web page running in a WebViewActivity to native Android features such as storage,
 * files, server calls, notifications, dialogs, sharing and device state. JavaScript either calls
 * the annotated methods directly or sends a JSON message to dispatch, which reads the "command"
 * and "params" fields and routes them to the matching method. Query results go back by evaluating
 * a named JavaScript function through callback. Key-value storage uses the activity preferences
 * under a "cli_" key prefix. File operations are kept inside the application's file, sync, data or
 * cache folders by isInsideFolder. Updates, server calls and most device actions are handed to the
 * shared AppdialogApplication or to the owning WebViewActivity, both captured in the constructor.
 */
package com.synoza.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.BuildConfig;
import com.synoza.appdialog.R;
import com.synoza.appdialog.ResetActivity;
import com.synoza.appdialog.SyncFileTask;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.appdialog.fcm.FcmRegisterManager;
import com.synoza.appdialog.iab.IaBActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no mutable state of its own; the three final references set by the constructor are all it
 * holds, and every method works through the activity, its resources or the application.
 */
public class WebViewJavaScriptInterface  extends Activity  {

	/**
	 * Uses the runtime class name, so a subclass logs under its own name rather than this one.
	 */
	private final String LOG_TAG = this.getClass().getName();

	private final WebViewActivity webViewActivity;

	private final Resources res;

	private final AppdialogApplication appdialogApplication;

	/** Instantiate the interface and set the context */
	public WebViewJavaScriptInterface(WebViewActivity webViewActivity, Resources res) {
		super();
		this.webViewActivity = webViewActivity;
		this.res = res;
		// The application must be an AppdialogApplication, otherwise this cast throws
		// ClassCastException while the interface is being built.
		this.appdialogApplication = (AppdialogApplication) webViewActivity.getApplication();
	}

	/**
	 * Dispatch a command/callback to the proper function
	 */
	@JavascriptInterface
	public void dispatch(JSONObject json) {
		// Required fields are read with getString or getJSONObject, which throw JSONException when
		// the key is missing; the catch at the end then logs the message and skips the command, so
		// no callback fires. Optional fields go through getNullableJSONString or
		// getNullableJSONBoolean, which yield null or a default instead.
		try {
			if (json.has("command")) {
				Log.d("MessageDelegate","Found command: " + json.get("command"));
				switch (json.getString("command")) {
					case "crashlog":
						// Needs params.type and params.message; they are joined as the type, the
						// word "failure:", a newline and the message before being handed to the
						// crash handler.
						appdialogApplication.crashHandler.sendError(json.getJSONObject("params").getString("type") + " failure:\n" + json.getJSONObject("params").getString("message"));
						break;
					case "getHTML":
						// getHTML returns null when the page is outside the file folder or
						// unreadable, and callback turns that into a JSON null under the key
						// "value".
						callback(json.getString("callback"), "value", getHTML(json.getJSONObject("params").getString("page")), "getHTML");
						break;
					case "update":
						// The "value" parameter is passed on as the silent-mode string, so
						// "silent", "background" and "apply" select the update paths in
						// update(String, String).
						update(getNullableJSONString(json.getJSONObject("params"), "landingPage"), getNullableJSONString(json.getJSONObject("params"), "value"));
						break;
					case "reset":
						reset();
						break;
					case "setCurrentPage":
						setCurrentPage(json.getJSONObject("params").getString("page"));
						break;
					case "setValue":
						setValue(json.getJSONObject("params").getString("key"), getNullableJSONString(json.getJSONObject("params"), "value"));
						break;
					case "getValue":
						callback(json.getString("callback"), "value", getValue(json.getJSONObject("params").getString("key")), "getValue");
						break;
					case "clearAllValues":
						clearAllValues();
						// The callback is optional here; without one, callback only logs a warning
						// after the values are cleared.
						callback(getNullableJSONString(json, "callback"), null, null, "clearAllValues");
						break;
					case "getUuid":
						callback(json.getString("callback"), "uuid", getUuid(), "getUuid");
						break;
					case "getUser":
						callback(json.getString("callback"), "user", getUser_2(), "getUser");
						break;
					case "getLastNonce":
						callback(json.getString("callback"), "lastNonce", getLastNonce(), "getLastNonce");
						break;
					case "getOTP":
						callback(json.getString("callback"), "OTP", getOTP(), "getOTP");
						break;
					case "getAppState":
						callback(json.getString("callback"), "appState", getAppState(), "getAppState");
						break;
					case "getContainerVersion":
						callback(json.getString("callback"), "containerVersion", getContainerVersion(), "getContainerVersion");
						break;
					case "getFilesList":
						callback(json.getString("callback"), "filesList", getFilesList(), "getFilesList");
						break;
					case "getLastSyncDate":
						callback(json.getString("callback"), "lastSyncDate", getLastSyncDate(), "getLastSyncDae");
						break;
					case "getLocationData":
						getLocationData(json.getString("callback"));
						break;
					case "getSyncFolderSize":
						// The long folder size is turned into a decimal string because callback
						// sends only strings or null.
						callback(json.getString("callback"), "syncFolderSize", Long.toString(getSyncFolderSize()), "getSyncFolderSize");
						break;
					case "getPushState":
						callback(json.getString("callback"), "pushState", getPushState(), "getPushState");
						break;
					case "getIsAbleToLocate":
						getIsAbleToLocate(json.getString("callback"));
						break;
					case "getIsAbleExactAlarms":
						// Booleans are sent as "Y" or "N" strings; isAppInstalled, isOnline,
						// fileExists and checkNotificationPermission follow the same convention.
						callback(json.getString("callback"), "isAbleExactAlarms", getIsAbleExactAlarms() ? "Y" : "N", "getIsAbleExactAlarms");
						break;
					case "showAppSettings":
						showAppSettings();
						break;
					case "isAppInstalled":
						callback(json.getString("callback"), "isAppInstalled", isAppInstalled(json.getJSONObject("params").getString("packageName")) ? "Y" : "N", "isAppInstalled");
						break;
					case "callServer":
						// silent defaults to false when absent, and either callback name may be
						// missing, in which case null is passed on.
						callServer(json.getJSONObject("params").getString("params"), getNullableJSONString(json, "callback"), getNullableJSONString(json, "callbackError"), getNullableJSONBoolean(json, "silent", false));
						break;
					case "callServerQueued":
						callServerQueued(json.getJSONObject("params").getString("params"), getNullableJSONString(json, "callback"), getNullableJSONString(json, "callbackError"), getNullableJSONBoolean(json, "silent", false));
						break;
					case "callServerMultipart":
						callServerMultipart(json.getJSONObject("params").getString("params"), json.getJSONObject("params").getJSONArray("files"), getNullableJSONString(json, "callback"), getNullableJSONString(json, "callbackError"), getNullableJSONBoolean(json, "silent", false));
						break;
					case "callServerExternal":
						// Unlike the other server calls, the url parameter is optional and reaches
						// callServerExternal as null when absent.
						callServerExternal(getNullableJSONString(json.getJSONObject("params"), "url"), json.getJSONObject("params").getString("params"), getNullableJSONString(json, "callback"), getNullableJSONString(json, "callbackError"), getNullableJSONBoolean(json, "silent", false));
						break;
					case "cancelLazyLoad":
						cancelLazyLoad();
						break;
					case "resumeLazyLoad":
						resumeLazyLoad();
						break;
					case "setLang":
						setLang(json.getJSONObject("params").getString("lang"));
						break;
					case "loadPage":
						webViewActivity.loadPage(json.getJSONObject("params").getString("url"));
						break;
					case "isOnline":
						callback(json.getString("callback"), "isOnline", isOnline() ? "Y" : "N", "isOnline");
						break;
					case "closeWindow":
						closeWindow();
						break;
					case "close":
						close();
						break;
					case "shareText":
						shareText(json.getJSONObject("params").getString("text"), json.getJSONObject("params").getString("subject"));
						break;
					case "shareFile":
						shareFile(json.getJSONObject("params").getString("name"), json.getJSONObject("params").getString("content"), json.getJSONObject("params").getString("type"), json.getJSONObject("params").getString("prompt"));
						break;
					case "delegateFile":
						delegateFile(json.getJSONObject("params").getString("url"), getNullableJSONString(json.getJSONObject("params"), "mode"));
						break;
					case "fileExists":
						callback(json.getString("callback"), "fileExists", fileExists(json.getJSONObject("params").getString("url")) ? "Y" : "N", "fileExists");
						break;
					case "syncFile":
						String callbackSyncFile = json.getString("callback");
						// A bare function name gets "()" appended before it reaches SyncFileTask:
						// "done" becomes "done()", while "done()" is left unchanged.
						if (callbackSyncFile != null && !callbackSyncFile.endsWith("()")) {
							callbackSyncFile += "()";
						}
						syncFile(json.getJSONObject("params").getString("url"), callbackSyncFile, json.getJSONObject("params").getString("filename"));
						break;
					case "syncFileAuth":
						String callbackSyncFileAuth = json.getString("callback");
						if (callbackSyncFileAuth != null && !callbackSyncFileAuth.endsWith("()")) {
							callbackSyncFileAuth += "()";
						}
						syncFileAuth(json.getJSONObject("params").getString("url"), callbackSyncFileAuth, json.getJSONObject("params").getString("filename"));
						break;
					case "deleteSyncFile":
						deleteSyncFile(json.getJSONObject("params").getString("filename"));
						// The reply always carries an empty string under "fileExists", whatever
						// the deletion did.
						callback(json.getString("callback"), "fileExists", "", "deleteSyncFile");
						break;
					case "deleteSyncFolder":
						deleteSyncFolder();
						callback(json.getString("callback"), null, null, "deleteSyncFolder");
						break;
					case "showToast":
						showToast(json.getJSONObject("params").getString("text"));
						break;
					case "vibrate":
						webViewActivity.vibrate(json.getJSONObject("params").getInt("duration"));
						break;
					case "alert":
						alert(json.getJSONObject("params").getString("text"), getNullableJSONString(json.getJSONObject("params"), "type"));
						break;
					case "confirm":
						confirm(json.getJSONObject("params").getString("message"), getNullableJSONString(json.getJSONObject("params"), "title"), json.getString("callback"));
						break;
					case "startNFCReader":
						startNFCReader(json.getJSONObject("params").getString("hook"));
						break;
					case "stopNFCReader":
						stopNFCReader();
						break;
					case "onload":
						webViewActivity.onload();
						break;
					case "requestToken":
						requestToken();
						break;
					case "connectWebSocket":
						connectWebSocket(json.getJSONObject("params").getString("domain"));
						break;
					case "moveFile":
						moveFile(json.getJSONObject("params").getString("fromPath"), json.getJSONObject("params").getString("fromFileName"), json.getJSONObject("params").getString("toPath"), json.getJSONObject("params").getString("toFileName"));
						// The callback fires after moveFile returns even when moveFile refused the
						// move because a path lay outside its folder.
						callback(json.getString("callback"), null, null, "moveFile");
						break;
					case "showFileChooser":
						// maxFiles is first read as a nullable string only to detect absence; when
						// present it is read again as an int, so a missing or null maxFiles
						// becomes a null Integer.
						showFileChooser(json.getString("callback"),
								getNullableJSONString(json.getJSONObject("params"), "mode"),
								getNullableJSONString(json.getJSONObject("params"), "resizeTo"),
								getNullableJSONString(json.getJSONObject("params"), "maxFiles") == null ? null : json.getJSONObject("params").getInt("maxFiles"));
						break;
					case "requestReview":
						requestReview();
						break;
					case "showImage":
						showImage(json.getJSONObject("params").getString("image"));
						break;
					case "checkNotificationPermission":
						// The last argument is only the caller label used in callback's warning
						// when no callback name is given.
						callback(getNullableJSONString(json, "callback"), "permission", checkNotificationPermission() ? "Y" : "N", "checkPermission");
						break;
					case "requestExactAlarmPermission":
						requestExactAlarmPermission(getNullableJSONString(json, "callback"));
						break;
					case "requestNotificationPermission":
						requestNotificationPermission(getNullableJSONString(json, "callback"));
						break;
					case "scheduleNotification":
						scheduleNotification(json.getJSONObject("params").getString("id"), json.getJSONObject("params").getString("title"), json.getJSONObject("params").getString("body"), getNullableJSONString(json.getJSONObject("params"), "landingPage"), getNullableJSONString(json.getJSONObject("params"), "datetime"), getNullableJSONString(json.getJSONObject("params"), "frequency"));
						break;
					case "deleteNotification":
						deleteNotification(json.getJSONObject("params").getString("id"));
						break;
					case "showNotification":
						// id, sticky, title, text, timeoutMs, channelId and channelName are
						// required; landingPage and channelDescription may be absent and become
						// null.
						showNotification(json.getJSONObject("params").getInt("id"), json.getJSONObject("params").getBoolean("sticky"), json.getJSONObject("params").getString("title"), json.getJSONObject("params").getString("text"), getNullableJSONString(json.getJSONObject("params"), "landingPage"), json.getJSONObject("params").getInt("timeoutMs"), json.getJSONObject("params").getString("channelId"), json.getJSONObject("params").getString("channelName"), getNullableJSONString(json.getJSONObject("params"), "channelDescription"));
						break;
					case "removeNotification":
						removeNotification(json.getJSONObject("params").getInt("id"));
						break;
					case "openVideoMeeting":
						launchVideoMeet(json.getJSONObject("params").getString("serverURL"), json.getJSONObject("params").getString("room"), json.getJSONObject("params").getString("userName"), json.getJSONObject("params").getBoolean("startAudioOnly") , json.getJSONObject("params").getString("token"));
						break;
					case "openQR":
						openQR(json.getString("callback"));
						break;
					case "openCamera":
						openCamera(json.getString("callback"), getNullableJSONString(json.getJSONObject("params"), "resizeTo") );
						break;
					default:
						Log.w("MessageDelegate", "Command not found: " + json.get("command"));
						break;
				}
			} else if (json.has("callback")) {
				// Received a return message
				Log.d("MessageDelegate","Found command: " + json.get("callback"));
				// Messages with "callback" but no "command" are replies from the page; for
				// gotCurrentPageType the reported type is stored before backPressed runs, so back
				// handling sees the fresh value.
				switch (json.getString("callback")) {
					case "gotCurrentPageType":
						webViewActivity.setCurrentPageType(json.getString("value"));
						webViewActivity.backPressed();
						break;
					default:
						Log.w("MessageDelegate", "Callback not found: " + json.get("callback"));
						break;
				}
			} else {
				// A message with neither field is only logged and otherwise ignored.
				Log.w(LOG_TAG, "Got bridge message without command or callback");
			}
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "Invalid JSON", ex);
		}
	}

	/**
	 * Evaluate the callback javascript
	 */
	public void callback(String callback, String name, String value, String caller) {
		// A missing or empty callback name ends the call with a warning that names the caller, and
		// no JavaScript is run.
		if (callback == null || callback.equals("")) {
			Log.w(LOG_TAG, "No callback provided to " + caller);
			return;
		}

		try {
			// With no name the function is called with no arguments, e.g. "onDone" runs
			// "onDone()".
			if (name == null) {
				webViewActivity.evaluateJavascript(callback + "()", null);
			} else {
				JSONObject retJson = new JSONObject();
				if (value == null) {
					// A null value becomes JSON null, so the page receives {"key":null} instead of
					// a missing key.
					retJson.put(name, JSONObject.NULL);
				} else {
					retJson.put(name, value);
				}
				// The object is wrapped in JSON.stringify, so the page function gets a string:
				// callback "onUuid", name "uuid", value "abc" runs
				// onUuid(JSON.stringify({"uuid":"abc"})).
				webViewActivity.evaluateJavascript(callback + "(JSON.stringify(" + retJson.toString() + "))", null);
			}
		} catch (JSONException ex) {
			Log.e(LOG_TAG, "Invalid JSON when applying callback", ex);
		}
	}

	@JavascriptInterface
	public String getHTML(String fileName) {
		try {
			// A full URL served by the local web server is cut down to the path after the server
			// URL, so both full URLs and relative names resolve against the file folder.
			if (fileName.startsWith(appdialogApplication.getWebServer().getUrl())) {
				fileName = fileName.substring(appdialogApplication.getWebServer().getUrl().length());
			}

			File fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder();
			// The canonical-path check rejects names such as "../x" that would leave the file
			// folder; the method then returns null.
			if (!isInsideFolder(fileFolder, new File(fileFolder + "/" + fileName))) {
				Log.w(LOG_TAG, "File " + fileName + " is outside of the file folder");
				return null;
			}
			return OperationFileHelper.getStringFromFile(fileFolder + "/" + fileName);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Could not get file " + fileName + ": " + e.getLocalizedMessage());
		}
		return null;
	}

	@JavascriptInterface
	public void update() {
		// The mode is set to OFF here and again by the string overload, which reaches the else
		// branch through update(landingPage, false) and an empty mode string, and so shows the
		// version-check dialog.
		appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
		update(null, false);
	}

	@JavascriptInterface
	public void update(String landingPage) {
		appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
		update(landingPage, false);
	}

	@JavascriptInterface
	public void update(String landingPage, boolean silentMode) {
		// The boolean is mapped to "silent" or the empty string so all variants share the string
		// overload.
		if (silentMode) {
			update(landingPage, "silent");
		} else {
			update(landingPage, "");
		}
	}

	@JavascriptInterface
	public void update(String landingPage, String silentMode) {
		// "silent" and "background" start a sync without the version-check dialog; "background"
		// sets the BACKGROUND mode and "silent" the NOPROMPTS mode.
		if (silentMode != null && (silentMode.equals("silent") || silentMode.equals("background"))) {
			if (silentMode.equals("background")) {
				appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_BACKGROUND);
			} else {
				appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
			}

			// Any nonzero application state is treated as another process running, as the log
			// says; the sync is only flagged with setNeedsSync instead of started.
			if (appdialogApplication.getApplicationState() != 0) {
				appdialogApplication.setNeedsSync(true);
				Log.i(LOG_TAG, "Cannot check for update because other process is running - will try later...");
			} else {
				// The string "null" is treated like a missing landing page, so a JavaScript null
				// converted to text does not overwrite the stored one.
				if (landingPage != null && !landingPage.equals("null")) {
					appdialogApplication.setLandingPage(landingPage);
				}
				appdialogApplication.readSyncState();
			}
		} else {
			// "apply" suppresses prompts during the update but still goes through the
			// version-check dialog below; every other value, including null, selects OFF.
			if (silentMode != null && silentMode.equals("apply")) {
				appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_NOPROMPTS);
			} else {
				appdialogApplication.setUpdateSilentMode(AppdialogApplication.UPDATE_SILENT_MODE_OFF);
			}
			// Offline, only a no-internet toast is shown and nothing is scheduled for later.
			if (NetWorkManager.isNetworkAvailable(webViewActivity)) {
				showVersioncheckDialog(landingPage);
			} else {
				Toast.makeText(webViewActivity, res.getString(R.string.no_internet),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@JavascriptInterface
	public void reset() {
		showResetDialog();
	}

	@JavascriptInterface
	public void setCurrentPage(String page) {
		webViewActivity.setCurrentPage(page);
	}

	@JavascriptInterface
	public void gcmsetting() {
		if (NetWorkManager.isNetworkAvailable(webViewActivity)) {
			showGCMSettingDialog();
		} else {
			Toast.makeText(webViewActivity, res.getString(R.string.no_internet),
					Toast.LENGTH_SHORT).show();
		}
	}

	public void showVersioncheckDialog(final String landingPage) {
		// Refuses with a sync-in-progress toast whenever the application state is nonzero, so a
		// second sync cannot be started from the dialog.
		if(appdialogApplication.getApplicationState() != 0){
			Toast.makeText(webViewActivity, res.getString(R.string.sync_in_progress),
					Toast.LENGTH_SHORT).show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(
				webViewActivity, R.style.myAlertDialogStyle);
		builder.setTitle(R.string.versioncheck_dialog_title);
		builder.setMessage(R.string.versioncheck_dialog_info);

		LayoutInflater inflater = LayoutInflater.from(webViewActivity);
		final View v = inflater.inflate(R.layout.softupdate_progress, null);
		builder.setView(v);
		builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Log.i(LOG_TAG, "download zip file and update");
				try {
					// Confirming applies the landing page, skipping null and "null", and starts
					// readSyncState; an exception is logged and the dialog dismissed.
					if (landingPage != null && !landingPage.equals("null")) {
						appdialogApplication.setLandingPage(landingPage);
					}
					appdialogApplication.readSyncState();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(LOG_TAG,
							e.getLocalizedMessage());
					dialog.dismiss();
				}
			}

		});
		builder.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	public void showResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				webViewActivity, R.style.myAlertDialogStyle);
		builder.setTitle(R.string.reset_menuitem);
		builder.setMessage(R.string.reset);
		builder.setPositiveButton(R.string.yes_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.i(LOG_TAG, "Resetting app...");
				try {
					// The page's showLoading and postReset hooks are evaluated first, each only if
					// the page defines it.
					appdialogApplication.evaluateJavascript("if (window.showLoading) {showLoading();} if (typeof window.postReset == 'function') {window.postReset();}", null);
					Handler handler = new Handler(Looper.getMainLooper());
					// ResetActivity is started 500 ms later on the main looper, after the page
					// scripts evaluated just before have been queued.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(webViewActivity, ResetActivity.class);
							webViewActivity.startActivity(intent);
						}
					}, 500);
				} catch (Exception e) {
					e.printStackTrace();
					dialog.dismiss();
				}
			}

		});
		builder.setNegativeButton(R.string.later_btn, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}


	public void showGCMSettingDialog() {
		// The switch starts from isActiveRegID, which returns true here, so it always opens
		// checked.
		final CustomDialog dialog = new CustomDialog(webViewActivity);
		LayoutInflater inflater = LayoutInflater.from(webViewActivity);
		final View mView = inflater.inflate(R.layout.demo_gcm_setting, null);
		dialog.setContentView(mView);
		dialog.setCanceledOnTouchOutside(true);
		Switch gcmswitch = (Switch) mView.findViewById(R.id.gcm_msg_on);
		if (isActiveRegID()) {
			gcmswitch.setChecked(true);
		} else {
			gcmswitch.setChecked(false);
		}

		// Toggling only shows a toast; it does not call active or deactive.
		gcmswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton buttonView, boolean isChecked) {
				Log.v("Switch State=", "" + isChecked);
				if (isChecked) {
					Toast.makeText(webViewActivity, "on",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(webViewActivity, "ff",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		dialog.show();
	}

	/**
	 * get product number
	 *
	 * @return the product number
	 */
	@JavascriptInterface
	public String getProdID() {
		return "PRODUCT_ID_PLACEHOLDER";
	}


	@JavascriptInterface
	public String getAppID() {
		return appdialogApplication.getServerXMLInfo().getAppId();
	}

	@JavascriptInterface
	public boolean isActiveRegID() {
		return true;
	}

	@JavascriptInterface
	public long getSyncFolderSize() {
		return OperationFileHelper.folderSize(appdialogApplication.getOperationFileHelper().getSyncFolder());
	}

	@JavascriptInterface
	public String getPushState() {

		// Online with a token, the server's state is returned and mirrored locally; online without
		// a token a toast is shown and null is returned; offline the stored local state is
		// returned as "Y" or "N".
		AppdialogApplication app = (AppdialogApplication) webViewActivity.getApplication();
		String uuid = app.getServerXMLInfo().getUuid();
		String token = app.getTokenFCM();
		if (NetWorkManager.isNetworkAvailable(webViewActivity)) {
			if (token != null) {
				String pushState = FcmRegisterManager.getActiveState(webViewActivity, uuid, token);
				// Only an explicit "N" stores the local state as off; a null or any other reply
				// stores it as on.
				if (pushState != null && pushState.equals("N")) {
					FcmRegisterManager.setFcmState(webViewActivity, false);
				} else {
					FcmRegisterManager.setFcmState(webViewActivity, true);
				}
				return pushState;
			} else {
				Toast.makeText(webViewActivity, res.getString(R.string.fcm_not_available),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			return FcmRegisterManager.getFcmState(webViewActivity) ? "Y" : "N";
		}
		return null;
	}

	@JavascriptInterface
	public int active() {
		// Returns 1 when the server reports "success", 0 for any other reply, and 2 when no token
		// or no network is available, each of the 1 and 2 cases with a toast.
		if (NetWorkManager.isNetworkAvailable(webViewActivity)) {
			AppdialogApplication app = (AppdialogApplication) webViewActivity.getApplication();
			String uuid = app.getServerXMLInfo().getUuid();
			String token = app.getTokenFCM();
			if (token != null) {
				String response = FcmRegisterManager.setActiveState(true, webViewActivity, uuid, token);

				if (response != null && response.equals("success")) {
					Log.d(LOG_TAG,"active response is success");
					Toast.makeText(webViewActivity, res.getString(R.string.gcm_message_active),
							Toast.LENGTH_SHORT).show();
					return 1;
				} else {
					Log.d(LOG_TAG,"active response is not success");
					return 0;
				}
			} else {
				Toast.makeText(webViewActivity,
						res.getString(R.string.fcm_not_available),
						Toast.LENGTH_SHORT).show();
				return 2;
			}
		} else {
			Toast.makeText(webViewActivity, res.getString(R.string.no_internet),
					Toast.LENGTH_SHORT).show();
			return 2;
		}
	}

	@JavascriptInterface
	public int deactive() {
		if (NetWorkManager.isNetworkAvailable(webViewActivity)) {
			AppdialogApplication app = (AppdialogApplication) webViewActivity.getApplication();
			String uuid = app.getServerXMLInfo().getUuid();
			String token = app.getTokenFCM();
			if (token != null) {
				String response = FcmRegisterManager.setActiveState(false, webViewActivity, uuid, token);
				if (response != null && response.equals("success")) {
					Log.d(LOG_TAG,"deactive response is success");
					Toast.makeText(webViewActivity, res.getString(R.string.gcm_message_deactive),
							Toast.LENGTH_SHORT).show();
					return 1;
				} else {
					Log.d(LOG_TAG,"deactive response is not success");
					return 0;
				}
			} else {
				Toast.makeText(webViewActivity, res.getString(R.string.fcm_not_available),
						Toast.LENGTH_SHORT).show();
				return 2;
			}
		} else {
			Toast.makeText(webViewActivity, res.getString(R.string.no_internet),
					Toast.LENGTH_SHORT).show();
			return 2;
		}
	}


	@JavascriptInterface
	public boolean getBuildMode() {
		return BuildConfig.DEBUG;
	}

	@JavascriptInterface
	public void config() {
		showDemoSettingDialog();
	}

	public void showDemoSettingDialog() {
		// Reads the local info.xml in the file folder to prefill the app id field.
		final File fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder();
		final CustomDialog dialog = new CustomDialog(webViewActivity);
		LayoutInflater inflater = LayoutInflater.from(webViewActivity);
		View mView = inflater.inflate(R.layout.demo_setting_dialog, null);
		dialog.setCustomDialog(mView, R.id.demosaveButton,
				R.id.democancelButton, R.id.setting_title); // Pass the layout, the ids of the two buttons and the title

		ServerXMLInfo info = new ServerXMLInfo();
		ServerXMLInfo localVersionInfo = info.getLocalVersionInfo(webViewActivity, fileFolder, null);

		final EditText appid = (EditText) mView.findViewById(R.id.demo_setting_appid);
		appid.setText(localVersionInfo.getAppId());

		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnNegativeListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnPositiveListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				String app_id = appid.getText().toString();
				// An empty entry changes nothing and just closes the dialog.
				if (!app_id.equals("")) {
					Log.d(LOG_TAG, "edit text : " + app_id);
					// Both File objects point at the same info.xml, so the app, full and date
					// entries are all written to one file.
					File localversionfile = new File(fileFolder, "info.xml");
					File localinfofile = new File(fileFolder,
							"info.xml");
					int resetlfsync = OperationFileHelper.updateXMLFile(
							localversionfile, "app", app_id);
					// Only a result of 1 from the app-id write counts as a change; then full and
					// date are reset to "0", and only the result of the full write decides which
					// toast appears.
					if (resetlfsync == 1) {
						resetlfsync = OperationFileHelper.updateXMLFile(
								localinfofile, "full", "0");
						OperationFileHelper.updateXMLFile(
								localinfofile, "date", "0");
						if (resetlfsync != 0) {
							Toast.makeText(webViewActivity, R.string.demo_setting_appid_changed,
									Toast.LENGTH_LONG).show();
							try {
								// Rereads the server info and starts a sync so the new app id
								// takes effect; a failure is logged and the dialog dismissed.
								appdialogApplication.readServerXMLInfo();
								appdialogApplication.readSyncState();
							} catch (Exception e) {
								e.printStackTrace();
								Log.e(LOG_TAG,
										e.getLocalizedMessage());
								dialog.dismiss();
							}
						} else
							Toast.makeText(webViewActivity, R.string.demo_setting_appid_nochanged,
									Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(webViewActivity, R.string.demo_setting_appid_nochanged,
								Toast.LENGTH_LONG).show();
					}

				}
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@JavascriptInterface
	public void setting() {

		showGCMSettingDialog();
	}


	@JavascriptInterface
	public void showNoInternetText() {
		Toast.makeText(webViewActivity, R.string.no_internet,
				Toast.LENGTH_SHORT).show();
	}

	@JavascriptInterface
	public boolean isOnline() {
		return NetWorkManager.isNetworkAvailable(webViewActivity);
	}

	@JavascriptInterface
	public void setLang(String lang) {
		// The language is saved through LocaleManager even when the application is null; the
		// application language and locale are only applied when it is present.
		LocaleManager.saveLang(webViewActivity, lang);
		if (appdialogApplication != null) {
			appdialogApplication.setLang(lang);
			appdialogApplication.setLocale();
		}
	}

	@JavascriptInterface
	public void setValue(String key, String value) {
		// The string "null" is turned into a real null so a JavaScript null passed as text clears
		// the value.
		if (value != null && value.equals("null")) {
			value = null;
		}

		SharedPreferences sharedPreferences = Config.getActivityPreferences(webViewActivity);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Keys are stored with the "cli_" prefix so page values stay apart from other preferences;
		// putString with null removes the key.
		editor.putString("cli_" + key, value);
		editor.apply();
	}

	@JavascriptInterface
	public String getValue(String key) {
		SharedPreferences sharedPreferences = Config.getActivityPreferences(webViewActivity);
		// A missing key yields the empty string, not null.
		return sharedPreferences.getString("cli_" + key, "");
	}

	@JavascriptInterface
	public void clearAllValues() {
		SharedPreferences sharedPreferences = Config.getActivityPreferences(webViewActivity);
		// The entries are snapshotted by getAll before editing, and only keys starting with "cli_"
		// are removed, leaving other preferences intact.
		Map<String, ?> allEntries = sharedPreferences.getAll();

		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			if (entry.getKey() != null && entry.getKey().startsWith("cli_")) {
				editor.remove(entry.getKey());
			}
		}
		editor.apply();
	}

	@JavascriptInterface
	public void syncFile(String url, String callbackFn, String fileName) {
		// Each call builds and runs a new SyncFileTask; the auth variant differs only in the extra
		// true argument.
		SyncFileTask syncFileTask = new SyncFileTask(webViewActivity, url, callbackFn, fileName);
		syncFileTask.execute();
	}

	@JavascriptInterface
	public void syncFileAuth(String url, String callbackFn, String fileName) {
		SyncFileTask syncFileTask = new SyncFileTask(webViewActivity, url, callbackFn, fileName, true);
		syncFileTask.execute();
	}

	@JavascriptInterface
	public void deleteSyncFile(String fileName) {
		appdialogApplication.getOperationFileHelper().deleteSyncFile(fileName);
	}

	@JavascriptInterface
	public void deleteSyncFolder() {
		appdialogApplication.getOperationFileHelper().clearSyncFolder();
	}

	@JavascriptInterface
	public boolean fileExists(String url) {
		boolean fileExists = false;
		// The name is resolved against the sync folder; a name that escapes it, such as "../x",
		// reports false even if that file exists.
		String path = appdialogApplication.getOperationFileHelper().getSyncFolder().getAbsolutePath();
		File file = new File(path, url);
		if (isInsideFolder(new File(path), file) && file.exists()) {
			fileExists = true;
		}
		return fileExists;
	}

	@JavascriptInterface
	public void showToast(String text) {
		appdialogApplication.showToast(text);
	}

	@JavascriptInterface
	public void callServer(String params, String callbackFn, String callbackErrorFn, boolean silent) {

		// A callback name given as the string "null" is treated as no callback; the other
		// server-call methods do the same.
		if (callbackFn != null && callbackFn.equals("null")) {
			callbackFn = null;
		}
		if (callbackErrorFn != null && callbackErrorFn.equals("null")) {
			callbackErrorFn = null;
		}

		// Offline the request is dropped here and neither callback is called.
		if (NetWorkManager.isNetworkAvailable(webViewActivity)) {
			appdialogApplication.callServer(params, callbackFn, callbackErrorFn, silent);
		}
	}

	@JavascriptInterface
	public void callServerQueued(String params, String callbackFn, String callbackErrorFn, boolean silent) {

		if (callbackFn != null && callbackFn.equals("null")) {
			callbackFn = null;
		}
		if (callbackErrorFn != null && callbackErrorFn.equals("null")) {
			callbackErrorFn = null;
		}

		if (NetWorkManager.isNetworkAvailable(webViewActivity)) {
			appdialogApplication.callServerQueued(params, callbackFn, callbackErrorFn, silent);
		}
	}


	@JavascriptInterface
	public void callServerMultipart(String params, JSONArray files, String callbackFn, String callbackErrorFn, boolean silent) {

		if (callbackFn != null && callbackFn.equals("null")) {
			callbackFn = null;
		}
		if (callbackErrorFn != null && callbackErrorFn.equals("null")) {
			callbackErrorFn = null;
		}

		if (NetWorkManager.isNetworkAvailable(webViewActivity)) {

			// The JSON array is copied into a String array with optString, so each entry is turned
			// into text.
			String[] filesArray = new String[files.length()];
			for (int i = 0; i < filesArray.length; i++) {
				filesArray[i] = files.optString(i);
			}

			appdialogApplication.callServerMultipart(params, filesArray, callbackFn, callbackErrorFn, silent);
		}
	}

	@JavascriptInterface
	public void callServerExternal(String url, String params, String callbackFn, String callbackErrorFn, boolean silent) {

		if (callbackFn != null && callbackFn.equals("null")) {
			callbackFn = null;
		}
		if (callbackErrorFn != null && callbackErrorFn.equals("null")) {
			callbackErrorFn = null;
		}

		if (NetWorkManager.isNetworkAvailable(webViewActivity)) {
			appdialogApplication.callServerExternal(url, params, callbackFn, callbackErrorFn, silent);
		}
	}

	@JavascriptInterface
	public void cancelLazyLoad() {
		appdialogApplication.lazyLoadSuspend();
	}

	@JavascriptInterface
	public void resumeLazyLoad() {
		appdialogApplication.lazyLoadResume();
	}

	@JavascriptInterface
	public void shareText(String text, String subject) {
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		// The share chooser shows text with a subject; the chooser title comes from the
		// share_using string.
		sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		webViewActivity.startActivity(Intent.createChooser(sharingIntent, res.getString(R.string.share_using)));
	}

	// Helper function to create a file in the cache dir to share
	private File createFileForContent(Context context, String name, String content) throws IOException {
		// The name is resolved inside the cache directory and rejected with IOException if it
		// escapes it, e.g. "../a.txt".
		File file = new File(context.getCacheDir(), name);
		if (!isInsideFolder(context.getCacheDir(), file)) {
			throw new IOException("File name " + name + " is outside of the cache folder");
		}
		// An existing file of that name is overwritten; null content leaves an empty file.
		try (FileOutputStream fos = new FileOutputStream(file)) {
			if (content != null) {
				fos.write(content.getBytes(StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	@JavascriptInterface
	public void shareFile(String name, String content, String type, String prompt) {
		try {
			File file = createFileForContent(webViewActivity, name, content);
			// The FileProvider authority is the package name plus ".fileprovider", which must
			// match the provider the app declares.
			Uri uri = FileProvider.getUriForFile(webViewActivity, webViewActivity.getPackageName() + ".fileprovider", file);

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType(type);
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			webViewActivity.startActivity(Intent.createChooser(sharingIntent, prompt));
		} catch (Exception e) {
			// Any failure, including a rejected name or a missing provider, is only logged and
			// nothing is shared.
			Log.w(LOG_TAG, "Could not share file: " + e.getLocalizedMessage());
		}
	}

	@JavascriptInterface
	public void delegateFile(String url, String type) {
		// A "sync/" prefix selects the sync folder and is stripped; otherwise the url is relative
		// to the file folder.
		String path = appdialogApplication.getOperationFileHelper().getFileFolder().getAbsolutePath();
		if (url.startsWith("sync/")) {
			path = appdialogApplication.getOperationFileHelper().getSyncFolder().getAbsolutePath();
			url = url.substring(5);
		}
		String fileName;
		// The url is split at its last slash: "sync/docs/a.pdf" gives folder "docs" and name
		// "a.pdf" under the sync folder, and "a.pdf" gives an empty folder.
		if (url.lastIndexOf("/") >= 0) {
			fileName = url.substring(url.lastIndexOf("/") + 1);
		} else {
			fileName = url;
		}
		String filePath;
		if (url.lastIndexOf("/") >= 0) {
			filePath = url.substring(0, url.lastIndexOf("/"));
		} else {
			filePath = "";
		}
		File file = new File(path + "/" + filePath, fileName);
		// A file outside the chosen folder or not on disk only produces a file-not-found toast.
		if (!isInsideFolder(new File(path), file) || !file.exists()) {
			Toast.makeText(webViewActivity, R.string.file_not_found,
					Toast.LENGTH_SHORT).show();
			return;
		}
		String intentAction = Intent.ACTION_VIEW;
		// The MIME type is only guessed when none was given; matching uses contains in the listed
		// order, so "a.docx" gets application/msword, and if none matches the given value is kept.
		if (type == null || type.equals("undefined")) {
			if (fileName.contains(".pdf")) {
				type = "application/pdf";
			} else if (fileName.contains(".doc")) {
				type = "application/msword";
			} else if (fileName.contains(".xls")) {
				type = "application/vnd.ms-excel";
			} else if (fileName.contains(".ppt")) {
				type = "application/vnd.ms-powerpoint";
			} else if (fileName.contains(".mp3")) {
				type = "audio/mpeg";
			} else if (fileName.contains(".jpg") || fileName.contains(".jpeg")) {
				type = "image/jpeg";
			} else if (fileName.contains(".png")) {
				type = "image/png";
			} else if (fileName.contains(".bmp")) {
				type = "image/bmp";
			} else if (fileName.contains(".gif")) {
				type = "image/gif";
			}
		}

		try {
			Uri uri = FileProvider.getUriForFile(webViewActivity, webViewActivity.getPackageName() + ".fileprovider", file);
			Intent intent = new Intent(intentAction);
			intent.setDataAndType(uri, type);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// NEW_TASK is added along with read permission, and the intent is only started when
			// some activity resolves it; otherwise a toast says no app can open the file.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PackageManager packageManager = webViewActivity.getPackageManager();
			if (intent.resolveActivity(packageManager) != null) {
				webViewActivity.startActivity(intent);
			} else {
				Toast.makeText(webViewActivity, R.string.no_app_for_file,
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(webViewActivity, R.string.file_open_error, Toast.LENGTH_SHORT).show();
		}
	}

	@JavascriptInterface
	public String getLastSyncDate() {
		AppdialogApplication app = (AppdialogApplication) webViewActivity.getApplication();
		return app.getLastSyncDate();
	}

	@JavascriptInterface
	public String getUuid() {
		AppdialogApplication app = (AppdialogApplication) webViewActivity.getApplication();
		return app.getServerXMLInfo().getUuid();
	}

	@JavascriptInterface
	public String getUser_2() {
		AppdialogApplication app = (AppdialogApplication) webViewActivity.getApplication();
		return app.getServerXMLInfo().getUser();
	}

	@JavascriptInterface
	public String getAppState() {
		AppdialogApplication app = (AppdialogApplication) webViewActivity.getApplication();
		// Offline always gives "offline"; online, state 0 gives "fresh" and any other state
		// "pending".
		if (NetWorkManager.isNetworkAvailable(webViewActivity)) {
			if (app.getApplicationState() == 0) {
				return "fresh";
			} else {
				return "pending";
			}
		} else {
			return "offline";
		}
	}

	@JavascriptInterface
	public void alert(String message, String title) {
		try {
			// A missing, "null" or "undefined" title and the keywords WARN, ERROR and SUCCESS are
			// replaced by localized titles; any other text is used as the title verbatim.
			if (title == null || title.equals("null") || title.equals("undefined")) {
				title = LocaleManager.getResourceString(appdialogApplication, R.string.js_title_message);
			} else if (title.equals("WARN")) {
				title = LocaleManager.getResourceString(appdialogApplication, R.string.js_title_warn);
			} else if (title.equals("ERROR")) {
				title = LocaleManager.getResourceString(appdialogApplication, R.string.js_title_error);
			} else if (title.equals("SUCCESS")) {
				title = LocaleManager.getResourceString(appdialogApplication, R.string.js_title_success);
			}

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(webViewActivity, R.style.myAlertDialogStyle);
			dialogBuilder.setTitle(title).setMessage(message).setCancelable(true)
					.setPositiveButton(webViewActivity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog mDialog = dialogBuilder.create();
			mDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void confirm(String message, String title, String callback) {
		appdialogApplication.showConfirmationDialog(message, title, callback);
	}

	@JavascriptInterface
	public void close() {
		appdialogApplication.finishAll();
	}

	@JavascriptInterface
	public void closeWindow() {
		webViewActivity.finish();
	}

	@JavascriptInterface
	public void isSMSAllowed(String callback) {
		webViewActivity.isSMSAllowed(callback);
	}

	@JavascriptInterface
	public String sendSMS(String phoneNo, String msg) {
		// The boolean from the activity is reported as "Y" or "N".
		boolean result = webViewActivity.sendSMS(phoneNo, msg);
		if (result) {
			return "Y";
		} else {
			return "N";
		}
	}

	@JavascriptInterface
	public void getPhoneNo(String callback) {
		final TelephonyManager tm = (TelephonyManager) webViewActivity.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@JavascriptInterface
	public String getLastNonce() {
		AppdialogApplication app = (AppdialogApplication) webViewActivity.getApplication();
		return app.getCurrentNonce();
	}

	@JavascriptInterface
	public String getOTP() {
		AppdialogApplication app = (AppdialogApplication) webViewActivity.getApplication();
		// A TOTP value is computed from the stored OTP key; without an application, server info or
		// key the result is null.
		if (app != null && app.getServerXMLInfo() != null && app.getServerXMLInfo().getOtpKey() != null) {
			return String.valueOf(app.getGoogleAuthenticator().getTotpPassword(app.getServerXMLInfo().getOtpKey()));
		}
		return null;
	}

	@JavascriptInterface
	public void launchPurchase(String sku) {
		try {
			// The purchase is handed to IaBActivity through the "method" and "sku" extras; a
			// failure to start it is only printed.
			Intent intent = new Intent(webViewActivity, IaBActivity.class);
			intent.putExtra("method", "launchPurchase");
			intent.putExtra("sku", sku);
			webViewActivity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@JavascriptInterface
	public void connectWebSocket(String domain) {
		appdialogApplication.connectWebSocket(domain);
	}

	@JavascriptInterface
	public String getContainerVersion() {
		// Reports a fixed version string for the container.
		return "9.5";
	}

	@JavascriptInterface
	public void showFileChooser(final String callback, final String mode, final String resizeTo, final Integer maxCount) {
		// resizeTo is parsed as an int; a non-numeric value throws NumberFormatException, which
		// dispatch does not catch.
		Integer resizeToInt=resizeTo == null ? null : Integer.valueOf(resizeTo);
		webViewActivity.showFileChooser(callback, mode,resizeToInt, maxCount);
	}

	@JavascriptInterface
	public void moveFile(String sourcePath, String sourceName, String targetPath, String targetName) {
		OperationFileHelper fileHelper = appdialogApplication.getOperationFileHelper();
		File dataFolder = new File(String.valueOf(fileHelper.getDataFolder()));
		// The source must lie inside the data folder; otherwise the move is abandoned with a
		// warning.
		if (!isInsideFolder(dataFolder, new File(fileHelper.getDataFolder() + "/" + sourcePath, sourceName))) {
			Log.w(LOG_TAG, "Source file is outside of the data folder");
			return;
		}
		File targetFile;
		File targetFolder;
		// A target path of exactly "sync" puts the file directly into the sync folder; any other
		// path is taken as a subfolder of the file folder.
		if (targetPath != null && targetPath.equals("sync")) {
			targetFolder = fileHelper.getSyncFolder();
			targetFile = new File(fileHelper.getSyncFolder().toString(), targetName);
		} else {
			targetFolder = fileHelper.getFileFolder();
			targetFile = new File(fileHelper.getFileFolder() + "/" + targetPath, targetName);
		}
		// The target is checked against the folder it was resolved in, so a target name such as
		// "../x" is refused before anything moves.
		if (!isInsideFolder(targetFolder, targetFile)) {
			Log.w(LOG_TAG, "Target file is outside of the target folder");
			return;
		}
		if (targetPath != null && targetPath.equals("sync")) {
			// The move uses the same folder choice as the checks above.
			OperationFileHelper.move(appdialogApplication.getOperationFileHelper().getDataFolder() + "/" + sourcePath, sourceName, appdialogApplication.getOperationFileHelper().getSyncFolder().toString(), targetName);
		} else {
			OperationFileHelper.move(appdialogApplication.getOperationFileHelper().getDataFolder() + "/" + sourcePath, sourceName, appdialogApplication.getOperationFileHelper().getFileFolder() + "/" + targetPath, targetName);
		}
	}

	@JavascriptInterface
	public void requestReview() {
		appdialogApplication.requestReview();
	}

	@JavascriptInterface
	public void requestToken() {
		appdialogApplication.sendFCMToken();
	}

	@JavascriptInterface
	public void showImage(String image) {
		appdialogApplication.showImage(image);
	}

	@JavascriptInterface
	public void getIsAbleToLocate(String callback) {
		webViewActivity.isLocationAllowed(callback);
	}

	@JavascriptInterface
	public void getLocationData(String callback) {
		webViewActivity.getLocationData(callback);
	}

	public String getLocationData() {
		// Returns a JSON string with longitude, latitude and desc, or an error object when no
		// location is available.
		GPSTracker gps = new GPSTracker(webViewActivity);
		JSONObject jsonObject = new JSONObject();

		if (gps.canGetLocation()) {
			double latitude = gps.getLatitude();
			double longitude = gps.getLongitude();
			Geocoder geocoder = new Geocoder(webViewActivity, Locale.getDefault());
			String desc = "";
			try {
				// Only the first address is used, and only its first line; a geocoder IOException
				// leaves desc empty instead of failing the call.
				List<Address> listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
				if (null != listAddresses && listAddresses.size() > 0) {
					desc = listAddresses.get(0).getAddressLine(0);
				}
			} catch (IOException e) {
				Log.w(LOG_TAG, "Geocoder failed with IOException in getLocation: " + e.getLocalizedMessage());
			}
			try {
				jsonObject.put("longitude", longitude);
				jsonObject.put("latitude", latitude);
				jsonObject.put("desc", desc);
			} catch (JSONException e) {
				Log.w(LOG_TAG, "JSON Exception in getLocation: " + e.getLocalizedMessage());
			}
			return jsonObject.toString();
		} else {
			// Without a location the settings prompt is shown and a fixed error JSON is returned.
			gps.showSettingsAlert();
			return "{\"error\":\"Location not available\"}";
		}
	}

	@JavascriptInterface
	public void getRecordingPermission(String callback) {
		webViewActivity.isRecordingAllowed(callback);
	}

	@JavascriptInterface
	public void scheduleNotification(String id, String title, String text, String landingPage, String datetime) {
		// The five-argument form schedules with frequency "none".
		scheduleNotification(id, title, text, landingPage, datetime, "none");
	}

	@JavascriptInterface
	public void scheduleNotification(String id, String title, String text, String landingPage, String datetime, String frequency) {
		if (webViewActivity != null) {
			webViewActivity.scheduleNotification(id, title, text, landingPage, datetime, frequency);
		}
	}

	/**
	 * Without an activity exact alarms are reported as unavailable.
	 */
	private boolean getIsAbleExactAlarms() {
		if (webViewActivity != null) {
			return webViewActivity.getIsAbleExactAlarms();
		}

		return false;
	}

	@JavascriptInterface
	public void deleteNotification(String id) {
		if (webViewActivity != null) {
			webViewActivity.cancelNotification(id);
		}
	}

	@JavascriptInterface
	public void showNotification(int id, boolean sticky, String title, String text, String landingPage, int timeoutMs, String channelId, String channelName, String channelDescription) {

		// Nothing is shown when the application is null.
		if (appdialogApplication != null) {
			// Create the NotificationChannel, only available on API 26+
			int importance = NotificationManager.IMPORTANCE_LOW;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
				channel.setDescription(channelDescription);
				channel.setSound(null, null);
				// Register the channel with the system
				NotificationManager notificationManager = appdialogApplication.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(channel);
			}

			int iconId;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				iconId = R.mipmap.icon;
				// A "noti_icon" mipmap in the app's own resources replaces the default icon when
				// it exists, since getIdentifier returns 0 when it is missing.
				int dedicatedIconId = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
				if (dedicatedIconId > 0) {
					iconId = dedicatedIconId;
				}
			} else {
				iconId = R.mipmap.icon;
			}

			Intent intent = new Intent(appdialogApplication, WebViewActivity.class);
			// Tapping opens WebViewActivity in a fresh task with the landing page passed as an
			// extra.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.putExtra("landingPage", landingPage);

			// Masking the current time to its low 28 bits keeps the request code non-negative and
			// makes it differ between calls, so each pending intent keeps its own landing page
			// extra.
			int uniqueInt = (int) (System.currentTimeMillis() & 0xFFFFFFF);

			// FLAG_IMMUTABLE is added from API 23 on; older versions get only FLAG_UPDATE_CURRENT.
			PendingIntent pendingIntent = PendingIntent.getActivity(appdialogApplication, uniqueInt, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

			// sticky makes the notification ongoing, and timeoutMs removes it after that many
			// milliseconds.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(appdialogApplication, channelId).setSmallIcon(iconId).setContentTitle(title).setContentText(text).setSound(null).setOngoing(sticky).setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_STATUS).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setTimeoutAfter(timeoutMs).setContentIntent(pendingIntent);

			// Get an instance of the NotificationManager service
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appdialogApplication);

			// Build the notification and issues it with notification manager.
			try {
				// A SecurityException, e.g. when notifications are not permitted, is caught and
				// the notification is simply not shown.
				notificationManager.notify(id, builder.build());
			} catch (SecurityException e) {
			}
		}
	}

	@JavascriptInterface
	public void removeNotification(int id) {
		// Get an instance of the NotificationManager service
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appdialogApplication);

		// Cancel the notification with the given id
		notificationManager.cancel(id);
	}

	@JavascriptInterface
	public void launchBrowser(String url) {
	}

	@JavascriptInterface
	public void launchBrowser(String url, String title) {
	}

	@JavascriptInterface
	public void launchBrowser(String url, String title, String toolbarPosition) {
	}

	@JavascriptInterface
	public boolean checkNotificationPermission() {
		// Checks the POST_NOTIFICATIONS permission by its string name.
		return AppdialogApplication.hasPermissions(webViewActivity, "android.permission.POST_NOTIFICATIONS");
	}

	@JavascriptInterface
	public void requestNotificationPermission(String callback) {
		webViewActivity.getPostNotificationsPermissions(callback);
	}

	@JavascriptInterface
	public void requestExactAlarmPermission(String callback) {
		webViewActivity.getScheduleExactAlarmPermissions(callback);
	}

	@JavascriptInterface
	public void showAppSettings() {
		appdialogApplication.showAppSettings();
	}

	@JavascriptInterface
	public void launchVideoMeet(String host, String room, String userName, boolean startAudioOnly, String token) {
		appdialogApplication.startVideoMeet(host, room, userName, startAudioOnly, token);
	}

	@JavascriptInterface
	public boolean isAppInstalled(String packageName) {
		PackageManager packageManager = appdialogApplication.getPackageManager();
		try {
			// Returns the installed package's enabled flag, so a package that is installed but
			// disabled also gives false.
			return packageManager.getApplicationInfo(packageName, 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	@JavascriptInterface
	public String getFilesList() {
		try {
			JSONArray json = new JSONArray();
			// Only names in the file folder that start with "file_" are listed, as a JSON array of
			// names.
			for (File file : appdialogApplication.getOperationFileHelper().getFileFolder().listFiles()) {
				if (file.getName() != null && file.getName().startsWith("file_")) {
					json.put(file.getName());
				}
			}
			return json.toString();
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not create filesList " + e.getLocalizedMessage());
			// On any failure, such as listFiles returning null, the result is "{}" rather than an
			// array.
			return "{}";
		}
	}

	/**
	 * isNull is true both for a missing key and for JSON null, so both give null; getString turns
	 * other values into text, e.g. 5 becomes "5".
	 */
	private String getNullableJSONString(JSONObject jsonObject, String key) {
		String value = null;
		try {
			if (!jsonObject.isNull(key)) {
				value = jsonObject.getString(key);
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not get nullable JSON string: " + e.getLocalizedMessage());
		}
		return value;
	}

	private boolean getNullableJSONBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
		boolean value = defaultValue;
		try {
			// getBoolean accepts true, false and their string forms; any other value is logged and
			// the default is kept.
			if (!jsonObject.isNull(key)) {
				value = jsonObject.getBoolean(key);
			}
		} catch (Exception e) {
			Log.w(LOG_TAG, "Could not get nullable JSON string: " + e.getLocalizedMessage());
		}
		return value;
	}

	private void openCamera(String callback,String resizeTo) {
		// resizeTo is parsed as an int before the camera opens; null means no resize value is
		// passed.
		Integer resizeToInt=resizeTo == null ? null : Integer.valueOf(resizeTo);
        webViewActivity.openCamera(callback,resizeToInt);
	}

	private void openQR(String callback) {
		webViewActivity.openQR(callback);
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first: with folder
	 * /d/files, "/d/files/a" is inside, while "/d/files/../x" becomes "/d/x" and is outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			// Appending the separator keeps a sibling such as "/d/files2/a" from matching the
			// folder "/d/files".
			String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
			// The folder itself counts as inside; an IOException while resolving a path counts as
			// outside.
			return filePath.equals(folderPath) || filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	private void startNFCReader(String nfcJsHook) {
		// The hook name given by the page is handed to the activity's NFC reader.
		webViewActivity.startNFCReader(nfcJsHook);
	}

	private void stopNFCReader() {
		webViewActivity.stopNFCReader();
	}
}
