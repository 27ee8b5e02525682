/*
 * Static helpers write server data into the app's content provider and post update notifications.
 * Both sync methods turn each item into an insert on a favorites or recent URI and queue it in a
 * BatchOperation. The batch is flushed every 50 items and once more for the remainder.
 * notifyAboutUpdates posts one notification per project update, and each notification opens
 * MoviesActivity on that project.
 */
package com.elnelor.sync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elnelor.Movie;
import com.elnelor.MoviesActivity;
import com.elnelor.R;
import com.elnelor.User;
import com.elnelor.db.Videomore;

import java.util.List;

public class SyncDataManager {
	/**
	 * Added to the project id so each project has its own notification slot: project 7 posts under
	 * id 107 and replaces only its own earlier notice.
	 */
	private static final int NOTIFICATION_ID_NEW_EPISODES = 100;
	
	public static void syncFavorites(Context context, List<Movie> favorites) {
		final ContentResolver resolver = context.getContentResolver();
		final BatchOperation batchOperation = new BatchOperation(context,
				resolver, Videomore.AUTHORITY);
		
		for (Movie movie : favorites) {
			batchOperation.add(ContactOperations.newInsertCpo(
					Videomore.MovieColumns.CONTENT_FAVORITES_URI, true)
					.withValues(movie.toContentValues()).build());

			// Caps each batch: 120 movies flush at 50 and 100, and the last 20 go out in the final
			// execute below.
			if (batchOperation.size() >= 50) {
				batchOperation.execute();
			}
		}

		batchOperation.execute();		
	}
	
	public static void syncHistory(Context context, List<User.View> history) {
		final ContentResolver resolver = context.getContentResolver();
		final BatchOperation batchOperation = new BatchOperation(context,
				resolver, Videomore.AUTHORITY);
		
		for (User.View view : history) {
			ContentValues movieValues = view.getMovie().toContentValues();
			// The view position is scaled by 1000 before storing, so 12 is stored as 12000.
			movieValues.put("position", view.getPosition()*1000);
			batchOperation.add(ContactOperations.newInsertCpo(
					Videomore.MovieColumns.CONTENT_RECENT_URI, true)
					.withValues(movieValues).build());

			if (batchOperation.size() >= 50) {
				batchOperation.execute();
			}
		}

		batchOperation.execute();		
	}
	
	public static void notifyAboutUpdates(Context mContext, List<ProjectUpdate> updates) {
		NotificationManager mNotificationManager = 
				(NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		
		CharSequence tickerText = "Новые видео на Videomore";
		
		int updatesSize = updates.size();
		for (int i = 0; i < updatesSize; i++) {
			ProjectUpdate update = updates.get(i);
			// Adding the index gives each notification a distinct timestamp in list order.
			long when = System.currentTimeMillis() + i;
			Notification notification = new Notification(R.drawable.stat_notify_series, tickerText, when);
			notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE
					| Notification.DEFAULT_LIGHTS;
			// Auto-cancel removes the notification once the user taps it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			
			CharSequence contentTitle = update.getTitle();
			CharSequence contentText = update.getUpdatesCount() + " новых видео";

			Intent notificationIntent = new Intent(mContext, MoviesActivity.class);
			notificationIntent.putExtra("category_id", update.getCategoryId());
			notificationIntent.putExtra("project_id", update.getId());
			notificationIntent.setAction(Intent.ACTION_VIEW);
			// A per-project data URI makes each Intent distinct. Extras do not count when
			// PendingIntents are matched, so with request code 0 and FLAG_UPDATE_CURRENT, every
			// notification would otherwise share one PendingIntent carrying the last project's
			// extras.
			notificationIntent.setData(ContentUris.withAppendedId(Uri.withAppendedPath(
					Videomore.AUTHORITY_URI, "projects"), update.getId()));
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.setLatestEventInfo(mContext, contentTitle, contentText, contentIntent);
			mNotificationManager.notify(update.getId()+NOTIFICATION_ID_NEW_EPISODES, notification);		
		}
	}
}
