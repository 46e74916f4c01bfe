/*
 * Fetches an image over HTTP on a new thread for each call. The decoded bitmap is then handed to
 * the main-thread Handler, which sets it on the given view.
 */
package com.torbebex.ad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a native ad's images off the main thread and sets them on their views.
 */
public class TorbebexNativeAdHelper {
	/**
	 * Bound to the main looper so the view is only ever touched on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static TorbebexNativeAdHelper newInstance() {
		return new TorbebexNativeAdHelper();
	}

	public void getImage(final ImageView imageView, final String url) {
		if (imageView == null) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					InputStream is = conn.getInputStream();
					// A body that cannot be decoded yields null, which clears the view's image.
					final Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();
					handler.post(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					// Any network or decode failure is only logged with the url, and the view
					// stays as it was.
					TorbebexLogger.createLog(TorbebexLogger.LogLevels.Debug, "getImage()", url, e.toString());
				}
			}
		}).start();
	}
}
