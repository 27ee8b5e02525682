/*
 * List adapter that draws wave messages as rows showing a user name, message text, elapsed time
 * and avatar. Rows are recycled through a ViewHolder stored in each row's tag. Avatars come from
 * an ImageThreadLoader: a bitmap it returns at once is shown directly. Otherwise the default
 * avatar is shown, and a listener later fills in the matching rows.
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

public class WaveArrayAdapter extends ArrayAdapter<WaveMessage> {
	private static final String TAG = "WaveArrayAdapter";
	private ArrayList<WaveMessage> listWaveMsg = null;
	private ImageThreadLoader imageLoader = new ImageThreadLoader();

	public WaveArrayAdapter(Context context, int textViewResourceId,
			ArrayList<WaveMessage> objects) {
		super(context, textViewResourceId, objects);
		listWaveMsg = objects;
	}

	@Override
	public WaveMessage getItem(int position) {
		// Reads from the same list that was given to the superclass, so both see the same items.
		return listWaveMsg.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		final ViewGroup listView = parent;
		ViewHolder holder;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.wave_list_item, parent, false);

			TextView msg = (TextView) row.findViewById(R.id.waveText);
			TextView elTime = (TextView) row
					.findViewById(R.id.waveItemHeader);
			TextView underMsg = (TextView) row
					.findViewById(R.id.waveDateMsg);
			ImageView image = (ImageView) row.findViewById(R.id.waveUserIcon);

			holder = new ViewHolder(elTime, msg, underMsg, image);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		WaveMessage waveItem = getItem(position);

		holder.mainText.setText(waveItem.getUserMessage());
		holder.headerText.setText(waveItem.getUserName());
		holder.underMainText.setText(waveItem.getElapsedTime());
		// Tagging the ImageView with its avatar URL lets the load listener find the right view
		// later. A row reused for another message gets a new tag and is skipped.
		holder.image.setTag(waveItem.getUserPicUrl());

		Bitmap bitmap = null;
		try {
			bitmap = imageLoader.loadImage(waveItem.getUserPicUrl(),
					new ImageThreadLoader.ImageLoadedListener() {
						public void imageLoaded(Bitmap imageBitmap,
								String imageUrl) {
							// Every visible row with this avatar gets it, not only the first.
							for (int i = 0; i < listView.getChildCount(); i++) {
								ImageView imageViewByTag = (ImageView) listView.getChildAt(i)
										.findViewWithTag(imageUrl);
								if (imageViewByTag != null) {
									imageViewByTag.setImageBitmap(imageBitmap);
								}
							}
						}
					});
		} catch (MalformedURLException e) {
			Log.e(TAG,
					"Bad remote image URL: " + waveItem.getUserPicUrl(), e);
		}

		// A null bitmap, including one after a malformed URL, leaves the default avatar in place.
		// This also clears any image left over from the row's previous message.
		if (bitmap != null) {
			holder.image.setImageBitmap(bitmap);
		} else {
			holder.image.setImageResource(R.drawable.avatar_bg_normal);
		}

		return row;
	}

	/**
	 * Caches the row's child views so findViewById runs only when a row is first inflated.
	 */
	public static final class ViewHolder {
		public final TextView headerText;
		public final TextView mainText;
		public final TextView underMainText;
		public final ImageView image;

		public ViewHolder(TextView headerText, TextView mainText,
				TextView underMainText, ImageView image) {
			this.headerText = headerText;
			this.mainText = mainText;
			this.underMainText = underMainText;
			this.image = image;
		}
	}

}
