/*
 * Runs an OnThreadTask on a shared cached thread pool and then calls onAfterUIRun on the main
 * thread, optionally showing a progress dialog while the task runs. Creating the dialog and
 * completing the task are both posted to the same main-looper handler, so they run in the order
 * they were posted.
 */
package com.lanveria.entity.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在工作线程中运行任务，完成后回到UI线程；有进度文字时期间显示进度框。
 */
public class ThreadTask {

	/**
	 * A cached pool reuses idle threads and creates new ones when needed, so tasks running at the
	 * same time do not wait for each other.
	 */
	private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	/**
	 * @param activity
	 *            进度框所在的Activity，可为null（此时不显示进度框）
	 * @param progressText
	 *            进度框文字，null或空串时不显示进度框
	 * @param cancelable
	 *            进度框能否被返回键关闭，关闭时回调task.onUIBackPressed
	 * @param task
	 *            要执行的任务
	 */
	public static void start(final Activity activity, final String progressText,
			final boolean cancelable, final OnThreadTask task) {
		final Handler uiHandler = new Handler(Looper.getMainLooper());
		// The one-element array lets the posted runnables share a dialog that is created later on
		// the main thread.
		final ProgressDialog[] dialog = new ProgressDialog[1];

		if (activity != null && progressText != null && progressText.length() > 0) {
			// 先于任务的结束消息进入主线程队列，进度框总在关闭之前显示
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					dialog[0] = new ProgressDialog(activity);
					dialog[0].setMessage(progressText);
					dialog[0].setCancelable(cancelable);
					dialog[0].setCanceledOnTouchOutside(false);
					dialog[0].setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							task.onUIBackPressed();
						}
					});
					dialog[0].show();
				}
			});
		}

		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					task.onThreadRun();
				} finally {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							// The isShowing check covers a dialog already closed with the back
							// key, and onAfterUIRun still runs in that case.
							if (dialog[0] != null && dialog[0].isShowing()) {
								dialog[0].dismiss();
							}
							task.onAfterUIRun();
						}
					});
				}
			}
		});
	}
}
