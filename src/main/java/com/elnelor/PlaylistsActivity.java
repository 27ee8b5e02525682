/*
 * Lists the user's playlists from the app's content provider and lets the user open, delete or
 * create them. getContent queries every playlist, counts each one's movies with an extra query
 * through getMoviesCount, rebuilds the playlists list and sets a fresh adapter. It runs on create,
 * after a delete and after an insert. A tap opens a playlist directly, while a long press stores
 * the row in selectedItem, which the context menu handlers then read. New playlists come from a
 * managed dialog that createPlaylist shows and onCreateDialog builds once.
 */
package com.elnelor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elnelor.db.Videomore.PlaylistsColumns;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class PlaylistsActivity extends VideomoreActivity{
	
	private ListView plLists = null;
	
	/**
	 * Replaced by a new list on every getContent call; the click listeners read this field at
	 * click time, so they always index the most recent load.
	 */
	private ArrayList<PlaylistItem> playlists = null;
	
	private PlaylistArrayAdapter adapter = null;
	
	/**
	 * Row index of the last long-pressed item, set before the context menu opens and read by both
	 * context menu actions.
	 */
	private int selectedItem;
	
	private Context mContext;
	
	private TextView headerDialogView = null;
	
	private EditText plNameText;
	
	private String plName, plDesc;
	
	private EditText plDescText;
	
	/**
	 * Dialog id passed to showDialog, onCreateDialog and dismissDialog; all three must use the
	 * same value.
	 */
	private static final int ENTER_PL_INFO = 10013;
	
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Used as the context for toasts, the hint header and the adapter.
		mContext = getBaseContext();
		setContentView(R.layout.playlists_activity);
		changeListView();
	}

	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.playlist_context_menu, menu);
	}
	
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	    boolean retVal = false;
		switch (item.getItemId()) {
	        case R.id.watch_pl:
	            // Both values come from the row recorded by the long-press listener, since this
	            // callback gets no position of its own.
	            watchPlaylist(playlists.get(selectedItem).get_id(), 
	            		playlists.get(selectedItem).getName());
	            retVal = true;
	            break;
	        case R.id.delete_pl:
	            // The delete runs before the reload so the reload no longer finds the removed row.
	            deletePlaylist();
	            getContent();
	            retVal = true;
	            break;
	        default:
	            retVal = super.onContextItemSelected(item);
	            break;
	    }
	    return retVal;
	}
	
	
	private void changeListView(){
		plLists = (ListView) findViewById(R.id.playlistsList);
		plLists.setDrawSelectorOnTop(true);
		playlists = new ArrayList<PlaylistItem>(0);
		getContent();
		// Long presses on rows now open the menu that onCreateContextMenu inflates.
		registerForContextMenu(plLists);
		
		plLists.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				watchPlaylist(playlists.get(position).get_id(), 
						playlists.get(position).getName());
				
			}
		});
		
		plLists.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning false leaves the long press unhandled, so the list goes on to show the
				// registered context menu with this position already stored.
				selectedItem = position;
				return false;
			}
		});

	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case ENTER_PL_INFO: {			
			// Managed dialogs are created once and cached by showDialog, so this view, its
			// listeners and plNameText are reused on every later showing.
			LayoutInflater inflater = LayoutInflater.from(getBaseContext());
			View dlgView = inflater.inflate(R.layout.pl_edit_dlg, null);
			plNameText = (EditText) dlgView.findViewById(R.id.pl_name_text_dlg);
			Button sendButton = (Button) dlgView.findViewById(R.id.send_pl_info_btn_dlg);
			sendButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					plName = plNameText.getText().toString();
					// Cleared here because the cached dialog keeps its field contents between
					// showings.
					plNameText.setText("");
					// Playlists created here always get an empty description.
					plDesc = "";
					plName = plName.trim();
					// A name of only spaces trims to "" and is rejected like an empty one.
					if (plName != null && !plName.equals("")){
						ContentValues values = new ContentValues();	 	
						values.put("pl_name", plName);
						values.put("pl_description", plDesc);
						ContentResolver content = getContentResolver();
					 	// The insert runs before getContent so the reload includes the new row.
					 	content.insert(PlaylistsColumns.CONTENT_URI, values);

					 	getContent();
					 	
					}else{
						Toast.makeText(mContext,
								"Вы ничего не ввели!", Toast.LENGTH_LONG).show();	
					}
					// Dismissing rather than removing keeps the dialog cached for the next
					// createPlaylist call.
					dismissDialog(ENTER_PL_INFO);
					
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard that the show listener asked for.
					imm.hideSoftInputFromWindow(plNameText.getWindowToken(), 0);

				}
			});
			
			Button cancelButton = (Button) dlgView.findViewById(R.id.cancel_pl_info_btn_dlg);
			cancelButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(plNameText.getWindowToken(), 0);
					dismissDialog(ENTER_PL_INFO);	
				}
			});
						
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setView(dlgView);
			dialog = builder.create();
			dialog.setTitle("Название плейлиста");
			// Runs on every showing: it focuses the name field and requests the keyboard so the
			// user can type at once.
			dialog.setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					plNameText.requestFocus();
		            InputMethodManager imm = (InputMethodManager)getSystemService(
		                      Context.INPUT_METHOD_SERVICE);
		            imm.showSoftInput(plNameText, InputMethodManager.SHOW_IMPLICIT);
				}
			});

			return dialog;
		}
	// Any other id yields a null dialog.
	default:
		break;
		}
		return dialog;
	}
	
	
	/**
	 * Opens the playlist only when querying its URI (the base URI with the id appended, e.g. "7"
	 * for id 7) returns at least one row. An empty playlist shows a toast instead, and the cursor
	 * is closed on both paths.
	 */
	private void watchPlaylist(int pl_id, String plName){
		ContentResolver content = getContentResolver();
		Uri plURI = Uri.withAppendedPath(
				PlaylistsColumns.CONTENT_URI, Integer.toString(pl_id));
	 	Cursor moviesCursor = content.query(plURI, null, null, null, null);
	 	if(moviesCursor.moveToFirst()){
		 	Intent plIntent = new Intent(this, MovieActivity.class);
			plIntent.putExtra("pl_id", pl_id);
			plIntent.putExtra("pl_name", plName);
			startActivity(plIntent);
	 	}else{
	 		Toast.makeText(this, "Плейлист пуст", Toast.LENGTH_SHORT).show();
	 	}
	 	moviesCursor.close();
	}

	
	
	/**
	 * Removes the playlist at selectedItem by deleting through its id-suffixed URI; the caller
	 * reloads the list afterwards.
	 */
	private void deletePlaylist(){
		ContentResolver content = getContentResolver();
		Uri plURI = Uri.withAppendedPath(
				PlaylistsColumns.CONTENT_URI, Integer.toString(playlists.get(selectedItem).get_id()));
		content.delete(plURI, null, null);
	}
	
	
	/**
	 * Функция вызова диалога для создания плейлиста
	 * */
	public void createPlaylist(View v){
		showDialog(ENTER_PL_INFO);
	}
	
	
	/**
	 * Функция формирования массива плейлистов
	 * */
	private void getContent(){
	 	ContentResolver content = getContentResolver();
	 	Cursor plCursor = content.query(PlaylistsColumns.CONTENT_URI, null, null, 
				null, null);
		// A new list each time, so each load gets its own list and a new adapter is built around
		// it below.
		playlists = new ArrayList<PlaylistItem>(0);
		if(plCursor.moveToFirst())
		{
			while(!plCursor.isAfterLast())
			{		
				// Columns are looked up by name, so the column order of the result set does not
				// matter.
				int _id = plCursor.getInt(plCursor.getColumnIndex(BaseColumns._ID));
				String name = plCursor.getString(plCursor.getColumnIndex("pl_name"));
				String description = plCursor.getString(plCursor.getColumnIndex("pl_description"));
				playlists.add(
					PlaylistItem.getItem(_id, name, description, getMoviesCount(_id)));
					plCursor.moveToNext();
			}
		}
		plCursor.close();
		// The hint header is added only when the first load finds no playlists, because adapter is
		// still null then. Older ListView versions need header views added before setAdapter, and
		// this order keeps that.
		if (playlists.isEmpty() && adapter == null){
		    headerDialogView = new TextView(mContext);
		    
		    // Setting a listener makes the header clickable, so its taps stay with this no-op
		    // handler and do not reach onItemClick, which would index the empty playlists list.
		    headerDialogView.setOnClickListener(new OnClickListener(){
		        @Override
        		public void onClick(View v) {
        		}
    		});
		    headerDialogView.setPadding(10, 5, 10, 5);
		    headerDialogView.setText("Список плейлистов пуст. Чтобы создать плейлист, " +
								"воспользуйтесь кнопкой в правом верхнем углу");
		    headerDialogView.setTextColor(Color.WHITE);
			plLists.addHeaderView(headerDialogView);			
		}else if (headerDialogView != null){
			plLists.removeHeaderView(headerDialogView);
			headerDialogView = null;
		}
		
		// A new adapter is built on each load instead of updating the old one.
		adapter = new PlaylistArrayAdapter(mContext, 0, playlists);
		plLists.setAdapter(adapter);

		
	}
	
	/**
	 * Функция получения количества фильмов в плейлисте по id
	 * */
	public int getMoviesCount(int listId){
		// Counts the rows returned for the playlist's URI by stepping through them one by one. For
		// three rows the loop runs three times and returns 3; with no rows it returns 0.
		ContentResolver content = getContentResolver();
		Uri plURI = Uri.withAppendedPath(
				PlaylistsColumns.CONTENT_URI, Integer.toString(listId));
	 	Cursor moviesCursor = content.query(plURI, null, null, null, null);
	 	int moviesCount = 0;
	 	if(moviesCursor.moveToFirst()){
	 		while(!moviesCursor.isAfterLast()){
	 			moviesCount++;
	 			moviesCursor.moveToNext();
	 		}
	 		moviesCursor.close();
	 		return moviesCount;
	 	}else{
	 		moviesCursor.close();
	 		return moviesCount;
	 	}	
	}
	
	
	/**
	 * Immutable value holder for one playlist row, built only through getItem. Its moviesCount is
	 * fixed at load time and changes only when getContent runs again.
	 */
	protected static class PlaylistItem{
		private int moviesCount = 0;
		private int _id = 0;
		private String name = "";
		private String description = "";
		
		static PlaylistItem getItem(int _id, String name, String description, int count){
			return new PlaylistItem(_id, name, description, count);
		}
		
		private PlaylistItem(int _id, String name, String description, int count){
			this._id = _id;
			this.name = name;
			this.description = description;
			this.moviesCount = count;
		}
		
		public String getName(){
			return name;
		}
		
		public String getDescription(){
			return description;
		}
		
		public int get_id(){
			return _id;
		}
		
		public int getMoviesCount(){
			return moviesCount;
		}
	}
}
