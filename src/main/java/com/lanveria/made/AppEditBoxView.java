/*
 * Shows one EditText as a full-screen transparent overlay on the app activity, placed at a given
 * pixel rectangle, and sends the edited text back to native code. The constructor only stores
 * settings. show builds the views, maps the mode, flag and return-type codes to Android input
 * types and IME options, attaches key, action, layout and text listeners, fills in the starting
 * text and opens the soft keyboard. The text watcher chosen by the extended mode either groups
 * digits with spaces or strips emoji as the user types. An editor action leads to inputDone; an
 * outside tap, the back key or the keyboard closing leads to inputCancel. Both share the
 * isCallAction flag, so only the first one removes the overlay and posts the text, with a done or
 * cancel code, to the Lua thread.
 */
package com.lanveria.made;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AppEditBoxView{
	//inputType
	public static final int kEditBoxInputModeAny = 0;
    public static final int kEditBoxInputModeEmailAddr = 1;
    public static final int kEditBoxInputModeNumeric = 2;
    public static final int kEditBoxInputModePhoneNumber = 3;
    public static final int kEditBoxInputModeUrl = 4;
    public static final int kEditBoxInputModeDecimal = 5;
    public static final int kEditBoxInputModeSingleLine = 6;
    public static final int kEditBoxInputModeMultLine = 7;
    //inputFlag
    public static final int kEditBoxInputFlagPassword = 0;
    public static final int kEditBoxInputFlagSensitive = 1;
    public static final int kEditBoxInputFlagInitialCapsWord = 2;
    public static final int kEditBoxInputFlagInitialCapsSentence = 3;
    public static final int kEditBoxInputFlagInitialCapsAllCharacters = 4;
  	public static final int kEditBoxInputFlagVisiblePassword = 5;
    //returnType
    public static final int kKeyboardReturnTypeDefault = 0;
    public static final int kKeyboardReturnTypeDone = 1;
    public static final int kKeyboardReturnTypeSend = 2;
    public static final int kKeyboardReturnTypeSearch = 3;
    public static final int kKeyboardReturnTypeGo = 4;

    //exTypeVar
    public static final int EX_LAYOUT_LINEARLAYOUT_FULL_WIDTH = 1;
    public static final int EX_LAYOUT_RELATIVELAYOUT_NOT_FULL_WIDTH = 2;
    /**
     * Values for pInputModeEx. NUMBER groups digits in fours, PHONE_NUMBER groups them 3-4-4, and
     * any other value installs the emoji filter. The same value also widens the length limit and
     * decides whether spaces are stripped from the reported text.
     */
    public static final int EX_INPUT_TYPE_NOT_USE   =  0;
    public static final int EX_INPUT_TYPE_NUMBER   =   1;
    public static final int EX_INPUT_TYPE_PHONE_NUMBER   =   2;
    public static final String EX_DICT_TABLE_NAME   =    "inputEditExTable";
    public static final String EX_DICT_KEY_LAYOUTEX  =    "layoutEx";
    public static final String EX_DICT_KEY_MODEEX     =   "modeEx";
    public static final String EX_DICT_KEY_INPUTTIPS   =   "inputTips";
    public static final String EX_DICT_KEY_MINLENGTH   =   "minLength";
    public static final String EX_DICT_KEY_MINLENGTHTIPS   =   "minLengthTips";
    public static final String EX_DICT_KEY_RECTX   =   "editTextRectX";
    public static final String EX_DICT_KEY_RECTY   =   "editTextRectY";
    public static final String EX_DICT_KEY_RECTW   =   "editTextRectW";
    public static final String EX_DICT_KEY_RECTH   =   "editTextRectH";
    public static final String EX_DICT_KEY_FONTSIZE   =   "editTextFontSize";
    public static final String EX_DICT_KEY_FONTCOLOR  =    "editTextFontColor";

    /**
     * Largest gap seen between the root view height and the visible frame, in pixels. A non-zero
     * value means the keyboard has been seen open, so a later gap of 0 counts as the keyboard
     * closing.
     */
    private int  keyboardHeight = 0;
	/**
	 * Input-type bits that show builds from mInputFlag and mInputMode. The password key listener
	 * reads both again when it is installed, so they must be set before setExtraKeyListener runs.
	 */
	private int mInputFlagConstraints;
    private int mInputModeConstraints;
    /**
     * Set once the text has been reported through inputDone or inputCancel. After that, both
     * return at once and the layout listener stops checking.
     */
    private boolean isCallAction=false;
    /**
     * Starting text, already trimmed. show puts it into the box only after the watchers and the
     * length filter are attached.
     */
    private final String mMessage;
    private int mInputMode;
    private int mInputFlag;
    private final int mReturnType;
    private final int mMaxLength;
    private int mInputModeEx;
    private final int mMinLength;
    private final String mMinLengthTips;
    /**
     * Box position and size in pixels, applied as the left and top margins and the width and
     * height inside the overlay.
     */
    private int mRectX;
    private int mRectY;
    private int mRectW;
    private int mRectH;
    /**
     * Text size in pixels (COMPLEX_UNIT_PX) and a packed ARGB color int.
     */
    private int mFontSize;
    private int mFontColor;
    /**
     * Created in show. close removes outerLayout, which holds the box, from the content view.
     */
    private EditText mInputEditText;
    private RelativeLayout outerLayout;
    
    public AppEditBoxView(
            Context pContext,
            String pTitle,
            String pMessage,
            int pInputMode,
            int pInputFlag,
            int pReturnType,
            int pMaxLength,
            int pLayoutTypeEx,
            int pInputModeEx,
            String inputTips,
            int minLength,
            String minLengthTips,
            int rectX,
            int rectY,
            int rectW,
            int rectH,
            int fontSize,
            int fontColor){
    	// Only settings are stored here and no view exists yet, so show must run before close or
    	// any listener can act.
    	mMessage = pMessage.trim();
    	mInputMode = pInputMode;
        mInputFlag = pInputFlag;
        mReturnType = pReturnType;
        mMaxLength = pMaxLength;
        mInputModeEx = pInputModeEx;
        mMinLength = minLength;
        mMinLengthTips = minLengthTips;
        mRectX = rectX;
        mRectY = rectY;
        mRectW = rectW;
        mRectH = rectH;
        mFontSize = fontSize;
        mFontColor = fontColor;
        
    }
    /**
     * Builds the overlay and configures the box, touching views, so it runs on the UI thread. The
     * steps at the end run in a fixed order so the starting text passes through the watcher and
     * length filter already in place.
     */
    public void show(){
    	// The RelativeLayout fills the whole content area, so a tap anywhere outside the box
    	// reaches the overlay's click listener.
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    	outerLayout = new RelativeLayout(AppActivity.mActivity);
        mInputEditText = new EditText(AppActivity.mActivity);
        
        outerLayout.addView(mInputEditText);
        AppActivity.mActivity.addContentView(outerLayout, lp);
        
        // A transparent background and zero padding mean only the text and cursor are drawn,
        // starting at the rectangle's top-left edge.
        mInputEditText.setBackgroundColor(Color.TRANSPARENT);
        mInputEditText.setCursorVisible(true);
        mInputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFontSize);
        mInputEditText.setTextColor(mFontColor);
        mInputEditText.setGravity(Gravity.CENTER_VERTICAL);
        // IME_FLAG_NO_EXTRACT_UI stops the keyboard from opening its own full-screen edit field,
        // so editing stays in this box. These options are saved just below as the base for the
        // return-type action.
        mInputEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE);
        
        mInputEditText.setPadding(0, 0, 0, 0);
        mInputEditText.setGravity(Gravity.LEFT);

        final int oldImeOptions = mInputEditText.getImeOptions();
        Log.i("", "--------mRectX="+mRectX);
        Log.i("", "--------mRectY="+mRectY);
        Log.i("", "--------mRectW="+mRectW);
        Log.i("", "--------mRectH="+mRectH);
    	// addView has already given the box default RelativeLayout params, which extend
    	// MarginLayoutParams. They are edited in place and take effect on the next layout pass,
    	// placing the box at (mRectX, mRectY) with size mRectW by mRectH.
    	RelativeLayout.MarginLayoutParams mp =  (ViewGroup.MarginLayoutParams) mInputEditText.getLayoutParams(); 
    	mp.leftMargin = mRectX;
    	mp.topMargin = mRectY;
        mp.width = mRectW;
        mp.height = mRectH;
        
        outerLayout.setClickable(true);
        // Taps that land on the overlay outside the box cancel input; taps on the box itself go to
        // the EditText.
        outerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputCancel();
			}
		});
        // Detects the soft keyboard closing by comparing the root view height with the visible
        // frame. Once the box has reported, the next layout removes this listener.
        mInputEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@Override
			public void onGlobalLayout() {
				// After done or cancel there is nothing left to watch, so the listener returns
				// without measuring.
				if (isCallAction) {
					AppActivity.mActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
					return;
				}
                // Example: a root height of 1920 and a visible frame of 0..1100 give a height of
                // 820, which becomes keyboardHeight. When the frame returns to 0..1920, the height
                // is 0 and inputCancel runs.
                Rect r = new Rect();
                mInputEditText.getWindowVisibleDisplayFrame(r);
                int screenHeight = mInputEditText.getRootView().getHeight();
                int height = screenHeight - (r.bottom - r.top);
                Log.i("", "-----------height="+height);
                //记录键盘弹出时的最大高度；键盘收起后height回到0，视为取消输入
                if(height > keyboardHeight){
                	keyboardHeight = height;
                }
                // keyboardHeight is reset before cancelling, so this branch cannot fire again on a
                // later layout without the keyboard reopening.
                if(keyboardHeight>0&&height==0){
                	keyboardHeight=0;
                	inputCancel();
                }
			}});
        
		 // Each mode sets the class part of the input type. A code outside 0-7 leaves
		 // mInputModeConstraints at 0. Any and MultLine produce the same multi-line text type.
		 switch(mInputMode){
		        case kEditBoxInputModeNumeric:
		            mInputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
		            break;
		        case kEditBoxInputModeEmailAddr:
		            mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		            break;
		        case kEditBoxInputModePhoneNumber:
		            mInputModeConstraints = InputType.TYPE_CLASS_PHONE;
		            break;
		        case kEditBoxInputModeUrl:
		            mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		            break;
		        case kEditBoxInputModeDecimal:
		            mInputModeConstraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
		            break;
		        case kEditBoxInputModeSingleLine:
		            mInputModeConstraints = InputType.TYPE_CLASS_TEXT;
		            break;
		        case kEditBoxInputModeMultLine:
		            mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		            mInputEditText.setGravity(Gravity.LEFT);
		            break;
		        case kEditBoxInputModeAny:
		            mInputModeConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		            break;

		        default:
		            break;
		    }

			// Both password flags pair their password variation with TYPE_CLASS_TEXT, so a numeric
			// mode ORed with them still carries the text class bit.
			switch(mInputFlag){
			    // The caps and no-suggestion codes add only TYPE_TEXT_FLAG bits, which act
			    // together with a text class from the mode. An unknown flag code leaves
			    // mInputFlagConstraints at 0.
			    case kEditBoxInputFlagPassword:
			        mInputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			        break;
			    case kEditBoxInputFlagInitialCapsWord:
			        mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			        break;
			    case kEditBoxInputFlagInitialCapsSentence:
			        mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			        break;
			    case kEditBoxInputFlagInitialCapsAllCharacters:
			        mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			        break;
			    case kEditBoxInputFlagSensitive:
			        mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			        break;
			    case kEditBoxInputFlagVisiblePassword:
			        mInputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
			        break;
			    default:
			        break;
			}

			mInputEditText.setInputType(mInputModeConstraints | mInputFlagConstraints);

		    // Each return type ORs its action bits into oldImeOptions, so the no-extract flag set
		    // earlier stays. An unknown code takes the default branch.
		    switch(mReturnType)
		    {
			    case kKeyboardReturnTypeDefault:
			        mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_NONE);
			        break;
			    case kKeyboardReturnTypeDone:
			        mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_DONE);
			        break;
			    case kKeyboardReturnTypeSend:
			        mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEND);
			        break;
			    case kKeyboardReturnTypeSearch:
			        mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEARCH);
			        break;
			    case kKeyboardReturnTypeGo:
			        mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_GO);
			        break;
			    default:
			    	mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_NONE);
			        break;
		    }

		    //restrict password input to letters and digits
		    setExtraKeyListener();

		    //确定按钮
		    mInputEditText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            	// An actionId other than IME_NULL comes from the keyboard's action key.
	            	// IME_NULL with a key-down event comes from Enter. Both finish input, and
	            	// returning true consumes the event so no newline is handled further.
	            	Log.i("","-------------actionId="+actionId);
	                //actionId==0表示按了软键盘上的enter（返回）键
	            	//actionId==6表示点击确定按钮
	                if (actionId != EditorInfo.IME_NULL || (event != null && event.getAction() == KeyEvent.ACTION_DOWN)) {
	                	inputDone();
	                	return true;
	                }
	                return false;
	            }
	        });
		    
		    // A back press arrives as a key-down and then a key-up. Only the first call to
		    // inputCancel acts, because isCallAction is set by then. Returning true keeps the back
		    // key from being handled again further up.
		    mInputEditText.setOnKeyListener(new View.OnKeyListener() {//back键
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean flag = false;
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						inputCancel();
						flag=true;
						}
					return flag;
				}
			});
		    
		    // The watcher and length filter go on before setText, so the starting message is
		    // grouped or filtered and held to the limit. The cursor is then moved to its end. For
		    // example, the message 12345678 in number mode appears as 1234 5678.
		    selectInputModeEx(mInputModeEx);
		    setInputMaxLength();
		    mInputEditText.requestFocus();
		    mInputEditText.setText(mMessage);
		    mInputEditText.setSelection(mInputEditText.length());
		    // showSoftInput works on the focused view, which is why requestFocus comes earlier.
		    openKeyboard();
    }
    /**
     * Acts only for the two password flags, replacing the key listener with one that accepts ASCII
     * letters and digits. setKeyListener takes the input type from the listener, so getInputType
     * returns the combined constraints built in show to keep the password variation.
     */
    private void setExtraKeyListener(){
    	 if(mInputFlag == kEditBoxInputFlagVisiblePassword || mInputFlag == kEditBoxInputFlagPassword)
         {
          mInputEditText.setKeyListener(new NumberKeyListener() {
          private final char[] chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
          public int getInputType() {
          	return mInputModeConstraints|mInputFlagConstraints;
          }
          protected char[] getAcceptedChars() {
              return chars;
          }
      });
   }
    }
    /**
     * The limit counts every character in the box, spaces included, so the grouped modes raise it
     * by the separators the watcher adds for mMaxLength digits. Number: 16 digits need (16-1)/4 =
     * 3 spaces, giving a limit of 19. Phone: 11 digits need 11/4 = 2 spaces (138 1234 5678),
     * giving 13. A value of 0 or less adds no filter.
     */
    private void setInputMaxLength(){
    	if(mMaxLength > 0){
            int maxLength = mMaxLength;
            switch (mInputModeEx) {
                case EX_INPUT_TYPE_NUMBER:
                    if(maxLength>4){
                        int spaceNum = (mMaxLength-1)/4;
                        maxLength +=spaceNum;
                    }
                    break;
                case EX_INPUT_TYPE_PHONE_NUMBER:
                    if(maxLength>3){
                        int spaceNum = mMaxLength/4;
                        maxLength +=spaceNum;
                    }
                    break;
                default:
                    break;
            }
            mInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
    }
    /**
     * Adds exactly one TextWatcher, chosen by the extended mode. The grouped modes therefore get
     * no emoji filter.
     */
    private void selectInputModeEx(int inputModeEx){
    	switch (inputModeEx) {
            
            case EX_INPUT_TYPE_NUMBER:
                    mInputEditText.addTextChangedListener(new NumberInputDivisionWatcher(mInputEditText, ' '));
                break;
            case EX_INPUT_TYPE_PHONE_NUMBER:
                mInputEditText.addTextChangedListener(new PhoneInputDivisionWatcher(mInputEditText, ' '));
                break;
            default:
                mInputEditText.addTextChangedListener(new NoEmojiWatcher(mInputEditText));
                break;
        }
    }
    /**
     * Rewrites the whole text on every change as groups of four non-separator characters split by
     * mSeparatingCh, keeping the cursor next to the same character it was beside.
     */
    private class NumberInputDivisionWatcher implements TextWatcher {
        private EditText mEditText;
        private final static char DEFAULT_SEPARATING_CHARACTER = ' ';
        private char mSeparatingCh = DEFAULT_SEPARATING_CHARACTER;
        /**
         * Text this watcher last wrote, set before its own setText call.
         */
        private String mLastStr = null;
        
        public NumberInputDivisionWatcher(EditText editText, char separatingCh) {
            mEditText = editText;
            mSeparatingCh = separatingCh;
        }
        
        public char getSeparatingCh() {
            return mSeparatingCh;
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = s.toString();
            // setText inside this callback fires onTextChanged again with the string just written.
            // It matches mLastStr and returns here instead of looping.
            if(mLastStr != null && mLastStr.equals(str)) {
                return;
            }
            // start + count is the cursor position in str right after the edit.
            int srcSelectPos = start + count;// 光标默认位置
            int destSelectPos = srcSelectPos;
            
            int sLen = str.length();
            
            int deleteInd = -1;// 需要删除字符的序号
            // 如果删除分隔字符,且非第一个字符,则会删除之前一个字符
            if (mLastStr != null && before == 1 && count == 0 && start > 1) {
                // Handles one character removed by backspace past index 1. If the removed
                // character was the separator, the character before it is removed too, so
                // backspacing the space in 1234 5 gives 1235. If a separator is now just before
                // the cursor, that separator is removed instead.
                char lastChar = mLastStr.charAt(start);
                if (lastChar == mSeparatingCh) {
                    deleteInd = start - 1;
                } else {
                    char preChar = str.charAt(start - 1);
                    if (preChar == mSeparatingCh) {
                        deleteInd = start - 1;
                    }
                }
            }
            
            StringBuilder sb = new StringBuilder();
            int c = 0;
            int srcSep = 0;
            int destSep = 0;
            // The loop runs to i == sLen so a cursor at the very end still gets its adjusted
            // position before the break. destSep counts separators written and srcSep counts
            // separators dropped from str. Example: typing 5 after 1234 gives srcSelectPos 5 and
            // one separator written, so the cursor moves to 6 in 1234 5.
            for (int i = 0; i <= sLen; i++) {
                if (i == deleteInd) {
                    // The skipped character sat before the cursor, so the cursor moves back one.
                    destSelectPos--;
                } else {// 不需要删除的字符,加入目标字符串
                    if (i == srcSelectPos) {// 记录有多少分隔符在光标之前
                        // 新的光标位置=旧的光标位置+靠前分隔符数量-靠后分隔符数量
                        destSelectPos = destSelectPos + destSep - srcSep;
                    }
                    if (i >= sLen) {// 如果是最后字符则不需要后面继续判断
                        break;
                    }
                    
                    char ch = str.charAt(i);
                    // Existing separators are dropped and rebuilt, so pasted or misplaced spaces
                    // end up regrouped.
                    if (ch == mSeparatingCh) {
                        srcSep++;//记录已有分隔符,不用自己添加
                    } else {
                        sb.append(ch);
                        c++;
                        // 每四位后面一个分割字符
                        if (c % 4 == 0 && i < sLen - 1 // 非最后一个字符
                                && !(deleteInd == sLen - 1 && i == deleteInd - 1)) {// 最后一个字符被删除,则i在删除之前
                            // A separator goes after each fourth kept character, but never after
                            // the last character of str. The extra test also skips it when the
                            // final character is the one being deleted: deleting 5 from 1234 5
                            // leaves 1234, not 1234 followed by a space.
                            sb.append(mSeparatingCh);
                            destSep++;
                        }
                    }
                }
            }
            
            mLastStr = sb.toString();
            mEditText.setText(mLastStr);
            // setSelection throws if the computed position falls outside the new text, for example
            // when a length filter has shortened it. Selecting all is the fallback.
            try {
                mEditText.setSelection(destSelectPos);
            } catch (Exception e) {
                mEditText.selectAll();
            }
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    /**
     * Same rewrite and cursor logic as NumberInputDivisionWatcher, but separators follow the 3rd,
     * 7th and 11th kept characters, so 13812345678 becomes 138 1234 5678.
     */
    private class PhoneInputDivisionWatcher implements TextWatcher {
        private EditText mEditText;
        private final static char DEFAULT_SEPARATING_CHARACTER = ' ';
        private char mSeparatingCh = DEFAULT_SEPARATING_CHARACTER;
        private String mLastStr = null;
        
        public PhoneInputDivisionWatcher(EditText editText, char separatingCh) {
            mEditText = editText;
            mSeparatingCh = separatingCh;
        }
        
        public char getSeparatingCh() {
            return mSeparatingCh;
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = s.toString();
            if(mLastStr != null && mLastStr.equals(str)) {
                return;
            }
            int srcSelectPos = start + count;// 光标默认位置
            int destSelectPos = srcSelectPos;
            
            int sLen = str.length();
            
            int deleteInd = -1;// 需要删除字符的序号
            //当删除分隔字符，且非第一个字符，则删除之前一个字符
            if (mLastStr != null && before == 1 && count == 0 && start > 1) {
                char lastChar = mLastStr.charAt(start);
                if (lastChar == mSeparatingCh) {
                    deleteInd = start - 1;
                    
                } else {
                    char preChar = str.charAt(start - 1);
                    if (preChar == mSeparatingCh) {
                        deleteInd = start - 1;
                    }
                }
            }
            
            StringBuilder sb = new StringBuilder();
            int c = 0;
            int srcSep = 0;
            int destSep = 0;
            for (int i = 0; i <= sLen; i++) {
                if (i == deleteInd) {
                    destSelectPos --;
                } else {// 不需要删除的字符,加入目标字符串
                    if (i == srcSelectPos) {// 记录有多少分隔符在光标之前
                        // 新的光标位置=旧的光标位置+靠前分隔符数量-靠后分隔符数量
                        destSelectPos = destSelectPos + destSep - srcSep;
                    }
                    if (i >= sLen) {// 如果是最后字符则不需要后面继续判断
                        break;
                    }
                    
                    char ch = str.charAt(i);
                    if (ch == mSeparatingCh) {
                        srcSep++;//记录已有分隔符,不用自己添加
                    } else {
                        sb.append(ch);
                        c++;
                        // 电话号码 3-4-4,每四位后面一个分割字符
                        if ((c -3) % 4 == 0 && i < sLen - 1 // 非最后一个字符
                                && !(deleteInd == sLen - 1 && i == deleteInd - 1)) {// 最后一个字符被删除,则i在删除之前
                            // (c - 3) % 4 is 0 for c = 3, 7, 11 and so on. For c of 1 or 2, Java's
                            // remainder is negative, so no separator comes before the third
                            // character.
                            sb.append(mSeparatingCh);
                            destSep++;
                        }
                    }
                }
            }
            mLastStr = sb.toString();
            mEditText.setText(mLastStr);
            try {
                mEditText.setSelection(destSelectPos);
            } catch (Exception e) {
                mEditText.selectAll();
            }
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    }
    
    
    /**
     * Returns true for any char outside the kept ranges. That covers control characters below 0x20
     * other than tab, newline and carriage return, U+263A, the surrogate range 0xD800-0xDFFF, and
     * 0xFFFE-0xFFFF. Characters above the BMP arrive as two surrogate chars, so they are flagged
     * as well.
     */
    private static boolean isEmojiCharacter(char codePoint) {
        return !((codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)&&codePoint!=0x263A) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF)));
        }


    /**
     * Walks the string one UTF-16 char at a time and keeps only chars not flagged by
     * isEmojiCharacter. When nothing is dropped, the lengths match and the original String is
     * returned.
     */
    public static String filterEmoji(String source) {
        StringBuilder buf = new StringBuilder(source.length());
        int codePoint;
        int i;
        for (i = 0; i < source.length(); i += 1) {
        	codePoint = source.charAt(i);
            if (!isEmojiCharacter((char)codePoint)) {
                buf.append((char)codePoint);
            }
        }

        if (buf.length() == source.length()) {
            return source;
        } else {
            return buf.toString();
        }
    }
    /**
     * Strips flagged characters after each change and moves the cursor to the end only when
     * something was removed. Unchanged text keeps the cursor where the user put it.
     */
    private class NoEmojiWatcher implements TextWatcher {
        private EditText mEditText;
        private String mLastStr = null;
        
        public NoEmojiWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String str = s.toString();
            if(mLastStr != null && mLastStr.equals(str)) {
                return;
            }
            // mLastStr is updated before setText, so the nested callback from setText sees equal
            // text and returns.
            mLastStr = filterEmoji(str);
            if(!mLastStr.equals(str)){
	            mEditText.setText(mLastStr);
	            try{
		            mEditText.setSelection(mEditText.length());
	            }catch(Exception e){
	            	
	            }
            }
        }
        
        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    /**
     * The grouped modes remove every space before the text is reported, so 1234 5678 is sent as
     * 12345678. replaceAll reads the space as a one-character regex. Other modes report the text
     * as typed, spaces included.
     */
    private String checkInputModeEx(String originStr){
    	String returnStr =originStr;
        switch (mInputModeEx) {

        case EX_INPUT_TYPE_NUMBER:
            returnStr = originStr.replaceAll(String.valueOf(' '), "");
            break;
        case EX_INPUT_TYPE_PHONE_NUMBER:
            returnStr = originStr.replaceAll(String.valueOf(' '), "");
            break;
        default:
            break;
        }
        return returnStr;
    }
    /**
     * Reads and cleans the text, closes the overlay, then posts nativeCloseIme with code 1 to the
     * Lua thread, encoding the bytes with the platform default charset. Once isCallAction is set,
     * later calls here and any inputCancel do nothing.
     */
    private void inputDone(){
    	if(!isCallAction){
			String tempStr = mInputEditText.getText().toString();
	        final String returnStr = checkInputModeEx(tempStr);
			close();
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			Log.i("", "---------------inputDone");
	    			AppActivity.nativeCloseIme(returnStr.getBytes(), 1);
	    		}
	    	});
			isCallAction = true;}
    }
    /**
     * Same steps as inputDone, but it reports code 0. The current text is still sent, so the
     * native side receives what was typed even on cancel.
     */
    private void inputCancel(){
    	if(!isCallAction){
			String tempStr = mInputEditText.getText().toString();
	        final String returnStr = checkInputModeEx(tempStr);
	        Log.i("inputCancel", "---------------inputCancel");
			close();
			AppActivity.mActivity.runOnLuaThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			Log.i("run", "---------------inputCancel");
	    			AppActivity.nativeCloseIme(returnStr.getBytes(), 0);
	    		}
	    	});
			isCallAction = true;}
    }
    private void openKeyboard(){
        InputMethodManager imm = (InputMethodManager)(AppActivity.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showSoftInput(mInputEditText,0);
    }
    /**
     * Uses the box's window token, so it must run while the box is still attached.
     */
    private void closeKeyboard(){
        InputMethodManager imm = (InputMethodManager) AppActivity.mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0); //强制隐藏键盘
    }
    public void close(){
    	// The overlay is hidden and removed from the content view.
    	this.closeKeyboard();
		// closeKeyboard runs first because after removeView the box is detached and has no window
		// token. getParent must still return the content view, so close runs once per show;
		// inputDone and inputCancel ensure this through isCallAction.
		outerLayout.setVisibility(View.GONE);
		((ViewGroup) outerLayout.getParent()).removeView(outerLayout);
    }
    
}
