/*
 * Uses the same single-adapter pattern as the contacts service, but this adapter checks subscribed
 * projects for new videos. Each sync first gets an auth token and reads the last sync time, in
 * seconds, from shared preferences. It then collects project ids from the subscriptions table,
 * fetches updates since that time and hands them to SyncDataManager for notifications. Only then
 * is the current time saved. The time is persisted, so it survives process restarts, and errors
 * are logged and counted in the SyncResult stats.
 */
package com.elnelor.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;

import com.elnelor.Constants;
import com.elnelor.R;
import com.elnelor.db.Videomore;
import com.elnelor.utils.NetworkUtilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

public class SyncDataService extends Service {
	private static final Object sSyncAdapterLock = new Object();
	private static DataSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The lock and null check ensure only one adapter exists per process, so every bind gets
		// the same binder.
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new DataSyncAdapter(getApplicationContext(), true);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
	
	private class DataSyncAdapter extends AbstractThreadedSyncAdapter {
		private final AccountManager mAccountManager;
		private final Context mContext;
		private static final String TAG = "DataSyncAdapter";
		
		public DataSyncAdapter(Context context, boolean autoInitialize) {
			super(context, autoInitialize);
			mContext = context;
			mAccountManager = AccountManager.get(context);
		}
		
		@Override
		public void onPerformSync(Account account, Bundle extras, String authority,
				ContentProviderClient provider, SyncResult syncResult) {
			
			String authtoken = null;
			try {
				authtoken = mAccountManager.blockingGetAuthToken(account,
						Constants.AUTHTOKEN_TYPE, true);
				
				// Get last sync time from preferences
				final SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
				final String keyLastUpHist = getString(R.string.pref_last_sync_time);
				// Defaults to 0 when nothing is stored yet, so the first sync asks for updates
				// from time zero.
				long lastSyncTime = settings.getLong(keyLastUpHist, 0);
				
				// List of the current subscribed projects
				final ArrayList<Integer> subscribedProjects = new ArrayList<Integer>();
				// Queries through the service's own resolver rather than the provider client
				// passed in by the framework.
				Cursor c = getContentResolver()
						.query(Videomore.SubscriptionColumns.CONTENT_URI,
								new String[] { "_id", "project_id" },
								null, null, null);
				while (c.moveToNext()) {
					// Column 1 is project_id because the projection lists _id first.
					subscribedProjects.add(c.getInt(1));
				}
				c.close();
				
				// Only the project ids are sent, so the updates that come back cover the
				// subscriptions as they stand at this moment.
				List<ProjectUpdate> updates = NetworkUtilities.fetchProjectUpdates(
						account, authtoken, subscribedProjects, lastSyncTime);
				
				// Notifications are posted before the time is saved; if this or the fetch throws,
				// the stored time is unchanged and the next sync covers the same period.
				SyncDataManager.notifyAboutUpdates(mContext, updates);
				
				// Save time of last synchronization
				final Time time = new Time();
				time.setToNow();				
				// Milliseconds are divided down to whole seconds, the same unit that is read back
				// and passed to the fetch; 5432 ms becomes 5.
				lastSyncTime = time.toMillis(true)/1000L;
				
				final SharedPreferences.Editor editor = settings.edit();
				editor.putLong(keyLastUpHist, lastSyncTime);
				// commit writes synchronously, which is acceptable on the sync adapter's
				// background thread.
				editor.commit();
				
			} catch (final AuthenticatorException e) {
				syncResult.stats.numParseExceptions++;
				Log.e(TAG, "AuthenticatorException", e);
			} catch (final OperationCanceledException e) {
				Log.e(TAG, "OperationCanceledException", e);
			} catch (final AuthenticationException e) {
				// Invalidates the rejected token so the next sync requests a new one instead of
				// reusing the cached value.
				mAccountManager.invalidateAuthToken(Constants.ACCOUNT_TYPE, authtoken);
				syncResult.stats.numAuthExceptions++;
				Log.e(TAG, "AuthenticationException", e);
			} catch (final ParseException e) {
				syncResult.stats.numParseExceptions++;
				Log.e(TAG, "ParseException", e);
			} catch (final JSONException e) {
				syncResult.stats.numParseExceptions++;
				Log.e(TAG, "JSONException", e);
			} catch (final IOException e) {
				Log.e(TAG, "IOException", e);
				syncResult.stats.numIoExceptions++;
			}			
		}
		
	}
}
