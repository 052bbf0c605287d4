/*
 * Starts install counting for an Activity by passing it, with a CountInstallCallBack, to a
 * CounterManager created in the constructor. Both listener classes have empty methods, and
 * CounterManager.countInstallInfo never calls its listener, so results reach the rest of the
 * program only through the "sendCounter" Lua event.
 */
package com.lanveria.entity.counter;

import android.app.Activity;
import android.util.Log;

import com.lanveria.entity.common.ICallBackListener;

public class Counter implements ICounter {
	private Activity context = null;
	private CounterManager counterManager = null;
	
	public Counter(Activity context) {
		this.context = context;
		counterManager = new CounterManager();
	}
	
	@Override
	public void countInstallInfo() {
		Log.d("info", "countInstallInfo");
		counterManager.countInstallInfo(context, new CountInstallCallBack());
	}
	
	private class CountStartCallBack implements ICallBackListener {

		@Override
		public void onSucceed() {
			
		}

		@Override
		public void onFailed() {
			
		}

		@Override
		public void onJsonError(String url) {
			
		}

		@Override
		public void onNetWorkError(String url) {
			
		}

		@Override
		public void onUserDefineError(int status, String msg) {
			
		}

		@Override
		public void onAbort(String msg) {
			
			
		}
	}
	
	
	/**
	 * Every method has an empty body, so any success or error reported here is ignored.
	 */
	private class CountInstallCallBack implements ICallBackListener {

		@Override
		public void onSucceed() {
			
		}

		@Override
		public void onFailed() {
			
		}

		@Override
		public void onJsonError(String url) {
			
		}

		@Override
		public void onNetWorkError(String url) {
			
		}

		@Override
		public void onUserDefineError(int status, String msg) {
			
		}

		@Override
		public void onAbort(String msg) {

		}
	}
}
