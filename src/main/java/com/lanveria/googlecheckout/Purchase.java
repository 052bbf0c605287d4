/*
 * Parses one purchase record from its JSON text and keeps the text, the item type and the
 * signature alongside the parsed fields, all read through getters.
 */
package com.lanveria.googlecheckout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一笔Play商店购买：商店给的购买JSON(INAPP_PURCHASE_DATA)及其签名。
 */
public class Purchase {
	private String mItemType; // "inapp" 或 "subs"
	private String mOrderId;
	private String mPackageName;
	private String mSku;
	private long mPurchaseTime;
	private int mPurchaseState;
	private String mDeveloperPayload;
	private String mToken;
	/**
	 * Kept exactly as passed in, so getOriginalJson returns the same text that was parsed.
	 */
	private String mOriginalJson;
	private String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature)
			throws JSONException {
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		// Text that is not valid JSON throws JSONException out of the constructor; missing keys do
		// not.
		JSONObject o = new JSONObject(mOriginalJson);
		// optString gives an empty string for a missing key, and optLong and optInt give 0, so
		// absent fields read as blank or zero.
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getItemType() {
		return mItemType;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getSku() {
		return mSku;
	}

	public long getPurchaseTime() {
		return mPurchaseTime;
	}

	public int getPurchaseState() {
		return mPurchaseState;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
