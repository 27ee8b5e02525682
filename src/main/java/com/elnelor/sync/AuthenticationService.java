/*
 * Creates one authenticator when the service starts and returns its binder to every client that
 * binds, which is how the account manager reaches it.
 */
package com.elnelor.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the authenticator to the system's account manager.
 */
public class AuthenticationService extends Service {
	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
