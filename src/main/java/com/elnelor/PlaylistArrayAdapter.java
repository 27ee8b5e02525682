/*
 * Fills each playlist row with the playlist name and a "Видео: N" count of its movies. A row view
 * is inflated only when the list offers none to recycle, and a ViewHolder stored as the row's tag
 * caches its two TextViews so reused rows skip findViewById.
 */
package com.elnelor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistArrayAdapter extends ArrayAdapter<PlaylistsActivity.PlaylistItem> {
	/**
	 * Kept so getItem reads the same list that was handed to the superclass constructor.
	 */
	private ArrayList<PlaylistsActivity.PlaylistItem> playlists;

	public PlaylistArrayAdapter(Context context, int textViewResourceId,
			ArrayList<PlaylistsActivity.PlaylistItem> playlists) {
		super(context, textViewResourceId, playlists);
		
		this.playlists = playlists;
	}
	
	@Override
	public PlaylistsActivity.PlaylistItem getItem(int position) {
		return playlists.get(position);
	}
	
    public View getView(int position, View convertView, ViewGroup parent) {

		View row = convertView;
		ViewHolder holder;
		
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is false because the ListView attaches the returned row itself.
			row = inflater.inflate(R.layout.pl_element_layout, parent, false);

			TextView mainText = (TextView) row.findViewById(R.id.pl_element);
			TextView movieCount = (TextView) row.findViewById(R.id.movie_count_text);
			holder = new ViewHolder(mainText,  movieCount);

			row.setTag(holder);
		}
		else {
			// A recycled row already carries the holder set when it was first inflated.
			holder = (ViewHolder) row.getTag();
		}

		PlaylistsActivity.PlaylistItem plItem = getItem(position);
		holder.mainText.setText(plItem.getName());
		// A playlist with 3 movies shows "Видео: 3".
		holder.movieCount.setText("Видео: " + Integer.toString(plItem.getMoviesCount()));

		return row;
	}
    
    public static final class ViewHolder {
    	public final TextView mainText;
    	public final TextView movieCount;
    	
    	public ViewHolder(TextView mainText, TextView movieCount) {
    		this.mainText = mainText;
    		this.movieCount = movieCount;
    	}
    }
}
