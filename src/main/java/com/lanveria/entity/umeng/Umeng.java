/*
 * Wraps MobclickAgent analytics: session setup, lifecycle hooks, custom events and error reports.
 * pushDelayTask queues event ids and runDelayTasks sends them, two seconds after the window gains
 * focus and again on each pause, with both locking on TAG. A session flag, read by
 * isGameSessionValid, turns true on focus gain and false on pause.
 */
package com.lanveria.entity.umeng;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lanveria.application.Game;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Umeng {

	/** log tag */
	public static final String TAG = "Umeng";
	
	private static boolean isValidSession = false;

	/** 延迟的统计任务列表 */
	private static LinkedList<String> delayTasksList = null;
	
	public static void init(Activity act) {
		// 关闭调试模式
		MobclickAgent.setDebugMode(false);
		// 设置会话结束时间间隔
		MobclickAgent.setSessionContinueMillis(60 * 1000);
	}

	public static void onKillProcess(Context context) {
		MobclickAgent.onKillProcess(context);
	}

	public static void onResume(Context context) {
		MobclickAgent.onResume(context);
	}

	public static void onPause(Context context) {
		runDelayTasks();
		MobclickAgent.onPause(context);
		
		setSessionState(false);
	}

	/**
	 * 设置在启动的第一次请求资源的过程中的延迟任务
	 * 直到当前游戏Activity生命周期onWindowFocusChanged被调用时才会执行（说明用户可以Interact了，可以请求网络了）
	 * 
	 * @param hasFocus
	 */
	public static void onWindowFocusChanged(boolean hasFocus) {
		if(hasFocus)
		{
			setSessionState(true);
			
			try {
				// 延迟执行任务
				Game.getGameHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						runDelayTasks();						
					}
				}, 2000);
			} catch (Exception e) {
			}
		}
	}


	private static void setSessionState(boolean b) {

		isValidSession = b;
	
	}
	
	public static boolean isGameSessionValid(){
		
		return isValidSession;
	}
	
	
	/**
	 * 将任务放入任务列表
	 * @param eventId
	 * @return
	 */
	public static boolean pushDelayTask(String eventId)
	{
		// Locks on the TAG string constant, the same monitor runDelayTasks takes, so a push cannot
		// change the list mid-iteration.
		synchronized (TAG) {
			if(delayTasksList == null)
				delayTasksList = new LinkedList<String>();
			return delayTasksList.add(eventId);
		}
	}
	
	/**
	 * 执行保存起来的统计任务
	 */
	public static void runDelayTasks()
	{
		synchronized (TAG) {
			if(delayTasksList != null && !delayTasksList.isEmpty())
			{
				for (String taskEventId : delayTasksList) {
					// Sent with Game.mActivity rather than a caller's activity. Empty ids are
					// dropped by eventId.
					eventId(Game.mActivity, taskEventId);
				}
				delayTasksList.clear();
			}
		}
	}
	
	/**
	 * 自定义事件
	 * 
	 * @param act
	 * @param event_name
	 */
	public static void event(Activity act, String event_name) {
		// umeng暂时只能统一给统计接口发的是字符串，因此以此方法将lua传过来的字符串分离开
		try {
			// event_name must be a JSON object such as {"eventId":"level_up"}. A missing eventId
			// gives "", and nothing is sent.
			JSONObject jb = new JSONObject(event_name);
			String eventId = jb.optString("eventId", "");
			eventId(act, eventId);

		} catch (JSONException e) {
			// Parse failures are reported as errors with the raw input appended, instead of being
			// thrown.
			String errmessage = e.getMessage();
			errmessage = "eventReport exception: " + errmessage
					+ " \n **event_name == " + event_name;
			//stat error
			MobclickAgent.reportError(act, errmessage);
		}

	}

	public static void eventId(Activity act, String eventId) 
	{
		if(!TextUtils.isEmpty(eventId))
		{
			MobclickAgent.onEvent(act, eventId);
		}
	}

	public static void eventBegin(Activity act, String event_name) {
		MobclickAgent.onEventBegin(act, event_name);
	}

	public static void eventEnd(Activity act, String event_name) {
		MobclickAgent.onEventEnd(act, event_name);

	}

	public static void error(Activity act, String errText, String errKey) {
		try{
			// The key comes first, so a key shorter than 2048 chars survives the cut.
			String errContext = errKey + errText;
			// Texts over 8192 chars are cut to their first 2048 chars.
			// Shorter texts are sent whole.
			if (errContext.length() > 8192) {
				errContext = errContext.substring(0, 2048);
				
			}
	        MobclickAgent.reportError(act,  errContext);
			
		}catch(Exception e){
			String errmessage = e.getMessage();
			errmessage = "errorReport exception: " + errmessage + " \n **errText == " + errText;
			//stat error
			MobclickAgent.reportError(act, errmessage);
			
		}
		
	}
	public static void error(Activity act, String errText){
		error(act, errText, "lua crash:");
	}

    public static void exception(Activity act, String addedString, Exception ex) {
        try {
            // Any failure while building or sending this report is silently dropped.
            String reportStr = addedString + "\n, Exception == " + convertExceptionStack2String(ex);
            MobclickAgent.reportError(act, reportStr);
        } catch (Exception e) {
        }
    }

    public static String convertExceptionStack2String(Exception ex) {
        StringWriter sw = null;
        PrintWriter pw = null;
        try {
            sw = new StringWriter();
            pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            // toString is read before the finally block closes both writers. On failure the method
            // falls through to return "".
            return sw.toString();
        } catch (Exception e2) {
            e2.printStackTrace();
        } finally {
            if (pw != null) {
                pw.close();
            }
            if (sw != null) {
                try {
                    sw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }
}
