/*
 * Shows a full-screen splash inside a dialog, using a bitmap from assets if one can be opened and
 * otherwise an mp4 played on a SurfaceView. onCreate picks the mode through m_usePhoto. startFlash
 * then either starts an optional timed wait thread (photo) or prepares and plays the video.
 * requestCloseDialog sets a shared close-request flag and either dismisses now (with a fade in
 * photo mode) or returns false. In the false case the wait thread's end or the video's completion
 * callback calls the activity's dismissStartDialog. startFlash must follow onCreate, because the
 * video path uses the SurfaceView created there.
 */
package com.lanveria.made;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.io.InputStream;

public class AppStartDialog extends AlertDialog {
	private static final String TAG = "AppStartDialog";
	/**
	 * Photo-mode wait in milliseconds; at 0 the check in startFlash_photo fails, no wait thread is
	 * created, m_threadRun stays null, and requestCloseDialog dismisses at once.
	 */
	private static int TIME_DELAY = 0;	
	/**
	 * Length in milliseconds of the photo fade-out started by custom_dismiss.
	 */
	private static int TIME_FADE = 1000;
	/**
	 * Set by requestCloseDialog; the wait thread and the video completion callback read it to
	 * decide whether to dismiss when they finish.
	 */
	private boolean mRequestCloseFromLua = false;
	private MediaPlayer mMediaPlayer;
	private SurfaceView mSurfaceView;
	private SurfaceHolder mSurfaceHolder;
	private ImageView m_img;
	private boolean m_usePhoto = false; // 是否使用图片
	private Thread m_threadRun = null; // 线程，用于展示闪屏等待多久
	
	public AppStartDialog(Activity context, int theme) {
		super(context, theme);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 先尝试使用图片，如果没有，再尝试使用mp4
		Bitmap bmp = null;
		// Any exception while opening or reading the jpg, such as the asset not existing, turns
		// photo mode off and selects the video path.
		try {
			android.content.res.AssetManager assetManager = getContext().getAssets();
			InputStream is = assetManager.open("mp4/start_screen.jpg");
			bmp = BitmapFactory.decodeStream(is);
			is.close();
			m_usePhoto = true;
		} catch (Exception e) {
			m_usePhoto = false;
		}
		if (m_usePhoto) {
			m_img = new ImageView(getContext());
			m_img.setImageBitmap(bmp);
			m_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			setContentView(m_img, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			// 关闭动画
			Window window = this.getWindow(); 
			// Zero clears the window's own animations, so the only visible exit is the alpha fade
			// in custom_dismiss.
			window.setWindowAnimations(0);
		} else {
			mSurfaceView = new SurfaceView(getContext());
			setContentView(mSurfaceView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
	
	//动画效果
    public void startFlash(){
    	if (m_usePhoto) {
    		startFlash_photo();
    	} else {
			// Player and holder are created lazily; stopFlash and the completion callback null
			// mMediaPlayer, so the next call builds a fresh player.
			if(mMediaPlayer ==null){
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			}
			if(mSurfaceHolder==null){
				mSurfaceHolder= mSurfaceView.getHolder();
				mSurfaceHolder.setKeepScreenOn(true);
			}
			
			// reset returns a reused player to its idle state so setDataSource is accepted again.
			try {
				//重置
				mMediaPlayer.reset();
				// 通过assets中的文件描述符播放mp4资源
				AssetFileDescriptor afd = getContext().getAssets().openFd("mp4/start_screen.mp4");
				// The offset and length pick the mp4's bytes out of the packaged asset file; the
				// descriptor is closed once the data source is set.
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
				mMediaPlayer.prepareAsync();
			    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mediaPlayer) {
			        	try {
			        		// The display is attached only after preparation finishes; an
			        		// IllegalArgumentException here is printed and playback never starts.
			        		mMediaPlayer.setDisplay(mSurfaceHolder);
			        	    mMediaPlayer.start();
			        	} catch (IllegalArgumentException e) {
			        		e.printStackTrace();
			        	}
					}
				});
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// stopFlash may already have released the player and cleared the field.
						if(mMediaPlayer!=null){
							mMediaPlayer.stop();        //停止
							mMediaPlayer.reset();       //重置，以便重新加载   
							mMediaPlayer.release();     //释放
							mMediaPlayer = null;
						}
						//如果在播放过程中，lua层通知进入游戏主界面，则关闭动画进入游戏
						if (mRequestCloseFromLua) {
						    // A close requested during playback made requestCloseDialog return
						    // false, so the dismissal is completed here once the video ends.
						    AppActivity.mActivity.dismissStartDialog();
						}
					}
				});
			} catch (Exception e) {
				// On failure the player exists but is not playing, so a later requestCloseDialog
				// takes the immediate-dismiss branch.
				Log.e("AppStartDialog startFlash ",e.toString());
			}
    	}
	}


	private void startFlash_photo() {
		// Only one wait thread runs at a time; m_threadRun is non-null exactly while it waits.
		if (m_threadRun == null && TIME_DELAY > 0) {
			m_threadRun = new Thread("startScreen") {
				public void run() {
					long dT;
					long t1 = System.currentTimeMillis();
					// Polls every 50 ms until TIME_DELAY has passed, for example about 60 checks
					// for 3000 ms; interruptions are swallowed and the loop continues.
					while (true) {
						dT = System.currentTimeMillis() - t1;
						if (dT >= TIME_DELAY) {
							break;
						}
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}
					}
					// Cleared so that a close request arriving after the wait dismisses
					// immediately instead of deferring.
					m_threadRun = null;
					if (mRequestCloseFromLua) {
						AppActivity.mActivity.dismissStartDialog();
					}
				}
			};
			m_threadRun.start();
		}
	}


	//停止动画
	public void stopFlash(){
		// After the first call the field is null, so repeated calls do nothing.
		if(mMediaPlayer!=null){
		    mMediaPlayer.stop();        //停止
			mMediaPlayer.reset();       //重置，以便重新加载  
			mMediaPlayer.release();     //释放
			mMediaPlayer = null;
		}
	}
	
	//请求关闭闪屏动画，返回是否已立即关闭
	public boolean requestCloseDialog(){
		// Returns true when dismissal started now and false when it is deferred; the flag is set
		// in both cases so the deferred path finishes it.
		boolean dismiss = true;
		mRequestCloseFromLua = true;
		if (m_usePhoto) {
			if (m_threadRun == null) {
				custom_dismiss();
			} else {
				dismiss = false;
			}
		} else {
			// A null player (never started or already finished) or one that is not playing
			// dismisses now; only an actively playing video defers.
			if(mMediaPlayer==null){
				custom_dismiss();
			} else if (mMediaPlayer.isPlaying()){
				dismiss = false;
			} else {
				custom_dismiss();
			}
		}
		
		return dismiss;
	}
	
	private void custom_dismiss() {
		if (m_usePhoto) {
			if (m_img != null) {
				AlphaAnimation alphaAnimation = new AlphaAnimation(
						1.0F, 0.0F);
				alphaAnimation.setDuration(TIME_FADE);
				alphaAnimation
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationEnd(Animation animation) {
								// 动画结束后执行dismiss()
								dismiss();
							}
						});
				// 执行渐隐动画
				m_img.startAnimation(alphaAnimation);
			}
		} else {
			// Video mode dismisses with no fade.
			dismiss();
		}
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        // The first Back press is consumed so the user cannot close the splash; repeats and other
        // keys go to default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)  
        {
        	return true;
        }  
	    return super.onKeyDown(keyCode, event);  
    }  
}
