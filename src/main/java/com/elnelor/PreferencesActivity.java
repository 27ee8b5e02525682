/*
 * Shows the app's settings screen, with the installed version as the summary of the version entry.
 * A sync frequency setting is added only when the platform supports periodic sync and the app has
 * an account. Changing the frequency updates the summary and reschedules periodic sync for both
 * the contacts provider and the app's own provider.
 */
package com.elnelor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.view.Window;

import com.elnelor.db.Videomore;

/**
 * Activity показывающее предпочтения пользователя.
 * Содержит настройки синхронизации и версию приложения.
 * @category Activity
 * */
@SuppressLint("NewApi")
public class PreferencesActivity extends PreferenceActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Window features must be requested before any content is added, so this comes before
	    // super.onCreate and the preference resources.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Account mAccount = ((VideomoreApp)this.getApplication()).getAccount();
		
		if(Build.VERSION.SDK_INT > 7 && mAccount != null){

			addPreferencesFromResource(R.xml.sync_preferences);
		
			final ListPreference syncFrequencyPref = 
				(ListPreference) getPreferenceManager().findPreference("sync_contacts_frequency");
			syncFrequencyPref.setSummary(syncFrequencyPref.getEntry());
			syncFrequencyPref.setOnPreferenceChangeListener(
				new OnPreferenceChangeListener(){
					@Override
					@SuppressLint("NewApi")
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						 ListPreference listPreference = (ListPreference) preference;
						 // The new value is the stored string; its index in the values array picks
						 // the matching display entry for the summary.
						 int index = listPreference.findIndexOfValue((String) newValue);
						 CharSequence entry = listPreference.getEntries()[index];
						syncFrequencyPref.setSummary(entry);
		           	    	            
						Account accounts[] = AccountManager.get(PreferencesActivity.this).
				            		    getAccountsByType(Constants.ACCOUNT_TYPE);
			   			    	
						// Only the first account of the app's type is scheduled; with none, only
						// the summary changes. The string value is parsed as the poll period in
						// seconds, so "3600" would mean hourly.
						if(accounts.length > 0){
							ContentResolver.addPeriodicSync(accounts[0], 
			   					    		    ContactsContract.AUTHORITY, new Bundle(), 
			   					    		    Integer.valueOf((String) newValue));
		   			    
		   			    	ContentResolver.addPeriodicSync(accounts[0], Videomore.AUTHORITY, 
		   			    							new Bundle(), Integer.valueOf((String) newValue));
						}
						// Returning true lets the preference save the new value.
						return true;
					}
				}
			);
		}
		
		addPreferencesFromResource(R.xml.preferences);
		
		final Preference version_pref = 
				getPreferenceManager().findPreference("version");
		
		// Kept as the summary if the package lookup fails.
		String ver = "unknown";
		try {
			ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		version_pref.setSummary(ver);
	}

}
