package com.lanveria.entity.downloader.file;

/**
 * 文件下载完成回调接口
 * 
 * */
public interface DownloadFinishListener {
	
	/**
	 * 下载完成时回调，此时filePath下已经有下载到的文件
	 * 
	 * @param filePath 下载完成的文件的存放路径
	 * 
	 * */

	void onDownloadFinished(String filePath);
}
