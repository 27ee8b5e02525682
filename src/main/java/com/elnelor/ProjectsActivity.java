/*
 * Lists the projects of one category, opens a project's movies on tap, and offers subscribe or
 * unsubscribe from a long-press menu. The list comes from InfoProvider. When it is empty, a
 * background ProjectsFetcher downloads it, stores it under the category and refreshes the adapter.
 * Changing a subscription needs an account. Without one, the chosen project and direction wait in
 * subscrProject and subscribe while AuthenticatorActivity runs, and onActivityResult replays the
 * action once it returns RESULT_OK.
 */
package com.elnelor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.elnelor.api.LinkManager;
import com.elnelor.sync.AuthenticatorActivity;

import java.util.ArrayList;

public class ProjectsActivity extends VideomoreActivity {
	private ListView mListView;
	private ProjectArrayAdapter mAdapter;
	private InfoProvider mInfoProvider;
	/**
	 * True only on a run that found no stored firstTimeLaunch flag. It stays true in memory after
	 * the stored flag is turned off, so onPostExecute can still show the navigation hint on that
	 * run.
	 */
	private boolean mFirstTimeLaunched;
	
	/**
	 * The project and direction waiting on login. They are set just before AuthenticatorActivity
	 * starts and read back in onActivityResult when the request code matches.
	 */
	private Project subscrProject;
	private static final int authRequestCode = 151;
	private boolean subscribe;
	
	private Context context;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Application context, used to build the login intent and, inside ProjectsFetcher, to
		// generate the projects link.
		context = getApplicationContext();
		
		setContentView(R.layout.list_activity);
		
	
		mListView = (ListView)findViewById(R.id.listView);
        
		mInfoProvider = new InfoProvider(); 
		mAdapter = new ProjectArrayAdapter(this, R.layout.project_list_item, 
				mInfoProvider.getProjects(mCategoryId));
		
		mListView.setAdapter(mAdapter);
       
		mListView.setOnItemClickListener(itemClickListener);
		
		SharedPreferences settings = getSharedPreferences(Constants.PREFS_NAME, MODE_PRIVATE);
		
		// A missing key reads as true, so only a run with no stored flag counts as the first. The
		// flag is written as false right away, before any fetch, so a later run never shows the
		// hint again even if this one quits early.
		mFirstTimeLaunched = settings.getBoolean("firstTimeLaunch", true);
		if (mFirstTimeLaunched) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("firstTimeLaunch", false);
			editor.commit(); 
		}
		
		// The network fetch happens only when the provider has no projects for this category;
		// otherwise the already stored list is shown as is.
		if (mAdapter.getCount() == 0)
			new ProjectsFetcher().execute(mCategoryId);
		
		registerForContextMenu(mListView);
		
	}
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Project p = (Project)mListView.getItemAtPosition(info.position);
        if (p == null) return true;
        
        switch (item.getItemId()) {
            case R.id.subscribe:
            	// With an account the subscription changes at once. Without one, the project and
            	// direction are remembered and login starts; the change happens in
            	// onActivityResult.
            	if (((VideomoreApp)getApplication()).getAccount() != null)
            		subscribe(p);
            	else {
	            	subscrProject = p;
	            	subscribe = true;
	            	Intent intent = new Intent(context, AuthenticatorActivity.class);
					startActivityForResult(intent, authRequestCode);
            	}
                return true;
            case R.id.unsubscribe:
            	if (((VideomoreApp)getApplication()).getAccount() != null)
            		unsubscribe(p);
            	else {
            		subscrProject = p;
            		subscribe = false;
	            	Intent intent = new Intent(context, AuthenticatorActivity.class);
					startActivityForResult(intent, authRequestCode);
            	}
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Project p = (Project)mListView.getItemAtPosition(info.position);
        if (p == null) return;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.project_context_menu, menu);
        menu.setHeaderTitle(p.title);
        // Only the item that changes the current state stays visible: a subscribed project offers
        // unsubscribe, any other project offers subscribe.
        if (p.isSubscribed(getContentResolver()))
        	menu.findItem(R.id.subscribe).setVisible(false);
        else
        	menu.findItem(R.id.unsubscribe).setVisible(false);
    }

    private void subscribe(Project p) {
		Toast.makeText(getApplicationContext(), 
				"Вы подписались на новые видео проекта \"" + p.title + "\"", 
				Toast.LENGTH_SHORT).show();
    	p.saveToSubscriptions(getContentResolver());
    }
    
    private void unsubscribe(Project p) {
		Toast.makeText(getApplicationContext(), 
				"Вы отписались от проекта \"" + p.title + "\"", 
				Toast.LENGTH_SHORT).show();
    	p.deleteFromSubscriptions(getContentResolver());
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The pending action is replayed only after a successful login for this request. A
		// cancelled or failed login leaves the subscription as it was.
		if (requestCode == authRequestCode
				&& resultCode == RESULT_OK 
				&& subscrProject != null) {
			if (subscribe)
				subscribe(subscrProject);
			else
				unsubscribe(subscrProject);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
    
	private AdapterView.OnItemClickListener itemClickListener =
		new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				
				Intent movies = new Intent(
						getApplicationContext(), MoviesActivity.class);
				Project project = (Project)adapterView.getItemAtPosition(position);
				// The category id is passed along with the project id, so the movies screen
				// receives both.
				movies.putExtra("category_id", mCategoryId);
				movies.putExtra("project_id", project.id);
				startActivity(movies);
			}
		
		};

	private class ProjectsFetcher extends AsyncTask<Integer, Void, ArrayList<Project>> {

		private ProgressDialog mProgressDialog;
		
		@Override
		protected ArrayList<Project> doInBackground(Integer... params) {
			// This runs off the UI thread with the application context, so no UI work belongs
			// here: the list the adapter shows is filled in onPostExecute.
			return JSONParser.parseProjects(LinkManager.generateProjectsLink(context, params[0]));
		}
		
		@Override
		protected void onPreExecute() {
			// Indeterminate and cancelable. Cancelling it finishes the whole activity, not just
			// the dialog.
			mProgressDialog = ProgressDialog.show(
					ProjectsActivity.this,
					"Загрузка", 
					"Дождитесь окончания загрузки", 
					true, true, 
					new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
		}

		@Override
		protected void onPostExecute(ArrayList<Project> result) {
	    	// The fetched list is stored under this category in the provider's storage, then the
	    	// adapter is told its data changed so the rows redraw.
	    	mInfoProvider.mStorage.put(mCategoryId, result);
	    	mAdapter.notifyDataSetChanged();
	    	mProgressDialog.dismiss();
			// The menu-navigation hint appears only after the fetch on the first launch. A first
			// launch that finds projects already stored skips the fetch and so never shows it.
			if (mFirstTimeLaunched) {
				Toast toast = Toast.makeText(
						getApplicationContext(), 
						"Используйте кнопку \"меню\" для быстрой навигации по разделам", 
						Toast.LENGTH_SHORT);
				toast.show();
			}		
		}
		
	}
}
