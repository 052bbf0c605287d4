/*
 * Embeds one WebView over the app's activity, configures it from a JSON request, and reports page
 * events back to the scripting side. newWebView parses position, size, scale and source fields,
 * removes any earlier view through delView, wraps a new WebView in a FrameLayout whose padding
 * places it on screen, and loads either a URL or inline HTML. The WebView, its layout and the
 * loading spinner are fields shared by every method, so later calls such as setWebViewUrl,
 * goBackWebView, showView or onJsCall act on whatever the most recent newWebView built.
 * Page-finish and error callbacks post "hideLoading" and "hideWebView" events through
 * runOnLuaThread.
 */
package com.lanveria.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanveria.entity.core.HandMachine;
import com.lanveria.made.AppActivity;
import com.ixretor.itexaspro.tr.R;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class EmbedWebView {
	/**
	 * Created when the class loads, and its constructor reads AppActivity.mActivity, so that
	 * activity must exist before this class is first used.
	 */
	public static EmbedWebView instance = new EmbedWebView();
	/**
	 * Screen size in pixels, refreshed by init and by each newWebView; the padding arithmetic in
	 * newWebView and changeWebViewPosAndSize depends on it.
	 */
	public static int mScreenWidth;
	public static int mScreenHeight;

	private static WebView mWebView = null;
	private FrameLayout mInnerlayout;
	private WebHandler mWebHandler;
	private ProgressBar m_loading;
	/**
	 * True while m_loading is a child of mInnerlayout, so the page callbacks add the spinner once
	 * and remove it once.
	 */
	private boolean m_addLoading;
	/**
	 * JavaScript source run by onJsCall; newWebView clears it before parsing, and setCallJS can
	 * replace it.
	 */
	private String m_callJS;
	public static String lanveriaSchemes = "lanveria://ddz/";

	public EmbedWebView() {
		this.init(AppActivity.mActivity);
	}

	public void init(AppActivity mAct) {
		regetScreenSize(mAct);
		mWebView = null;
	}

	private void regetScreenSize(AppActivity act) {
		Display display = act.getWindowManager().getDefaultDisplay();
		EmbedWebView.mScreenWidth = display.getWidth();
		EmbedWebView.mScreenHeight = display.getHeight();
	}

	/**
	 * Requires integer keys x, y, w, h and full, and numeric keys viewScale and viewScale_h; url,
	 * content, enableLoading and callJS are optional. If a required key is missing or has the
	 * wrong type, JSONException is logged and the method returns before any existing view is
	 * touched.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void newWebView(String data) {
		regetScreenSize(AppActivity.mActivity);

		int x, y, w, h, full;
		double viewScale;
		String url = null;
		String sContent = null;
		int enableLoading = 0;
		m_callJS = null;
		try {
			JSONObject jsonResult = new JSONObject(data);
			x = jsonResult.getInt("x");
			y = jsonResult.getInt("y");
			w = jsonResult.getInt("w");
			h = jsonResult.getInt("h");
			full = jsonResult.getInt("full");
			viewScale = jsonResult.getDouble("viewScale");
			// The value is discarded, but the read still makes the parse fail when viewScale_h is
			// absent.
			jsonResult.getDouble("viewScale_h");
			if (jsonResult.has("url"))
				url = jsonResult.getString("url");
			if (jsonResult.has("content"))
				sContent = jsonResult.getString("content");
			if (jsonResult.has("enableLoading"))
				enableLoading = jsonResult.getInt("enableLoading");
			if (jsonResult.has("callJS"))
				m_callJS = jsonResult.getString("callJS");

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// The old view and layout are torn down before a new pair is built, so only one embedded
		// page is on screen at a time.
		delView(null);
		mWebView = new WebView(AppActivity.mActivity) {
			@Override
			public boolean onKeyDown(int keyCode, KeyEvent event) {
				// While the GL view exists, Back goes to it instead of stepping through WebView
				// history.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& AppActivity.mActivity.mGLView != null) {
					AppActivity.mActivity.mGLView.onKeyDown(keyCode, event);
					return true;
				} else {
					return super.onKeyDown(keyCode, event);
				}
			}
		};
		mWebView.getSettings().setDomStorageEnabled(true);
		String appCacheDir = AppActivity.mActivity.getApplicationContext()
				.getDir("cache", Context.MODE_PRIVATE).getPath(); // 设置缓存路径
		mWebView.getSettings().setAppCachePath(appCacheDir);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT); // 设置缓存模式
		mInnerlayout = new FrameLayout(AppActivity.mActivity);
		mInnerlayout.addView(mWebView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		// A nonzero enableLoading creates a spinner; it is attached only when a page starts
		// loading.
		if (enableLoading != 0)
			m_loading = new ProgressBar(AppActivity.mActivity);
		else
			m_loading = null;
		m_addLoading = false;

		int lw = 0, rw = 0, th = 0, bh = 0;
		// Padding frames the WebView inside a full-screen layout. With x or y at -1, or w or h at
		// 0, the page is centred: on a 1280x720 screen with viewScale 0.8, w=1024, h=576,
		// lw=rw=128 and th=bh=72. Otherwise x=100, y=50, w=600, h=400 gives lw=100, rw=580, th=50,
		// bh=270. A full value other than 0 or 1 leaves all padding at zero, just as 1 does.
		if (full == 0) {
			if (x == -1 || y == -1 || w == 0 || h == 0) {
				w = (int) (EmbedWebView.mScreenWidth * viewScale);
				h = (int) (EmbedWebView.mScreenHeight * viewScale);
				lw = (EmbedWebView.mScreenWidth - w) / 2;
				th = (EmbedWebView.mScreenHeight - h) / 2;
				rw = lw;
				bh = th;
			} else {
				lw = x;
				rw = EmbedWebView.mScreenWidth - w - x;
				th = y;
				bh = EmbedWebView.mScreenHeight - h - y;
			}
		} else if (full == 1) {
			lw = 0;
			th = 0;
			rw = 0;
			bh = 0;
		}

		mInnerlayout.setPadding(lw, th, rw, bh);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		// addContentView layers the layout above the activity's existing content.
		AppActivity.mActivity.addContentView(mInnerlayout, lp);
		mWebView.setHorizontalScrollBarEnabled(false); // 滚动条
		mWebView.setBackgroundColor(Color.TRANSPARENT);

		// Invoked reflectively; if the method cannot be found or called, the error is logged and
		// the default over-scroll mode stays.
		try {
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Method method = mWebView.getClass().getMethod("setOverScrollMode",
					new Class[] { int.class });
			method.invoke(mWebView, View.OVER_SCROLL_NEVER);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		WebSettings setting = mWebView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setSupportZoom(true); // 支持缩放
		setting.setUseWideViewPort(true);
		setting.setLoadWithOverviewMode(true); // viewport超宽的页面(比如wikipedia)自适应
		setting.setBuiltInZoomControls(true); // 缩放
		setting.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);

		DisplayMetrics metrics = new DisplayMetrics();
		AppActivity.mActivity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		int mDensity = metrics.densityDpi;
		Log.d("tbtb", "mDensity：" + mDensity);
		// Screens at or below extra-high density start zoomed out to FAR.
		if (mDensity <= DisplayMetrics.DENSITY_XHIGH) {
			setting.setDefaultZoom(ZoomDensity.FAR);
		}

		// Above Honeycomb the WebView renders on a software layer.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mWebHandler = new WebHandler(AppActivity.mActivity, this);
		mWebHandler.addJSInterface();
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Posts the hideLoading event after every finished page, whether or not a spinner
				// exists.
				hideLoading();
				if (m_loading != null && m_addLoading) {
					if(mInnerlayout != null)
						mInnerlayout.removeView(m_loading);
					m_addLoading = false;
				}
				if (view.getVisibility() == View.VISIBLE) {
					view.requestFocus();
				}
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (m_loading != null && !m_addLoading) {
					if(mInnerlayout != null)
						mInnerlayout.addView(m_loading,
							new FrameLayout.LayoutParams(100, 100,
									Gravity.CENTER));
					m_addLoading = true;
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// A page of another host than the loaded one opens in the system browser, away
				// from the page bridge.
				Uri uri = Uri.parse(url);
				// Links that do not start with "http", such as custom schemes, and links to the
				// same host as the current page stay inside the WebView. With a page from a.com
				// loaded, a link to b.com opens in an external viewer instead. String.valueOf
				// turns a null host into "null", so the comparison cannot throw.
				if (!url.startsWith("http") || String.valueOf(uri.getHost())
						.equals(Uri.parse(String.valueOf(view.getUrl())).getHost()))
					return false;
				AppActivity.mActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				return true;
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {
				// Form data is resent without asking the user.
				resend.sendToTarget();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Any load error asks the scripting side to hide the view and shows a short toast.
				hideWebView();
				Toast.makeText(AppActivity.mActivity, R.string.setWebViewClientERR,
						Toast.LENGTH_SHORT).show();
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient());
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setInitialScale(100); // 缩放比例
		Log.d("rolan", "活动网页：" + url);
		// A non-empty url wins over content; content is loaded as HTML with a null encoding.
		if (url != null && url.length() > 0)
			mWebView.loadUrl(url);
		else if (sContent != null && sContent.length() > 0)
			mWebView.loadData(sContent, "text/html", null);
		else
			Log.e("webview", "both url and content is invalid");
	}

	/**
	 * Takes a rectangle in screen pixels and turns it into padding, as the explicit case in
	 * newWebView does; mInnerlayout must exist, so newWebView has to have run with no delView
	 * since.
	 */
	public void changeWebViewPosAndSize(int x, int y, int width, int height) {
		Log.d("changeWebViewPosAndSize", "Devon: changeWebViewPosAndSize");
		mInnerlayout.setPadding(x, y, EmbedWebView.mScreenWidth - width - x,
				EmbedWebView.mScreenHeight - height - y);
	}
	
	/**
	 * Same software-layer switch as in newWebView, done by reflection; any failure is only logged.
	 */
	public static void setLayerType(WebView webView) {
		try {
			Method method = WebView.class.getMethod("setLayerType", int.class,
					Paint.class);
			if (method != null) {
				method.invoke(webView, View.LAYER_TYPE_SOFTWARE, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("unused")
	public void delView(String data) {
		if (mInnerlayout != null && mWebView != null) {
			mInnerlayout.removeAllViews();
			mWebView.setVisibility(View.GONE);
			mWebView.destroy();
			((ViewGroup) mInnerlayout.getParent()).removeView(mInnerlayout);
		}
		mWebView = null;
		mInnerlayout = null;
	}

	public void setWebViewUrl(String data) {
		String url = null;
		try {
			JSONObject jsonResult = new JSONObject(data);

			// Here url is required; without it the method logs the error and returns.
			url = jsonResult.getString("url");

		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// With no current WebView, the parsed URL is silently dropped.
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
			mWebView.loadUrl(url);
		}
	}

	public boolean canGoBackWebView() {
		return (mWebView != null && mWebView.canGoBack());
	}

	boolean flag;

	/**
	 * Steps back through page history when possible; with no history, or no view, it asks the
	 * scripting side to hide the WebView.
	 */
	public void goBackWebView() {
		Log.d("goBackWebView", "canGoBackWebView:" + canGoBackWebView());
		if (canGoBackWebView()) {
			mWebView.goBack();
			flag = true;
		} else
			flag = false;
		if (!flag) {
			hideWebView();
		}
	}

	public void hideWebView() {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				HandMachine.luaCallEvent("hideWebView", null);
			}
		});
	}

	private void hideLoading() {
		AppActivity.mActivity.runOnLuaThread(new Runnable() {
			@Override
			public void run() {
				Log.d("hideLoading", "hide m_miniLoad");
				HandMachine.luaCallEvent("hideLoading", null);
			}
		});
	}

	public void showView() {
		if (mWebView != null) {
			mWebView.setVisibility(View.VISIBLE);
		}
	}

	public void hideView() {
		if (mWebView != null) {
			mWebView.setVisibility(View.GONE);
		}
	}

	public WebView getWebView() {
		return mWebView;
	}

	/**
	 * Only command 1000 is handled: m_callJS runs on the UI thread as a javascript: URL in the
	 * current WebView. Any other value does nothing.
	 */
	public void onJsCall(int cmd) {
		switch (cmd) {
		case 1000:
        	AppActivity.mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mWebView.loadUrl("javascript:" + m_callJS);
				}
        	});
			break;
		default:
			break;
		}
	}
	
	/**
	 * If the JSON is invalid or has no callJS key, the previous script is kept.
	 */
	public void setCallJS(String _call){
		try {
			JSONObject jsonResult = new JSONObject(_call);
			if(jsonResult.has("callJS"))
				m_callJS = jsonResult.getString("callJS");			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
