/*
 * Downloads bitmaps from URLs on one background thread and keeps them in a cache shared by every
 * instance, keyed by the exact URL string. loadImage answers from the cache at once; otherwise it
 * marks the URL as loading and queues the download. The finished bitmap is stored and handed to
 * the caller's listener on the main thread. The cache and the loading set are read and changed
 * only under the lock on cache.
 */
package com.elnelor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Загружает картинки по сети в фоновом потоке и держит загруженные в общем кэше.
 */
public class ImageThreadLoader {
	private static final String TAG = "ImageThreadLoader";

	private static final HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();
	private static final HashSet<String> loading = new HashSet<String>();
	private static final ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	public interface ImageLoadedListener {
		void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

	/**
	 * Returns the cached bitmap, or null while it loads; the listener is then called on the UI
	 * thread once the picture arrives. A picture that fails to load is not reported.
	 */
	public Bitmap loadImage(final String uri, final ImageLoadedListener listener)
			throws MalformedURLException {
		// Parsing first means a malformed URI throws before the URL is marked as loading.
		final URL url = new URL(uri);
		synchronized (cache) {
			if (cache.containsKey(uri)) return cache.get(uri);
			// add returns false when the URL is already being fetched, so a second request queues
			// no second download.
			if (!loading.add(uri)) return null;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				try {
					InputStream in = url.openStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
				} catch (IOException e) {
					Log.e(TAG, "Could not load " + uri, e);
				}
				final Bitmap loaded = bitmap;
				synchronized (cache) {
					loading.remove(uri);
					if (loaded != null) cache.put(uri, loaded);
				}
				if (loaded != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.imageLoaded(loaded, uri);
						}
					});
				}
			}
		});
		return null;
	}
}
