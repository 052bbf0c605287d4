/*
 * Abstract base for the game's activity: CreateApp builds the screen, the main-thread handler and
 * a single Lua worker thread, then the instance is shared through the static mActivity. CreateApp
 * must run before anything else here is used, since the handlers and mActivity are null until
 * then. Work for Lua is posted to one HandlerThread so it runs in posting order on one thread,
 * while dialogs and views go through the main handler or runOnUiThread. Sound objects are static,
 * live for the process and are released by onBeforeKillProcess just before terminateProcess ends
 * it.
 */
package com.lanveria.made;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.net.NetworkInterface;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Base activity that joins Android to the game's engine: the engine's dict and call_lua (native),
 * the one Lua thread, the handler, the splash, the game's view, the edit box and the sound.
 */
public abstract class AppActivity extends Activity {
	private static final String TAG = "AppActivity";

	/** message ids the base handler takes itself */
	public static final int HANDLER_SHOW_DIALOG = 1;
	/**
	 * Ids 1 and 8 are handled by the base handler; any other id goes on to onHandleMessage.
	 */
	public static final int HANDLER_CLOSE_START_SCREEN = 8;

	/**
	 * Set at the start of CreateApp; static helpers and other classes reach the activity through
	 * it, so it is null before then.
	 */
	public static AppActivity mActivity;
	/**
	 * Static so getHandler works without an instance; each CreateApp replaces it.
	 */
	private static Handler mHandler;

	public GLSurfaceView mGLView;
	/**
	 * Screen size in pixels, read once in CreateApp and not updated afterwards, even on rotation.
	 */
	public int mWidth;
	public int mHeight;
	public TextView mRichText;

	private HandlerThread mLuaThread;
	/**
	 * Queue for the Lua thread; runOnLuaThread posts every task through it.
	 */
	private Handler mLuaHandler;
	private AppStartDialog mStartDialog;
	/**
	 * Set by OnAfterLuaLoad; dismissStartDialog(true) closes the splash only once this is true.
	 */
	private boolean mLuaLoaded = false;

	private static MediaPlayer sMusicPlayer;
	private static SoundPool sSoundPool;
	/**
	 * Maps an effect's path to the id SoundPool gave it, so each path is loaded only once.
	 */
	private static final HashMap<String, Integer> sEffects = new HashMap<String, Integer>();
	private static float sEffectsVolume = 1.0f;

	/* the engine's entry points */
	public static native void dict_set_string(String table, String key, String value);

	/**
	 * These are native; the engine's library must be loaded before any is called, or an
	 * UnsatisfiedLinkError follows.
	 */
	public static native int dict_set_int(String table, String key, int value);

	public static native String dict_get_string(String table, String key);

	public static native int dict_get_int(String table, String key, int defaultValue);

	public static native int call_lua(String function);

	public static native void sys_set_int(String key, int value);

	public static native void nativeCloseIme(byte[] text, int done);

	/** What Game.showdialog posts as message 1. */
	public static class DialogMessage {
		/**
		 * Carried in msg.obj of HANDLER_SHOW_DIALOG.
		 */
		public final String title;
		public final String message;

		public DialogMessage(String title, String message) {
			this.title = title;
			this.message = message;
		}
	}

	protected void CreateApp(Bundle savedInstanceState) {
		// Set first so code reached from the rest of this method can already use it.
		mActivity = this;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		mWidth = metrics.widthPixels;
		mHeight = metrics.heightPixels;

		mGLView = new GameView(this);
		mRichText = new TextView(this);
		mRichText.setVisibility(View.GONE);
		// The rich text view sits centred over the game view in the same frame and stays hidden
		// until shown.
		FrameLayout layout = new FrameLayout(this);
		layout.addView(mGLView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layout.addView(mRichText, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER));
		setContentView(layout);
		// Focus goes to the game view so its onKeyDown sees Back and Menu.
		mGLView.requestFocus();

		// Bound to the main looper, so handleMessage runs on the UI thread whatever thread sends
		// the message.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_SHOW_DIALOG:
					// For id 1, msg.obj must be a DialogMessage or the cast throws.
					DialogMessage dm = (DialogMessage) msg.obj;
					showDialog(dm.title, dm.message);
					break;
				case HANDLER_CLOSE_START_SCREEN:
					dismissStartDialog();
					break;
				default:
					onHandleMessage(msg);
					break;
				}
			}
		};
		mLuaThread = new HandlerThread("lua");
		mLuaThread.start();
		// getLooper waits until the started thread has its looper, so the handler can be built
		// right after start.
		mLuaHandler = new Handler(mLuaThread.getLooper());

		mStartDialog = new AppStartDialog(this, android.R.style.Theme_NoTitleBar_Fullscreen);
		mStartDialog.show();
		mStartDialog.startFlash();

		// Queued as the first task on the new Lua thread, so it runs before anything posted later.
		runOnLuaThread(new Runnable() {
			public void run() {
				OnBeforeLuaLoad();
			}
		});
	}

	/**
	 * Null until CreateApp has run.
	 */
	public static Handler getHandler() {
		return mHandler;
	}

	public void runOnLuaThread(Runnable runnable) {
		// Works only after CreateApp; after onDestroy has quit the thread, posted tasks are not
		// run.
		mLuaHandler.post(runnable);
	}

	/** Runs on the Lua thread before the engine loads the scripts. */
	protected void OnBeforeLuaLoad() {
		Log.d(TAG, "OnBeforeLuaLoad");
	}

	/** Lua has loaded its scripts and asked for OnAfterLuaLoad. */
	public void OnAfterLuaLoad() {
		mLuaLoaded = true;
	}

	/** Lua asks Java for something by name (LuaEvent.OnLuaCall). */
	protected abstract void OnLuaCall();

	protected abstract void onHandleMessage(Message msg);

	/** Back and Menu, from the activity or from the game's view. */
	protected abstract boolean onHandleKeyDown(int keyCode, KeyEvent event);

	protected void showDialog(String title, String message) {
		// The Ok button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("Ok", null).create().show();
	}

	/** Lets go of the sound before the process ends. */
	protected void onBeforeKillProcess() {
		if (sMusicPlayer != null) {
			sMusicPlayer.release();
			// Fields are nulled after release so a later preload builds new objects instead of
			// touching released ones.
			sMusicPlayer = null;
		}
		if (sSoundPool != null) {
			sSoundPool.release();
			sSoundPool = null;
			// The ids belong to the released pool, so the map is cleared with it; otherwise
			// preloadEffect would skip loading those paths again.
			sEffects.clear();
		}
	}

	public static void terminateProcess() {
		if (mActivity != null) {
			mActivity.onBeforeKillProcess();
		}
		// Sound is released first because killing the process ends it without further lifecycle
		// callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and Menu are always consumed, whatever onHandleKeyDown returns; other keys get the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
			onHandleKeyDown(keyCode, event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The GL view follows the activity's resume and pause so its render thread stops and
		// restarts with it.
		mGLView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mStartDialog != null && mStartDialog.isShowing()) {
			mStartDialog.stopFlash();
			mStartDialog.dismiss();
		}
		// quitSafely runs the tasks already due, then ends the Lua thread and drops later ones.
		mLuaThread.quitSafely();
	}

	/** Lua's closeStartScreen: the splash closes once its flash has ended. */
	public void dismissStartDialog() {
		// Callable from any thread; the dialog is touched only on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mStartDialog != null && mStartDialog.isShowing()) {
					mStartDialog.requestCloseDialog();
				}
			}
		});
	}

	/** With onlyIfLuaLoaded the splash closes at once, but only when Lua is up. */
	public void dismissStartDialog(boolean onlyIfLuaLoaded) {
		// false takes the path above; true while Lua is not yet loaded does nothing at all.
		if (!onlyIfLuaLoaded) {
			dismissStartDialog();
		} else if (mLuaLoaded) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (mStartDialog != null && mStartDialog.isShowing()) {
						// Stops the flash and dismisses at once instead of waiting for the flash
						// to end.
						mStartDialog.stopFlash();
						mStartDialog.dismiss();
					}
				}
			});
		}
	}

	public String getImagePath() {
		return getSDDir("images");
	}

	public String getXmlPath() {
		return getSDDir("xml");
	}

	private String getSDDir(String name) {
		// A dot-folder named after the package under external storage: for package a.b and name
		// images it is the storage root plus /.a.b/images.
		File dir = new File(Environment.getExternalStorageDirectory(), "." + getPackageName() + "/" + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// The trailing separator lets a file name be appended directly.
		return dir.getAbsolutePath() + File.separator;
	}

	/** The Wi-Fi interface's hardware address, as aa:bb:cc:dd:ee:ff, or null. */
	public static String getMacAddr() {
		try {
			// Only the interface named wlan0 is checked; a device without it, or one that hides
			// the address, gives null.
			NetworkInterface wlan = NetworkInterface.getByName("wlan0");
			byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
			if (mac == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				if (sb.length() > 0) {
					sb.append(':');
				}
				// For a negative byte the formatter adds 256, so (byte) 0xA5 prints as a5, and
				// 0x05 pads to 05.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			// Any exception, such as a SocketException while reading interfaces, gives null like a
			// missing address.
			return null;
		}
	}

	/* sound: music through MediaPlayer, effects through SoundPool */
	public static void preloadBackgroundMusic(String path) {
		try {
			if (sMusicPlayer != null) {
				// The old player is released before a new one replaces it, so only one music
				// player is held at a time.
				sMusicPlayer.release();
			}
			sMusicPlayer = new MediaPlayer();
			sMusicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			sMusicPlayer.setDataSource(path);
			sMusicPlayer.setLooping(true);
			// prepare is synchronous, so the calling thread waits until the file is ready to play.
			sMusicPlayer.prepare();
		} catch (Exception e) {
			Log.e(TAG, "preloadBackgroundMusic " + path + ": " + e);
		}
	}

	public static void preloadEffect(String path) {
		if (sSoundPool == null) {
			// Made on first use and allows up to five effects to play at once.
			sSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		}
		if (!sEffects.containsKey(path)) {
			// load returns an id at once while loading goes on, so the sound may not play until
			// that finishes.
			sEffects.put(path, sSoundPool.load(path, 1));
		}
	}

	/** The volume that effects play at, 0 to 1. */
	public static void setEffectsVolume(float volume) {
		sEffectsVolume = volume;
	}

	/**
	 * The engine opens the edit box with these values; the rest come from the dict table
	 * inputEditExTable.
	 */
	public static void showEditTextDialog(final String title, final String message,
			final int inputMode, final int inputFlag, final int returnType, final int maxLength) {
		// All extra settings are read from the engine's dict on the calling thread before
		// switching threads, so the box gets the values as they were at this call.
		final String t = AppEditBoxView.EX_DICT_TABLE_NAME;
		// A missing int key falls back to 0, the default passed in.
		final int layoutEx = dict_get_int(t, AppEditBoxView.EX_DICT_KEY_LAYOUTEX, 0);
		final int modeEx = dict_get_int(t, AppEditBoxView.EX_DICT_KEY_MODEEX, 0);
		final String inputTips = dict_get_string(t, AppEditBoxView.EX_DICT_KEY_INPUTTIPS);
		final int minLength = dict_get_int(t, AppEditBoxView.EX_DICT_KEY_MINLENGTH, 0);
		final String minLengthTips = dict_get_string(t, AppEditBoxView.EX_DICT_KEY_MINLENGTHTIPS);
		final int rectX = dict_get_int(t, AppEditBoxView.EX_DICT_KEY_RECTX, 0);
		final int rectY = dict_get_int(t, AppEditBoxView.EX_DICT_KEY_RECTY, 0);
		final int rectW = dict_get_int(t, AppEditBoxView.EX_DICT_KEY_RECTW, 0);
		final int rectH = dict_get_int(t, AppEditBoxView.EX_DICT_KEY_RECTH, 0);
		final int fontSize = dict_get_int(t, AppEditBoxView.EX_DICT_KEY_FONTSIZE, 0);
		final int fontColor = dict_get_int(t, AppEditBoxView.EX_DICT_KEY_FONTCOLOR, 0);
		// The box is built and shown on the UI thread, the only thread allowed to create views.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				new AppEditBoxView(mActivity, title, message, inputMode, inputFlag, returnType,
						maxLength, layoutEx, modeEx, inputTips, minLength, minLengthTips,
						rectX, rectY, rectW, rectH, fontSize, fontColor).show();
			}
		});
	}

	/** The game's view: the engine draws into it; Back and Menu on it go to the activity. */
	private class GameView extends GLSurfaceView {
		public GameView(Context context) {
			super(context);
			// Asks for an OpenGL ES 2.0 context, which the GLES20 calls in the renderer need.
			setEGLContextClientVersion(2);
			setRenderer(new GLSurfaceView.Renderer() {
				public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				}

				public void onSurfaceChanged(GL10 gl, int width, int height) {
					// The viewport follows the surface's size on every change, such as a rotation.
					GLES20.glViewport(0, 0, width, height);
				}

				public void onDrawFrame(GL10 gl) {
					// Each frame clears the colour buffer to the current clear colour.
					GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				}
			});
			// Lets the view keep focus in touch mode so it receives key events.
			setFocusableInTouchMode(true);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
				// Hands Back and Menu to the activity's onKeyDown so they are treated the same
				// whichever view has focus.
				return AppActivity.this.onKeyDown(keyCode, event);
			}
			return super.onKeyDown(keyCode, event);
		}
	}
}
