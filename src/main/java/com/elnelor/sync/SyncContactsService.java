/*
 * Hosts one sync adapter for the whole process, built once in onCreate under a static lock and
 * handed out through onBind as the binder the Android sync framework calls. On each sync the
 * adapter gets an auth token for the account and fetches user updates newer than the time it last
 * recorded. It then stamps a new time and passes the users to ContactManager to write them as
 * contacts. Failures are logged and counted in the SyncResult stats instead of being thrown back
 * to the framework.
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
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.elnelor.Constants;
import com.elnelor.User;
import com.elnelor.utils.NetworkUtilities;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.http.ParseException;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONException;

public class SyncContactsService extends Service {
	private static final Object sSyncAdapterLock = new Object();
	private static ContactsSyncAdapter sSyncAdapter = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The static lock and null check keep a single adapter even if the service is created
		// again, so every bind returns the same binder.
		synchronized (sSyncAdapterLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new ContactsSyncAdapter(
						getApplicationContext(), true);
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service lifecycle runs onCreate before onBind, so sSyncAdapter is already set here.
		return sSyncAdapter.getSyncAdapterBinder();
	}
	
	private class ContactsSyncAdapter extends AbstractThreadedSyncAdapter {
		private static final String TAG = "ContactsSyncAdapter";
		/**
		 * Held only in memory: it is null on the first sync after the process starts, and that
		 * null is passed to the fetch as the starting point.
		 */
		private Date mLastUpdated;
		private final AccountManager mAccountManager;
		private final Context mContext;
		
		
		public ContactsSyncAdapter(Context context, boolean autoInitialize) {
			super(context, autoInitialize);
			mContext = context;
			mAccountManager = AccountManager.get(context);
		}
		
		@Override
		public void onPerformSync(Account account, Bundle extras, String authority,
				ContentProviderClient provider, SyncResult syncResult) {
			
			String authtoken = null;
			try {
				// Blocks the sync thread until a token is available; passing true asks the account
				// manager to notify the user if credentials are needed.
				authtoken = mAccountManager.blockingGetAuthToken(account,
						Constants.AUTHTOKEN_TYPE, true);

				List<User> users = NetworkUtilities.fetchFriendUpdates(mContext,
						account, authtoken, mLastUpdated);

				// Set only after the fetch returns, so a fetch that throws leaves the old time and
				// the next sync asks for the same window again.
				mLastUpdated = new Date();

				Log.d(TAG, "Calling contactManager's sync contacts");
				ContactManager.syncContacts(mContext, account.name, users);
			} catch (final AuthenticatorException e) {
				syncResult.stats.numParseExceptions++;
				Log.e(TAG, "AuthenticatorException", e);
			} catch (final OperationCanceledException e) {
				// A cancelled token request is only logged and adds no counter to the stats.
				Log.e(TAG, "OperationCanceledException", e);
			} catch (final AuthenticationException e) {
				// Drops the rejected token from the account manager's cache, so the next
				// blockingGetAuthToken fetches a new one.
				mAccountManager.invalidateAuthToken(Constants.ACCOUNT_TYPE,
						authtoken);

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
