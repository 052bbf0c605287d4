/*
 * Stand-in for the Play Store's in-app billing service (bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending, API 3),
 * answering as the store does for an account that has bought nothing: item details come from its
 * own catalogue (play_store_catalogue.json beside this class), a purchase ends unpaid because the
 * buyer backs out on the store's purchase screen, the owned list is empty, and consuming an item
 * not owned fails. Nothing here makes an item owned; only the billing test does that.
 */
package com.lanveria.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PlayStore extends IInAppBillingService.Stub {
	public static final String ACTION_BIND = "com.android.vending.billing.InAppBillingService.BIND";
	public static final String PACKAGE = "com.android.vending";
	/** the store's purchase screen, which the BUY_INTENT opens */
	static final String ACTION_CHECKOUT = "com.lanveria.host.PlayStore.PURCHASE";

	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;
	static final int RESULT_DEVELOPER_ERROR = 5;
	static final int RESULT_ITEM_ALREADY_OWNED = 7;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	/** the store the host installed last */
	static PlayStore current;

	final Application app;
	/** sku -> its details JSON */
	final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** purchase token -> the owned purchase */
	final Map<String, Owned> owned = new LinkedHashMap<String, Owned>();

	static final class Owned {
		final String type;
		final String packageName;
		final String sku;
		final String json;
		final String signature;

		Owned(String type, String packageName, String sku, String json, String signature) {
			this.type = type;
			this.packageName = packageName;
			this.sku = sku;
			this.json = json;
			this.signature = signature;
		}
	}

	PlayStore(Application app) {
		this.app = app;
		try {
			JSONArray items = new JSONArray(readCatalogue());
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = items.getJSONObject(i);
				catalogue.put(item.getString("productId"), item);
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("play_store_catalogue.json", e);
		}
	}

	private static String readCatalogue() throws IOException {
		InputStream in = PlayStore.class.getResourceAsStream("play_store_catalogue.json");
		if (in == null) {
			throw new IOException("not on the class path");
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/** The host's part: binding the store's service reaches a fresh store (nothing bought). */
	public static void install(Application app) {
		current = new PlayStore(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION_BIND).setPackage(PACKAGE),
				new ComponentName(PACKAGE, PlayStore.class.getName()), current);
	}

	/**
	 * Plays the store's purchase screen that buyer opened with its BUY_INTENT: the buyer backs out,
	 * so buyer gets RESULT_CANCELED with RESPONSE_CODE 1 (user canceled) for its request.
	 */
	public static void checkout(Activity buyer) {
		ShadowActivity.IntentSenderRequest request = shadowOf(buyer).getLastIntentSenderRequest();
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (request == null || screen == null || !ACTION_CHECKOUT.equals(screen.getAction())) {
			throw new IllegalStateException("no purchase screen of the store is open");
		}
		// Only a backed-out purchase is played; the store's screen, after a completed purchase,
		// returns RESULT_OK with RESPONSE_CODE 0, INAPP_PURCHASE_DATA and INAPP_DATA_SIGNATURE.
		Intent answer = new Intent();
		answer.putExtra(RESPONSE_CODE, RESULT_USER_CANCELED);
		shadowOf(buyer).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, answer);
	}

	private static boolean supported(int apiVersion, String type) {
		return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return supported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		Bundle answer = new Bundle();
		List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (!supported(apiVersion, type)) {
			answer.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
		} else if (skus == null) {
			answer.putInt(RESPONSE_CODE, RESULT_DEVELOPER_ERROR);
		} else {
			ArrayList<String> details = new ArrayList<String>();
			// packageName plays no part in this lookup: every package sees the one catalogue from
			// play_store_catalogue.json, whereas the store looks items up among those of the named
			// app.
			for (String sku : skus) {
				JSONObject item = catalogue.get(sku);
				if (item != null && type.equals(item.optString("type"))) {
					details.add(item.toString());
				}
			}
			answer.putInt(RESPONSE_CODE, RESULT_OK);
			answer.putStringArrayList("DETAILS_LIST", details);
		}
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle answer = new Bundle();
		JSONObject item = catalogue.get(sku);
		if (!supported(apiVersion, type)) {
			answer.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
		} else if (item == null || !type.equals(item.optString("type"))) {
			answer.putInt(RESPONSE_CODE, RESULT_ITEM_UNAVAILABLE);
		} else if (ownedSku(packageName, type, sku)) {
			answer.putInt(RESPONSE_CODE, RESULT_ITEM_ALREADY_OWNED);
		} else {
			Intent screen = new Intent(ACTION_CHECKOUT);
			screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			screen.putExtra("packageName", packageName);
			screen.putExtra("sku", sku);
			screen.putExtra("type", type);
			screen.putExtra("developerPayload", developerPayload);
			answer.putInt(RESPONSE_CODE, RESULT_OK);
			answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen,
					PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return answer;
	}

	private boolean ownedSku(String packageName, String type, String sku) {
		for (Owned o : owned.values()) {
			if (o.packageName.equals(packageName) && o.type.equals(type) && o.sku.equals(sku)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		Bundle answer = new Bundle();
		if (!supported(apiVersion, type)) {
			answer.putInt(RESPONSE_CODE, RESULT_BILLING_UNAVAILABLE);
			return answer;
		}
		// all owned items fit in one page: no INAPP_CONTINUATION_TOKEN
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (Owned o : owned.values()) {
			if (o.packageName.equals(packageName) && o.type.equals(type)) {
				skus.add(o.sku);
				data.add(o.json);
				signatures.add(o.signature);
			}
		}
		answer.putInt(RESPONSE_CODE, RESULT_OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		if (apiVersion < 3) {
			return RESULT_BILLING_UNAVAILABLE;
		}
		Owned o = owned.get(purchaseToken);
		if (o == null || !o.packageName.equals(packageName) || !"inapp".equals(o.type)) {
			return RESULT_ITEM_NOT_OWNED;
		}
		owned.remove(purchaseToken);
		return RESULT_OK;
	}
}
