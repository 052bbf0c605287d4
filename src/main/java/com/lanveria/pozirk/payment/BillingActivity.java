/*
 * Runs one purchase per launch. onCreate asks Billing's bound service for a buy intent using the
 * SKU, type and payload saved by schedulePurchase, and starts it for a result. onActivityResult
 * verifies the returned data and reports to Lua before finishing. Each path that ends the activity
 * sends Lua one playStorePurchase result, with failures going through finishWithError.
 */
package com.lanveria.pozirk.payment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.lanveria.entity.common.utils.CallLuaUtil;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.googlecheckout.Purchase;

import org.json.JSONException;

/**
 * 发起Billing.schedulePurchase保存的购买：打开商店的购买界面，结果(签名须与公钥相符)
 * 以playStorePurchase告诉Lua，然后结束。
 */
public class BillingActivity extends Activity {
	/**
	 * Only a result carrying this code is treated as the purchase; other results go to the
	 * superclass.
	 */
	private static final int REQUEST_PURCHASE = 10001;

	private String mType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Billing billing = Billing.getInstance();
		// The type is copied now because onActivityResult needs it to build the Purchase.
		mType = billing.mPurchaseType;
		if (billing.mService == null) {
			finishWithError(Billing.NOT_INITIALIZED);
			return;
		}
		try {
			Bundle buy = billing.mService.getBuyIntent(Billing.API_VERSION,
					getPackageName(), billing.mPurchaseSku, mType,
					billing.mPurchasePayload);
			int response = Billing.getResponseCode(buy);
			if (response != Billing.BILLING_RESPONSE_RESULT_OK) {
				finishWithError("Purchase failed (response " + response + ").");
				return;
			}
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// Started for a result with no extra flags, so the store's answer comes back to
			// onActivityResult.
			startIntentSenderForResult(pendingIntent.getIntentSender(),
					REQUEST_PURCHASE, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			finishWithError("Purchase failed: " + e.getMessage());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_PURCHASE) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		// With no extras the response counts as OK, which leaves the decision to resultCode.
		int response = Billing.getResponseCode(data == null ? null : data
				.getExtras());
		if (resultCode == RESULT_OK
				&& response == Billing.BILLING_RESPONSE_RESULT_OK) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// This uses the same key check as Billing's owned items, so a purchase rejected here
			// would also be unseen by restore and consume.
			if (!Billing.getInstance().verifyPurchase(json, signature)) {
				finishWithError("Signature verification failed.");
				return;
			}
			try {
				Purchase purchase = new Purchase(mType, json, signature);
				CallLuaUtil.call(HandMachine.kPlayStorePurchase,
						HandMachine.kCallSuccess, new String[] { "_sku",
								"_orderId", "_token", "_payload", "_json",
								"_signature" }, new Object[] {
								purchase.getSku(), purchase.getOrderId(),
								purchase.getToken(),
								purchase.getDeveloperPayload(), json, signature });
				finish();
			} catch (JSONException e) {
				finishWithError("Purchase failed: " + e.getMessage());
			}
		} else if (resultCode == RESULT_CANCELED
				|| response == Billing.BILLING_RESPONSE_RESULT_USER_CANCELED) {
			finishWithError("Purchase canceled.");
		} else {
			finishWithError("Purchase failed (response " + response + ").");
		}
	}

	private void finishWithError(String flag) {
		Billing.fail(HandMachine.kPlayStorePurchase, flag);
		finish();
	}
}
