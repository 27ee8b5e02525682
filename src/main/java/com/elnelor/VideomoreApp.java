/*
 * Application object that lazily creates and caches one HTTP client and one analytics tracker for
 * the process, and looks up the signed-in account.
 */
package com.elnelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.elnelor.utils.AuthorizedHttpClient;

public class VideomoreApp extends Application {

	private AuthorizedHttpClient videomoreHttpClient = null;
	private GoogleAnalyticsTracker tracker = null;

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	public AuthorizedHttpClient getVideomoreHttpClient() {
    if (videomoreHttpClient == null) {
			videomoreHttpClient = AuthorizedHttpClient.newAuthorizedClient();
		}
    return videomoreHttpClient;
	}
	
	public GoogleAnalyticsTracker getAnalyticsTracker() {
		// The tracker is started with the app id only when it is first created; later calls return
		// the cached instance as it is.
		if (tracker== null) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.start(Constants.VIDEOMORE_GA_ID, this);
		}
    return tracker;
	}
	
	public Account getAccount(){
		// Only the first account of the app's type is used; if there is none, the method returns
		// null.
		Account[] accounts = AccountManager.get(this).getAccountsByType(Constants.ACCOUNT_TYPE);
		return accounts.length>0 ? accounts[0] : null;
	}
}
