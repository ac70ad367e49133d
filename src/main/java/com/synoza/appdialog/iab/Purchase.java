/*
 * Holds one store purchase. The constructor parses the purchase JSON once and keeps the raw text
 * for toString. It pulls out the SKU that Inventory keys by and the token.
 */
package com.synoza.appdialog.iab;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase, as the store's purchase data (JSON) describes it.
 */
public class Purchase {

    private final String mItemType;
    private final String mOriginalJson;
    private final String mSku;
    private final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // getString throws JSONException when productId is missing, so no Purchase is built; a
        // missing purchaseToken only leaves the token null.
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken", null);
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
