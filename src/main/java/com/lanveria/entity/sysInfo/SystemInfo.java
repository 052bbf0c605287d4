/*
 * Stores the game's version code and name in the "version_sync" store through AppActivity, and
 * starts an upgrade by opening a URL in an outside viewer and then finishing the current activity.
 */
package com.lanveria.entity.sysInfo;

import android.content.Intent;
import android.net.Uri;

import com.lanveria.application.Game;
import com.lanveria.made.AppActivity;

public class SystemInfo {
	public SystemInfo(){}
	
	public static int versionCode = 0;
	public static String versionName = "";
	
	//设置软件版本
	public void setVersion() {
		//储存软件版本
		AppActivity.dict_set_int("version_sync", "versionCode",Game.versionCode);
		AppActivity.dict_set_string("version_sync", "versionName",Game.versionName);
	}
	
	//打开浏览器升级app
	public void updateVersion(String url){
		
		Intent intent   =   new   Intent (Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url)); 
		// NEW_TASK starts the viewer in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		AppActivity.mActivity.startActivity(intent);
		AppActivity.mActivity.finish();
	}
}
