/*
 * Answers the account manager for this app's account type. Adding an account, updating
 * credentials, or asking for a token without a usable password all return an intent that opens the
 * login screen; a token request otherwise gets the stored password back. The response object
 * travels inside that intent so the login screen can deliver its result to the waiting caller.
 */
package com.elnelor.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elnelor.Constants;
import com.elnelor.R;

/**
 * Serves Constants.ACCOUNT_TYPE: new accounts are made by AuthenticatorActivity, and the auth
 * token is the account's stored password.
 */
public class Authenticator extends AbstractAccountAuthenticator {
	private final Context mContext;

	public Authenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		return loginIntent(response);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		final String password = AccountManager.get(mContext).getPassword(account);
		// A token is issued only for Constants.AUTHTOKEN_TYPE and only when a password is stored;
		// anything else sends the user to sign in again.
		if (!Constants.AUTHTOKEN_TYPE.equals(authTokenType) || password == null) {
			return loginIntent(response);
		}
		final Bundle result = new Bundle();
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
		result.putString(AccountManager.KEY_AUTHTOKEN, password);
		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return mContext.getString(R.string.app_name);
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		final Bundle result = new Bundle();
		// Reports that the account has none of the requested features, whatever they are.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return loginIntent(response);
	}

	private Bundle loginIntent(AccountAuthenticatorResponse response) {
		final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
		// This is the extra AccountAuthenticatorActivity reads to send its result back through the
		// response.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}
}
