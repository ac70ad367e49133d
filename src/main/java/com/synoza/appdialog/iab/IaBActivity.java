package com.synoza.appdialog.iab;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.synoza.appdialog.AppdialogApplication;

import org.json.JSONObject;

/**
 * In app billing activity for subscriptions
 * */
public class IaBActivity extends Activity implements IabBroadcastReceiver.IabBroadcastListener {

	// Provides purchase notification while this app is running
	IabBroadcastReceiver mBroadcastReceiver;
	// The helper object
	IabHelper mHelper;
	String method;
	String sku;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	// Tag for debugging
	private static final String TAG = "iab";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get stored parameters
		Intent parameterIntent = getIntent();

		method = parameterIntent.getStringExtra("method");
		sku = parameterIntent.getStringExtra("sku");

		/* base64EncodedPublicKey should be YOUR APPLICATION'S PUBLIC KEY (that you got from the Google Play developer console). This is not your
		developer public key, it's the *app-specific* public key. Instead of just storing the entire literal string here embedded in the program, construct the
        key at runtime from pieces or
        use bit manipulation (for example, XOR with some other string) to hide the actual key.  The key itself is not secret information, but we don't want to make it easy for an attacker to replace the public key with one of their own and then fake messages from the server.
*/
		String base64EncodedPublicKey = "";

		// Create the helper, passing it our context and the public key to verify signatures with
		mHelper = new IabHelper(this, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.w(TAG, "Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// Dynamically register for broadcast messages about updated purchases.
				mBroadcastReceiver = new IabBroadcastReceiver(IaBActivity.this);
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
				// From API 34 a receiver registered at runtime must say whether other apps may send to it.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					registerReceiver(mBroadcastReceiver, broadcastFilter, RECEIVER_EXPORTED);
				} else {
					registerReceiver(mBroadcastReceiver, broadcastFilter);
				}

				if (method != null) {
					if (method.equals("launchPurchase")) {
						launchPurchase(sku);
					}
				}
			}
		});
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				Log.w(TAG, "Failed to query inventory: " + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			inventory.getPurchase("android.test.purchased");
		}
	};

	// Starts the subscription purchase flow for the given SKU.
	private void launchPurchase(String sku) {
		// The developer payload is not used.
		String payload = "";

		try {
			mHelper.launchPurchaseFlow(this, sku, "subs", null, RC_REQUEST, mPurchaseFinishedListener, payload);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Log.w(TAG, "Error launching purchase flow. Another async operation in progress.");
		}
	}

	/**
	 * Verifies the developer payload of a purchase.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
		/* TODO: verify that the developer payload of the purchase is correct. It will be
		 *the same one that you sent when initiating the purchase.
		 *
		 * WARNING: Locally generating a random string when starting a purchase and
		 * verifying it here might seem like a good approach, but this will fail in the
		 * case where the user purchases an item on one device and then uses your app on a different device, because on the other device you will not have access to the
		 * random string you originally generated.
		 *
		 * So a good developer payload has these characteristics:
		 *
		 * 1. If two different users purchase an item, the payload is different between them,
		 *    so that one user's purchase can't be replayed to another user.
		 *
		 * 2. The payload must be such that you can verify it even when the app wasn't the
		 *    one who initiated the purchase flow (so that items purchased by the user on
		 *    one device work on other devices owned by the user).
		 *
		 * Using your own server to store and verify developer payloads across app
		 * installations is recommended.
		 */
	  	return true;
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				Log.w(TAG, "Error purchasing: " + result);
				finish();
				return;
			}

			if (!verifyDeveloperPayload(purchase)) {
				Log.w(TAG, "Error purchasing. Authenticity verification failed.");
				finish();
				return;
			}


			Log.d(TAG, "Purchase successful.");

			if (purchase.getToken() != null) {
				// Make token readable.
				String token = purchase.getToken();

				// We need the application to pass this token to the server.
				AppdialogApplication appdialogApplication = (AppdialogApplication)getApplication();
				if (appdialogApplication != null) {
					try {
						JSONObject purchaseData = new JSONObject();
						purchaseData.put("action", "purchase/android");
						purchaseData.put("sku", sku);
						purchaseData.put("token", token);

						appdialogApplication.callServer(purchaseData.toString(), null, null, false);
					} catch (Exception exception) {
						Log.e(TAG, "Could not pass token to server.");
					}
				}

				finish();
			}
		}
	};

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}

		Log.d(TAG, "Destroying helper.");
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			mHelper = null;
		}
	}

	@Override
	public void receivedBroadcast() {
		// Received a broadcast notification that the inventory of items has changed
		Log.d(TAG, "Received broadcast notification. Querying inventory.");
		try {
			mHelper.queryInventoryAsync(mGotInventoryListener);
		} catch (IabHelper.IabAsyncInProgressException e) {
			Log.w(TAG, "Error querying inventory. Another async operation in progress.");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (mHelper == null) return;

		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd perform any handling of activity results not related to in-app billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}
}
