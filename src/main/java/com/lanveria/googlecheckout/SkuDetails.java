/*
 * Reads one product's id, type, price, title and description from its JSON text into fields
 * exposed through getters.
 */
package com.lanveria.googlecheckout;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品详情：商店getSkuDetails返回的DETAILS_LIST中的一条JSON。
 */
public class SkuDetails {
	private String mSku;
	private String mType;
	private String mPrice;
	private String mTitle;
	private String mDescription;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// Only text that is not valid JSON throws; a missing key leaves its field as an empty
		// string, and the price stays the text given, not a number.
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mType = o.optString("type");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
	}

	public String getSku() {
		return mSku;
	}

	public String getType() {
		return mType;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}
}
