/*
 * Reads the build's channel id from the manifest meta-data, returning DEFAULT_CHANNEL when the
 * meta-data or the key is missing or the package lookup fails.
 */
package com.lanveria.entity.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 渠道号: 读AndroidManifest.xml中application的meta-data "channel"，没有时为默认渠道
 */
public class ChannelUtil {
	public static final String CHANNEL_KEY = "channel";
	public static final String DEFAULT_CHANNEL = "default";

	public static String getChannel(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the application element declares no meta-data at all.
			Bundle metaData = ai.metaData;
			// 纯数字的值aapt存为int，用get取再转成字符串
			if (metaData != null && metaData.get(CHANNEL_KEY) != null) {
				return String.valueOf(metaData.get(CHANNEL_KEY));
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return DEFAULT_CHANNEL;
	}
}
