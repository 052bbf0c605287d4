/*
 * Saves images to external storage as PNG files named name.png. batchSaveBmp walks every drawable
 * resource and passes each one that decodes to a bitmap to saveBitmap. isBitmapExist looks for
 * such a file under the activity's image path, so it finds only files saved there.
 */
package com.lanveria.entity.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.lanveria.made.AppActivity;
import com.ixretor.itexaspro.tr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

/**
 * 外部存储(SD卡)上的图片工具: 图片都以 name + ".png" 保存在图片目录里。
 */
public class SDTools {
	private static final String PNG_SUFFIX = ".png";

	/**
	 * SD卡已挂载并可写时为true
	 */
	public static boolean isExternalStorageWriteable() {
		// Mounted means readable and writable; read-only media report a different state and give
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * 把应用自带的图标(res/drawable 下的每一张)以资源名保存到图片目录, 例如 push.png。
	 * 每次启动都重写, 所以升级后的新图标会替换旧的。
	 */
	public static void batchSaveBmp(Context context, String dir) {
		Resources res = context.getResources();
		// Reflection over R.drawable lists each drawable id as a static int field, which is why
		// getInt is given null.
		for (Field field : R.drawable.class.getFields()) {
			try {
				int id = field.getInt(null);
				Bitmap bmp = BitmapFactory.decodeResource(res, id);
				// decodeResource returns null for drawables that are not bitmaps, such as XML
				// shapes, and those are skipped.
				if (bmp != null) {
					saveBitmap(context, dir, res.getResourceEntryName(id), bmp);
					// Recycling right after the save frees the pixel memory before the next
					// drawable is decoded.
					bmp.recycle();
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 把bitmap以PNG写到 dir + name + ".png", 目录不存在时先创建, 已有的同名文件被覆盖。
	 * 
	 * @return 写成功时为true
	 */
	public static boolean saveBitmap(Context context, String dir, String name,
			Bitmap bitmap) {
		File folder = new File(dir);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, name + PNG_SUFFIX);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality of 100 has no effect; ok is false if compress fails
			// without throwing.
			boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
			return ok;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 与saveBitmap同名规则: 图片目录下有 name + ".png" 时返回1, 否则返回0。
	 */
	public static int isBitmapExist(String name) {
		// The path is joined by plain concatenation, so getImagePath must end with a separator for
		// the file to be found.
		File file = new File(AppActivity.mActivity.getImagePath() + name
				+ PNG_SUFFIX);
		return file.exists() ? 1 : 0;
	}
}
