/*
 * Parses an upload request from JSON, then on a new thread zips the last of the comma-separated
 * file paths, uploads the zip, deletes it and reports the result code to Lua under the
 * "uploadCrashDump" key. execute fills the fields that run reads, so execute has to run first. A
 * JSON parse failure reports an error code at once and starts no thread. Both outcomes of run go
 * back through callLua on the Lua thread.
 */
package com.lanveria.entity.file;

import com.lanveria.application.Game;
import com.lanveria.entity.common.RequestResult;
import com.lanveria.made.AppActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadDumpFile implements Runnable
{
	private static final String TAG = "UploadDumpFile";
	
	private String mUrl;
	private String mFilePath;
	private int mTimeout;
	private int mTime;
	private String mFileKey;
	private String mMimeType;
	private String mMid;
	
	private static final String kFileSuffix = ".zip";
	
	
	/**
	 * Any missing key or wrongly typed value throws JSONException, so no thread is started for an
	 * incomplete request.
	 */
	public void execute(String data)
	{
		try 
		{
			JSONObject jsonResult = new JSONObject(data);
			mUrl = jsonResult.getString("url");
			mFilePath = jsonResult.getString("filePath");
			mTimeout = jsonResult.getInt("timeout");
			mTime = jsonResult.getInt("time");
			mFileKey = jsonResult.getString("fileKey");
			mMimeType = jsonResult.getString("mimeType");
			
			// The fields are written before start(), so the new thread sees the parsed values.
			Thread tUploadDumpThread = new Thread(this);
			tUploadDumpThread.start();
		} 
		catch (JSONException e) 
		{
			AppActivity.dict_set_int("uploadCrashDump", "code", RequestResult.REQUEST_RESULT_ERROR);
			AppActivity.call_lua("NativeEvent.dumpFileUploadCallBack");
		}	
	}
	
	@Override
	public void run()
	{
		RequestResult requestResult = new RequestResult();
		// With "a/x.dmp,b/y.dmp" only "b/y.dmp" is zipped and uploaded.
		String filePath = getEndFilePath(mFilePath);
		// For "/sdcard/dump/y.dmp" the zip goes to "/sdcard/dump/y.zip" and is uploaded under the
		// name "y.zip".
		String zipFilePath = getZipFilePath(filePath);
		String zipFileName = getZipFileName(filePath);
		ZipUtil zipUtil = new ZipUtil();
		String zipResult = zipUtil.zipFile(filePath, zipFilePath);
		// A null result from zipFile counts as failure, and nothing is uploaded.
		if (null == zipResult)
		{
			requestResult.code = RequestResult.REQUEST_RESULT_ERROR;
			callLua(requestResult);
		}
		else 
		{
			FileUpload fileUpload = new FileUpload();
			// The time is sent as a decimal string.
			requestResult = fileUpload.upload(mUrl, zipFilePath, zipFileName, mTimeout, "" + mTime, mFileKey, mMimeType);
		
			FileUtil fileUtil = new FileUtil();
			// The zip is deleted whatever the upload result.
			fileUtil.deleteFile(zipFilePath);
			
			callLua(requestResult);
		}	
	}

	private String getEndFilePath(String filepath)
	{
		// A path with no comma splits into one element, so the whole string is returned.
		String[] endFilePathArr = filepath.split(",");
		return endFilePathArr[endFilePathArr.length - 1];
	}
	
	private String getZipFilePath(String filepath)
	{
		return getFilePathPrefix(filepath) + kFileSuffix;
	}
	
	private void callLua(final RequestResult requestResult)
	{
			AppActivity.mActivity.runOnLuaThread(new Runnable()
			{
				@Override
				public void run() 
				{
					AppActivity.dict_set_int("uploadCrashDump", "code", requestResult.code);
					AppActivity.call_lua("NativeEvent.dumpFileUploadCallBack");
					// Resets "delete_dump" to 0 after every callback.
					Game.sys_set_int("delete_dump", 0);
				}
			});
	}
	
	private String getFilePathPrefix(String filepath)
	{
		String filePathPrefix = "";
		// With no dot the prefix is empty, so the zip path becomes just ".zip".
		int lastPosition = filepath.lastIndexOf(".");
		if (lastPosition != -1)
		{
			filePathPrefix = filepath.substring(0, lastPosition);
		}
		
		return filePathPrefix;
	}
	
	private String getZipFileName(String filepath)
	{
		String filePathPrefix = getFilePathPrefix(filepath);
		String fileName = "";
		// The slash is searched in the extension-less prefix. With no slash the name is empty.
		int lastPosition = filePathPrefix.lastIndexOf("/");
		if (lastPosition != -1)
		{
			fileName = filePathPrefix.substring(lastPosition + 1) + kFileSuffix;
		}
		
		return fileName;
	}
}
