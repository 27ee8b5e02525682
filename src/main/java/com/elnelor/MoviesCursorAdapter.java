/*
 * Binds favorites or history database rows to movie_list_item rows. newView inflates a row and
 * stores a ViewHolder in its tag. bindView fills that holder from the cursor's current row and
 * starts a thumbnail load that finds its ImageView again by the URL tag. getItem turns a row into
 * a Movie through Movie.valueOf(Cursor).
 */
package com.elnelor;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.MalformedURLException;

public class MoviesCursorAdapter extends CursorAdapter {
	public static final String TAG = "MoviesCursorAdapter";
	
	private final LayoutInflater mInflater;
	private final ImageThreadLoader imageLoader = new ImageThreadLoader();
	/**
	 * Set in newView and read later by the image-load callback to search the list by tag.
	 */
	private ViewGroup mListView;

	public MoviesCursorAdapter(Context context) {
		// No cursor at first; the activity supplies one later through changeCursor, and true
		// requests automatic requery.
		super(context, null, true);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {	
		final ViewHolder holder = (ViewHolder) view.getTag();
		
		// Looked up on every bind; getColumnIndexOrThrow throws if the cursor lacks the column.
		int mTitleIndex = cursor.getColumnIndexOrThrow("title");
		int mDescriptionIndex = cursor.getColumnIndexOrThrow("description");
		int mThumbnailIndex = cursor.getColumnIndexOrThrow("thumbnail");
		
        holder.title.setText(cursor.getString(mTitleIndex));
        holder.description.setText(cursor.getString(mDescriptionIndex));
        String thumbnail_url = cursor.getString(mThumbnailIndex);
        // Tagged before loading so the callback reaches this view only while it still shows this
        // URL.
        holder.image.setTag(thumbnail_url);

        Bitmap cachedImage = null;
        try {
            cachedImage = imageLoader.loadImage(thumbnail_url,
                    new ImageThreadLoader.ImageLoadedListener() {
                public void imageLoaded(Bitmap imageBitmap, String url) {
                    ImageView imageHolder = (ImageView) mListView
                            .findViewWithTag(url);
                    if (imageHolder != null) {
                        imageHolder.setImageBitmap(imageBitmap);
                    }
                }
            });
        } catch (MalformedURLException e) {
            Log.e(TAG, "Bad remote image URL: " + thumbnail_url, e);
        }
        if (cachedImage != null) {
        	holder.image.setImageBitmap(cachedImage);
        } else {
        	// Also clears any bitmap left on a recycled row.
        	holder.image.setImageResource(R.drawable.icon);
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Remembers the list so bitmaps can later be routed to rows by their tag.
		mListView = parent;
		View row = mInflater.inflate(R.layout.movie_list_item, parent, false);
		
		TextView title = (TextView) row.findViewById(R.id.title);
        final TextView description = (TextView) row.findViewById(R.id.description);
        ImageView image = (ImageView) row.findViewById(R.id.icon);
        
        final ViewHolder holder = new ViewHolder(title, description, image);
        row.setTag(holder);
        
        return row;
	}

	public Object getItem(int position) {
		// super.getItem returns the cursor moved to the position, and valueOf reads that row; the
		// Movie has only six fields filled.
		Cursor c = (Cursor) super.getItem(position);
		return Movie.valueOf(c);
	}
	
	public static final class ViewHolder {
		public final TextView title;
		public final TextView description;
		public final ImageView image;
		
		public ViewHolder(TextView title, TextView description, ImageView image) {
			this.title = title;
			this.description = description;
			this.image = image;
		}
	}
}
