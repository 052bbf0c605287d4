package com.lanveria.entity.common;

/**
 * 由ThreadTask执行的任务：onThreadRun在工作线程运行，之后onAfterUIRun在UI线程运行；
 * 可取消的进度框被返回键关闭时回调onUIBackPressed。
 */
public interface OnThreadTask {

	/** 工作线程中执行 */
	void onThreadRun();

	/** onThreadRun结束后在UI线程中执行 */
	void onAfterUIRun();

	/** 进度框可取消时，用户按返回键关闭了进度框 */
	void onUIBackPressed();
}
