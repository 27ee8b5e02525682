/*
 * Binds VideoQuote items to list rows that show a title and a picture. Rows are recycled through a
 * ViewHolder kept in each view's tag, and each row's ImageView is tagged with its picture URL.
 * Pictures come from ImageThreadLoader. A bitmap it returns at once is shown directly. Otherwise a
 * placeholder icon stays until the load callback looks for the visible rows tagged with that URL.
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

import java.net.MalformedURLException;
import java.util.ArrayList;

public class QuoteArrayAdapter extends ArrayAdapter<VideoQuote> {
	
	/**
	 * The same list handed to the superclass; getItem reads from it directly by position.
	 */
	private ArrayList<VideoQuote> quotes;    
    private static final String tag = "QuoteArrayAdapter";    

    private ImageThreadLoader imageLoader = new ImageThreadLoader(); 

	public QuoteArrayAdapter(Context context, int textViewResourceId,
			ArrayList<VideoQuote> objects) {
		super(context, textViewResourceId, objects);
		this.quotes = objects;
	}

    /**
     * Holds a row's title and picture views so a recycled row skips findViewById.
     */
    public static final class ViewHolder {
        public final TextView quoteTitle;
        public final ImageView videoPic;
        
        public ViewHolder(TextView quoteTitle, ImageView videoPic) {
            this.quoteTitle = quoteTitle;
            this.videoPic = videoPic;
        }
    }
    
    @Override
    public VideoQuote getItem (int position) {
    	return quotes.get(position);
    }
    
    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
    	View view;
    	final ViewGroup listView = parent;        
        
        if( convertView == null ) {        
            final LayoutInflater inflater = (LayoutInflater) 
            	getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.movie_list_item, parent, false);
            
            TextView nameView = (TextView) view.findViewById( R.id.title );
            ImageView iconView = (ImageView) view.findViewById( R.id.icon );
                    
            ViewHolder viewHolder = new ViewHolder(nameView, iconView);

            view.setTag( viewHolder );
        } else {
            view = convertView;
        }
        
        ViewHolder holder = (ViewHolder) view.getTag();
        
        VideoQuote quote = getItem( position );
        
        holder.quoteTitle.setText(quote.getQuoteName());        
        // The URL tag is how the load callback finds this row later. A recycled row is retagged
        // here, so a late image for its previous item no longer lands on it.
        holder.videoPic.setTag(quote.getQuoteMoviePic());  
        
        Bitmap cachedImage = null;
        
	    try {                    
        		cachedImage = imageLoader.loadImage(quote.getQuoteMoviePic(), new ImageThreadLoader.ImageLoadedListener() {
        			public void imageLoaded(Bitmap imageBitmap, String imageUrl ) {
	        		// Every visible row with this picture gets it. With none left, the bitmap is
	        		// dropped.
	        		for (int i = 0; i < listView.getChildCount(); i++) {
	        			ImageView imageViewByTag = (ImageView) listView.getChildAt(i).findViewWithTag(imageUrl);
	        			if (imageViewByTag != null) {
	        				imageViewByTag.setImageBitmap(imageBitmap);
	        			}
	        		}
        		}
        	});	        
	    } catch (MalformedURLException e) {
	        Log.e(tag, "Bad remote image URL: " + quote.getQuoteMoviePic(), e);            
	    }        

	    // A null result means the picture is not ready yet or its URL was malformed. The default
	    // icon then replaces whatever the recycled row showed before.
	    if (cachedImage != null) {
	    	holder.videoPic.setImageBitmap(cachedImage);        	
	    } else {
	    	holder.videoPic.setImageResource(R.drawable.icon);
	    }	        	    

        return view;
    }

}
