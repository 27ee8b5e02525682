/*
 * Lists the movies saved as favorites or as watch history, chosen by the "mode" intent extra. The
 * content provider is queried on a background task, the resulting cursor is handed to
 * MoviesCursorAdapter, and the loading footer is then removed.
 */
package com.elnelor;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import com.elnelor.db.Videomore;

public class MoviesCursorActivity extends MoviesListActivity {
	
	public static final byte MODE_FAVORITES = 1;
	public static final byte MODE_HISTORY = 2;
	public static final String EXTRA_MODE = "mode";
	
	private byte mMode;
	private View mLoadingView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Any value other than MODE_HISTORY, including a missing extra, shows favorites.
		mMode = intent.getByteExtra(EXTRA_MODE, MODE_FAVORITES);
		mLoadingView = getLayoutInflater().inflate(R.layout.movie_list_footer, null);
		addFooterView(mLoadingView);
		
		// Starts with no cursor, so the list is empty until the task delivers one.
		MoviesCursorAdapter mAdapter = new MoviesCursorAdapter(this);
		setListAdapter(mAdapter);
		
        new MoviesLoaderTask().execute();
	}
	
	private class MoviesLoaderTask extends AsyncTask<Void, Void, Cursor> {
		
		@Override
		protected Cursor doInBackground(Void... params) {
			ContentResolver contentResolver = getContentResolver();
			Cursor cursor;
			if (mMode == MODE_HISTORY) {
				cursor = contentResolver.query(Videomore.MovieColumns.CONTENT_RECENT_URI, 
						null, null, null, null);
			} else {
				cursor = contentResolver.query(Videomore.MovieColumns.CONTENT_FAVORITES_URI, 
						null, null, null, null);
			}
			// Ties the cursor's lifecycle to this activity's lifecycle.
			startManagingCursor(cursor);
            return cursor;
		}
		
	    protected void onPostExecute(Cursor c) {
	    	removeFooterView();
	    	((MoviesCursorAdapter) getListAdapter()).changeCursor(c);
	    }
		
	}
}
