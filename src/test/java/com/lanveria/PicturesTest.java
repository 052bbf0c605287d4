/*
 * Tests the picture actions Lua can call: uploading a gallery picture after cropping it, saving a
 * picked picture, saving into the system gallery, and taking a screenshot. Gallery and crop
 * screens are faked by answering the activity-for-result requests the Game starts through its
 * Robolectric shadow. Saved pictures are read back from the Game's image path to check their size
 * and name.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanveria.application.Game;
import com.lanveria.entity.common.SDTools;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PicturesTest {

	/**
	 * A solid-colour ARGB bitmap of the given size, so saved and uploaded pictures have known
	 * widths.
	 */
	private static Bitmap picture(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(0xffcc2200);
		return b;
	}

	/** Lua's uploadImage, the gallery's pick and the crop's picture, up to the answer to Lua. */
	private static Engine.Call upload(Game game, String url) {
		// Uploading starts a chain: the gallery pick (request 1001), then a crop of the picked URI
		// (request 1003), and only then the upload.
		Engine.lua("uploadImage", "{\"url\":\"" + url + "\"}");
		Host.idle();
		ShadowActivity sa = shadowOf(game);
		IntentForResult pick = sa.getNextStartedActivityForResult();
		assertEquals(1001, pick.requestCode);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Answering the pick with a content URI makes the Game start the crop on that same URI.
		sa.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult crop = sa.getNextStartedActivityForResult();
		assertEquals(1003, crop.requestCode);
		assertEquals(picked, crop.intent.getData());
		sa.receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", picture(50, 50)));
		return Host.await("uploadImage", 5000);
	}

	@Test
	public void uploadImage() throws Exception {
		final ByteArrayOutputStream got = new ByteArrayOutputStream();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Records each request body; /up answers 200 and any other path 500, both with the same
		// JSON body.
		server.createContext("/", ex -> {
			ex.getRequestBody().transferTo(got);
			byte[] a = "{\"icon\":\"u1.png\"}".getBytes();
			ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/up") ? 200 : 500, a.length);
			ex.getResponseBody().write(a);
			ex.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Game game = Host.start();
			Engine.Call call = upload(game, base + "/up");
			assertEquals(0, call.callResult());
			JSONObject r = new JSONObject(call.result());
			// The server's reply reaches Lua unchanged, as a string under "result".
			assertEquals("{\"icon\":\"u1.png\"}", r.getString("result"));
			String name = r.getString("name");
			// The path is joined by plain concatenation, which relies on the image path ending in
			// a separator.
			assertEquals(50, BitmapFactory.decodeFile(game.getImagePath() + name).getWidth());
			String body = got.toString("ISO-8859-1");
			// The picture is sent as the multipart field "upload", under the same file name Lua
			// was given.
			assertTrue(body.contains("name=\"upload\"; filename=\"" + name + "\""));
			assertTrue(body.contains("\u0089PNG"));
			// the server refuses: Lua gets uploadImage failed
			Engine.reset();
			assertEquals(1, upload(game, base + "/refused").callResult());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void openGallerySavesThePickedPicture() throws Exception {
		Game game = Host.start();
		// Saves a 40×30 picture as src.png for the gallery to pick by file URI.
		assertTrue(SDTools.saveBitmap(game, game.getImagePath(), "src", picture(40, 30)));
		Engine.lua("openGallery", null);
		IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
		// openGallery's pick uses request code 2060, not the upload's 1001.
		assertEquals(2060, pick.requestCode);
		shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(game.getImagePath(), "src.png"))));
		Host.idle();
		String name = new JSONObject(Engine.last("openGallery").result()).getString("name");
		// The saved copy gets a new, all-digit name.
		assertTrue(name.matches("\\d+\\.png"));
		// read at half size (inSampleSize 2)
		assertEquals(20, BitmapFactory.decodeFile(game.getImagePath() + name).getWidth());
	}

	@Test
	public void saveImageToGallery() throws Exception {
		Game game = Host.start();
		SDTools.saveBitmap(game, game.getImagePath(), "g", picture(10, 10));
		// The picture is copied from the image path into MediaStore and a media scan is broadcast
		// for a file.
		game.saveImageToGallery("g.png");
		ContentResolver cr = game.getContentResolver();
		Cursor c = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		assertTrue(c.moveToFirst());
		// The display name only has to start with "g.png", so a suffix after it is allowed.
		assertTrue(c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)).startsWith("g.png"));
		Uri image = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));
		// The image opened through MediaStore decodes back to the 10-pixel width.
		assertEquals(10, BitmapFactory.decodeStream(cr.openInputStream(image)).getWidth());
		Intent scan = shadowOf(game).getBroadcastIntents().get(0);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertTrue(new File(scan.getData().getPath()).isFile());
	}

	@Test
	public void screenshotAndImageExist() throws Exception {
		Game game = Host.start();
		Engine.set("isImageExist", "name", "shot");
		// isImageExist reads the name from the Engine and writes its answer to ret rather than
		// calling back; ret is 0 while no picture by that name exists.
		Engine.lua("isImageExist", null);
		assertEquals(0, Engine.get("isImageExist", "ret"));
		Engine.lua("sys_screenshot", "{\"fileName\":\"shot.png\"}");
		Host.idle();
		Engine.Call call = Engine.last("sys_screenshot");
		assertNotNull(call);
		JSONObject r = new JSONObject(call.result());
		assertEquals(1, r.getInt("success"));
		assertEquals("shot.png", r.getString("fileName"));
		Bitmap shot = BitmapFactory.decodeFile(game.getImagePath() + "shot.png");
		// The screenshot has the Game's own width and height.
		assertEquals(game.mWidth, shot.getWidth());
		assertEquals(game.mHeight, shot.getHeight());
		Engine.lua("isImageExist", null);
		// Asked by the name without an extension, it finds the shot.png the screenshot wrote.
		assertEquals(1, Engine.get("isImageExist", "ret"));
	}
}
