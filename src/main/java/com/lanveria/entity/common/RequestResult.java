/*
 * Holds a request result: a status code that defaults to success, and a result string that starts
 * out empty.
 */
package com.lanveria.entity.common;

public class RequestResult {
	public static final int REQUEST_SUCCESS = 1;
	public static final int REQUEST_TIMEOUT = 0;
	public static final int REQUEST_RESULT_ERROR = -1;
	
	public int code = REQUEST_SUCCESS;
	public String retStr = "";
}
