package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's in-app billing service (com.android.vending, billing API 3), which
 * this host does not have. Billing is supported, but its store sells nothing: a purchase flow ends as
 * if the buyer had backed out, and no purchase is owned. The buyer's part may be played by other code
 * (setBuyer); a purchase that buyer pays for is then owned.
 */
public final class InAppBillingService {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";

    /** The buyer at the store's purchase screen. */
    public interface Buyer {
        /** Returns the purchase token when the buyer pays for the item, null when the buyer backs out. */
        String pay(String sku, String itemType);
    }

    /** Takes the purchase screen's result, as an activity's onActivityResult would. */
    public interface PurchaseScreenResult {
        void onResult(int resultCode, Intent data);
    }

    private static Buyer buyer = (sku, itemType) -> null;
    // item type -> (sku -> purchase data)
    private static final Map<String, Map<String, String>> owned = new HashMap<>();

    private InAppBillingService() {
    }

    public static synchronized void setBuyer(Buyer newBuyer) {
        buyer = newBuyer;
    }

    public static int isBillingSupported(String itemType) {
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Shows the purchase screen for sku; its result reaches the listener on the main thread. */
    public static synchronized void purchase(String packageName, String sku, String itemType, String developerPayload,
                                             PurchaseScreenResult listener) {
        String token = buyer.pay(sku, itemType);
        Intent data = new Intent();
        if (token == null) {
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
        } else {
            String purchaseData;
            try {
                purchaseData = new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", developerPayload).put("purchaseToken", token).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            owned.computeIfAbsent(itemType, t -> new LinkedHashMap<>()).put(sku, purchaseData);
            data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK).putExtra(RESPONSE_INAPP_PURCHASE_DATA, purchaseData);
        }
        int resultCode = token == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(resultCode, data));
    }

    /** The owned purchases of the item type, each as the purchase data the purchase screen gave. */
    public static synchronized Bundle getPurchases(String itemType) {
        Bundle purchases = new Bundle();
        purchases.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        purchases.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST,
                new ArrayList<>(owned.getOrDefault(itemType, new HashMap<>()).values()));
        return purchases;
    }
}
