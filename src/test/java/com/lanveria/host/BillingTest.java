package com.lanveria.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanveria.pozirk.payment.BillingActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * New in each init; its public half goes to playStoreInit and its private half signs purchases
	 * made by markBought.
	 */
	private KeyPair keys;

	/**
	 * Each call makes a new pair, so a key made inside a test never matches keys.
	 */
	private static KeyPair keyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/**
	 * The account buys the catalogued sku in the store the host installed. The purchase JSON is
	 * signed (SHA1withRSA, base64) with appKey, as the store signs with the app's private key.
	 */
	private static String markBought(String sku, String developerPayload, PrivateKey appKey)
			throws Exception {
		// This is the store Host.start installed, so markBought only works after init has run.
		PlayStore store = PlayStore.current;
		JSONObject item = store.catalogue.get(sku);
		// The token is both purchaseToken and the key of store.owned, which lets consumePurchase
		// find and remove this purchase by it.
		String token = UUID.randomUUID().toString();
		JSONObject purchase = new JSONObject();
		purchase.put("orderId", "GPA." + token);
		purchase.put("packageName", store.app.getPackageName());
		purchase.put("productId", sku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("developerPayload", developerPayload);
		purchase.put("purchaseToken", token);
		// The signature covers these exact UTF-8 bytes; detailsAndConsumeOfOwnedItems verifies the
		// reported _json against _signature, so the billing code must pass this string on
		// unchanged.
		String json = purchase.toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(appKey);
		signer.update(json.getBytes(StandardCharsets.UTF_8));
		String signature = Base64.getEncoder().encodeToString(signer.sign());
		// The catalogue's type decides which getPurchases type lists the purchase; a sku missing
		// from the catalogue makes item null and throws here.
		store.owned.put(token, new PlayStore.Owned(item.getString("type"), store.app.getPackageName(),
				sku, json, signature));
		return token;
	}

	private static void lua(String method, String param) {
		Engine.lua(method, param);
		// The billing code may post work to the main or Lua looper; without idling, the event's
		// call_lua might not be recorded yet.
		Host.idle();
	}

	private static JSONObject result(String event, int callResult) throws Exception {
		// Per Engine.Call.result, a CallResult of 0 yields the event's _result text and any other
		// value yields its _error text.
		assertEquals(callResult, Engine.last(event).callResult());
		return new JSONObject(Engine.last(event).result());
	}

	private static String flag(String event) throws Exception {
		// Failures are expected with CallResult 1 and an error JSON whose "flag" holds the
		// message.
		return result(event, 1).getString("flag");
	}

	@Before
	public void init() throws Exception {
		keys = keyPair();
		Host.start();
		// getEncoded gives the X.509 form of the public key, sent base64-encoded under "key".
		lua("playStoreInit", "{\"key\":\"" + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\"}");
	}

	@Test
	public void initConnectsToTheStore() {
		assertEquals(0, Engine.last("playStoreInit").callResult());
	}

	@Test
	public void skuDetailsComeFromTheStore() throws Exception {
		lua("playStoreGetSkuDetails", "{\"pid\":\"gold_bar\"}");
		// gold_bar is not in the catalogue, so no reply event reaches Lua and last returns null.
		assertNull(Engine.last("playStoreGetSkuDetails"));
		lua("playStoreGetSkuDetails", "{\"pid\":\"vip_month\"}");
		// The expected values are the vip_month entry of play_store_catalogue.json, passed through
		// getSkuDetails.
		JSONObject r = result("playStoreGetSkuDetails", 0);
		assertEquals("vip_month", r.getString("_sku"));
		assertEquals("subs", r.getString("_type"));
		assertEquals("US$2.99", r.getString("_price"));
		assertEquals("VIP month", r.getString("_title"));
		assertEquals("VIP rooms for a month, renewed each month.", r.getString("_descr"));
	}

	@Test
	public void purchaseEndsUnpaid() throws Exception {
		// An empty pid or an empty type is refused with its own message.
		lua("playStorePurchase", "{\"pid\":\"\",\"_type\":\"inapp\",\"payLoad\":\"\"}");
		assertEquals("Invalid product id.", flag("playStorePurchase"));
		lua("playStorePurchase", "{\"pid\":\"chips_100\",\"_type\":\"\",\"payLoad\":\"\"}");
		assertEquals("Invalid product type.", flag("playStorePurchase"));

		lua("playStorePurchase", "{\"pid\":\"chips_100\",\"_type\":\"inapp\",\"payLoad\":\"order-7\"}");
		BillingActivity buyer = openBillingActivity();
		// checkout backs out of the store's screen, giving RESPONSE_CODE 1, which the billing code
		// reports as "Purchase canceled." and then finishes the activity.
		PlayStore.checkout(buyer);
		Host.idle();
		assertEquals("Purchase canceled.", flag("playStorePurchase"));
		assertTrue(buyer.isFinishing());

		// an item the store does not sell fails before any purchase screen
		lua("playStorePurchase", "{\"pid\":\"gold_bar\",\"_type\":\"inapp\",\"payLoad\":\"\"}");
		buyer = openBillingActivity();
		Host.idle();
		// Here getBuyIntent answers RESULT_ITEM_UNAVAILABLE (4), so the activity finishes without
		// any checkout.
		assertEquals("Purchase failed (response 4).", flag("playStorePurchase"));
		assertTrue(buyer.isFinishing());
	}

	private static BillingActivity openBillingActivity() {
		// Takes the intent Game started; building the activity from it runs its create, start and
		// resume, which begin the purchase request.
		Intent started = shadowOf(Host.controller.get()).getNextStartedActivity();
		assertEquals(BillingActivity.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(BillingActivity.class, started).setup().get();
	}

	@Test
	public void detailsAndConsumeOfOwnedItems() throws Exception {
		lua("playStoreGetPurchaseDetails", "{\"pid\":\"chips_100\"}");
		assertNull(Engine.last("playStoreGetPurchaseDetails"));
		lua("playStoreConsume", "{\"pid\":\"chips_100\"}");
		assertEquals("Item not owned.", flag("playStoreConsume"));

		String token = markBought("chips_100", "order-7", keys.getPrivate());
		lua("playStoreGetPurchaseDetails", "{\"pid\":\"chips_100\"}");
		JSONObject d = result("playStoreGetPurchaseDetails", 0);
		assertEquals("chips_100", d.getString("_sku"));
		assertEquals("inapp", d.getString("_type"));
		assertEquals("order-7", d.getString("_payload"));
		assertEquals(token, d.getString("_token"));
		assertEquals(0, d.getInt("_purchaseState"));
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initVerify(keys.getPublic());
		s.update(d.getString("_json").getBytes(StandardCharsets.UTF_8));
		// Checks the signature independently of the billing code, with the public half of keys.
		assertTrue(s.verify(Base64.getDecoder().decode(d.getString("_signature"))));

		lua("playStoreConsume", "{\"pid\":\"chips_100\"}");
		assertEquals(token, result("playStoreConsume", 0).getString("_token"));
		// The first consume removed the token from store.owned, so the item is no longer owned.
		lua("playStoreConsume", "{\"pid\":\"chips_100\"}");
		assertEquals("Item not owned.", flag("playStoreConsume"));
	}

	@Test
	public void purchaseSignedWithAnotherKeyIsRefused() throws Exception {
		// Signed with an unrelated key: the store still lists it, but the three asserts show that
		// the billing code treats it as not owned anywhere.
		markBought("chips_600", "", keyPair().getPrivate());
		lua("playStoreGetPurchaseDetails", "{\"pid\":\"chips_600\"}");
		assertNull(Engine.last("playStoreGetPurchaseDetails"));
		lua("playStoreConsume", "{\"pid\":\"chips_600\"}");
		assertEquals("Item not owned.", flag("playStoreConsume"));
		lua("restore", "{\"pids\":[\"chips_600\"]}");
		assertEquals(0, result("restore", 0).getJSONArray("pids").length());
	}

	@Test
	public void restoreNamesOwnedItemsAmongThoseAsked() throws Exception {
		lua("restore", "{\"pids\":[\"chips_100\",\"vip_month\"]}");
		assertEquals(0, result("restore", 0).getJSONArray("pids").length());

		markBought("vip_month", "", keys.getPrivate());
		markBought("chips_600", "", keys.getPrivate());
		lua("restore", "{\"pids\":[\"chips_100\",\"vip_month\"]}");
		// Only vip_month was both asked for and owned; chips_600 is owned but not asked, and
		// chips_100 is asked but not owned.
		assertEquals("[\"vip_month\"]", result("restore", 0).getJSONArray("pids").toString());
	}
}
