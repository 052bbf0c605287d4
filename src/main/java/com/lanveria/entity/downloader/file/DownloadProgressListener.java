package com.lanveria.entity.downloader.file;

/**
 * 下载数据监听器
 * 
 * */
public interface DownloadProgressListener {
	
	
	/**
	 * 
	 * 
	 * @param downloadSize 当次所下载的文件大小
	 * 
	 * */
	void onDownloadSize(int downloadSize);
}
