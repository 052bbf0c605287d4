package com.lanveria.patchupdate;

public class PatchUpdate {
	static {
		System.loadLibrary( "patchupdate" );
		System.out.println( "load bspatch success!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!" );
	}
	
	/**
	 * 根据差分包合并生成新apk包
	 * @param oldApk：旧版apk包绝对路径
	 * @param newApk：新版apk包绝对路径
	 * @param patch：旧版与新版的差分包绝对路径
	 * @return 1--成功
	 */
	public static native int bspatch( String oldApk,String newApk,String patch );
}
