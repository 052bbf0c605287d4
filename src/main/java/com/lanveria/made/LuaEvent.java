/*
 * Static entry points, named for the Lua side, that either hand work to the activity, HTTP,
 * update, image download and crash-handler helpers, or answer a query by writing an int into
 * AppActivity's named dictionary.
 */
package com.lanveria.made;

import android.util.Log;

import com.lanveria.application.Game;
import com.lanveria.common.CommonEvent;
import com.lanveria.common.CrashHandler;
import com.lanveria.entity.common.APNUtil;
import com.lanveria.entity.downloader.update.RefactorAppHttpGetUpdate;
import com.lanveria.entity.images.DownLoadImage;

public class LuaEvent
{
	/**
	 * 通用的接口定义名称：
	 * OnLuaCall
	 */
	public static void OnLuaCall() 
	{
		AppActivity.mActivity.OnLuaCall();
	}
	
	public static void HttpPost() {
		Log.d("info","HttpPost");
		AppHttpPost post = new AppHttpPost();
		post.execute();
	}
	
	public static void HttpGetUpdate() {
		RefactorAppHttpGetUpdate get = new RefactorAppHttpGetUpdate();
		get.execute();
	}
	
	public static void CancelUpdate(){
		RefactorAppHttpGetUpdate.cancelUpdateDownloadById();
	}
	
	public static void httpDownloadImage() {
		DownLoadImage download = new DownLoadImage();
		download.doDownLoadPic();
	}

	/**
	 * 获得当前网络
	 */
	public static void getNetWorkType() {
		// The APN type is stored under dictionary and key "getNetWorkType", then call_lua is
		// invoked with an empty event name.
		int nettype  =  APNUtil.getApnType(AppActivity.mActivity);
		AppActivity.dict_set_int("getNetWorkType", "getNetWorkType", nettype);
		AppActivity.call_lua("");
	}
	
	/**
	 * 判断当前网络是否可用
	 */
	public static void isNetWorkActivity() {
		// Writes 1 when a network is available and 0 otherwise; unlike getNetWorkType it makes no
		// call_lua call.
		int i = 0;
		if(APNUtil.isNetworkAvailable(Game.mgame)) {
			i = 1;
		}
		AppActivity.dict_set_int("isNetWorkActivity", "isNetWorkActivity", i);
	}
	
	/**
	 * 初始化崩溃处理 CrashHandler
	 */
	public static void RunInDebugVersion(){
		CrashHandler.getInstance().init(Game.mgame);
	}
	
	public static void CommonEvent(){
		CommonEvent.event();
	}
}
