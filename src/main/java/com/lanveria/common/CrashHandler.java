/*
 * Records uncaught exceptions. init installs the single instance as the default handler and
 * remembers the previous one. On a crash, uncaughtException writes a dump file first and then
 * hands the exception to that previous handler. init has to run before the first crash, because
 * saveDump reads the context that init stores.
 */
package com.lanveria.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 崩溃处理（调试版本）：未捕获的异常的堆栈写入dump文件
 * <SD卡目录>/.<包名>/dump/crash_yyyyMMdd_HHmmss_SSS.txt，
 * 之后交给原来的默认处理器。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "CrashHandler";

	private static CrashHandler sInstance;

	private Context mContext;
	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static synchronized CrashHandler getInstance() {
		if (sInstance == null) {
			sInstance = new CrashHandler();
		}
		return sInstance;
	}

	/**
	 * 记下原来的默认处理器，把自己设为默认处理器；已经是默认处理器时不再重复设置。
	 */
	public void init(Context context) {
		// Keeping the application context means the handler does not hold a reference to an
		// activity.
		mContext = context.getApplicationContext();
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// Without this check a second init would store this instance as mDefaultHandler, and a
		// crash would call itself again and again.
		if (current != this) {
			mDefaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// The dump is written before delegating because the platform's default handler ends the
		// process.
		saveDump(thread, ex);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// 没有原来的处理器时同JVM的默认行为：打印堆栈
			System.err.print("Exception in thread \"" + thread.getName() + "\" ");
			ex.printStackTrace();
		}
	}

	/**
	 * 写dump文件：时间、线程名和异常堆栈
	 */
	private void saveDump(Thread thread, Throwable ex) {
		// One timestamp serves both the file name and the time line, so they match; the
		// milliseconds in the name keep two crashes in the same second apart.
		Date now = new Date();
		File dir = new File(Environment.getExternalStorageDirectory(), "."
				+ mContext.getPackageName() + "/dump");
		if (!dir.exists()) {
			// The result of mkdirs is not checked; if the folder is missing, FileOutputStream then
			// throws an IOException, which is logged.
			dir.mkdirs();
		}
		File file = new File(dir, "crash_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(now) + ".txt");
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new FileOutputStream(file));
			pw.println("time: "
					+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now));
			pw.println("thread: " + thread.getName());
			ex.printStackTrace(pw);
			pw.flush();
		} catch (IOException e) {
			// A failed write is only logged, so the crash still reaches the previous handler.
			Log.e(TAG, "save dump failed", e);
		} finally {
			if (pw != null) {
				pw.close();
			}
		}
	}
}
