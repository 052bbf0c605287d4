/*
 * Two static helpers: one fills a new Bitmap from a rectangle of the game view through PixelCopy
 * and a latch, the other makes sure the folder exists and hands a Bitmap to BitmapUtil to be
 * written as PNG.
 */
package com.lanveria.entity.images;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

import com.lanveria.entity.common.utils.BitmapUtil;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * 游戏画面截图
 */
public class ScreenShotUtil {

	/**
	 * 读取游戏视图(mGLView)从左上角(x, y)起 w x h 的像素到新的Bitmap。
	 * 调用线程不是GL线程(Lua线程), 所以不用glReadPixels, 而是由PixelCopy从视图的Surface复制;
	 * 复制完成的通知在主线程上, 本方法等到它到达才返回, 所以不能在主线程上调用。
	 * 
	 * @return 复制失败时为null
	 */
	public static Bitmap saveGLPixels(int x, int y, int w, int h,
			Bitmap.Config config) {
		final Bitmap bmp = Bitmap.createBitmap(w, h, config);
		// Counted down once by the copy callback; the caller waits on it below.
		final CountDownLatch done = new CountDownLatch(1);
		// A one-element array lets the callback pass its result code out, since an anonymous class
		// can only capture final locals.
		final int[] result = new int[1];
		// The rectangle spans from (x, y) to (x + w, y + h): x 10, y 20, w 100, h 50 gives
		// Rect(10, 20, 110, 70).
		PixelCopy.request(AppActivity.mActivity.mGLView, new Rect(x, y, x + w,
				y + h), bmp, new PixelCopy.OnPixelCopyFinishedListener() {
			@Override
			public void onPixelCopyFinished(int copyResult) {
				result[0] = copyResult;
				done.countDown();
			}
		}, new Handler(Looper.getMainLooper()));
		try {
			done.await();
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers can still see it, and the unfilled bitmap
			// is freed.
			Thread.currentThread().interrupt();
			bmp.recycle();
			return null;
		}
		// Any code other than SUCCESS frees the bitmap and returns null.
		if (result[0] != PixelCopy.SUCCESS) {
			bmp.recycle();
			return null;
		}
		return bmp;
	}

	/**
	 * 把截图以PNG写到 dir + name(name即完整文件名), 目录不存在时先创建。
	 * 
	 * @return 写成的文件名, bitmap为null或写文件失败时为null
	 */
	public static String saveBitmap(Bitmap bitmap, String dir, String name) {
		File folder = new File(dir);
		// mkdirs also creates missing parent folders.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return BitmapUtil.saveBitmapAsFile(bitmap, dir, name,
				Bitmap.CompressFormat.PNG);
	}
}
