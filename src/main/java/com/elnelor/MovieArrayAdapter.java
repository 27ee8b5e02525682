/*
 * Renders an ArrayList of Movie into movie_list_item rows for a list view. Row views are reused
 * through a ViewHolder stored in the row's tag. Thumbnails load through ImageThreadLoader: each
 * ImageView is tagged with its thumbnail URL, and the load callback looks the view up by that URL
 * so a bitmap reaches the row that currently shows it.
 */
package com.elnelor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnelor.views.ForeverFocusedTextView;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class MovieArrayAdapter extends ArrayAdapter<Movie> {
    private static final String tag = "MovieArrayAdapter";
    /**
     * The same list instance goes to super, so the owning activity can append to it and call
     * notifyDataSetChanged.
     */
    private ArrayList<Movie> _items;
    private ImageThreadLoader imageLoader = new ImageThreadLoader();

    public MovieArrayAdapter(Context context, int textViewResourceId, ArrayList<Movie> items) {
            super(context, textViewResourceId, items);
            this._items = items;
    }

	@Override
    public Movie getItem(int position) {
		return _items.get(position);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Final so the image callback can capture the parent and search it by tag.
        final ViewGroup listView = parent;

    	ViewHolder holder;
        // Inflates and looks up child views only when there is no recycled row; otherwise the
        // cached holder is reused.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.movie_list_item, parent, false);
            
            TextView title = (TextView) row.findViewById(R.id.title);
	        ForeverFocusedTextView description = (ForeverFocusedTextView) row.findViewById(R.id.description);
	        ImageView image = (ImageView) row.findViewById(R.id.icon);
	        
	        holder = new ViewHolder(title, description, image);
	        row.setTag(holder);
        } else {
        	holder = (ViewHolder) row.getTag();
        }
        
        Movie movie = getItem(position);
        holder.title.setText(movie.title);
        holder.description.setText(movie.description);
        // Set before the load starts. A recycled row retagged with another URL is then not found
        // by the older callback and never receives a stale bitmap.
        holder.image.setTag(movie.thumbnail);
        
        Bitmap cachedImage = null;
        try {
            cachedImage = imageLoader.loadImage(movie.thumbnail, new ImageThreadLoader.ImageLoadedListener() {
                public void imageLoaded(Bitmap imageBitmap, String url) {
                    // Returns null when the row has scrolled away or now shows a different
                    // thumbnail.
                    ImageView imageHolder = (ImageView) listView.findViewWithTag(url);
                    if (imageHolder != null) {
                        imageHolder.setImageBitmap(imageBitmap);
                    }
                }
            });
        } catch (MalformedURLException e) {
            Log.e(tag, "Bad remote image URL: " + movie.thumbnail, e);
        }
        // A non-null result is shown at once; otherwise the placeholder icon shows until the
        // listener fires.
        if (cachedImage != null) {
        	holder.image.setImageBitmap(cachedImage);
        } else {
        	// Also clears any bitmap left on a recycled row.
        	holder.image.setImageResource(R.drawable.icon);
        }
        
        return row;
    }

	public static final class ViewHolder
	{
		public final TextView title;
		public final ForeverFocusedTextView description;
		public final ImageView image;
		
		public ViewHolder(TextView title, ForeverFocusedTextView description, ImageView image) {
			this.title = title;
			this.description = description;
			this.image = image;
		}
	}
}
