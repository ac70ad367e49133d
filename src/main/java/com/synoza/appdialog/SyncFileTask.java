/*
 * Downloads one file into the app's sync folder as an AsyncTask, showing progress in a
 * notification and reporting the outcome with a toast and an optional JavaScript callback.
 * doInBackground turns a relative URL into one beside the server request URL. When auth is set, it
 * also adds app, device, nonce and one-time-password parameters; it then picks the local file name
 * and calls download. download follows one redirect, checks status and free space, stores nonce
 * cookies, streams the body and returns a numeric code. onPostExecute maps that code to a message:
 * 1 success, 0 no update, 4 incomplete, 5 no space, 120 cancelled, and the other codes (2, 3, 6) a
 * generic error.
 */
package com.synoza.appdialog;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.synoza.util.Config;
import com.synoza.util.FileSizeUtil;
import com.synoza.util.OperationFileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

public class SyncFileTask extends AsyncTask<Integer, Integer, Integer> {
	/** log tag */
    private final String LOG_TAG = getClass().getName();
    private AppdialogApplication appdialogApplication;
    private Context mContext;
    /**
     * Target directory taken from the application's OperationFileHelper at construction.
     */
    private File syncFolder;
    private String url;
    private NotificationCompat.Builder mBuilder;
    private PendingIntent mDownPendingIntent = null;
    private NotificationManager mNotifManager = null;
    private int progress;
	/**
	 * Fixed ID, so progress updates replace one notification and cancel removes it.
	 */
	private final int notificationId = 1234;
	/**
	 * Script passed to evaluateJavascript once the task finishes, on success and on failure alike.
	 */
	private String callbackFn;
	/**
	 * Local name given by the caller; when null, the last URL segment or the server's
	 * Content-Disposition name is used instead.
	 */
	private String fileName;
	/**
	 * When true, doInBackground appends identification parameters and download stores nonce
	 * cookies from the response.
	 */
	private boolean auth = false;

	public SyncFileTask() {
    	super();
    }
    
    public SyncFileTask(Context context, String srcUrl, String callback, String localFileName) {
    	super();
    	mContext = context;
    	// The context must be a WebViewActivity, since the constructor casts it to reach the
    	// application object.
    	OperationFileHelper operationFileHelper = ((AppdialogApplication)((WebViewActivity)mContext).getApplication()).getOperationFileHelper();
        syncFolder = operationFileHelper.getSyncFolder();
        url = srcUrl;
        fileName = localFileName;
        callbackFn = callback;
    	mNotifManager = (NotificationManager) mContext
		.getSystemService(Context.NOTIFICATION_SERVICE);
    	progress = 0;
    	appdialogApplication = (AppdialogApplication) ((WebViewActivity)mContext).getApplication();
    }

    /**
     * Same as the four-argument constructor, plus the auth flag.
     */
    public SyncFileTask(Context context, String srcUrl, String callback, String localFileName, boolean auth) {
    	super();
    	mContext = context;
    	OperationFileHelper operationFileHelper = ((AppdialogApplication)((WebViewActivity)mContext).getApplication()).getOperationFileHelper();
        syncFolder = operationFileHelper.getSyncFolder();
        url = srcUrl;
        fileName = localFileName;
        callbackFn = callback;
    	mNotifManager = (NotificationManager) mContext
		.getSystemService(Context.NOTIFICATION_SERVICE);
    	progress = 0;
    	appdialogApplication = (AppdialogApplication) ((WebViewActivity)mContext).getApplication();
    	this.auth = auth;
    }

    
	@Override
	protected void onCancelled() {
    	super.onCancelled();
	}
	
	@Override
    protected void onPreExecute() {
		Log.i(LOG_TAG, "onPreExecute() called.");
		String notiTitle = "DEV1 Die Mitarbeiter App";
		String notiText = mContext.getString(R.string.sync_file_progress);
		
		Bitmap bmIcon = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.icon);
		Intent i = new Intent(mContext, WebViewActivity.class);
        // Tapping the notification opens WebViewActivity; FLAG_UPDATE_CURRENT updates an existing
        // PendingIntent with request code 0 instead of creating another.
        mDownPendingIntent = PendingIntent.getActivity(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    	mNotifManager = (NotificationManager) mContext
    			.getSystemService(Context.NOTIFICATION_SERVICE);
        
    	mBuilder = new NotificationCompat.Builder(mContext);
    	mBuilder.setContentTitle(notiTitle).setContentText(notiText)
		.setTicker(notiTitle)
		.setWhen(System.currentTimeMillis())
		.setContentIntent(mDownPendingIntent)
				.setSmallIcon(
						android.R.drawable.stat_sys_download)
						.setLargeIcon(bmIcon).setProgress(100, progress, false);
    	
    	mNotifManager.notify(notificationId, mBuilder.build());
    	
    	Toast.makeText(mContext, R.string.sync_file, Toast.LENGTH_SHORT).show();
	}

	@Override
    protected void onProgressUpdate(Integer... progress) {
		// Runs on the UI thread after each publishProgress; the same builder is posted again under
		// notificationId so the bar moves in place.
		Log.i(LOG_TAG, "onProgressUpdate() called: " + progress[0] + "%");
        super.onProgressUpdate(progress);
		mBuilder.setProgress(100, progress[0], false);
		mNotifManager.notify(notificationId, mBuilder.build());
        
    }
	
	@Override
	protected Integer doInBackground(Integer... params) {
		Log.i(LOG_TAG, "doInBackground called, downloadUrl=" + url);
        String downloadUrl = url;
        // A URL not starting with http is relative to the directory of the server request URL: a
        // server URL ending in /app/app.php and url files/a.zip give a URL ending in
        // /app/files/a.zip.
        if (!url.startsWith("http")) {
        	String serverUrl;
        	if (appdialogApplication != null) {
        		serverUrl = appdialogApplication.getServerRequestUrl();
        	}
        	else {
        		serverUrl = "https://sync-server.example/app/app.php";
        	}
        	String baseUrl = serverUrl.substring(0, serverUrl.lastIndexOf("/"));
        	downloadUrl = baseUrl + "/" + url;
        }
        if (auth) {
	        // A ? found after the second character counts as an existing query, so the next
	        // parameter is joined with & instead.
	        if (downloadUrl.indexOf("?") > 1) {
	        	downloadUrl+= "&";
	        }
	        else {
	        	downloadUrl+= "?";
	        }
	        downloadUrl+= "app=" + appdialogApplication.getServerXMLInfo().getAppId();
	        downloadUrl+= "&uuid=" + appdialogApplication.getServerXMLInfo().getUuid();
	        downloadUrl+= "&app_version=9.5";
			downloadUrl+= "&os_version=" + Uri.encode(Config.VALUE_OS_VERSION);
			downloadUrl+= "&os_lang=" + Locale.getDefault().getLanguage();
			// The nonce is fetched once per request, and a null or empty value adds no nonce
			// parameter.
			String nonce = appdialogApplication.useNonce();
			if (nonce != null && !nonce.equals("")) {
				downloadUrl+= "&nonce=" + nonce;
			}
			
			//calculate otp
			if (appdialogApplication != null) {
				// The otp parameter is a TOTP computed from the server's OTP key and is added only
				// when that key exists.
				if (appdialogApplication.getServerXMLInfo() != null &&
						appdialogApplication.getServerXMLInfo().getOtpKey() != null) {
				downloadUrl+= "&otp=" + appdialogApplication.getGoogleAuthenticator().getTotpPassword(appdialogApplication.getServerXMLInfo().getOtpKey());
				}
			}	
        }
        // The caller's name wins over the URL, and only the part after the last slash is kept, so
        // files/a.zip is saved as a.zip.
        String fileName = url;
        if (this.fileName != null) {
        	fileName = this.fileName;
        }
        if (fileName.lastIndexOf("/") >= 0) {
	        fileName = fileName.substring(fileName.lastIndexOf("/") + 1);
        } 
        File saveFile = new File(syncFolder, fileName);
		Log.d(LOG_TAG, "save zip file to: " + saveFile.toString());

		// Returns code 120 when the task was cancelled before the download starts.
		if (isCancelled())
			return 120;
        Log.i(LOG_TAG, "Starting download from " + downloadUrl);
        return download(saveFile, downloadUrl);
    }
	

	

	@Override
    protected void onPostExecute(Integer result) {
		Log.i(LOG_TAG, "onPostExecute() called");

		// The progress notification is removed first, whatever the result.
		mNotifManager.cancel(notificationId);
		if (result == 1) {
			// The name is derived as in doInBackground, with its extension swapped: reports/a.zip
			// gives a.complete.
			String completeFileName = fileName != null ? fileName : url;
	        if (completeFileName.lastIndexOf("/") >= 0) {
	        	completeFileName = completeFileName.substring(completeFileName.lastIndexOf("/") + 1);
	        }
	        if (completeFileName.lastIndexOf(".") >= 0) {
		        completeFileName = completeFileName.substring(0, completeFileName.lastIndexOf("."));
		        completeFileName+= ".complete";
	        }

	        new File(syncFolder, completeFileName);
			Toast.makeText(mContext, R.string.sync_file_success, Toast.LENGTH_LONG).show();
	        Log.i(LOG_TAG, "onPostExecute() succeeded");
			
	        // Exceptions from the callback are caught and ignored, so they cannot break the result
	        // handling.
	        if (callbackFn != null) {
	    		try {
					appdialogApplication.evaluateJavascript(callbackFn, null);
				} catch (Exception e) {
				}
	        }
		}
		else {
	        Log.i(LOG_TAG, "onPostExecute() failed: " + result);
			switch (result) {
				case 0:
					Toast.makeText(mContext, R.string.noneed_update,
							Toast.LENGTH_LONG).show();
					break;

				case 4:
					Toast.makeText(mContext,	R.string.downlod_not_complete,
							Toast.LENGTH_LONG).show();
					break;

				case 5:
					Toast.makeText(mContext, R.string.not_enough_space_on_device,
							Toast.LENGTH_LONG).show();
					break;

				case 120:
					Toast.makeText(mContext, R.string.task_cancel,
							Toast.LENGTH_LONG).show();
					break;

				default:
					Toast.makeText(mContext, R.string.versioncheck_error,
							Toast.LENGTH_LONG).show();
					break;
			}
			if (callbackFn != null) {
	    		try {
					appdialogApplication.evaluateJavascript(callbackFn, null);
				} catch (Exception e) {
				}
	        }
			onCancelled();
		}
	}
	
    /**
     * Returns 1 on success, 2 on a non-200 status or any other exception, 3 on a malformed URL, 4
     * when fewer bytes arrived than announced, 5 when free space is short, and 6 on 404.
     */
    private int download(File saveFile, String downloadUrl) {
		if (Debug.isDebuggerConnected()) {
			Debug.waitForDebugger();
		}
        try {
            URL url = new URL(downloadUrl);
            HttpURLConnection conn= (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);

            Log.i(LOG_TAG, "HTTP response code: " + conn.getResponseCode());
            // Only one 301 or 302 hop is followed here; the new connection is then checked like
            // the first.
            if (conn.getResponseCode() == 301 || conn.getResponseCode() == 302) {
                Log.i(LOG_TAG, "got 301/302 from http");
                String redirectUrl = conn.getHeaderField("Location");
                url = new URL(redirectUrl);
                conn= (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(120000);
                Log.i(LOG_TAG, "following redirect url " + redirectUrl);
            }
            // 404 is tested before the general non-200 case so that it gets its own code 6.
            if (conn.getResponseCode() == 404) {
            	Log.w(LOG_TAG, "got 404 from http for " + downloadUrl);
            	return 6;
            }
        	if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
        		Log.i(LOG_TAG, "got non-200 from http for " + downloadUrl + ": " + conn.getResponseCode());
        		return 2;
        	}
            int lengthOfFile = conn.getContentLength();
            Log.i(LOG_TAG, "Content length: " + lengthOfFile);
            conn.getHeaderField("Content-Type");
            String contentDisposition = conn.getHeaderField("Content-Disposition");
            if (auth) {
                // A cookie starting with nonces= has its value cut at the first ; and URL-decoded
                // before storing: nonces=a%2Cb; Path=/ stores a,b.
                if (conn.getHeaderFields().containsKey("Set-Cookie")) {
                    List<String> cookieList = conn.getHeaderFields().get("Set-Cookie");
                    for (String cookie : cookieList) {
                    	if (cookie.indexOf("nonces=") == 0) {
                        	String cookieVal = cookie.substring(7);
                        	if (cookieVal.contains(";")) {
                        		cookieVal = cookieVal.substring(0, cookieVal.indexOf(";"));
                        	}
                    		String cookieDecoded = URLDecoder.decode(cookieVal, "UTF-8");
                    		appdialogApplication.setNonces(cookieDecoded);
                    	}
                    }
                }
            }
            
            if (contentDisposition != null && contentDisposition.indexOf("filename=") > 0) {
            	// Up to any ";" and without quotes: filename="plan.pdf"; size=9 gives plan.pdf.
            	String fileName = contentDisposition.substring(contentDisposition.indexOf("filename=") + "filename=".length()).split(";")[0].trim().replace("\"", "");
            	// The server's name is used only when it has a dot after its first character, the
            	// caller gave no name and it resolves inside syncFolder, so a/../../x.zip keeps
            	// the earlier saveFile.
            	if (fileName.indexOf(".") > 0 && this.fileName == null) {
            		File candidateFile = new File(syncFolder, fileName);
            		if (isInsideFolder(syncFolder, candidateFile)) {
            			saveFile = candidateFile;
            		}
            	}
            }
            
            // Free space is checked before the body is read, against the announced length (-1 when
            // unknown, never too large).
            if (lengthOfFile > FileSizeUtil.getAvailableExternalMemorySize()) {
            	return 5;
            }

            // download the file
            InputStream input = new BufferedInputStream(url.openStream(), 10240);
            if (!saveFile.exists())
        		saveFile.createNewFile();
            // Opening with append set to false truncates an existing file, so an earlier copy is
            // overwritten.
            FileOutputStream output = new FileOutputStream(saveFile, false);

            byte data[] = new byte[4096];
            int total = 0;
            int newProgress = 0;
            int oldProgress = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;

                // write data to file
                output.write(data, 0, count);

                // With a known length the percent is exact: 2,500 of 10,000 bytes gives 25. With
                // length -1, each chunk closes a fifth of the remaining gap (20, 36, 48, 58, …),
                // stopping at 96 once the step rounds down to zero.
                newProgress = (int) ((total * 100.0f) / lengthOfFile);
                if (lengthOfFile < 0) {
                	//put some values for progress bar
                	newProgress = oldProgress + ((100 - oldProgress) / 5);
                	oldProgress = newProgress;
                }
                // Progress is published only when the percent changes, so the notification is not
                // reposted for every chunk.
                if (newProgress != progress) {
                	progress = newProgress;

                	//update progress display
                	publishProgress(progress);
                }
            }

            conn.disconnect();
            if (input != null)
            	input.close();
            if (output != null)
            	output.close();
    		Log.d(LOG_TAG, "downloading finish");
    		
    	    // check the download is completed
    	    if (total == lengthOfFile || lengthOfFile < 0) {
    	    	return 1;
    	    } else {
    	    	saveFile.delete();
    	    	return 4;
    	    }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
            return 3;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, e.getMessage());
            return 2;
        }
	}

    /**
     * Canonical paths resolve .. and symbolic links; the added separator keeps a sibling such as
     * sync2 from matching a folder named sync.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
    	String basePath = folder.getCanonicalPath();
    	if (!basePath.endsWith(File.separator)) {
    		basePath += File.separator;
    	}
    	return file.getCanonicalPath().startsWith(basePath);
    }

    /**
     * Removes this task's notification and then all of the app's notifications; mDownPendingIntent
     * is set in onPreExecute, so that must have run first.
     */
    protected void cancelNotification(){
		if (mNotifManager != null) {
			mDownPendingIntent.cancel();
			mNotifManager.cancel(notificationId);
			mNotifManager.cancelAll();
		}
	}
}
