/*
 * Runs FileUpload in the background with a thirty-second timeout and a content type guessed from
 * the file name, then raises a Lua event with the reply text or null.
 */
package com.lanveria.entity.images;

import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.RequestResult;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.entity.file.FileUpload;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.net.URLConnection;

/**
 * 上传反馈图片：在工作线程中把图片POST到服务器，服务器的应答以uploadFeedbackImage事件交给Lua，
 * 失败时Lua收到该事件的错误结果。
 */
public class UploadFeedbackImage {
	private static final int kTimeout = 30 * 1000;
	// 图片在表单中的字段名
	private static final String kFileKey = "image";

	/**
	 * @param url
	 *            上传地址（已带上content参数）
	 * @param path
	 *            图片文件的路径
	 */
	public void upload(final String url, final String path) {
		ThreadTask.start(null, null, false, new OnThreadTask() {
			// Written in onThreadRun and read in onAfterUIRun.
			private RequestResult result;

			@Override
			public void onUIBackPressed() {
			}

			@Override
			public void onThreadRun() {
				// The type comes from the name's extension, so a.png gives image/png; a name with
				// no known extension falls back to the generic binary type.
				String mimeType = URLConnection.guessContentTypeFromName(path);
				if (mimeType == null) {
					mimeType = "application/octet-stream";
				}
				FileUpload fileUpload = new FileUpload();
				// The form's file name is the last element of the path, and the time field is
				// whole seconds since the epoch.
				result = fileUpload.upload(url, path, new File(path).getName(),
						kTimeout, String.valueOf(System.currentTimeMillis() / 1000),
						kFileKey, mimeType);
			}

			@Override
			public void onAfterUIRun() {
				// Only REQUEST_SUCCESS carries reply text; a timeout or an error becomes null.
				final String answer = result.code == RequestResult.REQUEST_SUCCESS ? result.retStr
						: null;
				AppActivity.mActivity.runOnLuaThread(new Runnable() {
					@Override
					public void run() {
						HandMachine.luaCallEvent(HandMachine.kUploadFeedbackImage, answer);
					}
				});
			}
		});
	}
}
