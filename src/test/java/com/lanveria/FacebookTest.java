/*
 * Tests the Facebook actions Lua can call (login, logout, sharing, game requests) and the
 * forwarding of activity lifecycle calls to FacebookUtil. The lua helper sends a call and polls
 * Engine's call log for the first answer to that method. LocalServer stands in for the Facebook
 * service: answerNext makes the next step of a kind fail or cancel, and feed, requests and events
 * return what it has received.
 */
package com.lanveria;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.LocalServer;
import com.facebook.LocalServer.Answer;
import com.facebook.LocalServer.Step;
import com.lanveria.application.Game;
import com.lanveria.entity.login.FacebookUtil;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	/** Lua calls method; returns the first answer to Lua for it after the call. */
	static Engine.Call lua(String method, String param) {
		// Only calls logged after this index count, so an answer from an earlier test step is not
		// mistaken for this one.
		int before = Engine.calls().size();
		Engine.lua(method, param);
		// Idles the looper in a loop for up to 10 seconds; on timeout the helper returns null.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			Host.idle();
			List<Engine.Call> calls = Engine.calls();
			for (int i = before; i < calls.size(); i++)
				if (calls.get(i).event.equals(method))
					return calls.get(i);
		}
		return null;
	}

	@Test
	public void fbLoginGivesTheAccountAndGraphErrorGivesMinusOne() throws Exception {
		Host.start();
		Engine.Call c = lua("fbLogin", null);
		// A callResult of 0 marks success and 1 marks failure or cancel in these tests.
		assertEquals(0, c.callResult());
		AccessToken token = AccessToken.getCurrentAccessToken();
		JSONObject r = new JSONObject(c.result());
		assertEquals(LocalServer.USER_NAME, r.getString("name"));
		assertEquals(LocalServer.USER_ID, r.getString("sid"));
		assertEquals(token.getToken(), r.getString("token"));
		// exptime is the token's expiry in epoch milliseconds, as a string.
		assertEquals(String.valueOf(token.getExpires().getTime()), r.getString("exptime"));
		// Login must also have sent showLoginLoading to Lua.
		assertNotNull(Engine.last("showLoginLoading"));

		// the cached token goes straight to the Graph request
		LocalServer.answerNext(Step.GRAPH, Answer.ERROR);
		c = lua("fbLogin", null);
		// A failed Graph request answers with code "-1", and the cached token is the very same
		// object afterwards, not cleared or replaced.
		assertEquals(1, c.callResult());
		assertEquals("-1", new JSONObject(c.result()).getString("code"));
		assertSame(token, AccessToken.getCurrentAccessToken());
	}

	@Test
	public void fbLogoutDropsTokenAndTellsListener() {
		Host.start();
		lua("fbLogin", null);
		final int[] heard = new int[2];
		// Counts each listener event: index 0 for login success, index 1 for logout.
		FacebookUtil.getInstance().setLoginListener(new FacebookUtil.LoginListener() {
			public void onLoginSuccess() {
				heard[0]++;
			}

			public void onLogout() {
				heard[1]++;
			}
		});
		Engine.lua("fbLogout", null);
		Host.idle();
		assertNull(AccessToken.getCurrentAccessToken());
		// Logging out must not be reported as a login.
		assertEquals(0, heard[0]);
		assertEquals(1, heard[1]);
		// The listener is cleared so it does not count events in later tests.
		FacebookUtil.getInstance().setLoginListener(null);
	}

	@Test
	public void fbShareSharesTheLinkOrCancels() throws Exception {
		Host.start();
		String p = "{\"title\":\"Win\",\"message\":\"Big pot\",\"picture\":\"http://127.0.0.1/p.png\","
				+ "\"link\":\"http://127.0.0.1/play\"}";
		Engine.Call c = lua("fbShare", p);
		assertEquals(0, c.callResult());
		List<JSONObject> feed = LocalServer.feed();
		JSONObject post = feed.get(feed.size() - 1);
		// A share answers with the LocalServer post id in the form post_id:"<id>".
		assertEquals("post_id:\"" + post.getString("id") + "\"", c.result());
		assertEquals("http://127.0.0.1/play", post.getString("link"));
		assertEquals("Win", post.getString("name"));
		// The share's title becomes the post's name and its message the post's description.
		assertEquals("Big pot", post.getString("description"));

		LocalServer.answerNext(Step.SHARE, Answer.CANCEL);
		c = lua("fbShare", p);
		assertEquals(1, c.callResult());
		assertEquals("cancel", c.result());
		// A cancelled share answers "cancel" and adds nothing to the feed.
		assertEquals(feed.size(), LocalServer.feed().size());

		// a share without a post id while no one is signed in
		AccessToken.setCurrentAccessToken(null);
		// A share result is fed straight to FacebookUtil with an empty intent, and it must still
		// answer Lua with a numeric post id.
		FacebookUtil.getInstance().onActivityResult(0xFB02, Activity.RESULT_OK, new Intent());
		Host.idle();
		c = Engine.last("fbShare");
		assertEquals(0, c.callResult());
		assertTrue(c.result(), c.result().matches("post_id:\"\\d+\""));
	}

	@Test
	public void fbGameRequestGoesToTheIdsOrNonUsersOrCancels() throws Exception {
		Host.start();
		String p = "{\"message\":\"Come play\",\"exclude_ids\":\"[]\"}";
		Engine.lua("fbGameRequest", p);
		Host.idle();
		// Without a signed-in account the game request sends Lua no answer and only shows a toast.
		assertNull("needs a signed-in account", Engine.last("fbGameRequest"));
		assertEquals("fbGameRequest can not show", ShadowToast.getTextOfLatestToast());

		lua("fbLogin", null);
		Engine.Call c = lua("fbGameRequest", p);
		assertEquals(0, c.callResult());
		List<JSONObject> sent = LocalServer.requests();
		JSONObject req = sent.get(sent.size() - 1);
		JSONObject r = new JSONObject(c.result());
		// With nothing excluded, the request goes to accounts 100000000000001 and 100000000000003,
		// and Lua gets the id LocalServer gave the request.
		assertEquals("100000000000001,100000000000003", r.getString("fbid"));
		assertEquals(req.getString("id"), r.getString("request"));
		assertEquals("Come play", req.getString("message"));
		// exclude_ids is a JSON array encoded as a string; excluding 100000000000002 makes it the
		// only recipient.
		c = lua("fbGameRequest", "{\"message\":\"Come play\",\"exclude_ids\":\"[\\\"100000000000002\\\"]\"}");
		assertEquals("100000000000002", new JSONObject(c.result()).getString("fbid"));

		LocalServer.answerNext(Step.GAME_REQUEST, Answer.CANCEL);
		c = lua("fbGameRequest", p);
		assertEquals(1, c.callResult());
		// A cancelled game request answers with callResult 1 and code "cancel".
		assertEquals("cancel", new JSONObject(c.result()).getString("code"));
	}

	@Test
	public void lifecycleReachesFacebookUtil() {
		Host.start();
		String pkg = Host.controller.get().getPackageName();
		List<String> events = LocalServer.events();
		// Resuming the activity logs activate_app for the package, and pausing logs
		// deactivate_app.
		assertEquals("activate_app " + pkg, events.get(events.size() - 1));
		Host.controller.pause();
		events = LocalServer.events();
		assertEquals("deactivate_app " + pkg, events.get(events.size() - 1));
		Bundle state = new Bundle();
		Host.controller.saveInstanceState(state);
		// The saved state records that no Facebook action is pending.
		assertEquals("NONE", state.getString("com.test.logintest:PendingAction"));
		// a new Game restores the saved state, and results still reach the newest callbacks
		Host.controller.stop().destroy();
		// The old activity is destroyed first, so the login below can only succeed through the new
		// Game's callbacks.
		Robolectric.buildActivity(Game.class).create(state).start().resume();
		Host.idle();
		assertEquals(0, lua("fbLogin", null).callResult());
	}
}
