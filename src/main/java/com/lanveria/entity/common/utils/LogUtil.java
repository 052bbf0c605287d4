/*
 * Appends text messages to a per-day log file in a hidden folder, named after the app package,
 * under external storage. saveLog calls initLogPath on every message. initLogPath computes the
 * folder and file names on first use and recreates the folder or file if either has been removed.
 * The file is then opened in append mode for each message.
 */
package com.lanveria.entity.common.utils;

import android.os.Environment;

import com.lanveria.made.AppActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 自动保存log文件以天为单位
 <SD卡目录>/.<包名>/log/log_all_yyyy_MM_dd.log
 LogUtil.saveLog("自己输出的字符窜， 和系统log一样具备换行");
 */
public class LogUtil {
	private static String LOG_DIR = null;
	private static String LOG_FILE = null;

	private static void initLogPath() {
		if (LOG_DIR == null) {
			LOG_DIR = getSDPath() + "/." + AppActivity.mActivity.getPackageName()
					+ "/log/";
		}
		try {
			File logDir = new File(LOG_DIR);
			if (!logDir.exists()) {
				logDir.mkdirs();
			}
			// LOG_FILE is set once per process, so the date in its name is the date of the first
			// log call; later days keep writing to that file until the process restarts.
			if (LOG_FILE == null) {
				Date nowTime = new Date();
				SimpleDateFormat formatTime = new SimpleDateFormat("yyyy_MM_dd");
				LOG_FILE = LOG_DIR + "log_all_" + formatTime.format(nowTime)
						+ ".log";
			}
			File file = new File(LOG_FILE);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveLog(String msg) {
		initLogPath();
		try {
			File file = new File(LOG_FILE);
			// true opens the file in append mode, so earlier messages are kept.
			FileOutputStream fos = new FileOutputStream(file, true);
			// A newline is written before each message, so the file starts with an empty line and
			// each message begins on its own line.
			String str = "\n" + msg;
			try {
				fos.write(str.getBytes());
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private static boolean isHasUseableSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	private static String getSDPath() {
		String sdDir = null;
		if (isHasUseableSDCard()) {
			sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return sdDir;
	}
}
