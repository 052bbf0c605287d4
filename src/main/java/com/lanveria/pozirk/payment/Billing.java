/*
 * Talks to the store's billing service over a bound connection. init binds and reports to Lua once
 * the service says whether in-app items are supported. The other calls read mService, which is
 * null until then and again after a disconnect. Owned items come from getOwnedPurchases, which
 * pages through both item types and keeps only entries whose signature verifies against the init
 * key; findOwned, consume, restore and getPurchaseDetails all build on it. schedulePurchase only
 * stores arguments in package-visible fields that BillingActivity reads.
 */
package com.lanveria.pozirk.payment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.lanveria.entity.common.utils.CallLuaUtil;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.googlecheckout.Purchase;
import com.lanveria.googlecheckout.SkuDetails;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Play商店内购客户端(In-app Billing API 3)：绑定商店的计费服务，查询商品、已购项目，消耗，恢复，
 * 并为BillingActivity保存待发起的购买。结果经CallLuaUtil以HandMachine的事件名告诉Lua。
 * 已购项目只有签名(SHA1withRSA)与init给的公钥相符时才被接受。
 * 所有调用都在主线程上进行。
 */
public class Billing {
	public static final String TAG = "Billing";

	/**
	 * Passed with every service call; init checks that the service supports it for in-app items.
	 */
	static final int API_VERSION = 3;
	// 商店的RESPONSE_CODE
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";
	/**
	 * Order matters: in-app items are searched before subscriptions in both getSKuDetails and
	 * getOwnedPurchases.
	 */
	private static final String[] ITEM_TYPES = { ITEM_TYPE_INAPP,
			ITEM_TYPE_SUBS };
	static final String NOT_INITIALIZED = "Billing not initialized.";

	/**
	 * restore找到的已购项目
	 */
	public interface RestoreListener {
		public void onRestored(List<Purchase> purchases);
	}

	private static Billing instance = null;

	private Context mContext;
	private String mPublicKey;
	private ServiceConnection mConnection;
	/** 连上商店之前为null */
	IInAppBillingService mService;

	// schedulePurchase保存、BillingActivity发起的购买
	String mPurchaseSku;
	String mPurchaseType;
	String mPurchasePayload;

	public static Billing getInstance() {
		if (instance == null) {
			instance = new Billing();
		}
		return instance;
	}

	/**
	 * 绑定商店的计费服务。连上并且支持内购时Lua收到playStoreInit成功，否则失败(flag)。
	 * 再次init会先断开之前的连接。
	 */
	public void init(Activity activity, String base64PublicKey) {
		// Unbinding the earlier connection keeps only one bound at a time. mContext here is still
		// the context from the earlier init.
		if (mConnection != null) {
			mContext.unbindService(mConnection);
			mConnection = null;
			mService = null;
		}
		// The application context outlives the activity, so the binding survives that activity
		// finishing.
		mContext = activity.getApplicationContext();
		mPublicKey = base64PublicKey;
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// This callback runs later on the main thread, so playStoreInit success or failure
				// is reported only after bindService has returned.
				mService = IInAppBillingService.Stub.asInterface(binder);
				try {
					int response = mService.isBillingSupported(API_VERSION,
							mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						CallLuaUtil.call(HandMachine.kPlayStoreInit,
								HandMachine.kCallSuccess, new String[] {},
								new Object[] {});
					} else {
						fail(HandMachine.kPlayStoreInit,
								"In-app billing not supported (response "
										+ response + ").");
					}
				} catch (RemoteException e) {
					fail(HandMachine.kPlayStoreInit, "Billing service error: "
							+ e.getMessage());
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect, the query, consume and restore calls take their
				// not-connected paths until onServiceConnected runs again.
				mService = null;
			}
		};
		Intent intent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits the bind to the store's own app, not any app that answers the
		// same action.
		intent.setPackage("com.android.vending");
		// mConnection is kept only when binding started, so a later init unbinds only a connection
		// that was actually bound.
		if (mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			mConnection = connection;
		} else {
			fail(HandMachine.kPlayStoreInit, "Billing service unavailable.");
		}
	}

	/**
	 * 商品详情，先查内购商品再查订阅；未知商品或未连上商店时为null。
	 */
	public SkuDetails getSKuDetails(String sku) {
		if (mService == null) {
			return null;
		}
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(sku);
		Bundle query = new Bundle();
		// Both types are queried with the same one-item list. A type whose answer is not OK or has
		// no list is skipped, and the search goes on.
		query.putStringArrayList("ITEM_ID_LIST", skus);
		try {
			for (String type : ITEM_TYPES) {
				Bundle details = mService.getSkuDetails(API_VERSION,
						mContext.getPackageName(), type, query);
				ArrayList<String> list = details
						.getStringArrayList("DETAILS_LIST");
				if (getResponseCode(details) != BILLING_RESPONSE_RESULT_OK
						|| list == null) {
					continue;
				}
				for (String json : list) {
					SkuDetails skuDetails = new SkuDetails(json);
					if (sku.equals(skuDetails.getSku())) {
						return skuDetails;
					}
				}
			}
		} catch (RemoteException | JSONException e) {
			Log.e(TAG, "getSkuDetails " + sku, e);
		}
		return null;
	}

	/**
	 * 已购(且签名相符)的项目；未拥有或未连上商店时为null。
	 */
	public Purchase getPurchaseDetails(String sku) {
		if (mService == null) {
			return null;
		}
		try {
			return findOwned(sku);
		} catch (RemoteException | JSONException e) {
			Log.e(TAG, "getPurchases " + sku, e);
		}
		return null;
	}

	/**
	 * 消耗已购项目，Lua收到playStoreConsume：成功带_sku和_token，失败带flag和_sku。
	 */
	public void consume(String sku) {
		String error;
		if (mService == null) {
			error = NOT_INITIALIZED;
		} else {
			try {
				// Because findOwned only returns verified purchases, an item whose signature fails
				// is reported as not owned and its token is never consumed.
				Purchase purchase = findOwned(sku);
				if (purchase == null) {
					error = "Item not owned.";
				} else {
					int response = mService.consumePurchase(API_VERSION,
							mContext.getPackageName(), purchase.getToken());
					if (response == BILLING_RESPONSE_RESULT_OK) {
						CallLuaUtil.call(HandMachine.kPlayStoreConsume,
								HandMachine.kCallSuccess, new String[] {
										"_sku", "_token" }, new Object[] {
										sku, purchase.getToken() });
						return;
					}
					error = "Consume failed (response " + response + ").";
				}
			} catch (RemoteException | JSONException e) {
				error = "Consume failed: " + e.getMessage();
			}
		}
		// Each failure path ends here and success returns earlier, so Lua gets one
		// playStoreConsume result per consume.
		CallLuaUtil.call(HandMachine.kPlayStoreConsume, HandMachine.kCallFailed,
				new String[] { "flag", "_sku" }, new Object[] { error, sku });
	}

	/**
	 * 恢复购买：Lua收到restore，pids为skus中已拥有(且签名相符)的项目；listener不为null时也收到这些项目。
	 */
	public void restore(List<String> skus, RestoreListener listener) {
		if (mService == null) {
			fail(HandMachine.kRestore, NOT_INITIALIZED);
			return;
		}
		try {
			List<Purchase> restored = new ArrayList<Purchase>();
			List<String> pids = new ArrayList<String>();
			// If any page of either type fails, nothing is restored: the listener is not called
			// and Lua gets failure.
			for (Purchase purchase : getOwnedPurchases()) {
				// pids gets one entry per matching owned purchase. A SKU owned as both types
				// appears twice, and a SKU requested twice still appears once.
				if (skus.contains(purchase.getSku())) {
					restored.add(purchase);
					pids.add(purchase.getSku());
				}
			}
			if (listener != null) {
				listener.onRestored(restored);
			}
			CallLuaUtil.call(HandMachine.kRestore, HandMachine.kCallSuccess,
					new String[] { "pids" }, new Object[] { pids });
		} catch (RemoteException | JSONException e) {
			fail(HandMachine.kRestore, "Restore failed: " + e.getMessage());
		}
	}

	/**
	 * 保存一次购买，由随后启动的BillingActivity发起。
	 */
	public void schedulePurchase(String sku, String type, String payload) {
		// Nothing is checked here; problems show up only when BillingActivity asks for the buy
		// intent. A second call before the activity starts replaces the first.
		mPurchaseSku = sku;
		mPurchaseType = type;
		mPurchasePayload = payload;
	}

	private Purchase findOwned(String sku) throws RemoteException,
			JSONException {
		for (Purchase purchase : getOwnedPurchases()) {
			// The first match wins, so in-app items come before subscriptions.
			if (purchase.getSku().equals(sku)) {
				return purchase;
			}
		}
		return null;
	}

	/**
	 * 商店中两类已购项目，签名不符的不算。
	 */
	private List<Purchase> getOwnedPurchases() throws RemoteException,
			JSONException {
		List<Purchase> owned = new ArrayList<Purchase>();
		for (String type : ITEM_TYPES) {
			// A null token asks for the first page. Each answer's INAPP_CONTINUATION_TOKEN asks
			// for the next, until the token is empty or missing.
			String continuationToken = null;
			do {
				Bundle items = mService.getPurchases(API_VERSION,
						mContext.getPackageName(), type, continuationToken);
				int response = getResponseCode(items);
				// A non-OK page becomes a RemoteException so callers handle it along with their
				// service errors.
				if (response != BILLING_RESPONSE_RESULT_OK) {
					throw new RemoteException("getPurchases response "
							+ response);
				}
				ArrayList<String> dataList = items
						.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = items
						.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The two lists are parallel: signature i belongs to data entry i.
				for (int i = 0; i < dataList.size(); i++) {
					String json = dataList.get(i);
					String signature = signatureList.get(i);
					if (verifyPurchase(json, signature)) {
						owned.add(new Purchase(type, json, signature));
					} else {
						Log.w(TAG, "signature does not match: " + json);
					}
				}
				continuationToken = items.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continuationToken));
		}
		return owned;
	}

	/**
	 * 购买JSON的签名(base64的SHA1withRSA)是否与init给的公钥(base64的X.509)相符。
	 */
	boolean verifyPurchase(String signedData, String signature) {
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)
				|| TextUtils.isEmpty(mPublicKey)) {
			return false;
		}
		try {
			// The key is decoded and built again on each check. A bad key string throws here and
			// is caught below, so the purchase is rejected rather than crashing.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mPublicKey,
							Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes(StandardCharsets.UTF_8));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Log.e(TAG, "verifyPurchase", e);
			return false;
		}
	}

	/**
	 * 商店回复中的RESPONSE_CODE(Integer或Long)；商店没给时表示成功。
	 */
	static int getResponseCode(Bundle bundle) {
		// Example: RESPONSE_CODE 7L gives 7. A null bundle, or one without the key, gives 0, which
		// means OK.
		Object code = bundle == null ? null : bundle.get(RESPONSE_CODE);
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		return ((Number) code).intValue();
	}

	/**
	 * Sends one failed result for the event, with the message under flag.
	 */
	static void fail(String event, String flag) {
		CallLuaUtil.call(event, HandMachine.kCallFailed,
				new String[] { "flag" }, new Object[] { flag });
	}
}
