/*
 * Checks the authentication head built for Lua, and the feedback parameters. authHead plays
 * getAuthHead and splits the head on "&" into a version, a hex seed, a code made by encode1 from
 * the header JSON and that seed, and the header as Base64. It checks these parts against each
 * other and returns the header for each test's own checks.
 */
package com.lanveria.entity.login;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.lanveria.application.Game;
import com.lanveria.common.LanveriaApp;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AuthHeadTest {
	/**
	 * Lua's request; context is echoed back, while api, key, mid and phonePsw go into the header.
	 */
	private static final String ASK = "{\"api\":1,\"key\":\"k9\",\"mid\":7,\"phonePsw\":\"pw\",\"context\":3}";
	private static final String MD5_ABC = "900150983cd24fb0d6963f7d28e17f72";

	/** Asks for the head and returns the header JSON it carries, checked against the head. */
	private static JSONObject authHead() throws Exception {
		Engine.lua("getAuthHead", ASK);
		Host.idle();
		JSONObject answer = new JSONObject(Engine.last("getAuthHead").result());
		assertEquals(3, answer.getInt("context"));
		assertEquals(Game.versionName, answer.getString("version"));
		String[] head = answer.getString("head").split("&");
		assertEquals("2.0.0", head[0]);
		String json = new String(Base64.decode(head[3], Base64.NO_WRAP));
		// The seed travels as hex in the head and as a number, zSeed, in the header.
		int seed = Integer.parseInt(head[1], 16);
		// The third field must equal encode1 over the decoded header bytes with that seed.
		assertEquals(LanveriaApp.getApplication().encode1(json.getBytes(), seed), head[2]);
		JSONObject header = new JSONObject(json);
		assertEquals(seed, header.getInt("zSeed"));
		assertTrue(json, json.startsWith("{\"androidId\":"));
		return header;
	}

	@Test
	public void headCarriesHeader() throws Exception {
		Game game = Host.start();
		// Quotes and a backslash in the operator name must survive JSON escaping.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperatorName("Op \"1\" \\ x");
		File apk = new File(game.getCacheDir(), "app.apk");
		FileOutputStream out = new FileOutputStream(apk);
		out.write("abc".getBytes());
		out.close();
		// binHash is the MD5 hex of the file at sourceDir, here the three bytes abc.
		game.getApplicationInfo().sourceDir = apk.getPath();

		JSONObject header = authHead();
		// api comes back as the string "1" though it was sent as a number; key, mid and phonePsw
		// are renamed appID, zUid and password.
		assertEquals("1", header.getString("api"));
		assertEquals("k9", header.getString("appID"));
		assertEquals(7, header.getInt("zUid"));
		assertEquals("pw", header.getString("password"));
		assertEquals("Op \"1\" \\ x", header.getString("m_operator"));
		assertEquals(MD5_ABC, header.getString("binHash"));

		apk.delete();
		// With no file at sourceDir, binHash is empty.
		assertEquals("", authHead().getString("binHash"));

		Engine.Call last = Engine.last("getAuthHead");
		Engine.lua("getAuthHead", "not json");
		Host.idle();
		// Unreadable parameters produce no answer.
		assertSame(last, Engine.last("getAuthHead"));
	}

	@Test
	public void feedBackParam() throws Exception {
		Game game = Host.start();
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
						0, true, NetworkInfo.State.CONNECTED));
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("abc");
		Engine.lua("getFeedBackParam", null);
		Host.idle();
		JSONObject feed = new JSONObject(Engine.last("getFeedBackParam").result());
		assertEquals(MD5_ABC, feed.getString("imeiHash"));
		// os joins the model, release, SDK, network type and IMEI hash with #.
		assertEquals(Build.MODEL + "#" + Build.VERSION.RELEASE + "#" + Build.VERSION.SDK + "#wifi#" + MD5_ABC,
				feed.getString("os"));
	}

	@Test
	public void guestGuidGoesIntoHead() throws Exception {
		Host.start();
		// The guest id that Lua hands in is kept and added to the header as sitemid.
		Engine.lua("lanveria_guest_guid", "{\"sitemid\":\"g-42\"}");
		Host.idle();
		assertEquals("g-42", authHead().getString("sitemid"));
	}
}
