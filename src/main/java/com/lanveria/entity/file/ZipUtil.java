/*
 * Packs a single file into a new zip archive at a given path with one entry named after the file,
 * returning the path on success or null on failure.
 */
package com.lanveria.entity.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 把一个文件压缩成zip
 */
public class ZipUtil {

	/**
	 * 把 source 文件压缩到 zipPath，压缩包里只有这一个文件，条目名为它的文件名。
	 * 
	 * @return 成功时返回 zipPath，失败（源文件不存在、读写出错）返回null
	 */
	public String zipFile(String source, String zipPath) {
		File sourceFile = new File(source);
		ZipOutputStream zos = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(sourceFile);
			zos = new ZipOutputStream(new FileOutputStream(zipPath));
			// The entry name is only the file's own name, so unzipping gives the file with no
			// folders.
			zos.putNextEntry(new ZipEntry(sourceFile.getName()));
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				zos.write(buffer, 0, len);
			}
			zos.closeEntry();
			zos.close();
			// Nulling zos after a successful close keeps the finally block from closing it again.
			zos = null;
			return zipPath;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// On failure both streams are closed here; a file already at zipPath was
				// overwritten as soon as the output was opened.
				if (in != null) {
					in.close();
				}
				if (zos != null) {
					zos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
