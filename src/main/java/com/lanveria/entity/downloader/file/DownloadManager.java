/*
 * Runs a file download on a background thread and reports the outcome to Lua as a "downloadFile"
 * event. The event carries a JSON payload with a success flag, the file path, the file type and
 * any extra entries the caller supplied. FileDownloader saves into saveDir and calls
 * finishListener when done. An exception thrown during the download reports success 0 with an
 * empty path. Both outcomes go through callLua, which moves onto the Lua thread before building
 * the JSON.
 */
package com.lanveria.entity.downloader.file;

import com.lanveria.application.Game;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

public class DownloadManager {
	private final int SUCCESS = 1;
	private final int UNSUCCESS = 0;
	private final String KEY_SUCCESS = "success";
	private final String KEY_PATH = "filepath";
	private final String KEY_FILETYPE = "filetype";
	private String url = null;
	private String fileType = null;
	private String saveDir = null;
	/**
	 * Extra key/value pairs are copied into every Lua payload. They are put after the built-in
	 * entries, so a key named "success", "filepath" or "filetype" replaces that value.
	 */
	private HashMap<String, String> flagMap = new HashMap<String,String>();
	private DownloadFinishListener finishListener = new DownloadFinishListener() {
		
		@Override
		public void onDownloadFinished(String filePath) {
			DownloadManager.this.callLua(SUCCESS,filePath);
		}
	};
	
	/**
	 * Constructors without a saveDir argument take the directory from AppActivity.mActivity's XML
	 * path, so that activity must already be set.
	 */
	public DownloadManager(String url,String fileType){
		this.url = url;
		this.fileType = fileType;
		this.saveDir = AppActivity.mActivity.getXmlPath();
	}
	
	public DownloadManager(String url,String saveDir,String fileType){
		this.url = url;
		this.fileType = fileType;
		this.saveDir = saveDir;
	}
	
	public DownloadManager(String url,String saveDir,String fileType,HashMap<String,String> map){
		this.url = url;
		this.fileType = fileType;
		this.saveDir = saveDir;
		this.flagMap = map;
	}
	
	public DownloadManager(String url,String fileType,HashMap<String,String> map){
		this.url = url;
		this.fileType = fileType;
		this.flagMap = map;
		this.saveDir = AppActivity.mActivity.getXmlPath();
	}
	
	public void startDownload(){
		
		final File saveFile = new File(saveDir);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					FileDownloader fd = new FileDownloader(Game.mgame, url, saveFile, 5);
					fd.setDownloadFinishListener(finishListener);
					fd.syncDownload();
				} catch (Exception e) {
					callLua(UNSUCCESS,"");
				}
			}
		}).start();
	}
	
	private void callLua(final int success,final String filePath){
		Game.mgame.runOnLuaThread(new Runnable() {
			
			@Override
			public void run() {
				TreeMap<String,Object> map = new TreeMap<String,Object>();
				map.put(KEY_SUCCESS, success);
				map.put(KEY_PATH, filePath);
				map.put(KEY_FILETYPE, DownloadManager.this.fileType);
				Set<String> keys = flagMap.keySet();
				for(String k:keys){
					map.put(k, flagMap.get(k));
				}
				String info = new JSONObject(map).toString();
				HandMachine.luaCallEvent("downloadFile", info);
			}
		});
	}
}
