/*
 * Base callback for SMS sending: onResult does nothing, and m_ctx is an untyped slot for caller
 * context.
 */
package com.lanveria.entity.common.utils;

public class SmsSendCallback {
    public Object m_ctx;
	public void onResult(int ret)
	{
	}
}
