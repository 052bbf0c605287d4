package com.lanveria.entity.downloader.file;

/**
 * Receives an int result code after a downloader is created.
 */
public interface DownloaderCreatedListener {
	
	/**
	 * 下载器创建结果回调
	 * 
	 * @param code 创建结果码
	 * */
	void onCreated(int code);
}
