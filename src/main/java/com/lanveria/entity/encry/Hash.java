/*
 * Finds the installed application's package file through the application info and returns that
 * file's MD5 from FileUtil.getFileMD5.
 */
package com.lanveria.entity.encry;

import com.lanveria.common.LanveriaApp;
import com.lanveria.entity.file.FileUtil;

import java.io.File;

/**
 * 安装包(apk)文件的MD5，32位小写十六进制；读不到文件时为null
 */
public class Hash {

	public String giveHash() {
		String path = LanveriaApp.getApplication().getApplicationInfo().sourceDir;
		if (path == null) {
			return null;
		}
		return new FileUtil().getFileMD5(new File(path));
	}
}
