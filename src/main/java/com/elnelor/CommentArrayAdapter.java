/*
 * Binds Comment objects to list rows that show the author name, the comment text and the author
 * picture. getView recycles rows through a ViewHolder kept in the row tag, then asks the adapter's
 * ImageThreadLoader for the picture. A bitmap returned at once is shown directly. Otherwise a
 * placeholder avatar is shown, and the listener passed to the loader places the bitmap when it is
 * called, finding the target ImageViews by their URL tag.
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

public class CommentArrayAdapter
    extends ArrayAdapter<Comment>
{
    
    private static final String TAG = "CommentArrayAdapter";

    private ArrayList<Comment> comments;
    
    /**
     * One loader per adapter, used for every row's picture request.
     */
    private ImageThreadLoader imageLoader = new ImageThreadLoader();
    
    public CommentArrayAdapter(Context context, int textViewResourceId,
            ArrayList<Comment> objects) {
        super(context, textViewResourceId, objects);
        comments = objects;
    }
    
    /**
     * Reads the constructor's list directly by position.
     */
    @Override
    public Comment getItem(int i) {
        return comments.get(i);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // Kept final so the anonymous listener can search the list's current children when a
        // picture arrives.
        final ViewGroup listView = parent;
        
        if (row == null) {
            LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.
                    inflate(R.layout.comments_list_item, parent, false);
            
            TextView userName = (TextView) row.findViewById(
                    R.id.commentUserName);
            TextView comment = (TextView) row.findViewById(
                    R.id.commentUserText);
            ImageView userPic = (ImageView) row.findViewById(
                    R.id.commentIcon);
            
            holder = new ViewHolder(userName, comment, userPic);
            
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        
        Comment comment = getItem(position);
        holder.userName.setText(comment.userName);
        holder.comment.setText(comment.commentText);
        // The listener matches this URL tag with findViewWithTag; a recycled row is retagged here,
        // so a late bitmap for its old URL no longer reaches it.
        holder.userPic.setTag(comment.userPicUrl);
        
        Bitmap userPic = null;
        try {
            userPic = imageLoader.loadImage(comment.userPicUrl,
                    new ImageThreadLoader.ImageLoadedListener() {
                @Override
                public void imageLoaded(Bitmap imageBitmap,
                        String imageUrl) {
                    // Every visible row with this picture gets it, not only the first.
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        // getChildAt walks only the rows currently attached to the list.
                        ImageView imageHolder = (ImageView) listView.getChildAt(i)
                                .findViewWithTag(imageUrl);
                        if (imageHolder != null) {
                            imageHolder.setImageBitmap(imageBitmap);
                        }
                    }
                }
            });
        } catch (MalformedURLException e) {
            // The row is still bound: userPic stays null, so the placeholder below is used.
            Log.e(TAG, "Bad remote image URL: " + comment.userPicUrl, e);
        }
        
        if (userPic != null) {
            holder.userPic.setImageBitmap(userPic);
        } else {
            // Also replaces any picture left from the row's previous comment.
            holder.userPic.setImageResource(R.drawable.avatar_bg_small);
        }
        
        return row;
    }
    
    public static final class ViewHolder {
        public final TextView userName;
        public final TextView comment;
        public final ImageView userPic;
        
        public ViewHolder(TextView userName, TextView comment,
                ImageView userPic) {
            this.userName = userName;
            this.comment = comment;
            this.userPic = userPic;
        }
    }

}
