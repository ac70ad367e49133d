/*
 * Runs one POST request to the app's server and turns the reply into results that callers read
 * through the getters after the Handler reports the outcome. One of the init overloads must be
 * called first, because it sets the application, handler and callbacks and creates a fresh
 * SyncState; run then either builds a multipart body from one upload file or a URL-encoded form,
 * and sends it. The response is dispatched by its headers: Set-Cookie values fill nonces, message
 * and script; a debug, JSON or JavaScript body, a file download (unzipped when it is a zip) or an
 * XML body parsed into syncState. The outcome reaches the caller as Message.what with RESULT_OK,
 * RESULT_ERROR or RESULT_HTTP_NOT_FOUND.
 */
package com.synoza.appdialog;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.synoza.util.Config;
import com.synoza.util.Connectivity;
import com.synoza.util.FileSizeUtil;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.SyncState;
import com.synoza.util.XMLParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

// Diese Klasse stellt eine Verbindung zum Server her und überträgt Daten innerhalb der App
// Es werden vom Server XML-Dateien abgerufen und interpretiert, sowie Ergebnisse an den Server gesendet
public class CallServerTask implements Runnable {

    // Handler für Callback-Funktionen
    private Handler mHandler;

    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getName();

    private String message = null; // Nachricht aus dem Server-Cookie "message"
    private String[] files = null; // Dateien für den Upload
    private String landingPage; // Location-Header der Server-Antwort

    // Skript vom Server (Cookie "script" oder JavaScript-Antwort)
    private String callbackServer;

    // Callback-Funktionen vom Client
    private String callbackClient;
    /**
     * Like callbackClient, only stored here and handed back through its getter; run does not read
     * it.
     */
    private String callbackClientError;

    /**
     * Kept only for getSilent; run does not read it.
     */
    private boolean silent;

    // Application-Klasse vom Client
    private AppdialogApplication appdialogApplication;

    // Ergebnis von Server
    private String json;

    // Zusätzliche POST-Parameter
    private String params;

    // URL von externem Server
    private String externalUrl = null;

    // Erfolg
    public static final int RESULT_OK = 1;

    // Fehler
    public static final int RESULT_ERROR = 99;
    /**
     * Sent when the server answers 404, whichever body format was used for the request.
     */
    public static final int RESULT_HTTP_NOT_FOUND = 98;


    // Klasse für den Status der Synchronisation
    private SyncState syncState;

    // Initialisiert die XML-Synchronisation mit allen Parametern
    public void init(AppdialogApplication appdialogApplication, Handler handler, String params, String callbackClient, String callbackClientError, boolean silent) {
        // Each overload builds a new SyncState, so a reused task starts every request with an
        // empty result model.
        this.appdialogApplication = appdialogApplication;
        this.mHandler = handler;
        this.params = params;
        this.callbackClient = callbackClient;
        this.callbackClientError = callbackClientError;
        this.silent = silent;
        this.syncState = new SyncState(appdialogApplication);
    }

    // Initialisiert die XML-Synchronisation mit allen Parametern für den multipart Upload
    public void init(AppdialogApplication appdialogApplication, Handler handler, String params, String[] files, String callbackClient, String callbackClientError, boolean silent) {
        this.appdialogApplication = appdialogApplication;
        this.mHandler = handler;
        this.params = params;
        // Only files[0] is uploaded by run; any further entries are ignored.
        this.files = files;
        this.callbackClient = callbackClient;
        this.callbackClientError = callbackClientError;
        this.silent = silent;
        this.syncState = new SyncState(appdialogApplication);
    }

    // Initialisiert die Kommunikation zum externen Server mit allen Parametern
    public void init(AppdialogApplication appdialogApplication, Handler handler, String externalUrl, String params, String callbackClient, String callbackClientError, boolean silent) {
        this.appdialogApplication = appdialogApplication;
        this.mHandler = handler;
        // With externalUrl set, the form path in run leaves out the nonce and otp parameters.
        this.externalUrl = externalUrl;
        this.params = params;
        this.callbackClient = callbackClient;
        this.callbackClientError = callbackClientError;
        this.silent = silent;
        this.syncState = new SyncState(appdialogApplication);
    }


    @Override
    public void run() {
        try {
            // Only logged; the run continues, and later dereferences of the application fall into
            // the catch below.
            if (appdialogApplication == null) {
                Log.w(LOG_TAG, "CallServer with empty appdialogApplication");
            }

            String serverRequestUrl = (externalUrl != null && "deny".equals("any")) ? externalUrl : (appdialogApplication != null ? appdialogApplication.getServerRequestUrl() : "https://sync-dev1.backend.example/app/app.php");
            URL url = new URL(serverRequestUrl);
            HttpURLConnection urlConnection;

            // Unterscheidung von HTTP und HTTPS
            if (serverRequestUrl != null && serverRequestUrl.substring(0, 8).equals("https://")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            } else {
                urlConnection = (HttpURLConnection) url.openConnection();
            }

            // Connecting may take up to 15 seconds and each read up to 120 seconds before a
            // timeout exception reaches the catch below.
            urlConnection.setConnectTimeout(15000);
            urlConnection.setReadTimeout(120000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            // Redirects are not followed, so a 301 or 302 comes back here and its Location header
            // ends up in landingPage.
            urlConnection.setInstanceFollowRedirects(false);

            // HTTP MULTIPART Upload
            if (files != null) {
                urlConnection.setUseCaches(false);

                // HashMap gives no fixed iteration order, so the text parts may appear in any
                // order in the multipart body.
                HashMap<String, String> postDataParams = new HashMap<>();
                postDataParams.put("app", appdialogApplication.getServerXMLInfo().getAppId());
                postDataParams.put("uuid", appdialogApplication.getServerXMLInfo().getUuid());
                postDataParams.put("action", "servercall");
                postDataParams.put("app_version", "9.5");
                postDataParams.put("os_version", Config.VALUE_OS_VERSION);
                postDataParams.put("os_lang", Locale.getDefault().getLanguage());

                // The nonce is added only when one is returned and it is not empty.
                String nonce = appdialogApplication.useNonce();
                if (nonce != null && !nonce.isEmpty()) {
                    postDataParams.put("nonce", nonce);
                }

                // TOTP Passwort generieren
                if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getOtpKey() != null && appdialogApplication != null && appdialogApplication.getServerXMLInfo()  != null && appdialogApplication.getServerXMLInfo() .getOtpKey() != null) {
                    // The TOTP value from the OTP key in the server info is turned into a string
                    // by concatenation.
                    postDataParams.put("otp", appdialogApplication.getGoogleAuthenticator().getTotpPassword(appdialogApplication.getServerXMLInfo().getOtpKey())+ "");
                }

                // POST-Paramter lazy_load aus Server-Informationen
                if (appdialogApplication != null && appdialogApplication.getServerXMLInfo()  != null && appdialogApplication.getServerXMLInfo() .getLazyLoad() != null && (appdialogApplication.getServerXMLInfo() .getLazyLoad().equals("all") || appdialogApplication.getServerXMLInfo() .getLazyLoad().equals("nonhtml"))) {
                    // lazy_load is forwarded only when it is exactly "all" or "nonhtml"; other
                    // values are dropped.
                    postDataParams.put("lazy_load", appdialogApplication.getServerXMLInfo() .getLazyLoad());
                }

                if (!Connectivity.isConnectedFast(appdialogApplication)) {
                    // Tells the server the connection is not fast.
                    postDataParams.put("line", "slow");
                }

                // Ggf. zusätzliche POST-Parameter
                if (params != null) {
                    postDataParams.put("params", params);
                }

                String sourceFileUri = files[0];
                File file = new File(sourceFileUri);
                String parameterName = file.getName();

                if (parameterName.contains(".png")) {
                    // Do nothing.
                } else if (parameterName.contains(".jpg") || parameterName.contains(".jpeg")) {
                    // Do nothing.
                }

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // The boundary contains the current time in milliseconds, for example
                // *****12345***** for a millisecond value of 12345.
                String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
                int bytesRead, bytesAvailable, bufferSize;
                byte[] buffer;
                int maxBufferSize = 1024 * 1024;
                // The last "/" segment becomes the filename attribute, e.g. "img/photo.jpg" gives
                // "photo.jpg".
                String[] pathParts = sourceFileUri.split("/");
                int idx = pathParts.length - 1;
                DataOutputStream outputStream = null;

                // The source is the upload folder joined with the given path as written, e.g.
                // upload folder + "/img/photo.jpg".
                try (InputStream inputStream = new FileInputStream(new File(appdialogApplication.getOperationFileHelper().getUploadFolder() + "/" + file))) {

                    urlConnection.setRequestProperty("Connection", "Keep-Alive");
                    urlConnection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
                    urlConnection.setRequestProperty("Content-Type", "multipart/form-data;charset=utf-8; boundary=" + boundary);
                    outputStream = new DataOutputStream(urlConnection.getOutputStream());
                    outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                    // The part name is the file's name and the filename is the last path segment;
                    // for most paths both are equal.
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"" + parameterName + "\"; filename=\"" + pathParts[idx] + "\"" + lineEnd);
                    outputStream.writeBytes(lineEnd);

                    bytesAvailable = inputStream.available();
                    // Each chunk is sized by available() and capped at 1 MiB (1024 * 1024 bytes);
                    // a zero size produces a zero read and ends the loop.
                    bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    buffer = new byte[bufferSize];

                    bytesRead = inputStream.read(buffer, 0, bufferSize);

                    while (bytesRead > 0) {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesAvailable = inputStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = inputStream.read(buffer, 0, bufferSize);
                    }

                    inputStream.close();
                    // Closes the file part before the text parts, each of which starts with its
                    // own "--" + boundary line.
                    outputStream.writeBytes(lineEnd);
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                    for (Iterator<String> iter = postDataParams.keySet().iterator(); iter.hasNext(); ) {
                        String key = iter.next();
                        String value = postDataParams.get(key);
                        writer.write(twoHyphens + boundary + lineEnd);
                        writer.write("Content-Disposition: form-data; name=\"" + key + "\"" + lineEnd);
                        writer.write(lineEnd);
                        writer.write(value);
                        writer.write(lineEnd);
                    }
                    // The writer is flushed before the closing boundary is written to the raw
                    // stream; otherwise buffered text parts would land after "--boundary--".
                    writer.flush();
                    outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    outputStream.flush();
                    outputStream.close();

                    urlConnection.connect();

                    // The multipart path accepts 200, 301 and 302; any other status is reported as
                    // RESULT_ERROR and sent to the crash handler when one is set.
                    if (200 != urlConnection.getResponseCode() && 302 != urlConnection.getResponseCode() && 301 != urlConnection.getResponseCode()) {
                        urlConnection.disconnect();
                        Log.w(LOG_TAG, "got non-200/non-301/non-301 from multipart http: " + urlConnection.getResponseCode());
                        Message msg = new Message();
                        msg.what = RESULT_ERROR;
                        mHandler.sendMessage(msg);

                        if (appdialogApplication.crashHandler != null) {
                            appdialogApplication.crashHandler.sendError("HTTP multipart error, server responded with " + urlConnection.getResponseCode());
                        }

                        return;
                    }
                } catch (Exception e) {
                    // Any failure while reading the file or sending the body ends the run with
                    // RESULT_ERROR and the full stack trace to the crash handler.
                    urlConnection.disconnect();
                    Log.w(LOG_TAG, "got error from multipart http: " + e.getLocalizedMessage());
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    mHandler.sendMessage(msg);

                    if (appdialogApplication.crashHandler != null) {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String exceptionAsString = sw.toString();

                        appdialogApplication.crashHandler.sendError("HTTP multipart error " + exceptionAsString);
                    }

                    return;
                }
            } // END MULTIPART UPLOAD
            else {
                // Uri.Builder is used only to URL-encode the form: getEncodedQuery yields
                // "action=servercall&app=...", which is written as the request body.
                Uri.Builder builder = new Uri.Builder();
                builder.appendQueryParameter("action", "servercall");
                builder.appendQueryParameter("app", appdialogApplication.getServerXMLInfo().getAppId());
                builder.appendQueryParameter("uuid", appdialogApplication.getServerXMLInfo().getUuid());
                builder.appendQueryParameter("app_version", "9.5");
                builder.appendQueryParameter("os_version", Config.VALUE_OS_VERSION);
                builder.appendQueryParameter("os_lang", Locale.getDefault().getLanguage());

                if (externalUrl == null) {
                    // Nonce and OTP are sent only for the app's own server, when no external URL
                    // was given.
                    String nonce = appdialogApplication.useNonce();
                    if (nonce != null && !nonce.isEmpty()) {
                        builder.appendQueryParameter("nonce", nonce);
                    }

                    // TOTP Passwort generieren
                    if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getOtpKey() != null && appdialogApplication != null && appdialogApplication.getServerXMLInfo()  != null && appdialogApplication.getServerXMLInfo() .getOtpKey() != null) {
                        builder.appendQueryParameter("otp", appdialogApplication.getGoogleAuthenticator().getTotpPassword(appdialogApplication.getServerXMLInfo().getOtpKey()) + "");
                    }
                }

                // POST-Paramter lazy_load aus Server-Informationen
                if (appdialogApplication != null && appdialogApplication.getServerXMLInfo()  != null && appdialogApplication.getServerXMLInfo() .getLazyLoad() != null && (appdialogApplication.getServerXMLInfo() .getLazyLoad().equals("all") || appdialogApplication.getServerXMLInfo() .getLazyLoad().equals("nonhtml"))) {
                    builder.appendQueryParameter("lazy_load", appdialogApplication.getServerXMLInfo() .getLazyLoad());
                }

                if (!Connectivity.isConnectedFast(appdialogApplication)) {
                    builder.appendQueryParameter("line", "slow");
                }

                if (params != null) {
                    builder.appendQueryParameter("params", params);
                }

                String query = builder.build().getEncodedQuery();
                OutputStream os = urlConnection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                // Verbindung herstellen
                urlConnection.connect();
            }

            // Checked after either request path; a 404 stops the run before any header or cookie
            // is read.
            if (urlConnection.getResponseCode() == 404) {
                urlConnection.disconnect();
                Log.d(LOG_TAG, "got 404 from http");
                Message msg = new Message();
                msg.what = RESULT_HTTP_NOT_FOUND;
                mHandler.sendMessage(msg);
                return;
            }

            // Content-Type ermitteln
            String contentType = urlConnection.getHeaderField("Content-Type");

            // Ermittle Dateinamen, wenn Controller Dateinamen zurückgibt
            String disposition = urlConnection.getHeaderField("Content-Disposition");

            // Null when the response has no Location header.
            landingPage = urlConnection.getHeaderField("Location");

            String fileName = null;
            if (disposition != null) {
                // extracts file name from header field
                int index = disposition.indexOf("filename=");
                // The header must contain text before "filename=", so a header that starts with it
                // yields no file name. The name is what follows the 9 characters of "filename=" up
                // to any ";", without quotes: filename="a.zip"; size=3 gives a.zip.
                if (index > 0) {
                    fileName = disposition.substring(index + 9).split(";")[0].trim().replace("\"", "");
                }
            }

            if (appdialogApplication != null && urlConnection.getHeaderFields().containsKey("Set-Cookie")) {
                for (String cookieString : urlConnection.getHeaderFields().get("Set-Cookie")) {
                    // Only Set-Cookie lines that start with the cookie name count; the value runs
                    // to the first ";" and is URL-decoded, so "message=Hallo%20Welt; Path=/" gives
                    // "Hallo Welt".
                    if (cookieString.indexOf("nonces=") == 0) {
                        String value = cookieString.substring(7);

                        if (value.contains(";")) {
                            value = value.substring(0, value.indexOf(";"));
                        }

                        value = URLDecoder.decode(value, "UTF-8");

                        appdialogApplication.setNonces(value);
                    } else if (cookieString.indexOf("message=") == 0) {
                        String value = cookieString.substring(8);

                        if (value.contains(";")) {
                            value = value.substring(0, value.indexOf(";"));
                        }

                        value = URLDecoder.decode(value, "UTF-8");

                        message = value;
                    } else if (cookieString.indexOf("script=") == 0) {
                        String value = cookieString.substring(7);

                        if (value.contains(";")) {
                            value = value.substring(0, value.indexOf(";"));
                        }

                        value = URLDecoder.decode(value, "UTF-8");

                        // A script cookie can be overwritten later by an application/javascript
                        // body, since cookies are handled before the body.
                        callbackServer = value;
                    }
                }
            }

            // Content types are compared exactly, so "application/json; charset=utf-8" does not
            // match any of these and falls through to the file or XML branch.
            if(contentType!=null && contentType.equals("application/debug")){
                // syncState is set to null in every branch except the XML branch, so getSyncState
                // returns null after a non-XML reply.
                syncState = null;
                // The debug body is only logged; the run still ends with RESULT_OK.
                String output = OperationFileHelper.readInputStreamToString(urlConnection);

                Log.d(LOG_TAG, "Server response: " + output);
                urlConnection.disconnect();


            }
            else if (contentType != null && (contentType.equals("application/json") || contentType.equals("application/javascript"))) {
                syncState = null;
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line;
                StringBuilder sb = new StringBuilder();
                try {
                    // readLine drops line breaks, so a body of "a\nb" is stored as "ab".
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                    }

                    if (contentType != null && contentType.equals("application/json")) {
                        json = sb.toString();
                    } else {
                        callbackServer = sb.toString();
                    }

                    urlConnection.disconnect();
                } catch (Exception e) {
                    urlConnection.disconnect();
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    mHandler.sendMessage(msg);
                    return;
                }
            } else if (fileName != null) {
                syncState = null;
                int count;
                // getContentLength returns -1 when the length is unknown, which skips the size
                // check further down.
                int lengthOfFile = urlConnection.getContentLength();

                // Downloading of zip file separated.
                File downloadFile;
                File downloadFolder;
                // A name that contains ".zip" after its first character, such as "a.zip" (index
                // 1), goes to the cache folder; ".zip" alone (index 0) goes to the file folder.
                if (fileName.indexOf(".zip") > 0) {

                    downloadFile = new File(appdialogApplication.getOperationFileHelper().getCacheFolder(), fileName);
                    downloadFolder = new File(appdialogApplication.getOperationFileHelper().getCacheFolder(), "");
                } else {
                    downloadFile = new File(appdialogApplication.getOperationFileHelper().getFileFolder(), fileName);
                    downloadFolder = new File(appdialogApplication.getOperationFileHelper().getFileFolder(), "");
                }

                // Rejects names that resolve outside the target folder, e.g. "../x", before
                // anything is written.
                if (!isInsideFolder(downloadFile, downloadFolder)) {
                    urlConnection.disconnect();
                    Log.w(LOG_TAG, "download file name outside of target folder: " + fileName);
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    mHandler.sendMessage(msg);
                    return;
                }

                // Daten vom Server lesen
                InputStream is = new BufferedInputStream(urlConnection.getInputStream(), 10240);

                // Ausgabe in eine lokale Datei

                if (!downloadFile.exists()) {
                    downloadFile.createNewFile();
                }

                // false opens the file for overwriting, so an earlier download of the same name is
                // replaced.
                FileOutputStream fileOut = new FileOutputStream(downloadFile, false);

                byte[] data = new byte[4096];
                while ((count = is.read(data)) != -1) {
                    fileOut.write(data, 0, count);
                }

                urlConnection.disconnect();

                is.close();
                fileOut.close();

                Log.d(LOG_TAG, "downloading finish");

                // The finished file is rejected when it is larger than the free external memory,
                // or when a known Content-Length differs from the bytes written.
                if (downloadFile.length() > FileSizeUtil.getAvailableExternalMemorySize()) {
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    mHandler.sendMessage(msg);
                    return;
                } else if (lengthOfFile > 0 && downloadFile.length() != lengthOfFile) {
                    Message msg = new Message();
                    msg.what = RESULT_ERROR;
                    mHandler.sendMessage(msg);
                    return;
                }

                if (fileName.indexOf(".zip") > 0) {
                    // The archive is extracted into the file folder, and the zip is deleted from
                    // the cache afterwards.
                    OperationFileHelper.unzip(downloadFile, appdialogApplication.getOperationFileHelper().getFileFolder());
                    // Delete the zip file.
                    downloadFile.delete();
                }

            } else {
                // Without a recognised content type or file name, the body goes to
                // XMLParser.parseInfoXML with the shared syncState and the string "response".
                InputStream urlInputStream = urlConnection.getInputStream();

                // parsing XML-Datei in Model
                XMLParser.parseInfoXML(syncState, urlInputStream, "response");

                urlConnection.disconnect();
            }

            // Reached by every branch that did not return early, including the debug branch.
            Message msg = new Message();
            msg.what = RESULT_OK;
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            // Any failure in the steps above, including URL parsing and XML parsing, ends with
            // RESULT_ERROR and is sent to the crash handler with the prefix "XML error".
            Message msg = new Message();
            msg.what = RESULT_ERROR;
            Log.w(LOG_TAG, "got error in callserver: " + e.getLocalizedMessage());
            mHandler.sendMessage(msg);

            if (appdialogApplication != null && appdialogApplication.crashHandler != null) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                String exceptionAsString = sw.toString();

                appdialogApplication.crashHandler.sendError("XML error " + exceptionAsString);
            }
        }
    }

    // Prüft, ob die Datei innerhalb des Ordners liegt
    private static boolean isInsideFolder(File file, File folder) throws IOException {
        // Canonical paths resolve ".." and links before the comparison.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The trailing separator makes "/data/files2/x" fail for the folder "/data/files", even
        // though it shares the prefix "/data/files".
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    // LandingPage
    public String getLandingPage() {
        // Holds the Location header of the last response, null when it had none.
        return landingPage;
    }

    // Callback-Server
    public String getCallbackServer() {
        // Holds the script cookie, or the body of an application/javascript reply when there was
        // one.
        return callbackServer;
    }

    // Callback-Client
    public String getCallbackClient() {
        return callbackClient;
    }

    // Callback-Client-Error
    public String getCallbackClientError() {
        return callbackClientError;
    }

    // Silent
    public boolean getSilent() {
        return silent;
    }

    // JSON
    public String getJson() {
        // Set only by an application/json reply, and kept as one string with line breaks removed.
        return json;
    }

    // SyncState
    public SyncState getSyncState() {
        // After a debug, JSON, JavaScript or file reply this is null; only the XML branch leaves
        // the parsed state in place.
        return syncState;
    }

    /**
     * Holds the decoded "message" cookie from the last response, or null when none was sent.
     */
    public String getMessage() {
        return message;
    }
}
