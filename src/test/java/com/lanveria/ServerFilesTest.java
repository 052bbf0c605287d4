/*
 * Drives the game's network jobs end to end against a local HttpServer started fresh for each
 * test, with Lua calls played through Engine and the results read back from the calls the game
 * makes into Lua. The server picks its reply by path and method. For a POST it keeps the query,
 * content type and body in fields that the test reads once the matching callback has arrived. The
 * call helper counts an event's calls before acting, then pumps Host.idle until the count grows.
 * Beside the HTTP jobs, the tests cover the dump file the crash handler writes and the file-exists
 * check.
 */
package com.lanveria;

import static org.junit.Assert.*;

import android.os.Environment;

import com.lanveria.application.Game;
import com.lanveria.host.Engine;
import com.lanveria.host.Host;
import com.lanveria.made.LuaEvent;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs that talk to a server on 127.0.0.1: it serves *.xml, answers POSTs with "got:" and the body size, else "pong". */
@RunWith(RobolectricTestRunner.class)
public class ServerFilesTest {
	/**
	 * Two medals; the second has no mdlimit1, and its mddesc holds an escaped quote, a backslash
	 * and a newline character reference, which the achievement test expects decoded.
	 */
	static final String MEDALS = "<medals><medal mdid=\"1\" mdsid=\"10\" mdtype=\"2\" mdcount=\"5\" mdlimit1=\"a\" mdlevel=\"3\""
			+ " mdname=\"Gold\" mdquality=\"4\" mddesc=\"first\"/><medal mdid=\"2\" mdsid=\"20\" mdtype=\"1\" mdcount=\"9\""
			+ " mdlevel=\"6\" mdname=\"Ace\" mdquality=\"7\" mddesc=\"a &quot;b\\&#10;\"/></medals>";
	/**
	 * Returned for any .xml path that does not end in medal.xml.
	 */
	static final String SYS = "<cfg><ver>3</ver><name>tr</name></cfg>";
	HttpServer server;
	/**
	 * dead is a URL on a port that was free a moment ago and has been closed again, so nothing
	 * should be listening there.
	 */
	String base, dead;
	/**
	 * Set by the server thread on each POST and read by the test after the upload's callback has
	 * come back.
	 */
	String query, type;
	byte[] body;
	Game game;

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system pick a free port; base is built from it after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// The choice looks only at the path, so a query such as ?v=2 after sys.xml still gets
			// SYS.
			byte[] answer = (path.endsWith("medal.xml") ? MEDALS : path.endsWith(".xml") ? SYS : "pong").getBytes("UTF-8");
			// A POST replaces that reply with "got:" and the body length, so a 7-byte body is
			// answered with "got:7".
			if (ex.getRequestMethod().equals("POST")) {
				query = ex.getRequestURI().getRawQuery();
				type = ex.getRequestHeaders().getFirst("Content-Type");
				body = ex.getRequestBody().readAllBytes();
				answer = ("got:" + body.length).getBytes("UTF-8");
			}
			// The exact length is sent first, so the client gets a fixed-length body rather than a
			// chunked one.
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Binding port 0 and closing at once yields a port with no listener, used as the
		// unreachable address in the ping and URL-choice tests.
		ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		dead = "http://127.0.0.1:" + s.getLocalPort() + "/";
		s.close();
		// Each test gets a newly started Game, whose paths say where files are put and read.
		game = Host.start();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	/** Plays Lua's call and waits for the next call_lua of the event. */
	static Engine.Call call(String event, String method, String param) throws Exception {
		// Counting first means an earlier call of the same event is not taken as the answer.
		int n = count(event);
		// A null method only waits, for jobs started another way, such as LuaEvent.HttpPost.
		if (method != null) {
			Engine.lua(method, param);
		}
		// Polls every 20 ms for up to ten seconds, running Host.idle so work posted to the game
		// gets done; on timeout the assertion fails with the event name.
		long end = System.currentTimeMillis() + 10000;
		while (count(event) == n && System.currentTimeMillis() < end) {
			Host.idle();
			Thread.sleep(20);
		}
		assertTrue("no " + event, count(event) > n);
		return Engine.last(event);
	}

	static int count(String event) {
		int n = 0;
		for (Engine.Call c : Engine.calls()) {
			n += c.event.equals(event) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void getAchievementXml() throws Exception {
		Engine.Call c = call("getAchievementXml", "getAchievementXml", "{\"url\":\"" + base + "/medal.xml\"}");
		// The medal array sits under content, then medals, with one object per element.
		JSONArray medals = new JSONObject(c.result()).getJSONObject("content").getJSONObject("medals").getJSONArray("medal");
		assertEquals(2, medals.length());
		// Numeric attributes become numbers, but mdcount stays the string "5"; the check is on the
		// raw text, so key order matters too.
		assertTrue(c.result(), c.result().contains("{\"mdid\":1,\"mdsid\":10,\"mdtype\":2,\"mdcount\":\"5\",\"mdlimit1\":\"a\","
				+ "\"mdlevel\":3,\"mdname\":\"Gold\",\"mdquality\":4,\"mddesc\":\"first\"}"));
		assertEquals("Ace", medals.getJSONObject(1).getString("mdname"));
		assertEquals(7, medals.getJSONObject(1).getInt("mdquality"));
		assertEquals("a \"b\\\n", medals.getJSONObject(1).getString("mddesc"));
		// An attribute missing from the element comes back as an empty string.
		assertEquals("", medals.getJSONObject(1).getString("mdlimit1"));
	}

	@Test
	public void systemXml() throws Exception {
		JSONObject r = new JSONObject(call("systemXml", "systemXml", "{\"url\":\"" + base + "/cfg/sys.xml?v=2\"}").result());
		// The saved name is the URL's last segment together with its query, so the file is called
		// sys.xml?v=2.
		File saved = new File(game.getXmlPath(), "sys.xml?v=2");
		assertEquals(SYS, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		StringBuilder md5 = new StringBuilder();
		// md5 is expected as lowercase hex of the served bytes, two digits per byte.
		for (byte b : MessageDigest.getInstance("MD5").digest(SYS.getBytes("UTF-8"))) {
			md5.append(String.format("%02x", b));
		}
		assertEquals(md5.toString(), r.getString("md5"));
		// json_data is a string holding the XML turned into JSON; ver comes back as the number 3.
		JSONObject cfg = new JSONObject(r.getString("json_data")).getJSONObject("cfg");
		assertEquals(3, cfg.getInt("ver"));
		assertEquals("tr", cfg.getString("name"));
	}

	@Test
	public void pingAndChooseBestUrl() throws Exception {
		assertEquals("{\"result\":1}", call("canPingDnsSuccess", "canPingDnsSuccess", "{\"url\":\"" + base + "/\"}").result());
		assertEquals("{\"result\":0}", call("canPingDnsSuccess", "canPingDnsSuccess", "{\"url\":\"" + dead + "\"}").result());
		// With the dead URL first and a live one second, the live one is chosen.
		Engine.Call c = call("chooseBestUrl", "chooseBestUrl", "[\"" + dead + "\",\"" + base + "/a\"]");
		assertEquals(base + "/a", new JSONObject(c.result()).getString("url"));
		c = call("chooseBestUrl", "chooseBestUrl", "[\"" + dead + "\"]");
		// When no URL answers, no url is sent and the call result is 1.
		assertEquals(1, c.callResult());
	}

	@Test
	public void uploadFeedbackImage() throws Exception {
		File pic = new File(game.getImagePath(), "fb.png");
		Files.write(pic.toPath(), "PNGDATA-123".getBytes("UTF-8"));
		JSONObject p = new JSONObject().put("url", base + "/up?mid=5").put("path", pic.getPath()).put("content", "too slow & ü");
		Engine.Call c = call("uploadFeedbackImage", "uploadFeedbackImage", p.toString());
		// The content field is added to the URL's own query in form encoding: a space becomes +, &
		// becomes %26, and ü becomes its UTF-8 bytes %C3%BC.
		assertEquals("mid=5&content=too+slow+%26+%C3%BC", query);
		String sent = new String(body, "UTF-8");
		assertTrue(type, type.startsWith("multipart/form-data; boundary="));
		// The file goes as a multipart part named image, with its own file name and the type
		// image/png.
		assertTrue(sent, sent.contains("name=\"image\"; filename=\"fb.png\"\r\nContent-Type: image/png\r\n\r\nPNGDATA-123\r\n"));
		assertEquals("got:" + body.length, c.result());
	}

	@Test
	public void uploadCrashDump() throws Exception {
		File a = new File(game.getCacheDir(), "a.dmp"), b = new File(game.getCacheDir(), "b.dmp");
		Files.write(a.toPath(), "first".getBytes());
		Files.write(b.toPath(), "second dump".getBytes());
		// filePath lists two dumps separated by a comma; the other fields become form parts, and
		// fileKey names the file part.
		JSONObject p = new JSONObject().put("url", base + "/dump").put("filePath", a + "," + b).put("timeout", 5000)
				.put("time", 123).put("fileKey", "dumpfile").put("mimeType", "application/zip");
		call("NativeEvent.dumpFileUploadCallBack", "uploadCrashDump", p.toString());
		Host.idle();
		// After the upload the game sets delete_dump to 0 and removes the zip it built.
		assertEquals(0, Engine.get("sys", "delete_dump"));
		assertFalse(new File(game.getCacheDir(), "b.zip").exists());
		// ISO-8859-1 maps each byte to one char, so indexOf("PK") below is also the byte offset
		// where the zip data starts.
		String sent = new String(body, StandardCharsets.ISO_8859_1);
		assertTrue(sent, sent.contains("name=\"time\"\r\n\r\n123\r\n"));
		assertTrue(sent, sent.contains("name=\"dumpfile\"; filename=\"b.zip\"\r\nContent-Type: application/zip\r\n\r\n"));
		// The archive holds only b.dmp, as a single entry.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body, sent.indexOf("PK"), body.length));
		assertEquals("b.dmp", zip.getNextEntry().getName());
		assertEquals("second dump", new String(zip.readAllBytes()));
		assertNull(zip.getNextEntry());

		// Even unreadable parameters end in the upload callback, which makes two callbacks in all.
		Engine.lua("uploadCrashDump", "{bad");
		Host.idle();
		assertEquals(2, count("NativeEvent.dumpFileUploadCallBack"));
	}

	@Test
	public void httpPost() throws Exception {
		// The HttpPost job reads its id from the HttpPost table and its request from
		// httppost_request_<id>, so both are set before the call.
		Engine.set("HttpPost", "id", 7);
		Engine.set("httppost_request_7", "url", base + "/post");
		Engine.set("httppost_request_7", "data", "a=1&b=2");
		Engine.set("httppost_request_7", "timeout", "5000");
		LuaEvent.HttpPost();
		// No Lua call is played here; the job started by LuaEvent.HttpPost is only awaited.
		Engine.Call c = call("event_httpPost_response", null, null);
		assertEquals("a=1&b=2", new String(body, "UTF-8"));
		assertEquals(7, c.get("httpPost_response", "id"));
		// The reply lands in the request table as code 1001 and ret, which holds the server's
		// answer to the 7-byte body.
		assertEquals(1001, c.get("httppost_request_7", "code"));
		assertEquals("got:7", c.get("httppost_request_7", "ret"));
	}

	@Test
	public void runInDebugVersion() throws Exception {
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> handed = new ArrayList<Throwable>();
		// The test's handler replaces the default one so the thrown error is caught here; the
		// handler that was in place before is restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
		try {
			LuaEvent.RunInDebugVersion();
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom 42");
			}, "worker");
			t.start();
			t.join();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		// The error still reaches the handler that was the default before RunInDebugVersion ran.
		assertEquals("boom 42", handed.get(0).getMessage());
		// The dump is written to a hidden folder, named after the package, under external storage.
		File[] dumps = new File(Environment.getExternalStorageDirectory(), "." + game.getPackageName() + "/dump").listFiles();
		assertEquals(1, dumps.length);
		String dump = new String(Files.readAllBytes(dumps[0].toPath()), "UTF-8");
		assertTrue(dump, dump.contains("thread: worker") && dump.contains("java.lang.IllegalStateException: boom 42\n\tat "));
	}

	@Test
	public void fileExist() throws Exception {
		Files.write(new File(game.getFilesDir(), "x.txt").toPath(), "x".getBytes());
		// A bare name is found in the files dir where it was written; the Lua answer is already in
		// place without Host.idle.
		Engine.lua("fileExist", "{\"fileExist\":\"x.txt\"}");
		assertEquals(1, Engine.get("fileExist", "fileExist_result"));
		Engine.lua("fileExist", "{\"fileExist\":\"/nope.txt\"}");
		assertEquals(0, Engine.get("fileExist", "fileExist_result"));
	}
}
