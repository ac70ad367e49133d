/*
 * Posts a conversation id to the server's configured check handler and reports the outcome to a
 * Handler as a Message code. init must be called before run, which is meant for a worker thread.
 * run reads the server settings from the app's file folder and builds a form-encoded POST with app
 * identity, device data, a time-based one-time code and a JSON params object. A body of exactly
 * <OBSOLETE/> yields RESULT_NOP, any other body yields RESULT_OK, and a 404 or any exception
 * yields RESULT_ERROR.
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

public class ConversationCheckTask implements Runnable{
    private final String LOG_TAG = this.getClass().getName();

    /**
     * These values are delivered in Message.what to the handler passed to init.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_NOP = 2;
    public static final int RESULT_HTTP_NOT_FOUND = 98;
    public static final int RESULT_ERROR = 99;

    private Context context;
    private Handler mHandler;
    private String conversation = null;

    public void init(Handler handler, Context context, String conversationId) {
        this.mHandler = handler;
        this.context = context;
        this.conversation = conversationId;
    }

    @Override
    public void run() {
        HttpURLConnection httpURLConnection = null;
        try {
            OutputStream outputStream;
            BufferedWriter bufferedWriter;

            OperationFileHelper operationFileHelper = new OperationFileHelper(context);

            // A null result still gets a URL from getServerRequestUrl, but the getters below then
            // throw and the run ends in RESULT_ERROR.
            ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(context, operationFileHelper.getFileFolder());

            String server = getServerRequestUrl(serverXMLInfo);
            URL url = new URL(server);

            // Compares the first eight characters case-sensitively. A URL shorter than that
            // throws, and the catch block reports RESULT_ERROR.
            if (server != null && server.substring(0, 8).equals("https://")) {
                httpURLConnection = (HttpsURLConnection) url.openConnection();
            } else {
                httpURLConnection = (HttpURLConnection) url.openConnection();
            }

            // Allows 15 seconds to connect and 120 to read. Redirects are not followed, so a 3xx
            // status is handled like any other non-404 status below.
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
            // The code is derived from the stored key and the current time. It is sent as a plain
            // int, so a code such as 012345 goes out as 12345.
            int code = gAuth.getTotpPassword(serverXMLInfo.getOtpKey());
            builder.appendQueryParameter("otp", "" + code);

            // The JSON travels as a single form field. Its action is the handler name from the
            // settings, not the outer servercall action.
            JSONObject params = new JSONObject();

            try {
                params.put("action", serverXMLInfo.getConversationCheckHandler());
                params.put("conversation", this.conversation);
            }catch(JSONException ex) {

            }

            builder.appendQueryParameter("params", params.toString());
            // Uri.Builder percent-encodes each name and value. getEncodedQuery joins them as
            // name=value pairs separated by &, and that string becomes the POST body.
            String query = builder.build().getEncodedQuery();

            outputStream = httpURLConnection.getOutputStream();
            bufferedWriter = new BufferedWriter(
                    new OutputStreamWriter(outputStream, "UTF-8"));
            bufferedWriter.write(query);
            bufferedWriter.flush();
            bufferedWriter.close();
            outputStream.close();

            // getOutputStream has already opened the connection. getResponseCode is what waits for
            // the reply.
            httpURLConnection.connect();
            // A 404 ends the run with RESULT_ERROR without reading the body.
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

            // The match is exact, so a body with surrounding whitespace or any other text counts
            // as RESULT_OK.
            if (response.equals("<OBSOLETE/>")) {
                msg.what = RESULT_NOP;
            } else {
                msg.what = RESULT_OK;
            }
            this.mHandler.sendMessage(msg);


        } catch (Exception e) {
            // URL, I/O, null-settings and read failures all end here, and the handler cannot tell
            // them apart.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
            Message msg = new Message();
            msg.what = ConversationCheckTask.RESULT_ERROR;
            this.mHandler.sendMessage(msg);
        }
    }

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
