/*
 * Stand-in for the HTTPS connection a Graph request runs on (the SDK uses the platform's
 * HttpURLConnection): the local service (LocalServer) has answered it already, so it opens no
 * socket and nothing leaves this machine; it gives the status and body as HttpURLConnection does.
 */
package com.facebook;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

final class GraphConnection extends HttpURLConnection {
	private final byte[] body;

	GraphConnection(URL url, String method, int responseCode, String body) {
		super(url);
		this.method = method;
		this.responseCode = responseCode;
		this.body = body.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void connect() {
		connected = true;
	}

	@Override
	public void disconnect() {
		connected = false;
	}

	@Override
	public boolean usingProxy() {
		return false;
	}

	@Override
	public int getResponseCode() {
		connect();
		return responseCode;
	}

	/** The body of a success; from 400 on it is only on the error stream, as in HTTP. */
	@Override
	public InputStream getInputStream() throws IOException {
		connect();
		if (responseCode >= 400) {
			throw new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
		}
		return new ByteArrayInputStream(body);
	}

	@Override
	public InputStream getErrorStream() {
		return responseCode >= 400 ? new ByteArrayInputStream(body) : null;
	}
}
