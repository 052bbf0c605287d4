/*
 * Routes key events to Lua. back, home and menu each pass their event name and value to
 * luaCallEvent unchanged, while exit ignores both and ends the process.
 */
package com.lanveria.entity.core;

import com.lanveria.made.AppActivity;

public class KeyDispose{
	public void back(String eventName, String eventVal){
		HandMachine.getHandMachine().luaCallEvent(eventName, eventVal);
	}

	public void home(String eventName, String eventVal){
		HandMachine.getHandMachine().luaCallEvent(eventName, eventVal);
	}

	public void menu(String eventName, String eventVal){
		HandMachine.getHandMachine().luaCallEvent(eventName, eventVal);
	}

	public void exit(String eventName, String eventVal){
		AppActivity.terminateProcess();
	}

}
