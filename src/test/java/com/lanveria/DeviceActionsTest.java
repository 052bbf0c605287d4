/*
 * Exercises the device actions that Lua reaches through the host: sound preloading and volume,
 * reading contacts, SMS, opening URLs, mail, dialer and APK screens, vibration, directory deletion
 * and the debug log. Each test starts a Game with Host.start, calls a method by name with
 * Engine.lua, drains the main looper with Host.idle or waits with Host.await, and then checks
 * either the answer Lua got or the state Robolectric's shadows recorded. Tests that read
 * Engine.last depend on that order: the call, then idling, then the check.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.lanveria.application.Game;
import com.lanveria.entity.common.utils.LogUtil;
import com.lanveria.entity.common.utils.SmsUtil;
import com.lanveria.entity.encry.Md5;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {

	@Test
	public void preloadSoundAndVolume() throws Exception {
		Game game = Host.start();
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records the shadow of every MediaPlayer the code creates, so the test can count how many
		// players preloading made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Robolectric's media player needs media info for a data source; this gives bg.mp3 a 1000
		// ms duration and no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/bg.mp3"),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The music list holds one real path and a null, and the effect list one path, yet only
		// one player is expected below: the null entry is skipped and effects do not get a
		// MediaPlayer.
		Engine.lua("preloadSound", "{\"music\":[\"/sdcard/bg.mp3\",null],\"effect\":[\"/sdcard/e.ogg\"]}");
		assertEquals(1, new JSONObject(Host.await("preloadSound", 5000).result()).getInt("status"));
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource("/sdcard/bg.mp3"), players.get(0).getDataSource());
		// The volume arrives as the string "0.5" under bgSound__sync and is applied to the music
		// stream.
		Engine.lua("setVolume", "{\"bgSound__sync\":\"0.5\"}");
		Host.idle();
		AudioManager am = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
		// With Robolectric's music-stream maximum of 15, 0.5 × 15 = 7.5, so expecting 7 shows the
		// fraction is rounded down.
		assertEquals(7, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void getContacts() throws Exception {
		Game game = Host.start();
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8×8 PNG serves as the contact's photo blob, so the code has real image bytes to
		// decode and save.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Any content query under the contacts authority reaches this provider: the phone URI gets
		// one row for contact 3, and every other URI gets the photo row.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
				MatrixCursor c;
				if (uri.equals(Phone.CONTENT_URI)) {
					c = new MatrixCursor(new String[] { Phone.DISPLAY_NAME, Phone.NUMBER, Phone.CONTACT_ID });
					c.addRow(new Object[] { "Ann", "555 0101", "3" });
				} else { // the contact's photo
					c = new MatrixCursor(new String[] { ContactsContract.Contacts.Photo.PHOTO });
					c.addRow(new Object[] { png.toByteArray() });
				}
				return c;
			}

			public String getType(Uri uri) {
				return null;
			}

			public Uri insert(Uri uri, ContentValues v) {
				return null;
			}

			public int delete(Uri uri, String s, String[] a) {
				return 0;
			}

			public int update(Uri uri, ContentValues v, String s, String[] a) {
				return 0;
			}
		});
		// getContacts takes no parameters, so an empty string is passed.
		Engine.lua("getContacts", "");
		JSONObject r = new JSONObject(Host.await("getContacts", 5000).result());
		assertEquals(1, r.getInt("success"));
		JSONObject ann = r.getJSONArray("contacts").getJSONObject(0);
		assertEquals("Ann", ann.getString("name"));
		assertEquals("555 0101", ann.getJSONArray("phoneNums").getString(0));
		assertEquals("3", ann.getString("id"));
		// The picture's file name is the MD5 of name, number and id joined by underscores,
		// "Ann_555 0101_3", plus ".png".
		assertEquals(Md5.hash("Ann_555 0101_3") + ".png", ann.getString("picFile"));
		// The photo must also be written under the game's image path under that name.
		assertTrue(new File(game.getImagePath(), ann.getString("picFile")).exists());
	}

	@Test
	public void sms() throws Exception {
		Game game = Host.start();
		// sendSMS does not send a message itself; it opens an SMS screen with the number in an
		// smsto: URI and the text in sms_body.
		Engine.lua("sendSMS", "{\"number\":\"10086\",\"content\":\"hi\"}");
		Host.idle();
		Intent screen = shadowOf(game).getNextStartedActivity();
		assertEquals("smsto:10086", screen.getDataString());
		assertEquals("hi", screen.getStringExtra("sms_body"));

		// sendBindSMS sends through SmsManager instead, and its answer carries the id it was
		// given.
		Engine.lua("sendBindSMS", "{\"number\":\"10086\",\"content\":\"bind 42\",\"id\":9}");
		Host.idle();
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("bind 42", sent.getText());
		// the radio reports the text sent
		sent.getSentIntent().send(game, Activity.RESULT_OK, null);
		Host.idle();
		// Engine.last gives the newest send_bind_sms_result call, whose fields sit under the
		// "sendBindSMS" table.
		Engine.Call result = Engine.last("send_bind_sms_result");
		assertEquals(9, result.get("sendBindSMS", "id"));
		assertEquals(SmsUtil.SMS_SUCCESS, result.get("sendBindSMS", "code"));
		// a radio failure is told as SMS_FAIL, not as a raw code of its own
		Engine.lua("sendBindSMS", "{\"number\":\"10086\",\"content\":\"bind 44\",\"id\":11}");
		Host.idle();
		shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent()
				.send(game, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		Host.idle();
		assertEquals(SmsUtil.SMS_FAIL, Engine.last("send_bind_sms_result").get("sendBindSMS", "code"));
		// the four-argument send hears its results once, then lets go
		final int[] heard = new int[1];
		// The callback counts successes in an array, since the anonymous class can only reach
		// effectively final locals.
		SmsUtil.sendSms(game, "10086", "hi", new SmsUtil.SendSmsCallBack() {
			public void sendSuccessfully() {
				heard[0]++;
			}

			public void sendFailed() {
			}

			public void sendCancel() {
			}
		});
		sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		sent.getSentIntent().send(game, Activity.RESULT_OK, null);
		// Both the sent and the delivery intents report success, yet the count must stay at 1.
		sent.getDeliveryIntent().send(game, Activity.RESULT_OK, null);
		Host.idle();
		assertEquals(1, heard[0]);

		// With no SIM the request for id 10 fails at once, without any radio report.
		shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Engine.lua("sendBindSMS", "{\"number\":\"10086\",\"content\":\"bind 43\",\"id\":10}");
		Host.idle();
		result = Engine.last("send_bind_sms_result");
		assertEquals(10, result.get("sendBindSMS", "id"));
		assertEquals(SmsUtil.SMS_FAIL, result.get("sendBindSMS", "code"));
		// After the failure no receiver may remain registered for either the sent or the delivered
		// action.
		for (String action : new String[] { SmsUtil.SENT_SMS_ACTION, SmsUtil.DELIVERED_SMS_ACTION })
			assertTrue(shadowOf(game.getApplication()).getReceiversForIntent(new Intent(action)).isEmpty());
	}

	/**
	 * Calls a Lua method, drains the looper and returns the next activity Game.mgame started, or
	 * null if it started none.
	 */
	private static Intent started(String method, String param) {
		Engine.lua(method, param);
		Host.idle();
		return shadowOf(Game.mgame).getNextStartedActivity();
	}

	@Test
	public void mailTelUrlVibratorFilesAndLog() throws Exception {
		Game game = Host.start();
		// gotoUrl takes the bare URL as its parameter, not a JSON object.
		assertEquals("http://127.0.0.1/news", started("gotoUrl", "http://127.0.0.1/news").getDataString());
		Intent mail = started("sendEmail", "{\"title\":\"T\",\"content\":\"C\"}");
		// The mail intent is wrapped in a chooser, and the intent with subject and text is its
		// EXTRA_INTENT.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("C", send.getStringExtra(Intent.EXTRA_TEXT));
		Intent dial = started("callTel", "{\"tel\":\"5550101\"}");
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:5550101", dial.getDataString());
		// updateAPK only opens the APK's URL with ACTION_VIEW; nothing is downloaded here.
		Intent apk = started("updateAPK", "{\"url\":\"http://127.0.0.1/g.apk\"}");
		assertEquals(Intent.ACTION_VIEW, apk.getAction());
		assertEquals("http://127.0.0.1/g.apk", apk.getDataString());

		Engine.lua("vibrate", "{\"time\":300}");
		Host.idle();
		assertEquals(300, shadowOf(Game.mVibrator).getMilliseconds());
		// Turning setVaditor on starts a 1000 ms vibration, and turning it off cancels the
		// vibrator.
		Engine.lua("setVaditor", "{\"isVaditor\":true}");
		Host.idle();
		assertEquals(1000, shadowOf(Game.mVibrator).getMilliseconds());
		Engine.lua("setVaditor", "{\"isVaditor\":false}");
		Host.idle();
		assertTrue(shadowOf(Game.mVibrator).isCancelled());

		File dir = new File(game.getFilesDir(), "tmp/a");
		// With create set, DeleteDirectory creates the directory, here including its missing
		// parent tmp.
		Engine.lua("DeleteDirectory", "{\"path\":\"" + dir + "\",\"create\":true}");
		Host.idle();
		assertTrue(dir.isDirectory());
		Files.write(new File(dir, "f.txt").toPath(), "x".getBytes());
		// With create unset, deleting tmp must remove it even though it holds a subdirectory and a
		// file.
		Engine.lua("DeleteDirectory", "{\"path\":\"" + dir.getParent() + "\",\"create\":false}");
		Host.idle();
		assertFalse(dir.getParentFile().exists());

		// debugLog takes no parameter; it reads debug_msg from the Engine, so the message must be
		// set before the call.
		Engine.set("debugLog", "debug_msg", "hello log");
		Engine.lua("debugLog", null);
		// The log path is private to LogUtil and is read by reflection; its name carries the date
		// as year, month and day.
		String log = ReflectionHelpers.getStaticField(LogUtil.class, "LOG_FILE");
		assertTrue(log.matches(".*/log/log_all_\\d{4}_\\d\\d_\\d\\d\\.log"));
		// The message is appended to the file after a newline.
		assertTrue(new String(Files.readAllBytes(new File(log).toPath())).endsWith("\nhello log"));

		// The six methods share one parameter object; nothing is asserted, so the test only fails
		// if one of them throws.
		for (String m : new String[] { "playerreg", "playerlogin", "playcard", "gamepay", "recall", "gameLoginOut" }) {
			Engine.lua(m, "{\"uid\":\"7\",\"lan\":\"en\",\"pay_money\":\"1\",\"gameTime\":\"9\"}");
		}
		Host.idle();
	}
}
