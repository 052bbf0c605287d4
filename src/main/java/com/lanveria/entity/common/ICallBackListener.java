/*
 * Callbacks for a request's outcome: one for success, and separate ones for failure, bad JSON,
 * network errors, server-defined status errors and aborts.
 */
package com.lanveria.entity.common;

/**
 * 请求结果回调
 */
public interface ICallBackListener {

	public void onSucceed();

	public void onFailed();

	public void onJsonError(String url);

	public void onNetWorkError(String url);

	public void onUserDefineError(int status, String msg);

	public void onAbort(String msg);
}
