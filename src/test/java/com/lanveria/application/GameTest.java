/*
 * Exercises the Game activity as the host starts it: system facts written for Lua, the splash
 * dialog, resume and pause reports, timeouts, keys, notices and the edit box. Lua calls are played
 * through Engine, and the calls back into Lua are read from its record and counted by event name.
 * Most steps need Host.idle, and some also need the main looper advanced, before the effect of a
 * call can be seen.
 */
package com.lanveria.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.lanveria.host.Engine;
import com.lanveria.host.Host;
import com.lanveria.made.AppActivity;
import com.lanveria.made.AppEditBoxView;
import com.lanveria.made.AppStartDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

	/**
	 * Counts every recorded call of one event, so tests can compare counts before and after an
	 * action.
	 */
	private static int count(String event) {
		int n = 0;
		for (Engine.Call c : Engine.calls()) {
			if (c.event.equals(event)) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void startWritesSystemInfoAndLuaClosesTheSplash() {
		Game game = Host.start();
		// Host.start alone fills version_sync and system_info, before any Lua call.
		assertEquals("1.0.0", Engine.get("version_sync", "versionName"));
		assertEquals(1, Engine.get("version_sync", "versionCode"));
		assertNotNull(Engine.get("system_info", "sys_net_type"));
		assertNotNull(Engine.get("system_info", "sys_phone_imei"));
		assertNotNull(Engine.get("system_info", "channelNo"));
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash instanceof AppStartDialog);
		assertTrue(splash.isShowing());

		Engine.lua("closeStartScreen", null);
		Host.idle();
		// The splash closes after a delay, so the main looper is run two seconds ahead.
		shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
		assertFalse(splash.isShowing());

		Engine.lua("OnAfterLuaLoad", "");
		Host.idle();
		// Once Lua has loaded, the game starts the registration service.
		assertEquals("com.lanveria.gcm.RegistrationIntentService",
				shadowOf(game).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void resumeAndPauseReachLuaThroughTheThreeSecondGate() throws Exception {
		Host.start();
		// Starting counts as one resume sent to Lua.
		assertEquals(1, count("DidBecomeActive"));
		Host.controller.pause();
		Host.idle();
		// A pause within three seconds of the last report is not passed on.
		assertEquals(0, count("WillResignActive")); // inside the gate
		Thread.sleep(3200);
		// Queues two answers of 1 for the next DidBecomeActive calls; the first call at start, the
		// resume's call and two retries make at least four.
		Engine.answer("DidBecomeActive", 1, 1);
		Host.controller.resume();
		Host.await("none", 600);
		// a non-zero answer starts the retry, which runs until Lua answers 0
		assertTrue(count("DidBecomeActive") >= 4);
		int settled = count("DidBecomeActive");
		Host.await("none", 300);
		// No further call in 300 ms shows that the retry has stopped.
		assertEquals(settled, count("DidBecomeActive"));
		// Waiting past the gate again lets the next pause reach Lua.
		Thread.sleep(3000);
		Host.controller.pause();
		Host.idle();
		assertEquals(1, count("WillResignActive"));
		// a resume while the retry still runs leaves one retry, which stops at Lua's 0
		Engine.answer("DidBecomeActive", 1, 1, 1, 1, 1, 1);
		Game.isCallLua = true;
		Host.controller.resume();
		Host.idle();
		Host.controller.pause();
		Game.isCallLua = true;
		Host.controller.resume();
		Host.await("none", 1500);
		// Only one retry remains, so the count settles once Lua's answers run out.
		settled = count("DidBecomeActive");
		Host.await("none", 300);
		assertEquals(settled, count("DidBecomeActive"));
	}

	@Test
	public void timeoutsFireOnceUnlessCleared() {
		Host.start();
		// Each SetTimeout is given an id and a delay; 1501 is cleared before the looper runs.
		Game.SetTimeout(1500, 1000);
		Game.SetTimeout(1501, 1000);
		Game.SetTimeout(2000, 10);
		Game.ClearTimeout(1501);
		shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
		Host.idle();
		// One second of looper time gives exactly one callback, for id 1500.
		assertEquals(1, count("OSTimeoutCallback"));
		assertEquals(1500, Engine.last("OSTimeoutCallback").get("OSTimeout", "id"));
	}

	@Test
	public void keysReachLuaAndExitEndsTheProcess() {
		Game game = Host.start();
		// Back reaches Lua through the activity and Menu through the GL view, and neither one ends
		// the activity.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		game.mGLView.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Host.idle();
		assertNotNull(Engine.last("BackKey"));
		assertNotNull(Engine.last("MenuKey"));
		assertFalse(game.isFinishing());

		game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		Host.idle();
		int volume = ((android.media.AudioManager) game.getSystemService(Context.AUDIO_SERVICE))
				.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
		// The volume sent to Lua is one more than the music stream volume the AudioManager reports
		// afterwards.
		assertEquals("{\"volume\":" + (volume + 1) + "}", Engine.last("SystemVolume").result());

		// Earlier kills are cleared so the check sees only the kill caused by Exit.
		ShadowProcess.clearKilledProcesses();
		Engine.lua("Exit", null);
		Host.idle();
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void noticesShowAndHide() {
		Game game = Host.start();
		// With external storage removed, showdialog both shows a dialog and posts one
		// notification.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		game.showdialog();
		Host.idle();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		Engine.lua("showToast", "{\"message\":\"hello\"}");
		Host.idle();
		assertEquals("hello", ShadowToast.getTextOfLatestToast());

		// showSysMsg takes an array of messages; the rich text view shows them, here including the
		// second message's content.
		Engine.lua("showSysMsg", "[{\"content\":\"a\",\"time\":\"10:00\",\"mtype\":1},{\"content\":\"b\",\"time\":\"10:01\",\"mtype\":2}]");
		Host.idle();
		assertEquals(View.VISIBLE, game.mRichText.getVisibility());
		assertTrue(game.mRichText.getText().toString().contains("b"));
		Engine.lua("hideRichText", "");
		Host.idle();
		assertEquals(View.GONE, game.mRichText.getVisibility());

		Engine.lua("closeKeyBoard", "");
		Host.idle();
		// 0x0f masks the state bits of softInputMode, which closeKeyBoard sets to always hidden.
		assertEquals(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN,
				game.getWindow().getAttributes().softInputMode & 0x0f);
	}

	/**
	 * modeEx is read from the Lua table inputEditExTable, so it is set before the dialog opens;
	 * the box found last is returned.
	 */
	private EditText openEditBox(Game game, int modeEx, String message) {
		Engine.set("inputEditExTable", "modeEx", modeEx);
		AppActivity.showEditTextDialog("", message, 0, 6, 1, 20);
		Host.idle();
		View root = game.findViewById(android.R.id.content);
		return findLastEditText(root);
	}

	/**
	 * Walks the tree depth first and keeps the last match, so the box that comes latest in child
	 * order wins over earlier ones.
	 */
	private static EditText findLastEditText(View v) {
		EditText found = null;
		if (v instanceof EditText) {
			found = (EditText) v;
		} else if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = findLastEditText(g.getChildAt(i));
				if (e != null) {
					found = e;
				}
			}
		}
		return found;
	}

	@Test
	public void editBoxReturnsTheTextThroughNativeCloseIme() {
		Game game = Host.start();
		EditText edit = openEditBox(game, 0, "hi\uD83D\uDE00 there");
		// The emoji's surrogate pair is dropped from the initial text, leaving "hi there".
		assertEquals("hi there", edit.getText().toString());
		edit.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
		Host.idle();
		// IME done sends the text through nativeCloseIme with done set to 1.
		assertEquals("hi there", Engine.get("nativeCloseIme", "text"));
		assertEquals(1, Engine.get("nativeCloseIme", "done"));

		edit = openEditBox(game, 1, "");
		edit.setText("12345678");
		// modeEx 1 shows the digits in groups of four.
		assertEquals("1234 5678", edit.getText().toString());
		((View) edit.getParent()).performClick();
		Host.idle();
		// The click on the box's parent closes it and sends only the digits, with done set to 0.
		assertEquals("12345678", Engine.get("nativeCloseIme", "text"));
		assertEquals(0, Engine.get("nativeCloseIme", "done"));

		edit = openEditBox(game, 2, "");
		edit.setText("13812345678");
		// modeEx 2 groups the digits as 3, 4 and 4.
		assertEquals("138 1234 5678", edit.getText().toString());

		// The visible-password flag, given as the input mode, sets the matching text variation.
		AppActivity.showEditTextDialog("", "", 0, AppEditBoxView.kEditBoxInputFlagVisiblePassword, 1, 20);
		Host.idle();
		edit = findLastEditText(game.findViewById(android.R.id.content));
		assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, edit.getInputType() & InputType.TYPE_MASK_VARIATION);
	}

	@Test
	public void debugMenuChangesTheUrlAndTheRandomGuest() {
		Game game = Host.start();
		// Item 1 is consumed but, before debug mode is on, sends no urlChanged.
		assertTrue(game.onMenuItemSelected(0, new RoboMenuItem(1)));
		Host.idle();
		assertNull(Engine.last("urlChanged"));
		game.setIsDebug(true);
		game.onMenuItemSelected(0, new RoboMenuItem(2));
		Host.idle();
		// In debug mode, item 2 reports urlType 2 to Lua.
		assertEquals("{\"urlType\":2}", Engine.last("urlChanged").result());
		game.onMenuItemSelected(0, new RoboMenuItem(5));
		// Items 5 and 6 set and clear the randomguestidflag setting.
		assertTrue(com.lanveria.entity.common.utils.GameSetting.getBoolean("randomguestidflag", false));
		game.onMenuItemSelected(0, new RoboMenuItem(6));
		assertFalse(com.lanveria.entity.common.utils.GameSetting.getBoolean("randomguestidflag", true));
	}
}
