/*
 * Groups small file helpers: saving a stream to a file, MD5 of a file's content, reading a stream
 * or a file as UTF-8 text, deleting and testing paths, and finding the XML folder through the
 * current AppActivity. The static readAll is also used by FileUpload to read server replies, and
 * getFileMD5 is what Hash uses.
 */
package com.lanveria.entity.file;

import com.lanveria.made.AppActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件读写工具：xml目录、保存输入流、文件MD5、读文件内容、删除和判断文件是否存在。
 */
public class FileUtil {

	/**
	 * 下载的xml文件保存目录（AppActivity.getXmlPath，以分隔符结尾）
	 */
	public String getXmlDir() {
		// Needs AppActivity.mActivity to have been set by CreateApp; before that it is null.
		return AppActivity.mActivity.getXmlPath();
	}

	/**
	 * 把输入流写入 dir 目录下名为 fileName 的文件，目录不存在时先创建，已有文件被覆盖。
	 * 
	 * @return 写好的文件
	 * @throws IOException
	 *             建目录或写文件失败
	 */
	public File write2SDFromInput(String dir, String fileName, InputStream input)
			throws IOException {
		File folder = new File(dir);
		// If the folder cannot be made, opening the file below throws FileNotFoundException, which
		// reaches the caller as an IOException.
		if (!folder.exists()) {
			folder.mkdirs();
		}
		File file = new File(folder, fileName);
		// Opening truncates an existing file of this name, so its old content is replaced.
		OutputStream output = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[4 * 1024];
			int len;
			// The caller's stream is read to its end but not closed here; closing it stays with
			// the caller.
			while ((len = input.read(buffer)) != -1) {
				output.write(buffer, 0, len);
			}
			output.flush();
		} finally {
			output.close();
		}
		return file;
	}

	/**
	 * 文件内容的MD5，32位小写十六进制；文件不存在或读取失败时返回null。
	 */
	public String getFileMD5(File file) {
		FileInputStream in = null;
		try {
			// MD5 is fed 8 KB at a time, so a large file is hashed without being held in memory.
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			byte[] md5 = digest.digest();
			StringBuilder sb = new StringBuilder(md5.length * 2);
			for (byte b : md5) {
				// forDigit with radix 16 gives lowercase letters, so the text matches Md5.hash for
				// the same bytes.
				sb.append(Character.forDigit((b >> 4) & 0x0f, 16));
				sb.append(Character.forDigit(b & 0x0f, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			// A missing file ends here as FileNotFoundException, so the caller gets null rather
			// than an exception.
			e.printStackTrace();
			return null;
		} finally {
			// in is still null when the algorithm lookup or opening the file failed.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 以UTF-8读出文件的全部内容
	 * 
	 * @throws IOException
	 *             读取失败
	 */
	public String getFile2Str(File file) throws IOException {
		// The stream opened here is closed by readAll.
		return readAll(new FileInputStream(file));
	}

	/**
	 * 读出流的全部内容(UTF-8)并关闭流
	 */
	public static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			// Decoding runs once over all bytes, so a multibyte character split across two 4 KB
			// reads still decodes correctly.
			return out.toString("UTF-8");
		} finally {
			// The stream is closed whether or not reading succeeds; passing it in hands it over.
			in.close();
		}
	}

	/**
	 * 删除文件，返回是否删除成功
	 */
	public boolean deleteFile(String path) {
		File file = new File(path);
		// Returns false rather than throwing for a missing path, and also for a directory that is
		// not empty.
		return file.delete();
	}

	/**
	 * 判断文件是否存在
	 */
	public boolean isFileExist(String path) {
		File file = new File(path);
		return file.exists();
	}
}
