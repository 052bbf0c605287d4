/*
 * Tests push messaging: registration hands a token to Lua, and an incoming push posts a
 * notification that opens the Game with its rule id. The gcm helper builds the intent GCM would
 * deliver and runs MyGcmListenerService on it, and push then checks that exactly one notification
 * was posted. Lua's OnAfterLuaLoad call is what starts registration and reads the push data from
 * the Game's intent, so each test makes it after Host.start.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.lanveria.application.Game;
import com.lanveria.gcm.MyGcmListenerService;
import com.lanveria.gcm.QuickstartPreferences;
import com.lanveria.gcm.RegistrationIntentService;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** A push arrives as GCM delivers it. */
	private static void gcm(String ruleId) {
		// Title and text travel in the "t" and "sender" extras, and the rule id in "ruleId".
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("from", "123456789012").putExtra("t", "Daily bonus")
				.putExtra("sender", "Your chips are waiting").putExtra("ruleId", ruleId).putExtra("e", "x");
		// Runs the listener service directly through create and startCommand, as the system would
		// on delivery.
		Robolectric.buildService(MyGcmListenerService.class, gcm).create().startCommand(0, 1);
		Host.idle();
	}

	/** The push of rule 42 arrives; returns the notification posted. */
	private Notification push() {
		gcm("42");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification must exist, so push is only valid as the first push of a test.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void registrationHandsTokenToLua() throws Exception {
		Host.start();
		// OnAfterLuaLoad is what starts RegistrationIntentService; the shadow only records the
		// start, so the test runs the service itself.
		Engine.lua("OnAfterLuaLoad", "");
		Host.idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(RegistrationIntentService.class, started).create().startCommand(0, 1);
		String token = new JSONObject(Host.await("pushToken", 5000).result()).getString("token");
		assertTrue(token.length() > 20);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
	}

	@Test
	public void pushPostsNotificationOpeningGame() {
		Host.start();
		Engine.lua("OnAfterLuaLoad", "");
		Host.idle();
		// The dialog showing after OnAfterLuaLoad must be dismissed once the push arrives.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Notification n = push();
		assertEquals("Daily bonus", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your chips are waiting", n.extras.getString(Notification.EXTRA_TEXT));
		// The notification's PendingIntent opens the Game activity.
		assertEquals(Game.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void openingGameFromPushGivesLuaRuleId() {
		Game game = Host.start();
		Notification older = push();
		gcm("43"); // a newer push leaves the older notification its own data
		// Opening the Game with the older notification's intent must give Lua rule 42, not the
		// newer 43.
		game.setIntent(shadowOf(older.contentIntent).getSavedIntent());
		Engine.lua("OnAfterLuaLoad", "");
		Host.idle();
		// The rule id arrives as the string "42" and reaches Lua as the number 42.
		assertEquals(42, Engine.get("gcm_info", "ruleId"));
	}
}
