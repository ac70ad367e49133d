/*
 * Posts a reply message for a conversation to the server's configured reply handler and reports
 * the outcome to a Handler. It follows the same steps as ConversationCheckTask: init first, then
 * run on a worker thread. run reads the server settings and sends a form-encoded POST with
 * identity fields, a one-time code and JSON params carrying the handler name, conversation id and
 * message. Only a body of exactly <SUCCESS/> counts as RESULT_OK; any other body, a 404 or an
 * exception gives RESULT_ERROR.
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

public class ConversationDirectReplyTask implements Runnable {
    private final String LOG_TAG = this.getClass().getName();

    public static final int RESULT_OK = 1;
    public static final int RESULT_HTTP_NOT_FOUND = 98;
    public static final int RESULT_ERROR = 99;

    private Context context;
    private Handler mHandler;
    private String conversation = null;
    private String message = null;

    /**
     * Must be called before run. The message text is sent as given, inside the JSON params field.
     */
    public void init(Handler handler, Context context, String conversationId, String message) {
        this.mHandler = handler;
        this.context = context;
        this.conversation = conversationId;
        this.message = message;
    }

    @Override
    public void run() {
        HttpURLConnection httpURLConnection = null;
        try {
            OutputStream outputStream;
            BufferedWriter bufferedWriter;

            OperationFileHelper operationFileHelper = new OperationFileHelper(context);

            ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(context, operationFileHelper.getFileFolder());

            String server = getServerRequestUrl(serverXMLInfo);
            URL url = new URL(server);

            // The eight-character prefix check throws for very short URLs, and that ends in the
            // catch block as RESULT_ERROR.
            if (server != null && server.substring(0, 8).equals("https://")) {
                httpURLConnection = (HttpsURLConnection) url.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
            }

            // Uses the same 15-second connect and 120-second read limits as the check task. With
            // redirects off, a 3xx reply is treated like any other non-404 status.
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(120000);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setInstanceFollowRedirects(false);

            // Params
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("action", "servercall");

            // app
            String app = serverXMLInfo.getAppId();
            builder.appendQueryParameter("app", app);

            // uuid
            String uuid = serverXMLInfo.getUuid();
            builder.appendQueryParameter("uuid", uuid);

            //app_version
            String appVersion = "9.5";
            builder.appendQueryParameter("app_version", appVersion);

            //os_version
            String osVersion = Config.VALUE_OS_VERSION;
            builder.appendQueryParameter("os_version", osVersion);

            //os_lang
            String osLang = java.util.Locale.getDefault().getLanguage();
            builder.appendQueryParameter("os_lang", osLang);

            //OTP
            GoogleAuthenticator gAuth = new GoogleAuthenticator();
            // The time-based code comes from the stored key. As an int it loses leading zeros when
            // appended as text.
            int code = gAuth.getTotpPassword(serverXMLInfo.getOtpKey());
            builder.appendQueryParameter("otp", "" + code);

            JSONObject params = new JSONObject();

            try {
                // The action names the reply handler from the settings. A null conversation or
                // message leaves that key out of the JSON object.
                params.put("action", serverXMLInfo.getConversationReplyHandler());
                params.put("conversation", this.conversation);
                params.put("message", this.message);
            }catch(JSONException ex) {

            }

            builder.appendQueryParameter("params", params.toString());
            // Each name and value is percent-encoded, including the JSON and the message text,
            // before the query is written as the body.
            String query = builder.build().getEncodedQuery();

            outputStream = httpURLConnection.getOutputStream();
            bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(query);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();

            // The connection was already opened by getOutputStream. A 404 then yields RESULT_ERROR
            // without reading the body.
            httpURLConnection.connect();
            if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                httpURLConnection.disconnect();
                Message msg = new Message();
                msg.what = RESULT_ERROR;
                this.mHandler.sendMessage(msg);
                return;
            }
            String response = OperationFileHelper.readInputStreamToString(httpURLConnection);
            Log.d(LOG_TAG, "Server response: " + response);

            // close httpUrlConnection
            httpURLConnection.disconnect();

            Message msg = new Message();

            // Unlike the check task, any body other than the exact marker is treated as failure.
            if (response.equals("<SUCCESS/>")) {
                msg.what = RESULT_OK;
            } else {
                msg.what = RESULT_ERROR;
            }
            this.mHandler.sendMessage(msg);


        } catch (Exception ex) {
            // Disconnects only when the connection was opened before the failure.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            // Like the check task, any failure reaches the handler as an error.
            this.mHandler.sendEmptyMessage(RESULT_ERROR);
        }
    }

    /**
     * If any of the four parts is null or empty, the fixed default URL is used. Otherwise the
     * protocol, name, path and file are concatenated as they stand, so each part must carry its
     * own slashes.
     */
    public String getServerRequestUrl(ServerXMLInfo info) {
        if (info == null || info.getServerProtocol() == null || info.getServerProtocol().equals("") ||
                info.getServerName() == null || info.getServerName().equals("") ||
                info.getServerPath() == null || info.getServerPath().equals("") ||
                info.getServerFile() == null || info.getServerFile().equals("")) {

            return "https://sync.server.example/app/app.php";
        } else {
            return info.getServerProtocol() + info.getServerName() + info.getServerPath() + info.getServerFile();
        }

    }
}
