/*
 * Tests file downloads, resumed downloads, image downloads and update downloads against a local
 * HTTP server. serve starts the server before each test and stop shuts it after; the shared fields
 * let a test see which path and Range each request asked for (asked) and pause the /slow response
 * mid-body (started, release). The download code reports to Lua asynchronously, so the await
 * helper polls Engine.calls while idling the looper until the wanted number of calls has arrived.
 */
package com.lanveria;

import static org.junit.Assert.*;

import com.lanveria.common.DownloadFile;
import com.lanveria.entity.downloader.update.RefactorAppHttpGetUpdate;
import com.lanveria.entity.encry.Md5;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;
import com.lanveria.made.LuaEvent;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Downloads from a server on 127.0.0.1: /missing/* is 404, *.png a picture, /slow* stops after 100000 bytes until released, /whole* ignores Range. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
	/**
	 * Every body except pictures; it is refilled from the same seed before each test, so its
	 * contents stay the same.
	 */
	static final byte[] DATA = new byte[300000];
	/**
	 * Holds "path range" for each request, synchronized because the server's handler threads add
	 * to it.
	 */
	final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * started opens once the /slow response has sent its first 100000 bytes; release lets the
	 * handler send the rest.
	 */
	final CountDownLatch started = new CountDownLatch(1), release = new CountDownLatch(1);
	HttpServer server;
	String base;
	File dir;

	@Before
	public void serve() throws Exception {
		// A fixed seed gives the same 300000 bytes on every run.
		new Random(5).nextBytes(DATA);
		BufferedImage img = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		// Port 0 lets the system choose a free port; base is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets one handler sit blocked on release while other requests are still
		// served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath(), range = ex.getRequestHeaders().getFirst("Range");
			asked.add(path + " " + range);
			if (path.startsWith("/missing")) {
				ex.sendResponseHeaders(404, -1);
				ex.close();
				return;
			}
			byte[] body = path.endsWith(".png") ? png.toByteArray() : DATA;
			int from = 0, to = body.length - 1;
			if (range != null && !path.startsWith("/whole")) {
				// Drops "bytes=" and splits on the dash; the -1 limit keeps an empty end, so
				// "bytes=1000-" gives from 1000 and to stays 299999, while "bytes=240000-299999"
				// gives both ends.
				String[] r = range.substring(6).split("-", -1);
				from = Integer.parseInt(r[0]);
				to = r[1].isEmpty() ? to : Integer.parseInt(r[1]);
			}
			// A Range that is honoured gets 206 and the requested length, e.g. 299999 − 240000 + 1
			// = 60000; with no Range or on /whole it is 200 with the whole body, since from and to
			// were left at 0 and the last index.
			ex.sendResponseHeaders(range == null || path.startsWith("/whole") ? 200 : 206, to - from + 1);
			OutputStream os = ex.getResponseBody();
			// The slow path sends the first 100000 bytes, flushes them so the client really
			// receives them, then waits up to 10 seconds for release before sending the rest.
			if (path.startsWith("/slow")) {
				os.write(body, 0, 100000);
				os.flush();
				started.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				from = 100000;
			}
			// On /slow the 100000 bytes already sent come off the length and the write starts at
			// 100000, e.g. 200000 more bytes of a 300000-byte body.
			os.write(body, from, to - from + 1 - (path.startsWith("/slow") ? 100000 : 0));
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl");
	}

	@After
	public void stop() {
		// Opening the latch first lets a handler still blocked on /slow return before the server
		// stops.
		release.countDown();
		server.stop(0);
	}

	/** Idles until n calls of the event have reached Lua, and returns them. */
	static List<Engine.Call> await(String event, int n) throws InterruptedException {
		// Polls every 20 ms for up to 10 seconds; on timeout it returns whatever calls it found,
		// so a test's later get(i) fails instead of hanging.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(20)) {
			Host.idle();
			List<Engine.Call> calls = new ArrayList<Engine.Call>();
			for (Engine.Call c : Engine.calls())
				if (c.event.equals(event))
					calls.add(c);
			if (calls.size() >= n || System.currentTimeMillis() > end)
				return calls;
		}
	}

	@Test
	public void downloadFileInParts() throws Exception {
		Host.start();
		String json = "{'url':'%s','type':'bin','savePath':'" + dir + "','flag':'%s'}";
		// The JSON uses single quotes, which org.json accepts; the flag is echoed back so Lua can
		// tell the requests apart.
		Engine.lua("downloadFile", String.format(json, base + "/missing/a.bin", "m"));
		JSONObject r = new JSONObject(await("downloadFile", 1).get(0).result());
		assertEquals(0, r.getInt("success"));
		assertEquals("m", r.getString("flag"));

		Engine.lua("downloadFile", String.format(json, base + "/files/a.bin", "f"));
		// The second downloadFile call is the second in the list, so its answer is at index 1.
		r = new JSONObject(await("downloadFile", 2).get(1).result());
		assertEquals(1, r.getInt("success"));
		assertEquals("bin", r.getString("filetype"));
		assertEquals("f", r.getString("flag"));
		assertArrayEquals(DATA, Files.readAllBytes(new File(r.getString("filepath")).toPath()));
		// A 300000-byte file in parts of 60000 puts the last one at 240000–299999.
		assertTrue(asked.contains("/files/a.bin bytes=240000-299999")); // the last of five parts
	}

	@Test
	public void downloadFileResumesAndChecksArguments() throws Exception {
		Host.start();
		dir.mkdirs();
		// A file already holding the first 1000 bytes, together with downloading set to 1 and the
		// full size, makes the download resume.
		Files.write(new File(dir, "b.bin").toPath(), Arrays.copyOf(DATA, 1000));
		String key = "downloadfile_request_7";
		request(key, base + "/b.bin", "b.bin");
		Engine.set(key, "downloading", 1);
		Engine.set(key, "size", DATA.length);
		// id 7 picks out the downloadfile_request_7 settings written above.
		Engine.set("downloadFile", "id", 7);
		new DownloadFile().downloadFile();
		// Code 1001 is the answer this test expects after the resumed download.
		assertEquals(1001, Host.await(DownloadFile.CALLBACK, 10000).get(key, "code"));
		// The last progress report must reach the full size, counting the 1000 bytes that were
		// already on disk.
		assertEquals(DATA.length, Engine.last(DownloadFile.DOWNLOADINGCALLBACK).get(key, "point"));
		// The resume asks for everything from byte 1000 onward with an open-ended Range.
		assertTrue(asked.contains("/b.bin bytes=1000-"));
		assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "b.bin").toPath()));

		// a server that ignores the range sends the whole file: it is written from the start
		Files.write(new File(dir, "w.bin").toPath(), Arrays.copyOf(DATA, 1000));
		request("downloadfile_request_9", base + "/whole/w.bin", "w.bin");
		Engine.set("downloadfile_request_9", "size", DATA.length);
		Engine.set("downloadFile", "id", 9);
		new DownloadFile().downloadFile();
		assertEquals(1001, await(DownloadFile.CALLBACK, 2).get(1).get("downloadfile_request_9", "code"));
		assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "w.bin").toPath()));

		// An ftp: URL is rejected as an argument error, which getResult reports right after
		// downloadFile returns.
		request("downloadfile_request_8", "ftp://127.0.0.1/c.bin", "c.bin");
		Engine.set("downloadFile", "id", 8);
		DownloadFile bad = new DownloadFile();
		bad.downloadFile();
		assertEquals(DownloadFile.RESPONSE_CODE_ARG_ERROR, bad.getResult());
		Engine.set("downloadfile_request_8", "url", base + "/c.bin");
		// With a usable URL, an empty timeout alone is still an argument error.
		Engine.set("downloadfile_request_8", "timeout", "");
		bad = new DownloadFile();
		bad.downloadFile();
		assertEquals(DownloadFile.RESPONSE_CODE_ARG_ERROR, bad.getResult());
	}

	/**
	 * Writes the url, name, folder and a 5000 timeout under a request key, where the download
	 * classes read them.
	 */
	private void request(String key, String url, String name) {
		Engine.set(key, "url", url);
		Engine.set(key, "name", name);
		Engine.set(key, "folder", dir.getPath());
		Engine.set(key, "timeout", "5000");
	}

	@Test
	public void httpDownloadImage() throws Exception {
		Host.start();
		String event = "event_http_download_png_response";
		// "http:" has no host, and the image download answers Lua with success 0.
		Engine.set("httpDownloadImage", "url", "http:");
		LuaEvent.httpDownloadImage();
		assertEquals(0, await(event, 1).get(0).get("httpDownloadImage", "success"));

		String url = base + "/pic.png";
		Engine.set("httpDownloadImage", "url", url);
		LuaEvent.httpDownloadImage();
		Engine.Call c = await(event, 2).get(1);
		assertEquals(1, c.get("httpDownloadImage", "success"));
		// The answer's path is the MD5 of the URL, and the file is saved as that name plus ".png"
		// in the activity's image path.
		assertEquals(Md5.hash(url), c.get("httpDownloadImage", "path"));
		String images = com.lanveria.made.AppActivity.mActivity.getImagePath();
		assertTrue(new File(images, Md5.hash(url) + ".png").length() > 0);
	}

	@Test
	public void httpGetUpdateAndCancel() throws Exception {
		Host.start();
		String key = "httpgetupdate_request_3";
		request(key, base + "/u.apk", "u.apk");
		Engine.set("HttpGetUpdate", "id", 3);
		LuaEvent.HttpGetUpdate();
		// Update requests use the same key-by-id scheme as downloadFile: id 3 selects
		// httpgetupdate_request_3.
		assertEquals(1001, await(RefactorAppHttpGetUpdate.CALLBACK, 1).get(0).get(key, "code"));
		Engine.Call p = Engine.last(RefactorAppHttpGetUpdate.UPDATINGCALLBACK);
		// Both the progress point and the size of the last progress report equal the 300000-byte
		// body.
		assertEquals(DATA.length, p.get(key, "point"));
		assertEquals(DATA.length, p.get(key, "size"));
		assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "u.apk").toPath()));

		key = "httpgetupdate_request_4";
		request(key, base + "/slow.apk", "slow.apk");
		Engine.set("HttpGetUpdate", "id", 4);
		LuaEvent.HttpGetUpdate();
		// Waits until the server has sent the first 100000 bytes of slow.apk, so the cancel lands
		// in the middle of the transfer.
		assertTrue(started.await(10, TimeUnit.SECONDS));
		Engine.set("CancelUpdate", "id", 4);
		LuaEvent.CancelUpdate();
		// Only after the cancel is the server allowed to finish, so the cancel can't race the end
		// of the body.
		release.countDown();
		Engine.Call c = await(RefactorAppHttpGetUpdate.CALLBACK, 2).get(1);
		assertEquals(RefactorAppHttpGetUpdate.RESPONSE_CODE_CANCELED, c.get(key, "code"));
		// A cancelled update leaves no partial file behind.
		assertFalse(new File(dir, "slow.apk").exists());
	}
}
