/*
 * Preloads the background music and sound effects listed in a JSON text inside onThreadRun of a
 * ThreadTask, then reports to Lua with a "preloadSound" event carrying status 1. That report is
 * built in onAfterUIRun and posted to the Lua thread. It is sent whether or not parsing worked,
 * because onThreadRun catches its own JSONException.
 */
package com.lanveria.entity.common.utils;

import android.content.Context;

import com.lanveria.application.Game;
import com.lanveria.entity.common.OnThreadTask;
import com.lanveria.entity.common.ThreadTask;
import com.lanveria.entity.core.HandMachine;
import com.lanveria.made.AppActivity;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadUtil {

    public Context context;

    public ThreadUtil() {}

    public ThreadUtil(Context context) {
        this.context = context;
    }

    /**
     * soundJson is a JSON text holding "music" and "effect" arrays of paths, not a file path.
     */
    public void doPreloadSound(final String soundJson){
        ThreadTask.start(Game.mActivity, "", false, new OnThreadTask() {
            @Override
            public void onThreadRun() {
                try {
                    JSONObject jsonResult = new JSONObject(soundJson);

                    JSONArray musicArr = jsonResult.getJSONArray ("music");
                    for (int i=0;i<musicArr.length();i++) {
                        String musicPath = musicArr.getString(i);
                        // getString returns a JSON null element as the text "null", so those
                        // entries are skipped and never preloaded.
                        if (!musicPath.equals("null")){
                            AppActivity.preloadBackgroundMusic(musicPath);
                        }
                    }

                    // If "music" is missing, the exception ends the run before any effect is
                    // loaded. If only "effect" is missing, the music paths preloaded above stay
                    // loaded.
                    JSONArray effectArr = jsonResult.getJSONArray ("effect");
                    for (int i=0;i<effectArr.length();i++) {
                        String effectPath = effectArr.getString(i);
                        if (!effectPath.equals("null")){
                            AppActivity.preloadEffect(effectPath);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onUIBackPressed() {

            }

            @Override
            public void onAfterUIRun() {
                Game.mActivity.runOnLuaThread(new Runnable() {
                    @Override
                    public void run() {
                        TreeMap<String, Object> map = new TreeMap<String, Object>();
                        map.put("status", 1);
                        JsonUtil json = new JsonUtil(map);
                        String status = json.toString();
                        HandMachine.getHandMachine().luaCallEvent("preloadSound", status);
                    }
                });
            }
        });
    }
}
