/*
 * An EditText that stops the input method from taking the back key while the keyboard is active
 * for this view.
 */
package com.lanveria.entity.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class LanveriaEditText extends EditText {

	public LanveriaEditText(Context context) {
		super(context);
	}
	
	public LanveriaEditText(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public LanveriaEditText(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// The event goes to this view's own dispatchKeyEvent, and returning true keeps the input
		// method from handling it. Other keys, and back with no active keyboard, take the default
		// path.
		if(keyCode == KeyEvent.KEYCODE_BACK && imm.isActive(this) ){
			dispatchKeyEvent(event);
			return true;
		}
		
		return super.onKeyPreIme(keyCode, event);
	}
	
}
