/*
 * Base activity that gives its subclasses one options menu, toolbar click handlers and analytics
 * shutdown. onCreate stores the category_id extra, and onPrepareOptionsMenu compares it with
 * HOME_CATEGORY. Each time the menu is shown, onPrepareOptionsMenu also queries the content
 * provider and contacts to enable favorites, history and friends. It shows either login or the
 * account items, depending on whether VideomoreApp finds an account. onOptionsItemSelected maps
 * each item to the activity it launches.
 */
package com.elnelor;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.RawContacts;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.elnelor.db.Videomore;
import com.elnelor.sync.AuthenticatorActivity;

public abstract class VideomoreActivity extends Activity {

	protected int mCategoryId;
	
	public static final int HOME_CATEGORY = -1;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the extra the id is 0, which differs from HOME_CATEGORY, so the home item stays
		// enabled.
		mCategoryId = getIntent().getIntExtra("category_id", 0);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu, menu);		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Home category option
		menu.findItem(R.id.home).setEnabled(mCategoryId != HOME_CATEGORY);
		
	    // Favorites option
		Cursor c;
		// Each query below only counts rows, and its cursor is closed right after, so no cursor
		// stays open between menu displays.
		ContentResolver resolver = getContentResolver();
		c = resolver.query (Videomore.MovieColumns.CONTENT_FAVORITES_URI, null, null, null, null);
		boolean hasFavorites = (c.getCount() > 0);
		c.close();
	  
	    menu.findItem(R.id.favorites).setEnabled(hasFavorites);

	    // History option
	    c = resolver.query (Videomore.MovieColumns.CONTENT_RECENT_URI, null, null, null, null);
	    boolean hasHistory = (c.getCount() > 0);
	    c.close();
	    
	    menu.findItem(R.id.history).setEnabled(hasHistory);

		Account account = ((VideomoreApp) getApplication()).getAccount();

		// Login is visible only when there is no account, and My Wave and Friends only when there
		// is one.
		menu.findItem(R.id.login).setVisible(account == null);
		menu.findItem(R.id.menu_my_wave).setVisible(account != null);
		menu.findItem(R.id.menu_friends).setVisible(account != null);

		// Setting enabled state
		if(account != null) {
		    // Friends is enabled only when the contacts provider holds at least one raw contact
		    // under this account name and the app's account type.
		    final Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
		            .appendQueryParameter(RawContacts.ACCOUNT_NAME, 
							((VideomoreApp) getApplication()).getAccount().name)
		            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, Constants.ACCOUNT_TYPE)
		            .build();
		    c = getContentResolver().query(rawContactUri, new String[] { RawContacts._ID }, null, null, null);		    
		    menu.findItem(R.id.menu_friends).setEnabled(c.getCount() > 0);
		    c.close();
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch ( item.getItemId() )
		{
			case R.id.home:
				{
					Intent i = new Intent(this, MainActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity in the task and
					// finishes the activities above it, rather than stacking a new copy.
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
				break;
					
			case R.id.favorites:
				{
					Intent i = new Intent(this, MoviesCursorActivity.class);
					i.putExtra(MoviesCursorActivity.EXTRA_MODE, MoviesCursorActivity.MODE_FAVORITES);
					startActivity(i);
				}
				break;
			case R.id.playlists:
				startActivity(new Intent(this, PlaylistsActivity.class));
				break;
			case R.id.login:
				startActivity(new Intent(this, AuthenticatorActivity.class));
				break;
			case R.id.menu_friends:
				startActivity(new Intent(this, FriendsActivity.class));
				break;
			case R.id.menu_my_wave:
				startActivity(new Intent(this, MyWaveActivity.class));
					
				break;
			case R.id.history:
				{
					Intent i = new Intent(this, MoviesCursorActivity.class);				
					i.putExtra(MoviesCursorActivity.EXTRA_MODE, MoviesCursorActivity.MODE_HISTORY);
					startActivity(i);
				}
				break;
			case R.id.preferences:
				startActivity(new Intent(this, PreferencesActivity.class));
				break;
				
			default:
				// Unknown items go to the base class, and its result becomes the return value.
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	public void onHomeClick(View view)
	{
		Intent i = new Intent(this, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}
	
	public void onSearchClick(View view)
	{
		onSearchRequested();
	}
	
	@Override
	protected void onStop() {
		// The tracker is the app-wide instance from VideomoreApp, and it is stopped each time any
		// subclass stops.
		final GoogleAnalyticsTracker tracker = ((VideomoreApp) getApplication()).getAnalyticsTracker();
		tracker.stop();
		super.onStop();
	}	
}
