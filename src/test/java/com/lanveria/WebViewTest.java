/*
 * Checks the embedded web view opened from Lua: its placement by scale or by a given rectangle,
 * which links stay inside it, the JavaScript bridge in both directions, and closing. Each test
 * starts the host. open then plays the openWebView call and returns the view held by
 * EmbedWebView.instance, which is read through Robolectric's WebView shadow.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.lanveria.app.EmbedWebView;
import com.lanveria.app.WebHandler;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
	private static final String URL = "http://127.0.0.1/act";

	/**
	 * Host.idle lets the posted opening run before the view is read; if nothing opened, the
	 * previous view comes back.
	 */
	private static WebView open(String params) {
		Engine.lua("openWebView", params);
		Host.idle();
		return EmbedWebView.instance.getWebView();
	}

	private static WebView open() {
		// An x of -1 with zero size and a scale of 0.5 centers a half-size view; callJS is kept
		// for the page's ready call.
		return open("{\"x\":-1,\"y\":0,\"w\":0,\"h\":0,\"full\":0,\"viewScale\":0.5,\"viewScale_h\":0.5,"
				+ "\"url\":\"" + URL + "\",\"callJS\":\"onShow()\"}");
	}

	@Test
	public void openWebViewPlacedAndLoaded() {
		Host.start();
		WebView v = open();
		assertEquals(URL, shadowOf(v).getLastLoadedUrl());
		View box = (View) v.getParent();
		int w = EmbedWebView.mScreenWidth, h = EmbedWebView.mScreenHeight;
		// The side padding is half the free width, so a 480-pixel screen gives (480 - 240) / 2 =
		// 120.
		assertEquals((w - (int) (w * 0.5)) / 2, box.getPaddingLeft());
		assertEquals((h - (int) (h * 0.5)) / 2, box.getPaddingBottom());
		EmbedWebView.instance.changeWebViewPosAndSize(10, 20, 100, 50);
		// The new rectangle sets the padding from the screen edges: right is the width minus (x +
		// w), and bottom is the height minus (y + h).
		assertEquals(w - 110, box.getPaddingRight());
		assertEquals(h - 70, box.getPaddingBottom());
		// the page's own site stays in the view, another site opens in the browser
		assertFalse(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, URL + "/2"));
		assertTrue(shadowOf(v).getWebViewClient().shouldOverrideUrlLoading(v, "https://example.org/"));
		Intent out = shadowOf(Host.controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://example.org/", out.getDataString());
		// full screen, the page given as content
		v = open("{\"x\":10,\"y\":10,\"w\":100,\"h\":100,\"full\":1,\"viewScale\":1,\"viewScale_h\":1,"
				+ "\"content\":\"<p>news</p>\"}");
		// content is loaded as data in place of a URL, and full drops the rectangle.
		assertEquals("<p>news</p>", shadowOf(v).getLastLoadData().data);
		box = (View) v.getParent();
		assertEquals(0, box.getPaddingLeft() + box.getPaddingTop() + box.getPaddingRight() + box.getPaddingBottom());
	}

	@Test
	public void pageBridge() throws Exception {
		Host.start();
		WebView v = open();
		ShadowWebView sv = shadowOf(v);
		WebHandler.JavaScriptInterface js = (WebHandler.JavaScriptInterface) sv
				.getJavascriptInterface(WebHandler.INTERFACE_TAG);
		// Type 1000 runs the callJS given at opening as a javascript: URL.
		js.call("{\"type\":1000}");
		Host.idle();
		assertEquals("javascript:onShow()", sv.getLastLoadedUrl());
		// Type 2 hands the whole JSON to Lua as onWebViewCall.
		js.call("{\"type\":2,\"shop\":\"gold\"}");
		Host.idle();
		assertEquals("gold", new JSONObject(Engine.last("onWebViewCall").result()).getString("shop"));
		// close goes back while the page has history, then asks Lua to hide the view
		sv.pushEntryToHistory(URL);
		sv.pushEntryToHistory(URL + "/2");
		js.call("{\"type\":0}");
		Host.idle();
		assertEquals(1, sv.getGoBackInvocations());
		assertNull(Engine.last("hideWebView"));
		// activeClose 1 closes at once through Lua's hideWebView.
		js.call("{\"type\":0,\"opts\":{\"activeClose\":1}}");
		Host.idle();
		assertNotNull(Engine.last("hideWebView"));
	}

	@Test
	public void luaCallsPageEventsAndBack() {
		Host.start();
		WebView v = open();
		// Lua's callJS is loaded into the page as a javascript: URL.
		Engine.lua("onWebViewCall", "{\"callJS\":\"refresh(2)\"}");
		Host.idle();
		assertEquals("javascript:refresh(2)", shadowOf(v).getLastLoadedUrl());
		shadowOf(v).getWebViewClient().onPageFinished(v, URL);
		Host.idle();
		assertNotNull(Engine.last("hideLoading"));
		v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.idle();
		assertNotNull(Engine.last("BackKey"));
		Engine.lua("hideWebView", null);
		Host.idle();
		// Hiding clears the instance's view and removes the view from its parent.
		assertNull(EmbedWebView.instance.getWebView());
		assertNull(v.getParent());
	}

	@Test
	public void badParametersOpenNothing() {
		Host.start();
		WebView before = EmbedWebView.instance.getWebView();
		// Text that is not JSON leaves the view as it was; assertSame holds even if no view was
		// open before.
		assertSame(before, open("not json"));
		// A set of parameters missing viewScale_h is refused as well.
		assertSame(before, open("{\"x\":0,\"y\":0,\"w\":9,\"h\":9,\"full\":1,\"viewScale\":1,\"url\":\"" + URL + "\"}"));
	}
}
