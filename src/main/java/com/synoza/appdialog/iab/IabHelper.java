/*
 * Wraps InAppBillingService calls with one-at-a-time bookkeeping. flagStartAsync records the
 * running operation and throws IabAsyncInProgressException if one is already recorded;
 * flagEndAsync clears it. A purchase flow stays recorded until handleActivityResult takes its
 * listener, and an inventory query until its posted callback runs. disposeWhenFinished only sets
 * mDisposed, which stops listeners from being called but still lets the bookkeeping end.
 */
package com.synoza.appdialog.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service: setup, the purchase flow and the inventory of owned
 * purchases. The store decides every purchase; this helper passes its answers on, on the main thread.
 */
public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = InAppBillingService.BILLING_RESPONSE_RESULT_OK;
    /**
     * The helper's own negative result codes, used for a missing or unparsable answer and for a
     * cancelled purchase.
     */
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_USER_CANCELLED = -1005;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";

    private final Context mContext;
    /**
     * Main-looper handler; setup and inventory results are posted through it, so those listeners
     * run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private boolean mDisposed = false;
    /**
     * Name of the recorded operation, or null when none runs; changed only inside the synchronized
     * flag methods.
     */
    private String mAsyncOperation;

    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /** Thrown when an operation starts while another asynchronous one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * @param base64PublicKey the app's key for the store's signatures; purchases are checked by the
     *                        server, which gets each token, so it is not used here
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Only the application context is kept; base64PublicKey is not stored.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // The support check runs later on the main thread; if disposal comes first, the listener
        // is never called.
        mHandler.post(() -> {
            if (mDisposed) return;
            int response = InAppBillingService.isBillingSupported(ITEM_TYPE_SUBS);
            // Setup succeeds only when subscriptions are supported; any other response code is
            // passed on as the failure code.
            listener.onIabSetupFinished(new IabResult(response,
                    response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Subscriptions not available."));
        });
    }

    /**
     * Opens the store's purchase screen for sku; the listener gets the purchase, or a failure when
     * none was made. oldSkus (subscriptions to replace) is ignored.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Throws before any field changes, so the operation already recorded keeps its listener
        // and request code.
        flagStartAsync("launchPurchaseFlow");
        logDebug("Launching purchase flow for " + itemType + " " + sku);
        mRequestCode = requestCode;
        mPurchasingItemType = itemType;
        mPurchaseListener = listener;
        // The service's callback passes the store's answer into handleActivityResult under this
        // call's request code.
        InAppBillingService.purchase(mContext.getPackageName(), sku, itemType, extraData,
                (resultCode, data) -> handleActivityResult(requestCode, resultCode, data));
    }

    /**
     * Takes the purchase screen's result; returns false when it is not the result of this helper's
     * purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code or an already taken listener changes nothing and returns false,
        // so one flow cannot finish twice.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        if (mDisposed) return true;

        // A missing intent counts as a bad response; an intent without a response code counts as
        // OK, leaving the decision to resultCode and the purchase data.
        int response = data == null ? IABHELPER_BAD_RESPONSE
                : data.getIntExtra(InAppBillingService.RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data == null ? null : data.getStringExtra(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null) {
            // e.g. RESULT_CANCELED with response OK is reported as -1005 (cancelled); a store
            // error code, or -1002 for a missing intent, is passed on unchanged.
            int failure = response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_USER_CANCELLED : response;
            listener.onIabPurchaseFinished(new IabResult(failure, "Purchase not made."), null);
            return true;
        }
        try {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                    new Purchase(mPurchasingItemType, purchaseData));
        } catch (JSONException e) {
            // Unparsable purchase data is reported as a bad response with no purchase.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
        }
        return true;
    }

    /**
     * The purchases are read on the calling thread before this returns; only the listener call is
     * posted to the main thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        Inventory inventory = new Inventory();
        IabResult result;
        try {
            // In-app purchases go in first, then subscriptions; a parse failure stops the reading,
            // but the partly filled inventory is still handed to the listener.
            addPurchases(inventory, ITEM_TYPE_INAPP);
            addPurchases(inventory, ITEM_TYPE_SUBS);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (JSONException e) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
        }
        IabResult finalResult = result;
        mHandler.post(() -> {
            // Cleared even after disposal, so a later operation can still start.
            flagEndAsync();
            if (!mDisposed) listener.onQueryInventoryFinished(finalResult, inventory);
        });
    }

    /** Tokens of the subscriptions the user owns. */
    public ArrayList<String> getSubscriptionTokens() {
        // The inventory exists only so that addPurchases can be reused. This is not flagged as an
        // operation, so it may run alongside one. On a parse failure it returns the tokens read
        // before it.
        Inventory inventory = new Inventory();
        ArrayList<String> tokens = new ArrayList<>();
        try {
            for (Purchase purchase : addPurchases(inventory, ITEM_TYPE_SUBS)) {
                tokens.add(purchase.getToken());
            }
        } catch (JSONException e) {
            Log.w(TAG, "Failed to parse purchase data.");
        }
        return tokens;
    }

    /** Releases the helper; answers still to come are dropped. */
    public void disposeWhenFinished() {
        logDebug("Disposing.");
        // Only sets the flag; a recorded operation is still cleared when its answer arrives.
        mDisposed = true;
    }

    /**
     * Parses each purchase-data string into a Purchase of the given type, adds it to the inventory
     * and also returns this type's list; the first malformed string throws and ends the loop.
     */
    private List<Purchase> addPurchases(Inventory inventory, String itemType) throws JSONException {
        Bundle owned = InAppBillingService.getPurchases(itemType);
        List<Purchase> purchases = new ArrayList<>();
        for (String purchaseData : owned.getStringArrayList(InAppBillingService.RESPONSE_INAPP_PURCHASE_DATA_LIST)) {
            Purchase purchase = new Purchase(itemType, purchaseData);
            inventory.addPurchase(purchase);
            purchases.add(purchase);
        }
        return purchases;
    }

    /**
     * synchronized makes the check and the set one step, so two threads cannot both start an
     * operation.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }
}
