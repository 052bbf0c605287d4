/*
 * Handles incoming GCM pushes. It reads the title "t", the body "sender", "ruleId" and "e" from
 * the bundle, packs ruleId and e into a JSON string, and posts a system notification whose tap
 * opens Game with that data. After posting, if AppActivity.mActivity exists, it asks that
 * activity, on its Lua thread, to dismiss the start dialog.
 */
package com.lanveria.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanveria.application.Game;
import com.lanveria.entity.common.utils.JsonUtil;
import com.lanveria.made.AppActivity;
import com.ixretor.itexaspro.tr.R;
import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONObject;

import java.util.Date;
import java.util.TreeMap;

public class MyGcmListenerService extends GcmListenerService {
	private static final String TAG = "MyGcmListenerService";
	@Override
	public void onMessageReceived(String from, Bundle data) {
		
		String title = data.getString("t");
		String message = data.getString("sender");
		String ruleId = data.getString("ruleId");
		
		String expandstr = data.getString("e");
		// A TreeMap keeps its keys sorted, so iteration order is fixed: expandstr, then ruleId.
		TreeMap<String, Object> map = new TreeMap<String, Object>();
		map.put("expandstr", expandstr);
		map.put("ruleId", ruleId);
		String jsonData = new JsonUtil(map).toString();
		

		if (from.startsWith("/topics/")) {
			// message received from some topic.
		} else {
			// normal downstream message.
		}
		

		// ruleId arrives as a bundle string. optInt parses numeric text, so "42" gives 42, and an
		// absent or non-numeric value gives -1.
		sendNotification(title , message , jsonData, new JSONObject(map).optInt("ruleId", -1));
	}
    /**
     * Create and show a simple notification containing the received GCM message.
     * jsonData 定义：{"expandstr": "", "ruleId": ""}
     *
     * @param message GCM message received.
     */
	private void sendNotification(String title, String message,String jsonData, int ruleId){
		Intent intent = new Intent(this, Game.class);
		// If Game is already in the task, CLEAR_TOP finishes the activities above it, so the tap
		// returns to that instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("expandstr", jsonData);
        intent.putExtra("ruleId", ruleId); // Game.saveRuleIdToLua reads it
        
        Log.d(TAG , "sendNotification send ruleId: " + jsonData);
        
        
        // The request code comes from jsonData, so each push's notification keeps its own
        // PendingIntent and a tap delivers that push's data.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, jsonData.hashCode() , intent , PendingIntent.FLAG_UPDATE_CURRENT);
		
		//定义声音
		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		
		//定义样式
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.push)
		.setContentTitle(title)
		.setContentText(message)
		.setAutoCancel(true)
		.setSound(defaultSoundUri)
		.setContentIntent(pendingIntent);
		
		NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		//用当前时间生成通知id
		Date date=new Date();
		// Packs the time as HHMMSS, so the ids range from 0 to 235959; for example, 13:05:09 gives
		// 130509.
		int notifyid = date.getHours()*10000 + date.getMinutes()*100 + date.getSeconds() ;
		
		notificationManager.notify(notifyid, notificationBuilder.build());
		//如果是stop后推，将loading dismiss掉
		if(AppActivity.mActivity != null ){
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						AppActivity.mActivity.dismissStartDialog(true);
					} catch (Exception e) {
					}
				}
			});
		}
	}
  
    
}
