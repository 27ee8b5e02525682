/*
 * Adapts a list of playlist items into one-line rows that show each playlist's name. getView
 * inflates a row only when the list offers no recycled one, and keeps the row's text view in a
 * ViewHolder stored as the row tag, so later binds skip findViewById.
 */
package com.elnelor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AddToPlaylistArrayAdapter
    extends ArrayAdapter<PlaylistsActivity.PlaylistItem>
{
    
    /**
     * The same list given to the constructor; getItem reads positions from it directly.
     */
    private ArrayList<PlaylistsActivity.PlaylistItem> playlists;

    public AddToPlaylistArrayAdapter(Context context, int textViewResourceId,
            ArrayList<PlaylistsActivity.PlaylistItem> objects) {
        super(context, textViewResourceId, objects);
        playlists = objects;
    }
    
    @Override
    public PlaylistsActivity.PlaylistItem getItem(int i) {
        return playlists.get(i);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        
        if (row == null) {
            LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            // Passing false takes the parent's layout params without attaching the row; the list
            // view attaches it itself.
            row = inflater.
                    inflate(R.layout.pl_element_layout_one_line,
                        parent, false);
            
            TextView plText = (TextView) row.findViewById(
                    R.id.pl_element_one_line);
            
            holder = new ViewHolder(plText);
            
            row.setTag(holder);
        } else {
            // Recycled rows always came from this method, so their tag is a ViewHolder.
            holder = (ViewHolder) row.getTag();
        }
        
        PlaylistsActivity.PlaylistItem plItem = getItem(position);
        holder.mainText.setText(plItem.getName());
        
        return row;
    }
    
    public static final class ViewHolder {
        public final TextView mainText;
        
        public ViewHolder(TextView plName) {
            mainText = plName;
        }
    }

}
