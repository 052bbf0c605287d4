/*
 * Runs a three-step flow for Lua: doPickPhotoFromGallery stores Lua's parameters and opens the
 * gallery, cropPhoto opens the crop screen, and onCropped saves the cropped bitmap and uploads it.
 * The steps are tied by mData, written by the first and read by the last, so a crop that starts
 * without an earlier doPickPhotoFromGallery has no URL and ends in failure. Each step that stops
 * early, and the upload itself, ends in one event on the Lua thread carrying either JSON text or
 * null.
 */
package com.lanveria.entity.images;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.RequestResult;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.entity.file.FileUpload;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 从相册(或相机)取图, 经系统剪切后保存到图片目录, 再以multipart上传(FileUpload)到Lua给出的地址, 结果以事件mEvent回给Lua。
 * 请求码与Game.onActivityResult一致: 1001 相册, 1003 剪切; 相机(1002)之后剪切的是CAMERA_PHOTO。
 */
public class SaveImage {
	private static final String TAG = "SaveImage";
	private static final int PHOTO_PICKED_WITH_DATA = 1001; // 从相册中挑选图像
	private static final int PHOTO_CROPPED = 1003; // 调用系统图像剪切
	/** 相机拍的照片所在的文件(在图片目录里) */
	private static final String CAMERA_PHOTO = "camera_photo.jpg";
	/** 剪切后图像的边长 */
	private static final int CROP_SIZE = 200;
	/** 上传时图像在表单里的字段名 */
	private static final String UPLOAD_FIELD = "upload";
	/**
	 * Connect and read timeout for the upload, in milliseconds.
	 */
	private static final int UPLOAD_TIMEOUT = 20000;

	private AppActivity mActivity;
	private String mEvent;
	/** Lua的参数, 如 {"url":"上传地址"} */
	private String mData;

	public SaveImage(AppActivity activity, String event) {
		mActivity = activity;
		mEvent = event;
	}

	/**
	 * 打开相册选图, 结果回到 onActivityResult(1001)
	 */
	public void doPickPhotoFromGallery(String data) {
		// Stored before the picker opens so onCropped can find the upload URL once the crop result
		// comes back.
		mData = data;
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			// The picked image comes back later through the activity's onActivityResult with this
			// request code; a launch failure is reported to Lua at once instead.
			mActivity.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
		} catch (Exception e) {
			e.printStackTrace();
			sendResult(null);
		}
	}

	/**
	 * 打开系统剪切, 结果回到 onActivityResult(1003)。uri为null时剪切相机拍的照片。
	 */
	public void cropPhoto(Uri uri) {
		if (uri == null) {
			// A null uri means the source is camera_photo.jpg in the image folder, where the
			// camera shot is expected.
			uri = Uri.fromFile(new File(mActivity.getImagePath(), CAMERA_PHOTO));
		}
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// These extras ask for a square 200 by 200 crop handed back in the result intent as a
		// Bitmap under the extra data, which is where onCropped reads it.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", CROP_SIZE);
		intent.putExtra("outputY", CROP_SIZE);
		intent.putExtra("return-data", true);
		try {
			mActivity.startActivityForResult(intent, PHOTO_CROPPED);
		} catch (Exception e) {
			// 没有剪切程序时Lua得到失败
			e.printStackTrace();
			sendResult(null);
		}
	}

	/**
	 * 剪切结果: 图像(extra "data")保存为 <毫秒>.png, 在后台线程上传到参数的url,
	 * 成功时Lua得到 {"name": 文件名, "result": 服务器的回答}, 否则得到失败。
	 */
	public void onCropped(Intent data) {
		// With no intent or no data extra, bmp is null and Lua gets the failure result below.
		Bitmap bmp = data == null ? null : (Bitmap) data
				.getParcelableExtra("data");
		final String url;
		try {
			// A null mData, text that is not JSON, or a missing url key all throw here and end in
			// failure.
			url = new JSONObject(mData).getString("url");
		} catch (Exception e) {
			Log.e(TAG, "bad upload parameters: " + mData);
			sendResult(null);
			return;
		}
		// The current time in milliseconds names the file, so a time of 123456 gives 123456.png,
		// and crops in different milliseconds get different files.
		final String imageName = String.valueOf(System.currentTimeMillis());
		final File file = new File(mActivity.getImagePath(), imageName
				+ ".png");
		// The upload below reads the path built above, so it relies on the bitmap having been
		// saved under that name in the same folder.
		if (bmp == null
				|| !SDTools.saveBitmap(mActivity, mActivity.getImagePath(),
						imageName, bmp)) {
			sendResult(null);
			return;
		}
		// onThreadRun does the blocking upload and leaves answer null unless the server replied
		// with 200; onAfterUIRun turns answer into the event.
		ThreadTask.start(mActivity, null, false, new OnThreadTask() {
			String answer = null;

			@Override
			public void onUIBackPressed() {
			}

			@Override
			public void onThreadRun() {
				// The time field is whole seconds: 1234567 ms gives 1234.
				RequestResult result = new FileUpload().upload(url, file.getPath(),
						file.getName(), UPLOAD_TIMEOUT,
						String.valueOf(System.currentTimeMillis() / 1000), UPLOAD_FIELD,
						"image/png");
				if (result.code == RequestResult.REQUEST_SUCCESS) {
					answer = result.retStr;
				}
			}

			@Override
			public void onAfterUIRun() {
				if (answer == null) {
					sendResult(null);
				} else {
					TreeMap<String, Object> map = new TreeMap<String, Object>();
					map.put("name", file.getName());
					map.put("result", answer);
					// The server's reply goes in as a string under result, next to the saved
					// file's name.
					sendResult(new JsonUtil(map).toString());
				}
			}
		});
	}

	private void sendResult(final String json) {
		// Every result is raised on the Lua thread whatever thread found it; null tells Lua the
		// step failed.
		mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				HandMachine.luaCallEvent(mEvent, json);
			}
		});
	}
}
