/*
 * Sends one file to a URL as a multipart/form-data POST with two parts, a text field named time
 * and then the file, and reports the outcome as a RequestResult. The body's full length is worked
 * out before connecting, so the file is streamed in fixed-length mode without being buffered. The
 * reply body is read only when the status is 200; every other path leaves retStr unset.
 */
package com.lanveria.entity.file;

import com.lanveria.entity.common.RequestResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 以 multipart/form-data 把一个文件POST到服务器，同一阻塞调用中返回结果。
 */
public class FileUpload {
	/**
	 * Each part opens with two dashes and this boundary, and the body closes with two dashes, the
	 * boundary and two more dashes, so the boundary must not appear inside the file's bytes.
	 */
	private static final String BOUNDARY = "----LanveriaFormBoundary7MA4YWxkTrZu0gW";
	private static final String LINE_END = "\r\n";
	private static final String kTimeField = "time";

	/**
	 * 上传文件，在调用线程中阻塞到服务器应答。
	 * 
	 * @param url
	 *            上传地址
	 * @param filePath
	 *            本地文件路径
	 * @param fileName
	 *            表单中文件的名字
	 * @param timeout
	 *            连接和读取超时，毫秒
	 * @param time
	 *            作为表单字段 time 一并提交
	 * @param fileKey
	 *            文件在表单中的字段名
	 * @param mimeType
	 *            文件的 Content-Type
	 * @return code为REQUEST_SUCCESS（HTTP 200，retStr为服务器应答）、REQUEST_TIMEOUT（超时）或
	 *         REQUEST_RESULT_ERROR（其他失败，retStr为空）
	 */
	public RequestResult upload(String url, String filePath, String fileName,
			int timeout, String time, String fileKey, String mimeType) {
		RequestResult result = new RequestResult();
		HttpURLConnection conn = null;
		try {
			File file = new File(filePath);
			// Both part headers are built and encoded before connecting so their byte count is
			// known for the length below.
			byte[] head = ("--" + BOUNDARY + LINE_END
					+ "Content-Disposition: form-data; name=\"" + kTimeField + "\"" + LINE_END
					+ LINE_END + time + LINE_END
					+ "--" + BOUNDARY + LINE_END
					+ "Content-Disposition: form-data; name=\"" + fileKey
					+ "\"; filename=\"" + fileName + "\"" + LINE_END
					+ "Content-Type: " + mimeType + LINE_END + LINE_END).getBytes("UTF-8");
			// The tail is 47 bytes: line end 2, dashes 2, boundary 39, dashes 2, line end 2.
			byte[] tail = (LINE_END + "--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// The declared length must match the bytes written exactly; with a 200-byte head, a
			// 1000-byte file and the 47-byte tail, 1247 is declared, and a mismatch makes the
			// write or close fail with an IOException.
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);

			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(file);
			try {
				// The order is fixed: head, then the file's bytes in 8 KB chunks, then the tail.
				out.write(head);
				byte[] buffer = new byte[8 * 1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.write(tail);
				out.flush();
			} finally {
				// Both streams are closed even when a write fails; the exception then goes on to
				// the catches below.
				in.close();
				out.close();
			}

			// This waits for the server's status line, bounded by the read timeout.
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				result.code = RequestResult.REQUEST_SUCCESS;
				// readAll closes the reply stream after reading it as UTF-8.
				result.retStr = FileUtil.readAll(conn.getInputStream());
			} else {
				result.code = RequestResult.REQUEST_RESULT_ERROR;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			result.code = RequestResult.REQUEST_TIMEOUT;
		} catch (IOException e) {
			e.printStackTrace();
			result.code = RequestResult.REQUEST_RESULT_ERROR;
		} finally {
			// Runs on every path once the connection object exists, including after a failure.
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}
}
