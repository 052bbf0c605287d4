/*
 * Downloads the image whose URL is read from the "httpDownloadImage" dictionary, saves it in the
 * app's image directory named by the MD5 hash of the URL, and reports success, URL and name back
 * to Lua. Loading and saving run in ThreadTask's background callback and the report runs in its
 * after-UI callback. Short URLs and rejected tasks report failure at once.
 */
package com.lanveria.entity.images;

import android.graphics.Bitmap;

import com.lanveria.application.Game;
import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.SDTools;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.encry.Md5;
import com.lanveria.entity.php.PHPPost;
import com.lanveria.made.AppActivity;

import java.util.concurrent.RejectedExecutionException;

public class DownLoadImage {
	private String imageUrl;
	private final String LUAMETHOD = "event_http_download_png_response"; // 下载图片后回调方法常量
	private String imageName = "";
	private boolean saveSuccess = false; // 图片保存状态

	public DownLoadImage() {
		imageUrl = "";
	}

	/**
	 * 去下载图片并保存到本应用名字规则为图片的Hash为名字
	 */
	public void doDownLoadPic() {
		try {
			imageUrl = Game.dict_get_string("httpDownloadImage", "url");
			imageName = Md5.hash(imageUrl);
			// URLs of five characters or fewer are treated as invalid and never fetched.
			if (imageUrl.length() > 5) {
				ThreadTask.start(AppActivity.mActivity, null, false, new OnThreadTask() {
					// This field shadows the outer saveSuccess. It is set on the worker thread and
					// read in onAfterUIRun.
					boolean saveSuccess = false; 
					@Override
					public void onUIBackPressed() { // 什么也不做
					}
					@Override
					public void onThreadRun() { // 网络线程
						Bitmap mb = PHPPost.loadPic(imageUrl);
						if (mb != null) {
							saveSuccess = SDTools.saveBitmap(
									AppActivity.mActivity,
									AppActivity.mActivity.getImagePath(),
									imageName, mb);
							// The bitmap is recycled once saved, since only the file is used
							// afterward.
							mb.recycle();
						}

					}

					@Override
					public void onAfterUIRun() {
						sendImageName(saveSuccess);
					}
				});
			} else {
				saveSuccess = false;
				sendImageName(saveSuccess);
			}
		} catch (RejectedExecutionException e) {
			saveSuccess = false;
			sendImageName(saveSuccess);
		}
	}

	/**
	 * 给lua发送图片下载结果，保存成功时附带图片在本应用的路径名称
	 * 
	 * @param saveSuccess
	 *            图片是否保存成功
	 */
	public void sendImageName(final boolean saveSuccess) {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			public void run() {
				// The "path" key is written only on success. Both branches send the URL.
				if (saveSuccess) {
					Game.dict_set_int("httpDownloadImage", "success", 1);
					Game.dict_set_string("httpDownloadImage", "url", imageUrl);
					Game.dict_set_string("httpDownloadImage", "path", imageName);
					Game.call_lua(LUAMETHOD);
				} else {
					Game.dict_set_int("httpDownloadImage", "success", 0);
					Game.dict_set_string("httpDownloadImage", "url", imageUrl);
					Game.call_lua(LUAMETHOD);
				}
			}
		});
	}

}
