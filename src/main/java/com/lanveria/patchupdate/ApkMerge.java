/*
 * Builds a new APK by applying a binary patch to the installed APK, checking the MD5 of the patch
 * before merging and of the output after. execute reads the patch path, output path and both
 * expected hashes from the "patchUpdate" dictionary on the calling thread, then runs the work on a
 * new thread. Each return in run first sets result and calls call_lua, which on the Lua thread
 * writes merge_result as 1 or -1 and raises event_merge_new_apk. execute must be used rather than
 * run directly, since run depends on the fields execute fills.
 */
package com.lanveria.patchupdate;

import android.util.Log;

import com.lanveria.entity.file.FileUtil;
import com.lanveria.made.AppActivity;

import java.io.File;

public class ApkMerge implements Runnable {
	
	// 合并apk结果
	private static final String kEventResponse = "event_merge_new_apk";
	private static final String kResult = "merge_result";
	private static final int kResultSuccess = 1;
	private static final int kResultError = -1;
	
	private static final String kstrDictName = "patchUpdate";
	private static final String kpatchPath = "patchPath";
	private static final String knewApkPath = "newApkPath";
	private static final String kpatchMD5 = "patchMD5";
	private static final String knewApkMD5 = "newApkMD5";
	
	private String patchPath;
	private String newApkPath;
	private String patchMD5;
	private String newApkMD5;
	
	/**
	 * Written on the worker thread and read later by the Runnable posted to the Lua thread; after
	 * each call_lua, run returns and writes it no more.
	 */
	private int result;
	
	public ApkMerge(){
	}
	
	public void execute(){
		patchPath = AppActivity.dict_get_string(kstrDictName, kpatchPath);
		newApkPath = AppActivity.dict_get_string(kstrDictName, knewApkPath);
		patchMD5 = AppActivity.dict_get_string(kstrDictName, kpatchMD5);
		newApkMD5 = AppActivity.dict_get_string(kstrDictName, knewApkMD5);
		new Thread(this).start();
	}

	@Override
	public void run() {	
		result = kResultSuccess;
		//获取程序的apk包资源绝对路径
		String oldApkPath = AppActivity.mActivity.getApplicationContext().getPackageResourcePath();
		//校验旧apk文件是否存在
		File f1 = new File(oldApkPath);
		if(!f1.exists())
		{
			result = kResultError;
			call_lua();
			return;
		}
		//校验patch文件
		FileUtil fileUtil = new FileUtil();
		File filePatch = new File(patchPath);
		String retPatchMD5 = fileUtil.getFileMD5(filePatch);
		Log.d("lua", "patchMD5 : " + retPatchMD5);
		// The patch is applied only if it exists and its MD5 string equals patchMD5 exactly.
		if( filePatch.exists() && retPatchMD5.equals(patchMD5) )
		{
			//用.patch文件与旧apk合并生成新apk文件
			result = PatchUpdate.bspatch(oldApkPath, newApkPath, patchPath);
			if( result!=kResultSuccess )
			{
				result = kResultError;
				call_lua();
				return;
			}
			//校验合并后的新apk文件的有效性
			File f2 = new File(newApkPath);
			String retApkMD5 = fileUtil.getFileMD5(f2);
			Log.d("lua", "newApkFile : " + retApkMD5);
			// Even after a successful merge, a missing output file or an MD5 mismatch reports -1.
			if( !f2.exists() || !retApkMD5.equals(newApkMD5) )
			{
				result = kResultError;
			}
			call_lua();
			return;
		}
		else
		{
			result = kResultError;
			call_lua();
			return;
		}
	}
	
	private void call_lua(){
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
            @Override
            public void run() {
            	AppActivity.dict_set_int(kstrDictName, kResult, result);
            	AppActivity.call_lua(kEventResponse);
            }
        });
	}
}
