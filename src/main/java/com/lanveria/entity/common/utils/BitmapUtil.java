/*
 * Static Bitmap helpers for scaling with an optional matrix, PNG encoding to bytes, saving to a
 * file, and cropping to a bordered circle. Each method checks its source Bitmap for null first and
 * returns null for it instead of throwing. Only bmpToByteArray recycles the source, and only when
 * asked.
 */
package com.lanveria.entity.common.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {
	/**
	 * 按指定的宽度加指定变换矩阵创建一个新的Bitmap
	 * 
	 * @param bmp
	 *            原始Bitmap
	 * @param reqWidth
	 *            新宽度
	 * @param reqHeight
	 *            新高度
	 * @param matrix
	 *            变换矩阵
	 * @return 返回创建好的Bitmap
	 * */
	public static Bitmap createScaledBitmap(Bitmap bmp, int reqWidth,
			int reqHeight, Matrix matrix) {
		Bitmap desBmp = null;
		if (bmp != null && !bmp.isRecycled()) {
			final int srcWidth = bmp.getWidth();
			final int srcHeight = bmp.getHeight();
			// A non-positive width or height means keep the source size, e.g. 0 x 50 on a 200 x
			// 100 bitmap becomes 200 x 100.
			if (reqWidth <= 0 || reqHeight <= 0) {
				reqWidth = srcWidth;
				reqHeight = srcHeight;
			}
			Matrix m = matrix;
			// With no size change and no matrix, the same Bitmap instance is returned, so
			// recycling the result also recycles the input.
			if (reqWidth == srcWidth && reqHeight == srcHeight) {
				if (m == null) {
					return bmp;
				}
			} else {
				if (m == null) {
					m = new Matrix();
				}
				final float scaleWidth = (float) reqWidth / srcWidth;
				final float scaleHeight = (float) reqHeight / srcHeight;
				// preScale changes the caller's Matrix in place and applies the scale before its
				// existing transform; for 200 x 100 to 100 x 100 the factors are 0.5 and 1.0.
				m.preScale(scaleWidth, scaleHeight);
			}
			// The whole source rectangle is passed with filtering on, so the matrix alone decides
			// the output size.
			desBmp = Bitmap.createBitmap(bmp, 0, 0, srcWidth, srcHeight, m,
					true);
		} else {
			desBmp = null;
		}
		return desBmp;
	}

	/**
	 * 将Bitmap转化为byte[]
	 * 
	 * @param bmp
	 *            原始Bitmap
	 * @param needRecycle
	 *            是否需要回收
	 * @return 转化后的byte[]
	 * */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		byte[] bArray = null;
		if (bmp == null) {
			bArray = null;
		} else {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value 100 does not change the output.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
			// Recycling after compress is possible because the encoded bytes are already in the
			// stream.
			if (needRecycle) {
				bmp.recycle();
			}
			bArray = output.toByteArray();
			try {
				output.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bArray;
	}

	/**
	 * 将Bitmap保存为文件
	 * 
	 * @param bmp
	 *            原始Bitmap
	 * @param filePath
	 *            文件路径
	 * @param fileName
	 *            文件名
	 * @param format
	 *            保存的格式
	 * @return 返回传入的文件名，失败时返回null
	 * */
	public static String saveBitmapAsFile(Bitmap bmp, String filePath,
			String fileName, Bitmap.CompressFormat format) {
		String absoluteFilePath = null;
		if (filePath == null || filePath.length() == 0 || fileName == null
				|| fileName.length() == 0 || bmp == null || bmp.isRecycled()) {
			return null;
		}
		// The two parts are joined with no separator, so filePath must end with one, e.g.
		// /sdcard/img/ plus a.png.
		String fullPath = filePath + fileName;
		File bitmapFile = new File(fullPath);
		try {
			// An existing file is deleted and recreated, so a save replaces old content.
			if (bitmapFile.exists()) {
				bitmapFile.delete();
			}
			bitmapFile.createNewFile();
		} catch (IOException e) {
			return null;
		}
		absoluteFilePath = bitmapFile.getAbsolutePath();
		FileOutputStream out;
		try {
			out = new FileOutputStream(absoluteFilePath);
			if (null != out) {
				// Quality 90 only affects lossy formats. A failed create, open or write gives null.
				if (!bmp.compress(format, 90, out)) {
					fileName = null;
				}
				out.flush();
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Returns the name passed in, not the absolute path, or null when compress reported
		// failure.
		return fileName;
	}

	/**
	 * 按指定宽高缩放一个bitmap
	 * 
	 * @param bmp
	 *            原始Bitmap
	 * @param w
	 *            目标宽度
	 * @param h
	 *            目标高度
	 * @return 返回缩放后的bitmap
	 * */
	public static Bitmap scaleBitmap(Bitmap bmp, float w, float h) {
		Bitmap tempBmp = null;
		if (bmp == null) {
			tempBmp = null;
		} else {
			float width = bmp.getWidth();
			float height = bmp.getHeight();
			Matrix matrix = new Matrix();
			// w and h are target pixel sizes, not factors: a 200 x 100 bitmap with w 50 and h 50
			// gives factors 0.25 and 0.5.
			float scaleWidth = w / width;
			float scaleHeight = h / height;
			matrix.postScale(scaleWidth, scaleHeight);
			tempBmp = Bitmap.createBitmap(bmp, 0, 0, (int) width, (int) height,
					matrix, true);
		}
		return tempBmp;
	}

	/**
	 * 将原头像按圆形剪切，并画上不同颜色边框
	 * 
	 * @param resbmp
	 *            原始Bitmap
	 * @param borderWidth
	 *            边框宽度
	 * @param color
	 *            边框颜色
	 * @return 返回bitmap
	 * */
	public static Bitmap createCircleBitmap(Bitmap resbmp, int borderWidth,
			int color) {
		Bitmap circleBitmap = null;
		if (resbmp == null) {
			circleBitmap = null;
		} else {
			// 获取这个图片的宽和高
			int width = resbmp.getWidth();
			int height = resbmp.getHeight();
			// 以小边为边长，半径为其一半
			int diameter = Math.min(width, height);

			// 创建一个正方形bitmap
			circleBitmap = Bitmap.createBitmap(diameter, diameter,
					Bitmap.Config.ARGB_8888);
			// bitmap的画布
			Canvas canvas = new Canvas(circleBitmap);
			// 画笔，设置不用锯齿
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			// 核心代码，这就是取源图片和目标图片的交集，然后画在画布上
			canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
			// The circle drawn first is the destination, and with SRC_IN later draws show only
			// where it is opaque, so the circle has to be drawn before the image.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			// The source is drawn unscaled at the origin, so for a non-square image only its
			// top-left square is kept: 300 x 200 yields a 200 x 200 circle taken from x 0 to 200.
			canvas.drawBitmap(resbmp, 0, 0, paint);
			if (borderWidth > 0) {
				paint.setColor(color);
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(borderWidth);
				// The paint still uses SRC_IN, so the stroke shows only over the existing circle
				// pixels; as the stroke is centred on the edge, only its inner half appears, e.g.
				// a width of 6 gives a ring of about 3 pixels.
				canvas.drawCircle(diameter / 2, diameter / 2, diameter / 2, paint);
			}
		}
		return circleBitmap;
	}
}
