/*
 * Tells the server that a conversation has been read, then posts the outcome to a Handler as
 * RESULT_OK or RESULT_ERROR. Call init first, then call run, normally on a worker thread. run
 * reads ServerXMLInfo from the app's file folder and uses it for the target URL, app id, uuid,
 * handler name and TOTP key. It sends those values as a form-encoded POST body. Only the exact
 * replies "<SUCCESS/>" or "<IGNORE/>" count as success.
 */
package com.synoza.appdialog;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ConversationReadTask implements Runnable {

    private final String LOG_TAG = this.getClass().getName();

    private Handler mHandler;
    private Context context;
    private String conversation = null;

    public static final int RESULT_OK = 1;
    public static final int RESULT_HTTP_NOT_FOUND = 98;
    public static final int RESULT_ERROR = 99;

    /**
     * Stores everything run needs. If run is called before this, mHandler is null and no result
     * can be delivered.
     */
    public void init(Handler handler, Context context, String conversation) {
        this.mHandler = handler;
        this.context = context;
        this.conversation = conversation;
    }

    /**
     * Runs off the main thread: it does blocking network I/O with a 15 s connect and 120 s read
     * limit. Any exception is reported to the handler as RESULT_ERROR.
     */
    public void run() {
        HttpURLConnection conn = null;
        try {
            OperationFileHelper operationFileHelper = new OperationFileHelper(this.context);
            ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(this.context, operationFileHelper.getFileFolder());
            String serverRequestUrl = getServerRequestUrl(serverXMLInfo);
            URL url = new URL(serverRequestUrl);
            // openConnection already returns an HTTPS connection for an https URL; this branch
            // only casts it to that type.
            if (serverRequestUrl != null && serverRequestUrl.substring(0, 8).equals("https://")) {
                conn = (HttpsURLConnection) url.openConnection();
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // A 3xx reply is not followed, so its body is not one of the two success tags and ends
            // as RESULT_ERROR.
            conn.setInstanceFollowRedirects(false);
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("action", "servercall");
            builder.appendQueryParameter("app", serverXMLInfo.getAppId());
            builder.appendQueryParameter("uuid", serverXMLInfo.getUuid());
            builder.appendQueryParameter("app_version", "9.5");
            builder.appendQueryParameter("os_version", Config.VALUE_OS_VERSION);
            builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());
            GoogleAuthenticator gAuth = new GoogleAuthenticator();
            // The TOTP code comes from the stored key and the current time, so the device clock
            // must roughly match the server's for the code to be accepted.
            builder.appendQueryParameter("otp", "" + gAuth.getTotpPassword(serverXMLInfo.getOtpKey()));
            // The nested params object names the server-side handler taken from ServerXMLInfo and
            // the conversation id given to init.
            JSONObject jParams = new JSONObject();
            try {
                jParams.put("action", serverXMLInfo.getConversationReadHandler());
                jParams.put("conversation", this.conversation);
            } catch (JSONException e) {
            }
            builder.appendQueryParameter("params", jParams.toString());
            // All parameters form one encoded query string, sent as the request body rather than
            // in the URL, e.g. "action=servercall&app=...&params=%7B...%7D".
            String query = builder.build().getEncodedQuery();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            // A 404 is answered with RESULT_ERROR, the same code as any other failure.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                conn.disconnect();
                Message msg = new Message();
                msg.what = RESULT_ERROR;
                mHandler.sendMessage(msg);
                return;
            }
            String response = OperationFileHelper.readInputStreamToString(conn);
            Log.d(LOG_TAG, "Server response: " + response);
            conn.disconnect();
            Message msg = new Message();
            // The comparison is exact, so any other text, including one of these tags with extra
            // characters, gives RESULT_ERROR.
            if (response.equals("<SUCCESS/>") || response.equals("<IGNORE/>")) {
                msg.what = RESULT_OK;
            } else {
                msg.what = RESULT_ERROR;
            }
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            if (conn != null) {
                conn.disconnect();
            }
            mHandler.sendEmptyMessage(RESULT_ERROR);
        }
    }

    public String getServerRequestUrl(ServerXMLInfo serverXMLInfo) {
        if (serverXMLInfo == null
                || serverXMLInfo.getServerProtocol() == null || serverXMLInfo.getServerProtocol().equals("")
                || serverXMLInfo.getServerName() == null || serverXMLInfo.getServerName().equals("")
                || serverXMLInfo.getServerPath() == null || serverXMLInfo.getServerPath().equals("")
                || serverXMLInfo.getServerFile() == null || serverXMLInfo.getServerFile().equals("")
        ) {
            return "https://sync.backend.example/app/app.php";
        }
        return serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName()
                + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
    }
}
