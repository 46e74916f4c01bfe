package com.torbebex.ad;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebSettings;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Device and app facts sent with every ad request.
 */
public class TorbebexUtils {
	public static final String apiVersion = "1.0";

	public static String getUserAgent(Context context) {
		return WebSettings.getDefaultUserAgent(context);
	}

	/** True when the value is null or blank. */
	public static boolean NVL(String value) {
		return value == null || value.trim().length() == 0;
	}

	public static String nvl(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	/**
	 * The advertising id and its limit-tracking flag (read through Google Play services when the
	 * app has them, so not on the main thread), the package name and the app's version.
	 */
	public static Map<String, Object> getParams(Context context) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("androidId", "");
		params.put("limitTracking", false);
		Method getInfo = TorbebexReflection.getMethod("com.google.android.gms.ads.identifier.AdvertisingIdClient",
				"getAdvertisingIdInfo", new Class<?>[] { Context.class });
		Object info = getInfo == null ? null : TorbebexReflection.getObject(null, getInfo, new Object[] { context });
		if (info != null) {
			params.put("androidId", TorbebexReflection.getObject(info,
					TorbebexReflection.getMethod(info.getClass(), "getId", new Class<?>[0]), new Object[0]));
			params.put("limitTracking", TorbebexReflection.getObject(info,
					TorbebexReflection.getMethod(info.getClass(), "isLimitAdTrackingEnabled", new Class<?>[0]), new Object[0]));
		}
		params.put("packageName", context.getPackageName());
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			params.put("versionCode", packageInfo.versionCode);
			params.put("versionName", packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return params;
	}

	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/** "wifi", "mobile", or "none" without a connection. */
	public static String getConntectType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}

	public static boolean checkSelfPermission(String permission, Context context) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}
}
