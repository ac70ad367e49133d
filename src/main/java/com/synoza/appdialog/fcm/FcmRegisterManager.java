package com.synoza.appdialog.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.BuildConfig;
import com.synoza.util.Config;
import com.synoza.util.JSONParser;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;

import java.util.HashMap;

/**
 * This class handles the saving, retrieval and activation of Firebase messaging tokens
 */

public class FcmRegisterManager {

	private final static String LOG_TAG = "FcmRegisterManager";

	/**
	 * Activate state of registration will reactivate a firebase messaging token with the server
	 * @param state - this param holds true if the activation state is true and false if inactive state
	 * @param context - android context
	 * @param uuid - unique user ID
	 * @param token - firebase messaging token
	 * @return response string from the FCM module on the server
	 */
	public static String setActiveState (boolean state, Context context, String uuid, String token) {
		String response = "";
		if (token != null) {
			JSONParser jsonParser = new JSONParser();
			HashMap<String, String> params = new HashMap<>();
			params.put("token", token);
			Log.d(LOG_TAG, "regId: " + token);
			params.put("app", "employee");
			params.put("uuid", uuid);

			OperationFileHelper operationFileHelper = new OperationFileHelper(context);
			ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(context, operationFileHelper.getFileFolder());
			String serverUrl;
			if ((serverXMLInfo != null) && (serverXMLInfo.getServerProtocol() != null)
					&& (!serverXMLInfo.getServerProtocol().equals(""))
					&& (serverXMLInfo.getServerName() != null)
					&& (!serverXMLInfo.getServerName().equals(""))
					&& (serverXMLInfo.getServerPath() != null)
					&& (!serverXMLInfo.getServerPath().equals(""))
					&& (serverXMLInfo.getServerFile() != null)
					&& (!serverXMLInfo.getServerFile().equals(""))) {
				serverUrl = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
			} else {
				serverUrl = "https://server.example/app/app.php";
			}

			serverUrl += "?action=fcm";
			if (state == true) {
				serverUrl += "&method=activate";
			} else {
				serverUrl += "&method=deactivate";
			}

			String jsonResult = "";
			try {
				jsonResult = jsonParser.makeHttpRequest(serverUrl, "POST", params);
			} catch (Exception e) {
				Log.w(LOG_TAG, "The JSON call to " + ((state) ? "activate" : "deactivate") + " reg id failed");
				e.printStackTrace();
			}
			Log.d(LOG_TAG, "active register id and response from server: " + jsonResult);
			ServerXMLInfo result = Config.getServerResponse(jsonResult);
			response = (result != null ? result.getFCMResponse() : null);
			if ((response != null) &&(response.equals("success"))) {
				setFcmState(context, state);
			} else {
				if (BuildConfig.DEBUG) {
					Toast.makeText(context, "the status is not changed", Toast.LENGTH_LONG).show();
				}
			}
		}
		return response;
	}

	/**
	 * Get the active state string of registration status with Firebase and the server
	 * @param context - android context
	 * @return response string from the FCM module on the server
	 */
	public static  String getActiveState (Context context, String uuid, String regId) {
		String response = null;
		if (regId != null) {
			JSONParser jsonParser = new JSONParser();
			HashMap<String, String> params = new HashMap<>();
			params.put("token", regId);
			params.put("app", "employee");
			params.put("uuid", uuid);

			OperationFileHelper operationFileHelper = new OperationFileHelper(context);
			ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(context, operationFileHelper.getFileFolder());
			String serverUrl;
			if ((serverXMLInfo != null) && (serverXMLInfo.getServerProtocol() != null)
					&& (!serverXMLInfo.getServerProtocol().equals(""))
					&& (serverXMLInfo.getServerName() != null)
					&& (!serverXMLInfo.getServerName().equals(""))
					&& (serverXMLInfo.getServerPath() != null)
					&& (!serverXMLInfo.getServerPath().equals(""))
					&& (serverXMLInfo.getServerFile() != null)
					&& (!serverXMLInfo.getServerFile().equals(""))) {
				serverUrl = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
			} else {
				serverUrl = "https://server.example/app/app.php";
			}

			serverUrl += "?action=fcm";
			serverUrl += "&method=check";

			String jsonString = "";
			try {
				jsonString = jsonParser.makeHttpRequest(serverUrl, "POST", params);
			} catch (Exception e) {
				Log.w(LOG_TAG, "The JSON call to get reg state failed");
				e.printStackTrace();
			}
			Log.d(LOG_TAG, "active register id and response from server: " + jsonString);
			ServerXMLInfo result = Config.getServerResponse(jsonString);
			response = (result != null ? result.getFCMResponse() : null);

		}
		return response;
	}

	/**
	 * this method will save failsafe state of activation for firebase messaging module on the server
	 * @param context - android context to store failsafe in preferences
	 * @param state - true or false of activation
	 */
	public static void setFcmState(Context context, boolean state) {
		SharedPreferences sharedPreferences = Config.getActivityPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("fcmState", ((state) ? "Y" : "N"));
		editor.apply();
	}

	/**
	 * this method will return the failsafe state from android preferences
	 * @param context - android context
	 * @return true if activation state is set to active, false otherwise
	 */
	public static boolean getFcmState(Context context) {
		SharedPreferences sharedPreferences = Config.getActivityPreferences(context);
		String fcmState = sharedPreferences.getString("fcmState", "Y");
		if (fcmState.equals("Y")) {
			return true;
		} else {
			return false;
		}
	}
}
