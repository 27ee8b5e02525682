/*
 * Picks the app id and secret key for the device class, which is TV when there is no touchscreen,
 * otherwise phone or tablet. Both methods run the same test: the screen diagonal in inches, worked
 * out from pixel size and dpi, is compared with a 6-inch cutoff. Because the test is identical,
 * the id and the key always belong to the same class.
 */
package com.elnelor.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.FloatMath;

public class DeviceManager {
	private static final String SECRET_KEY_TABLET = "YOUR_SECRET_KEY_TABLET";
	private static final String SECRET_KEY_PHONE = "YOUR_SECRET_KEY_PHONE";
	private static final String SECRET_KEY_GOOGLETV = "YOUR_SECRET_KEY_GOOGLETV";
	private static final String APP_ID_TABLET = "YOUR_APP_ID_TABLET";
	private static final String APP_ID_PHONE = "YOUR_APP_ID_PHONE";
	private static final String APP_ID_GOOGLETV = "YOUR_APP_ID_GOOGLETV";
	
	/**
	 * Cutoff in inches: a diagonal below 6 is treated as a phone, and 6 or more as a tablet.
	 */
	private static final int PHONE_TABLET_SEPARATION_SCREEN_DIAG = 6; 
			
	public static String getAppId(Context context) {
		String appId;
		Configuration config = context.getResources().getConfiguration();
		
		// A device that reports no touchscreen is classed as TV before any screen size is checked.
		if (config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
			appId = APP_ID_GOOGLETV;
		} else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float x = dm.widthPixels/dm.xdpi;
			float y = dm.heightPixels/dm.ydpi;
			// Example: 720 by 1280 pixels at 320 dpi gives 2.25 and 4.0 inches, and a diagonal of
			// about 4.59, so the device is a phone.
			float scrDiag = FloatMath.sqrt(x*x + y*y);
			
			if (scrDiag < PHONE_TABLET_SEPARATION_SCREEN_DIAG) {
				appId = APP_ID_PHONE;
			} else {
				appId = APP_ID_TABLET;
			}
		}
		return appId;
	}
	
	public static String getSecretKey(Context context) {
		String secretKey;
		Configuration config = context.getResources().getConfiguration();
		
		// Mirrors the test in getAppId so the key matches the app id chosen for the same device.
		if (config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH) {
			secretKey = SECRET_KEY_GOOGLETV;
		} else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			float x = dm.widthPixels/dm.xdpi;
			float y = dm.heightPixels/dm.ydpi;
			float scrDiag = FloatMath.sqrt(x*x + y*y);
			
			if (scrDiag < PHONE_TABLET_SEPARATION_SCREEN_DIAG) {
				secretKey = SECRET_KEY_PHONE;
			} else {
				secretKey = SECRET_KEY_TABLET;
			}
		}
		return secretKey;
	}
}
