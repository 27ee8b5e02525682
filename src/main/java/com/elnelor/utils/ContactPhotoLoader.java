/*
 * Shows a default image at once, then reads the photo blob of a contacts data row on one
 * background thread and sets the decoded bitmap on the view from the main thread. Requests stay in
 * a map keyed by view until answered, so a reused view only ever receives the photo it asked for
 * last. The background task never touches mPending; only the runnable posted to the main thread
 * reads and changes it.
 */
package com.elnelor.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.ImageView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads contact photos by their data row id on a background thread. While paused, requests wait
 * and only the latest one for each view is kept.
 */
public class ContactPhotoLoader {
	private final Context mContext;
	private final int mDefaultResourceId;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Map<ImageView, Long> mPending = new LinkedHashMap<ImageView, Long>();
	private boolean mPaused;

	public ContactPhotoLoader(Context context, int defaultResourceId) {
		mContext = context;
		mDefaultResourceId = defaultResourceId;
	}

	public void loadPhoto(ImageView view, long photoId) {
		view.setImageResource(mDefaultResourceId);
		// Putting the view again replaces its earlier photo id, so any answer still under way for
		// the old id is dropped.
		mPending.put(view, photoId);
		if (!mPaused) {
			requestLoading();
		}
	}

	public void pause() {
		mPaused = true;
	}

	public void resume() {
		mPaused = false;
		requestLoading();
	}

	public void stop() {
		pause();
		mPending.clear();
		mExecutor.shutdownNow();
	}

	private void requestLoading() {
		// Queues every request still pending, not just the newest; an answer arriving after its
		// entry was removed finds no match and is dropped.
		for (final Map.Entry<ImageView, Long> request : mPending.entrySet()) {
			final ImageView view = request.getKey();
			final long photoId = request.getValue();
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					final Bitmap photo = queryPhoto(photoId);
					// No row, a null blob or undecodable bytes leave the entry pending and the
					// default image in place.
					if (photo == null) return;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// A view reused for another contact meanwhile keeps its new request.
							Long wanted = mPending.get(view);
							// wanted is unboxed here, so ids are compared by value.
							if (wanted != null && wanted == photoId) {
								mPending.remove(view);
								view.setImageBitmap(photo);
							}
						}
					});
				}
			});
		}
	}

	private Bitmap queryPhoto(long photoId) {
		Cursor c = mContext.getContentResolver().query(
				ContentUris.withAppendedId(Data.CONTENT_URI, photoId),
				new String[] {Photo.PHOTO}, null, null, null);
		if (c == null) return null;
		try {
			if (!c.moveToFirst() || c.isNull(0)) return null;
			byte[] data = c.getBlob(0);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} finally {
			c.close();
		}
	}
}
