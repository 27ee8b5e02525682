/*
 * Reads the e-mail and password, checks them off the UI thread with the app's HTTP client, and on
 * success registers the account and switches on automatic sync for it. handleLogin starts the
 * check and UserLoginTask runs it. onAuthenticationResult then finishes back on the UI thread,
 * using the name and password that handleLogin stored in the fields.
 */
package com.elnelor.sync;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elnelor.Constants;
import com.elnelor.R;
import com.elnelor.VideomoreApp;

/**
 * Вход по e-mail и паролю. The server checks them; on success the account is made, its password
 * doubles as the auth token, and RESULT_OK is returned.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {
	private TextView mMessage;
	private EditText mUsernameEdit;
	private EditText mPasswordEdit;
	private String mUsername;
	private String mPassword;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.authenticator_activity);
		mMessage = (TextView) findViewById(R.id.message);
		mUsernameEdit = (EditText) findViewById(R.id.username_edit);
		mPasswordEdit = (EditText) findViewById(R.id.password_edit);
		mMessage.setText(R.string.login_activity_newaccount_text);
	}

	/** The OK button's handler. */
	public void handleLogin(View view) {
		// The name loses surrounding spaces; the password is kept exactly as typed.
		mUsername = mUsernameEdit.getText().toString().trim();
		mPassword = mPasswordEdit.getText().toString();
		if (TextUtils.isEmpty(mUsername) && TextUtils.isEmpty(mPassword)) {
			mMessage.setText(R.string.login_activity_loginfail_text_both);
		} else if (TextUtils.isEmpty(mPassword)) {
			mMessage.setText(R.string.login_activity_loginfail_text_pwmissing);
		} else {
			// Indeterminate and not cancelable, so the user can't leave the dialog until the
			// result arrives and dismisses it.
			mProgressDialog = ProgressDialog.show(this, null,
					getText(R.string.ui_activity_authenticating), true, false);
			new UserLoginTask().execute();
		}
	}

	private void onAuthenticationResult(boolean success) {
		mProgressDialog.dismiss();
		if (!success) {
			mMessage.setText(R.string.login_activity_loginfail_text_pwonly);
			return;
		}
		final AccountManager accountManager = AccountManager.get(this);
		final Account account = new Account(mUsername, Constants.ACCOUNT_TYPE);
		// The password is stored with the account and also set as its cached token, so later token
		// requests can be answered without the authenticator.
		accountManager.addAccountExplicitly(account, mPassword, null);
		accountManager.setAuthToken(account, Constants.AUTHTOKEN_TYPE, mPassword);
		// Friends are synced into the contacts provider, so automatic sync is turned on for its
		// authority.
		ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);

		final Intent intent = new Intent();
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, mUsername);
		intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, Constants.ACCOUNT_TYPE);
		intent.putExtra(AccountManager.KEY_AUTHTOKEN, mPassword);
		// These extras go to the waiting account manager caller when the activity finishes.
		setAccountAuthenticatorResult(intent.getExtras());
		setResult(RESULT_OK, intent);
		Toast.makeText(this, R.string.toast_auth_success, Toast.LENGTH_SHORT).show();
		finish();
	}

	private class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return ((VideomoreApp) getApplication()).getVideomoreHttpClient()
					.authorize(AuthenticatorActivity.this, mUsername, mPassword);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			onAuthenticationResult(success);
		}
	}
}
