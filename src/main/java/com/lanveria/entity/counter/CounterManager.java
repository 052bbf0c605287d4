/*
 * Collects device details for install counting into a TreeMap sorted by key, serialises it with
 * JsonUtil and sends it to Lua as the "sendCounter" event on the Lua thread. The listener argument
 * is never called.
 */
package com.lanveria.entity.counter;

import android.app.Activity;
import android.os.Build;

import com.lanveria.application.Game;
import com.lanveria.common.LanveriaApp;
import com.lanveria.entity.common.APNUtil;
import com.lanveria.entity.common.ICallBackListener;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.entity.login.AuthHead;

import java.util.TreeMap;

public class CounterManager {
	private Activity context = null;
	/**
	 * 统计用户相关信息，统计装机量
	 * @param context
	 * @param back
	 */
	public void countInstallInfo(Activity context, ICallBackListener back) {
		this.context = context;
		
		// 统计装机量
		GameUserCount userCount = GameUserCount.getInstance();
		// isInstall is 1 when either flag stored by GameUserCount is true. It is -1 when neither
		// flag has been saved, because both getters default to false.
		int isInstall = -1;
		if(userCount.getIsInstall(context) || userCount.getIsCounterSuccess(context)) {
			isInstall = 1;
		}
		
		// Width and height are joined by "*", for example "720*1280".
		String mobileResolution = LanveriaApp.getApplication().getScreenWidth() + "*" + LanveriaApp.getApplication().getScreenHeight();
		TreeMap<String, Object> map = new TreeMap<String,Object>();
		map.put("isInstall", isInstall);
		map.put("mobileResolution", mobileResolution);
		map.put("model", Build.MODEL);
		map.put("os", Build.VERSION.RELEASE);
		map.put("network", APNUtil.getNetWorkName(context));
		map.put("mobid", AuthHead.getInstance().imeiHash());
		JsonUtil jsonUser = new JsonUtil(map);
		final String strTree = jsonUser.toString();
		Game.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandMachine.getHandMachine().luaCallEvent("sendCounter", strTree);
			}
		});
	}
}
