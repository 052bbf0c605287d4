/*
 * Downloads one URL into saveDir as parallel byte ranges. syncDownload first sends a plain GET
 * only to read the file length, then preallocates the target file to that length. It splits the
 * file into threadCount blocks and starts one DownloadThread for each non-empty block, and each
 * thread calls downloadPart to write its range at its own offset. After all threads are joined,
 * the first recorded error in thread order is thrown, and only then is the listener given the file
 * path. When the length is unknown, the whole body is fetched in one request on the calling
 * thread.
 */
package com.lanveria.entity.downloader.file;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 多线程文件下载器：按HTTP Range把文件分成threadCount段同时下载到saveDir下，
 * 文件名取url路径的最后一段。syncDownload阻塞到全部下载完成。
 */
public class FileDownloader {

	private static final int TIMEOUT = 15 * 1000;

	private String downloadUrl;
	private File saveDir;
	private int threadCount;
	private DownloadFinishListener finishListener;

	public FileDownloader(Context context, String downloadUrl, File saveDir,
			int threadCount) {
		this.downloadUrl = downloadUrl;
		this.saveDir = saveDir;
		this.threadCount = threadCount;
	}

	public void setDownloadFinishListener(DownloadFinishListener listener) {
		this.finishListener = listener;
	}

	/**
	 * 同步下载，完成后回调onDownloadFinished(文件路径)
	 * 
	 * @throws Exception
	 *             url无效、服务器未返回200/206、某段数据不完整或读写失败
	 */
	public void syncDownload() throws Exception {
		URL url = new URL(downloadUrl);
		String path = url.getPath();
		// The name is the text after the last slash of the path, without the query; e.g.
		// /a/b/game.zip?v=2 gives game.zip, while /a/b/ gives an empty name and an exception.
		String fileName = path.substring(path.lastIndexOf('/') + 1);
		if (fileName.length() == 0) {
			throw new IOException("no file name in url: " + downloadUrl);
		}

		// 先取文件长度
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("GET");
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK) {
			conn.disconnect();
			throw new IOException("http " + code + ": " + downloadUrl);
		}
		// getContentLength returns -1 when the server sends no length, and also when the length
		// exceeds Integer.MAX_VALUE.
		final long fileSize = conn.getContentLength();
		conn.disconnect();

		if (!saveDir.exists()) {
			saveDir.mkdirs();
		}
		final File saveFile = new File(saveDir, fileName);
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		// Preallocating lets each thread seek to its own offset in a file that already has its
		// final size; a length of 0 also truncates an older file with the same name.
		raf.setLength(fileSize > 0 ? fileSize : 0);
		raf.close();

		if (fileSize <= 0) {
			// 长度未知，不能分段，整个文件一次下载
			downloadPart(url, saveFile, 0, -1);
		} else {
			// Ceiling division makes the blocks cover every byte, and threadCount must be at least
			// 1; e.g. 10 bytes and 3 threads give a block of 4 and the ranges 0-3, 4-7 and 8-9.
			long block = (fileSize + threadCount - 1) / threadCount;
			DownloadThread[] threads = new DownloadThread[threadCount];
			for (int i = 0; i < threadCount; i++) {
				long start = i * block;
				long end = Math.min(fileSize, start + block) - 1;
				// A block is empty when there are more threads than bytes; e.g. 2 bytes and 4
				// threads give a block of 1, the ranges 0-0 and 1-1, and for i 2 and 3 an end of 1
				// that is below start, so those slots stay null.
				if (start <= end) {
					threads[i] = new DownloadThread(url, saveFile, start, end);
					threads[i].start();
				}
			}
			for (DownloadThread t : threads) {
				if (t != null) {
					// Every thread is joined before any error is checked, so no thread is still
					// writing when the method throws.
					t.join();
				}
			}
			for (DownloadThread t : threads) {
				if (t != null && t.error != null) {
					throw t.error;
				}
			}
		}

		if (finishListener != null) {
			finishListener.onDownloadFinished(saveFile.getAbsolutePath());
		}
	}

	/**
	 * 下载[start, end]一段写入文件的相应位置；end为-1时不带Range下载到流结束
	 */
	private static void downloadPart(URL url, File saveFile, long start, long end)
			throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.setRequestMethod("GET");
		if (end >= 0) {
			conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
		}
		int code = conn.getResponseCode();
		// A ranged request must get 206. A server that ignores Range and answers 200 with the
		// whole body is treated as an error, rather than having that body written at the range's
		// offset.
		int expected = end >= 0 ? HttpURLConnection.HTTP_PARTIAL : HttpURLConnection.HTTP_OK;
		if (code != expected) {
			conn.disconnect();
			throw new IOException("http " + code + " for bytes " + start + "-" + end);
		}
		InputStream is = conn.getInputStream();
		RandomAccessFile raf = new RandomAccessFile(saveFile, "rw");
		try {
			// Each call opens its own RandomAccessFile, so the threads never share a file pointer.
			raf.seek(start);
			byte[] buf = new byte[8 * 1024];
			long pos = start;
			int len;
			while ((len = is.read(buf)) != -1) {
				raf.write(buf, 0, len);
				pos += len;
			}
			// pos - start is the number of bytes received; e.g. range 4-7 must end with pos 8,
			// which is 4 bytes.
			if (end >= 0 && pos != end + 1) {
				throw new IOException("incomplete bytes " + start + "-" + end + ": got " + (pos - start));
			}
		} finally {
			// These close even when the length check throws.
			raf.close();
			is.close();
			conn.disconnect();
		}
	}

	private static class DownloadThread extends Thread {
		private final URL url;
		private final File saveFile;
		private final long start;
		private final long end;
		/**
		 * Written by the worker thread and read by syncDownload only after join, which makes the
		 * write visible.
		 */
		private IOException error;

		DownloadThread(URL url, File saveFile, long start, long end) {
			this.url = url;
			this.saveFile = saveFile;
			this.start = start;
			this.end = end;
		}

		@Override
		public void run() {
			try {
				downloadPart(url, saveFile, start, end);
			} catch (IOException e) {
				// The error is kept so that syncDownload can rethrow it after the join.
				error = e;
			}
		}
	}
}
