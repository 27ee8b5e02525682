/*
 * Shows one project's episodes as a list that loads page by page while the user scrolls. onCreate
 * takes the project from InfoProvider's cache; if the project is missing, ProjectFetcher loads it
 * first and then starts the first MoviesFetcher. Each MoviesFetcher appends a page to the shared
 * movies list that backs the adapter. onScroll uses loading, previousTotal and currentPage to
 * notice when a page has arrived and to request the next one. The toggle button subscribes to or
 * unsubscribes from the project, and goes through AuthenticatorActivity first when there is no
 * account.
 */
package com.elnelor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.elnelor.sync.AuthenticatorActivity;

import java.util.ArrayList;

public class MoviesActivity extends MoviesListActivity
		implements AbsListView.OnScrollListener {
	/**
	 * Page size for every fetch, and also the starting value of previousTotal.
	 */
	private static final int ITEMS_PER_PAGE = 12;
	private static final int authRequestCode = 151;
	private Context context;
	private int mProjectId;
	private MovieArrayAdapter mAdapter;
	private ArrayList<Movie> movies;
	private InfoProvider mInfo;
	
	private int currentPage = 1;
	/**
	 * When the first page arrives, a total above 12 marks it loaded and currentPage becomes 2.
	 */
	private int previousTotal = ITEMS_PER_PAGE;
	private boolean loading = false;
	/**
	 * The next page is requested once the last visible row is within 6 rows of the end.
	 */
	private int visibleThreshold = 6;
	private View footer;
	private ToggleButton btnFavorite;	
	private Project _project;
	/**
	 * Cleared when the project had to be fetched, so those pages are not put into mInfo.mStorage.
	 */
	private boolean mNeedSaveToStorage = true;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		movies = new ArrayList<Movie>(0);
		this.context = getApplicationContext();
		Intent intent = getIntent();
		mInfo = new InfoProvider();
		
		mProjectId = intent.getIntExtra("project_id", 0);
		// Uses mCategoryId inherited from MoviesListActivity; a null result sends onCreate down
		// the ProjectFetcher path.
		_project = mInfo.getProject(mCategoryId, mProjectId);
		btnFavorite = (ToggleButton) findViewById(R.id.btn_favorite);
		
		footer = getLayoutInflater().inflate(R.layout.movie_list_footer, null);
		
		// Set before the first fetch so onScroll does not request page 1 a second time while it is
		// still loading.
		loading = true;
		if (_project != null) {			
			if (_project.isSubscribed(getContentResolver())) {
				btnFavorite.setChecked(true);
			}
			new MoviesFetcher().execute(currentPage, ITEMS_PER_PAGE);
		} else {
			mNeedSaveToStorage = false;
			new ProjectFetcher().execute(mProjectId);
		}
		
		addFooterView(footer);
        mAdapter = new MovieArrayAdapter(this, 0, this.movies);
        setListAdapter(mAdapter);
        setOnScrollListener(this);
	}
	
	@Override
	protected int getLayout() {
		return R.layout.movies_activity;
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// A total larger than the last recorded one means the requested page arrived. For example,
		// with loading true and previousTotal 12, a total of 25 records 25 and advances
		// currentPage.
		if (loading && (totalItemCount > previousTotal)) {
			loading = false;
			previousTotal = totalItemCount;
			currentPage++;
		}
		
		// The next page is requested only when the user is near the end and the project reports
		// more episodes than rows counted. The _project check covers the time ProjectFetcher is
		// still running.
		if (!loading && (firstVisibleItem + visibleItemCount + visibleThreshold 
				>= totalItemCount) && _project != null &&
				_project.episodes > totalItemCount) {
			new MoviesFetcher().execute(currentPage, ITEMS_PER_PAGE);
			loading = true;
		}
		
		// Once the count reaches the project's episode total, nothing remains to load.
		if (_project != null && _project.episodes <= totalItemCount) {
			removeFooterView();
		}
	}	

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}
	
	public void onToggleSubscription(View v) {
		if (_project != null) {
	        // When the click handler runs, the ToggleButton has already switched, so isChecked is
	        // the state the user asked for.
	        if (btnFavorite.isChecked()) {
	        	if (((VideomoreApp) getApplication()).getAccount() != null) {
	        		subscribe();
	        	} else {
	        		// With no account, the choice waits for onActivityResult after sign-in.
	        		this.startActivityForResult(new Intent(this.context, AuthenticatorActivity.class), authRequestCode);
	        	}
	        } else {
	        	if (((VideomoreApp) getApplication()).getAccount() != null) {
	        		unsubscribe();
	        	} else {
	        		this.startActivityForResult(new Intent(this.context, AuthenticatorActivity.class), authRequestCode);
	        	}
	        }
		}
	}

	private void subscribe() {
		Toast.makeText(getApplicationContext(), "Вы подписались на новые видео проекта \""+_project.title+"\"", Toast.LENGTH_SHORT).show();
		_project.saveToSubscriptions(getContentResolver());
	}
	
	private void unsubscribe() {
		Toast.makeText(getApplicationContext(), "Вы отписались от проекта \""+_project.title+"\"", Toast.LENGTH_SHORT).show();
		_project.deleteFromSubscriptions(getContentResolver());
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After a successful sign-in the pending choice is applied; on cancel, or with no project,
		// toggle reverts the button so it matches what is stored.
		if (requestCode == authRequestCode) {
			if (resultCode == RESULT_OK) {
				if (_project != null) {
					if (btnFavorite.isChecked()) {
						subscribe();
					} else {
						unsubscribe();
					}
				} else {
					btnFavorite.toggle();
				}
			} else {
				btnFavorite.toggle();
			}			
		}
		super.onActivityResult(requestCode, resultCode, data);
	}	
	
	/**
	 * Fetch project info
	 */
	private class ProjectFetcher extends AsyncTask<Integer, Void, Void> {
		private ProgressDialog mProgressDialog;
		
		protected Void doInBackground(Integer... params) {
			// Runs off the UI thread and stores its result in the shared _project field, which
			// onPostExecute then reads.
			_project = mInfo.fetchProject(MoviesActivity.this, params[0]);
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The dialog can be cancelled, and cancelling it finishes the activity instead of
			// leaving an empty screen.
			mProgressDialog = ProgressDialog.show(MoviesActivity.this,
					"Загрузка",
					"Дождитесь окончания загрузки",
					true,
					true,
					new DialogInterface.OnCancelListener() {						
						@Override
						public void onCancel(DialogInterface dialog) {
							MoviesActivity.this.finish();	
						}
					});
		}		
		
		@Override
		protected void onPostExecute(Void result) {
			mProgressDialog.dismiss();
			
			// Category, subscription state and the first page all depend on the project that was
			// just fetched.
			mCategoryId = _project.category_id;
	        if (_project.isSubscribed(getContentResolver())) {
				btnFavorite.setChecked(true);
			}
			new MoviesFetcher().execute(currentPage, ITEMS_PER_PAGE);
		}		
	}
	
	/**
	 * Fetch movies info
	 */
	private class MoviesFetcher extends AsyncTask<Integer, Void, Void> {
		private ArrayList<Movie> newMovies;
		
		protected Void doInBackground(Integer... params) {
			// params are the page number and the page size, passed in that order by every execute
			// call.
			newMovies = mInfo.fetchMovies(context, _project.id, params[0], params[1]);			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {					
			// Runs on the UI thread, so appending to the adapter's backing list here and then
			// notifying is permitted.
			for (Movie movie : newMovies) {
				movies.add(movie);
			}
			if (mNeedSaveToStorage) {
				// Stores the whole list collected so far, not just the new page.
				mInfo.mStorage.put(mCategoryId, _project.id, movies);
			}
			((MovieArrayAdapter) getListAdapter()).notifyDataSetChanged();			
		}

		
	}

}
