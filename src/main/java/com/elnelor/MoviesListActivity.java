/*
 * Abstract base screen for lists of Movie objects. onCreate inflates getLayout(), which subclasses
 * may override, finds R.id.listView, opens MovieActivity on item tap and registers the list for a
 * long-press context menu to add to or remove from favorites or share. Subclasses supply data
 * through setListAdapter, which also records the adapter so a favorite removal can requery a
 * CursorAdapter. The header and footer helpers make the added view non-interactive and remember it
 * for later removal.
 */
package com.elnelor;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * Базовый класс для списков Movie
 */
public abstract class MoviesListActivity extends VideomoreActivity {
	/**
	 * Assigned in onCreate; every helper below dereferences it, so they must not be called before
	 * onCreate (or setListView).
	 */
	private ListView mListView;
	/**
	 * Set only by setListAdapter; an adapter placed on the ListView any other way leaves this null
	 * and skips the requery after a favorite removal.
	 */
	private ListAdapter mListAdapter;
	private View mFooterView;
	private View mHeaderView;

	/**
	 * Rows added by addHeaderView/addFooterView carry null data, so getItemAtPosition yields null
	 * there and the null check keeps taps on them from starting MovieActivity; mCategoryId is not
	 * declared in this class.
	 */
	protected AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			
			Intent intent = new Intent(getApplicationContext(), MovieActivity.class);
			Movie movie = (Movie)l.getItemAtPosition(position);			
			if (movie != null) {
				intent.putExtra("category_id", mCategoryId);
				intent.putExtra(MovieActivity.EXTRA_MOVIE, movie);				
				startActivity(intent);				
			}
		}		
	};
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Any layout returned by an override must contain R.id.listView, or the next line yields
		// null and onCreate fails.
		setContentView(getLayout());
		mListView = (ListView)findViewById(R.id.listView);

		mListView.setOnItemClickListener(itemClickListener);

		registerForContextMenu(mListView);			
   	}
	
	protected int getLayout() {
		return R.layout.list_activity;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// info.position counts header rows, and ListView.getItemAtPosition accounts for them too,
		// so the lookup lands on the long-pressed row.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
	    Movie movie = (Movie) mListView.getItemAtPosition(info.position);
	    // For header or footer rows nothing is inflated, so the menu gets no items.
	    if (movie != null) {
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.context_menu, menu);

	    	menu.setHeaderTitle(movie.title);
	    	
		    // Exactly one of the two favorite items stays visible, chosen by the movie's current
		    // favorite state.
		    if (movie.isFavorite(getContentResolver())) {
		    	menu.findItem(R.id.add_to_favorite).setVisible(false);
		    }
		    else {
				menu.findItem(R.id.remove_from_favorite).setVisible(false);
		    }
	    }
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		Movie movie = (Movie)mListView.getItemAtPosition(info.position);
    	ContentResolver cr = getContentResolver(); 
    	Toast toast;
		// A null movie still returns true, consuming the selection without doing anything.
		if (movie == null)
			return true;
		switch(item.getItemId()) {
		case R.id.add_to_favorite:
			toast = Toast.makeText(getApplicationContext(), "Видео \"" + movie.title + "\" добавлено в избранное", Toast.LENGTH_SHORT);
			toast.show();
			movie.saveToFavorites(cr);
			return true;
		case R.id.remove_from_favorite:
			toast = Toast.makeText(getApplicationContext(), "Видео \"" + movie.title + "\" удалено из избранного", Toast.LENGTH_SHORT);
			toast.show();
			movie.deleteFromFavorites(cr);
			// The requery lets a cursor-backed list, such as a favorites list, drop the removed
			// row at once; other adapter types are left unchanged.
			if (mListAdapter instanceof CursorAdapter) {
				((CursorAdapter)mListAdapter).getCursor().requery();
			}
			return true;
		case R.id.share:
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://videomore.ru/video/tracks/"+movie.id);
			sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Мне понравилось видео");
			startActivity(Intent.createChooser(sharingIntent, "Поделиться видео"));
			return true;
		default:
			return super.onContextItemSelected(item);
		}
    }    
	protected ListAdapter getListAdapter() {		
		return mListAdapter;
	}
	
	/**
	 * Subclasses should go through here rather than getListView().setAdapter so mListAdapter
	 * matches what the list shows.
	 */
	protected void setListAdapter(ListAdapter listAdapter)  {		
		mListAdapter = listAdapter;
		mListView.setAdapter(listAdapter);
	}
	
	protected ListView getListView() {		
		return mListView;
	}
	
	/**
	 * Only the reference changes; the click listener and context-menu registration from onCreate
	 * stay on the previous view.
	 */
	protected void setListView(ListView lv) {
		mListView = lv;
	}	
	
	protected void setOnScrollListener(AbsListView.OnScrollListener l) {
		mListView.setOnScrollListener(l);
	}
	
	/**
	 * Only the most recent footer is remembered, so removeFooterView detaches just that one.
	 */
	protected void addFooterView(View v) {
		mFooterView = v;
		v.setClickable(false);
		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
		v.setLongClickable(false);
		mListView.addFooterView(v);
	}
	
	/**
	 * With no recorded footer this does nothing beyond clearing the record.
	 */
	protected void removeFooterView() {		
		if (mFooterView != null) {
			mListView.removeFooterView(mFooterView);
		}
		mFooterView = null;
	}
	
	protected void replaceFooterView(View v) {
		removeFooterView();
		addFooterView(v);
	}
	
	protected void addHeaderView(View v) {	
		mHeaderView = v;
		v.setClickable(false);
		v.setFocusable(false);
		v.setFocusableInTouchMode(false);
		v.setLongClickable(false);
		mListView.addHeaderView(v);
	}
	
	/**
	 * Removes the view passed in, but only if addHeaderView recorded a header; the record is
	 * cleared either way.
	 */
	protected void removeHeaderView(View v) {
		if (mHeaderView != null) {
			mListView.removeHeaderView(v);
		}
		mHeaderView = null;
	}
}
