/*
 * Shows the launch screen while the application object runs its startup work on a background
 * thread. It also gives that work UI hooks for progress, messages, toasts and a touch-to-skip
 * listener. onStart registers this activity with the application and shows either a custom logo
 * from assets or a built-in frame animation. It then either brings an existing WebViewActivity to
 * the front or builds the startup thread. checkForGeneralPermissions records a storage choice in
 * preferences and starts that thread; the permission result callback may start it too, guarded by
 * a State.NEW check. The show methods post their view work to the UI thread, so any thread may
 * call them.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.synoza.appdialog.iab.IabHelper;
import com.synoza.appdialog.iab.IabResult;
import com.synoza.util.Config;

import java.io.IOException;
import java.io.InputStream;

public class SplashScreenActivity extends Activity {
	private final String LOG_TAG = getClass().getName();
	private AppdialogApplication appdialogApplication;
	/**
	 * Request code passed with the runtime permission request and matched again in
	 * onRequestPermissionsResult.
	 */
	public static final int MY_GENERAL_PERMISSIONS = 1;
	private TextView mTextView;
	/**
	 * Billing helper created on the startup thread; the setup listener checks it for null before
	 * reading tokens from it.
	 */
	private IabHelper mHelper;
	private Context mContext;
	/**
	 * Built in onStart only when no WebViewActivity is registered; a Thread can be started once,
	 * which is why the permission callback checks for State.NEW before starting it.
	 */
	private Thread startupThread;
	/**
	 * Frame animation used when no custom splash icon exists; kept in a field so stopAnimation can
	 * stop it later.
	 */
	private AnimationDrawable animation;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(LOG_TAG, "onCreate => SplashScreenActivity");
		super.onCreate(savedInstanceState);
		mContext = this;
		// Window features must be requested before setContentView, so this order has to stay.
		requestWindowFeature(android.view.Window.FEATURE_PROGRESS);
	    getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash_screen);
	}
	
	@Override
    public void onStart() {
		Log.d(LOG_TAG, "onStart => SplashScreenActivity");
    	super.onStart();
    	// The activity is handed to the application before any startup thread exists.
    	appdialogApplication = (AppdialogApplication)getApplication();
    	appdialogApplication.setSplashScreenActivity(this);

    	// The animation runs only when no custom icon was loaded from assets; a custom background
    	// alone still leaves the animation on.
    	if (!showCustomSplashScreen()) {
    		startAnimation();
    	}
    	
    	// If the application still holds a WebViewActivity, REORDER_TO_FRONT brings that instance
    	// forward instead of creating another, and no startup thread is built.
    	WebViewActivity webViewActivity = appdialogApplication.getWebViewActivity();
    	if (webViewActivity != null) {
    	Intent i = new Intent(mContext, WebViewActivity.class);
    	i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    	startActivity(i);
    	}
    	else {
    	// The thread is only created here; it is started from checkForGeneralPermissions or, if not
    	// started yet, from the permission result, so that startup waits for the storage decision.
    	startupThread = new Thread() {
    		public void run() {    			
    			// Looper.prepare gives this background thread a message queue so Handlers created
    			// during startup can attach to it; Looper.loop at the end blocks and processes
    			// messages until the looper is quit.
    			Looper.prepare();
        		// Startup, unzip and timeout setup run in this order, and the sync state is then
        		// read on every branch below.
        		appdialogApplication.startup();
        		appdialogApplication.unzip();
    			appdialogApplication.initTimeouts();
	    		if (!"".equals("")) {
					//do the inapp billing setup    			
					 mHelper = new IabHelper(mContext, "");
					
				    mHelper.enableDebugLogging(true);
				    
				    Log.d(LOG_TAG, "Starting IaB setup.");
				    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				        public void onIabSetupFinished(IabResult result) {
				            Log.d(LOG_TAG, "IaB setup finished.");
				
				            // A failed billing setup still reads the sync state, so startup goes
				            // on without product tokens.
				            if (!result.isSuccess()) {
				                Log.w(LOG_TAG, "Problem setting up in-app billing: " + result);
				                appdialogApplication.readSyncState();
				                return;
				            }
				
				            // If the helper was cleared in the meantime, neither tokens nor sync
				            // state are handled in this listener.
				            if (mHelper == null) return;
				            appdialogApplication.setProductTokens(mHelper.getSubscriptionTokens());
				            appdialogApplication.readSyncState();
				        }
				    });
	    		}
	    		else {
	    			appdialogApplication.readSyncState();
	    		}
				Looper.loop();
    		}
    	};
    	checkForGeneralPermissions();
    	
    	}
		
    }

    /**
     * Back is passed to the application's finishAll; super is not called, so the default finish of
     * only this activity does not happen.
     */
    public void onBackPressed() {
      appdialogApplication.finishAll();
    }
	
	@Override
	public void onDestroy() {
	    Log.d(LOG_TAG, "onDestroy is called");
	    Log.d(LOG_TAG, "thread name: " + Thread.currentThread().getName());
	    super.onDestroy();
	}

	/**
	 * Tries the icon as PNG then SVG and the background as PNG then JPG; a missing asset shows up
	 * as a null stream, and true is returned only when an icon was loaded.
	 */
	private boolean showCustomSplashScreen() {
		boolean iconExists = false;
		try {
			ImageView splash = (ImageView) findViewById(R.id.splash_logo);
			InputStream splashIconIS = null;
			try {
				splashIconIS = appdialogApplication.getAssets().open("app/splash/icon.png");
			} catch (IOException e) {
				try {
					splashIconIS = appdialogApplication.getAssets().open("app/splash/icon.svg");
				} catch (IOException e2) {
				}
			}
			if (splashIconIS != null) {
				// Sizes come from the default display: the icon gets width/2.2 and the container a
				// minimum height of height/1.7, so a 1080x1920 screen gives a 491 px wide icon and
				// a container at least 1129 px tall.
				Display display = getWindowManager().getDefaultDisplay();
			    Point size = new Point();
			    
			    display.getSize(size);
			    int width = size.x;
			    int height = size.y;
				Drawable splashIconDrawable = Drawable.createFromStream(splashIconIS, null);
				splashIconIS.close();
				splash.setImageDrawable(splashIconDrawable);
				RelativeLayout.LayoutParams layoutParams = (android.widget.RelativeLayout.LayoutParams) splash.getLayoutParams();
				// -1 is RelativeLayout.TRUE, which switches the CENTER_IN_PARENT rule on.
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
				layoutParams.width = (int) Math.round(width / 2.2);
			    splash.setLayoutParams(layoutParams);
			    RelativeLayout splashLogoContainer = ((RelativeLayout) findViewById(R.id.splash_logo_container));
			    splashLogoContainer.setMinimumHeight((int) Math.round(height / 1.7));
			    
				// With a custom icon the name text and separator are hidden and the loading
				// spinner is shown instead.
				TextView textView = (TextView) findViewById(R.id.app_name);
				textView.setVisibility(View.GONE);
				View separatorView = findViewById(R.id.separator);
				separatorView.setVisibility(View.GONE);
				
				ProgressBar loadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
				loadingSpinner.setVisibility(View.VISIBLE);
				iconExists = true;
				
			}
			// The background is looked up independently of the icon, so it can appear with either
			// the custom icon or the animation.
			InputStream splashBackgroundIS = null;
			try {
				splashBackgroundIS = appdialogApplication.getAssets().open("app/splash/background.png");
			} catch (IOException e) {
				try {
					splashBackgroundIS = appdialogApplication.getAssets().open("app/splash/background.jpg");
				} catch (IOException e2) {
				}
			}
			if (splashBackgroundIS != null) {
				ImageView splashBackground = (ImageView) findViewById(R.id.splashscreenBackground);
				Drawable splashBackgroundDrawable = Drawable.createFromStream(splashBackgroundIS, null);
				splashBackgroundIS.close();
				splashBackground.setImageDrawable(splashBackgroundDrawable);
				splashBackground.setVisibility(View.VISIBLE);
			}
		}
		catch (Exception e) {
			Log.w(LOG_TAG, e.getLocalizedMessage());
		}
		return iconExists;
	}
	
	@Override
	public void onPause() {
		Log.d(LOG_TAG, "onPause is called");
		super.onPause();
	}

	public void startAnimation() {
	    		// The cast below requires animround_log to be an animation-list drawable.
	    		ImageView splash = (ImageView) findViewById(R.id.splash_logo);
	    		splash.setImageResource(R.drawable.animround_log);
	            animation = (AnimationDrawable) splash.getDrawable();
	            animation.start();
	}
	
	public void stopAnimation() {
		// overridePendingTransition only takes effect when called right after startActivity or
		// finish, so the caller's order of calls matters.
		overridePendingTransition(R.animator.right_in, R.animator.left_out);
        // animation stays null when a custom icon was shown, so this check keeps the method
        // callable in both cases.
        if (animation != null && animation.isRunning())
        {
                animation.stop();
        }
    
	}

	/**
	 * The text is the update title, six dots and the percent: progress 42 shows the title followed
	 * by ......42%.
	 */
	public void showProgress(final int progress) {
    	runOnUiThread(new Runnable() {
    	    public void run() {
        		mTextView = (TextView) findViewById(R.id.info);
        		mTextView.setText(getResources().getString(R.string.update_title) + "......" + progress + "%");
    	    }
    	});
	}
	
	public void showMessage(final String text) {
    	runOnUiThread(new Runnable() {
    	    public void run() {
        		mTextView = (TextView) findViewById(R.id.info);
        		mTextView.setText(text);
    	    }
    	});
	}
	
	/**
	 * The second info line becomes visible on first use and stays visible for later calls.
	 */
	public void showAdditionalMessage(final String text) {
    	runOnUiThread(new Runnable() {
    	    public void run() {
        		TextView mTextView2 = (TextView) findViewById(R.id.info2);
        		mTextView2.setText(text);
        		mTextView2.setVisibility(View.VISIBLE);
    	    }
    	});
	}
	
	public void allowTouchToStart() {
    	runOnUiThread(new Runnable() {
    	    public void run() {
        		RelativeLayout splashScreen = (RelativeLayout) findViewById(R.id.splashscreen);
        		splashScreen.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View v, MotionEvent event) {
                    	// Any touch reports STATE_SKIPSPLASH to the application; returning false
                    	// leaves the event to the rest of the view hierarchy.
                    	appdialogApplication.stateChange(AppdialogApplication.STATE_SKIPSPLASH);
                    	return false;
                    }
                });
    	    }
    	});
	}
	
    /**
     * display Toast message.
     * @param text Text of the Toast message
     */
    public void showToast(final String text) {
    	runOnUiThread(new Runnable() {
    	    public void run() {
            	Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT);
            	toast.show();
    	    }
    	});
    }
	
	/**
	 * Must run after onStart has built startupThread, and only once, because a second start throws
	 * IllegalThreadStateException; intStorage is set only when permissions are missing, storage is
	 * mounted and no earlier denial is stored.
	 */
	public void checkForGeneralPermissions() {
		SharedPreferences settings = Config.getActivityPreferences(this);
		String choiceExtPermission = settings.getString("extPermission", "");
		if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.RUNTIME_PERMISSIONS)) {
	    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	    		if (!choiceExtPermission.equals("denied")) {
			    	SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("intStorage", true);
					editor.apply();
	    		}
	    	}
		}
		startupThread.start();
	}

	/**
	 * The dialog cannot be cancelled and its only button requests the permissions, so the user
	 * always reaches the system prompt; nothing is shown while the activity is finishing.
	 */
	public void showPermissionRationale() {
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
			String message = getResources().getString(R.string.permission_rationale);
			builder.setTitle(R.string.title_info);
			builder.setMessage(message);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.proceed_btn, new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					getGeneralPermissions();
				}
			});
			Dialog noticeDialog = builder.create();
			noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			noticeDialog.show();
		}
	}

	public void getGeneralPermissions() {
	    // The answer arrives in onRequestPermissionsResult under MY_GENERAL_PERMISSIONS.
	    ActivityCompat.requestPermissions(this, AppdialogApplication.RUNTIME_PERMISSIONS, MY_GENERAL_PERMISSIONS);
	}
	 
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        case MY_GENERAL_PERMISSIONS: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                
	            	// checkForGeneralPermissions has normally started the thread already, so the
	            	// NEW check only prevents a second start.
	            	appdialogApplication.getOperationFileHelper().initFolders();
	            	if (startupThread.getState() == Thread.State.NEW) startupThread.start();
	            } 
	            else {
	            	SharedPreferences settings = Config.getActivityPreferences(mContext);
	            	SharedPreferences.Editor editor = settings.edit();
					// The stored denial makes checkForGeneralPermissions leave intStorage unset on
					// later launches.
					editor.putString("extPermission", "denied");
					editor.apply();
	            	if (startupThread.getState() == Thread.State.NEW) startupThread.start();
	            }
	            return;
	        }
	        // Other request codes also start the thread; here, as above, only if
	        // checkForGeneralPermissions has not started it already.
	        default: {
	        	if (startupThread.getState() == Thread.State.NEW) startupThread.start();
	        }
	    }
	}
}
