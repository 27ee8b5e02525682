/*
 * Holds one video's metadata, advertising links and mid-roll settings, and converts it between the
 * forms the app uses. A Movie is built from a server JSON object, from a local database row, or
 * from a Parcel, and it writes itself back to a Parcel or to ContentValues. The private Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. The ContentResolver
 * helpers keep favorites and watch history keyed by this movie's id: they insert rows, delete
 * them, test for membership and read back a saved playback position.
 */
package com.elnelor;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.elnelor.db.Videomore;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Movie implements Parcelable {
    public int id;
    public String name;
    public String title;
    public String description;
    public String thumbnail;
    /**
     * Filled from the JSON key "q4"; mqUrl comes from "q5" and is stored in the database under the
     * "hq_url" column.
     */
    public String lqUrl;
    public String mqUrl;
    public String tvUrl;
    public String linkPreRoll;
    public String linkPauseRoll;
    public String linkPostRoll;
    public String linkMidRoll;
    public int start_time = 0;
    public int max_midrolls;
	public int freq_points;
	public int skip_adv;
	/**
	 * May be null, after the default constructor or a JSON object without a complete "midrolls"
	 * block, or empty; a Parcel round trip always yields a non-null list.
	 */
	public ArrayList<Double> points;
	public int freq_time;

	/**
	 * Leaves every string and the points list null and every int 0; valueOf(Cursor) relies on this
	 * and fills in only six fields.
	 */
	public Movie() {
		
	}
	
	public Movie(int id, String name, String title, String description, String thumbnail,
			String lqUrl, String mqUrl, String tvUrl, String linkPreRoll, 
			String linkPauseRoll, String linkPostRoll, String linkMidRoll,
			int start_time, int max_midrolls, int freq_points, int skip_adv,
			ArrayList<Double> points, int freq_time) {
		this.id = id;
		this.name = name;
		this.title = title;
		this.description = description;
		this.thumbnail = thumbnail;
		this.lqUrl = lqUrl;
		this.mqUrl = mqUrl;
		this.tvUrl = tvUrl;
		this.linkPreRoll = linkPreRoll;
		this.linkPauseRoll = linkPauseRoll;
		this.linkPostRoll = linkPostRoll;
		this.linkMidRoll = linkMidRoll;
		this.start_time = start_time;
		this.max_midrolls = max_midrolls;
		this.freq_points = freq_points;
		this.skip_adv = skip_adv;
		this.points = points;
		this.freq_time = freq_time;
	}
    
	/**
	 * Adding a field means reading it here at the same position writeToParcel writes it, or every
	 * later field is read from the wrong bytes.
	 */
	private Movie(Parcel in) {
		id = in.readInt();
        name = in.readString();
        title = in.readString();
        description = in.readString();		
        thumbnail = in.readString();
        lqUrl = in.readString();
        mqUrl = in.readString();
        tvUrl = in.readString();
        linkPreRoll = in.readString();
        linkPauseRoll = in.readString();
        linkPostRoll = in.readString();
        linkMidRoll = in.readString();
        start_time = in.readInt();
        max_midrolls = in.readInt();
        freq_points = in.readInt();
        skip_adv = in.readInt();
        points = new ArrayList<Double>();
        // points are written as a length followed by the array (only when non-empty)
        int length = in.readInt();
        if (length > 0) {
        	// writeDoubleArray also stores its own length, and Parcel.readDoubleArray throws if
        	// that length differs from this array's, so the count read above must match what the
        	// writer put out.
        	double[] _points = new double[length];
        	in.readDoubleArray(_points);
        	for (int i=0; i<_points.length; i++) {
        		points.add(_points[i]);
        	}
        }
        // Read after the points block because the writer puts it last.
        freq_time = in.readInt();
	}
	
	@Override
	public int describeContents() {		
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(thumbnail);
		dest.writeString(lqUrl);
		dest.writeString(mqUrl);
		dest.writeString(tvUrl);
		dest.writeString(linkPreRoll);
		dest.writeString(linkPauseRoll);
		dest.writeString(linkPostRoll);
		dest.writeString(linkMidRoll);
		dest.writeInt(start_time);
		dest.writeInt(max_midrolls);
		dest.writeInt(freq_points);
		dest.writeInt(skip_adv);
		// A null list and an empty list are both written as a count of 0 with no array, so both
		// come back as an empty list. For example, points [12.5, 40.0] write the count 2 and then
		// the two-element array.
		if (points != null) {
			dest.writeInt(points.size());
			if (points.size() > 0) {
				double[] _points = new double[points.size()];
				for (int i=0; i<points.size(); i++) {
					_points[i] = points.get(i);
				}
				dest.writeDoubleArray(_points);
			}
		} else {
			dest.writeInt(0);
		}		
		dest.writeInt(freq_time);
	}
	
	/**
	 * Required by the Parcelable contract; each created object is built by the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Movie> CREATOR
			= new Parcelable.Creator<Movie>() {
		public Movie createFromParcel(Parcel in) {
			return new Movie(in);
		}
		
		public Movie[] newArray(int size) {
			return new Movie[size];
		}
	};
	
	/**
	 * Reads the cursor's current row and expects the columns _id, title, description, thumbnail,
	 * lq_url and hq_url; getColumnIndexOrThrow throws IllegalArgumentException if any is missing.
	 * name, tvUrl, the ad links and the mid-roll settings keep their defaults.
	 */
	public static Movie valueOf(Cursor c) {
		Movie m = new Movie();
		m.id = c.getInt(c.getColumnIndexOrThrow("_id"));
		m.title = c.getString(c.getColumnIndexOrThrow("title"));
		m.description = c.getString(c.getColumnIndexOrThrow("description"));
		m.thumbnail = c.getString(c.getColumnIndexOrThrow("thumbnail"));
		m.lqUrl = c.getString(c.getColumnIndexOrThrow("lq_url"));
		m.mqUrl = c.getString(c.getColumnIndexOrThrow("hq_url"));
		return m;
	}
	
	/**
	 * Create movie object from JSONObject
	 */
	public static Movie valueOf(JSONObject m) {
		// Stays null if any required key is missing or has the wrong type, so callers must check
		// for null.
		Movie movie = null;
		try {
			
			int id = m.getInt("id");
			// name and title both come from the "title" key.
			String name = m.getString("title");
			String title = m.getString("title");
			String description = m.getString("description");
			String thumbnail = m.getString("small_thumbnail_url");
			// getString throws when a key is absent, so "q4", "q5" and "tv" are required just like
			// id and title.
			String lqUrl = m.getString("q4");
			String mqUrl = m.getString("q5");
			String tvUrl = m.getString("tv");
			
			String linkPreRoll = null;
			String linkPauseRoll = null;
			String linkPostRoll = null;
			String linkMidRoll = null;
			// The advertisement block is optional, and so is each roll link inside it; a missing
			// link stays null.
			if (m.has("advertisement")) {
				JSONObject advertisement = m.getJSONObject("advertisement");
				if (advertisement.has("pre_roll")) {
					linkPreRoll = advertisement.getString("pre_roll");
				}
				if (advertisement.has("pause_roll")) {
					linkPauseRoll = advertisement.getString("pause_roll");
				}
				if (advertisement.has("post_roll")) {
					linkPostRoll = advertisement.getString("post_roll");
				}
				if (advertisement.has("mid_roll")) {
					linkMidRoll= advertisement.getString("mid_roll");
				}
			}
			
			// Without a usable midrolls block, the settings stay 0 and points stays null.
			int start_time = 0;
			int max_midrolls = 0;
			int freq_points = 0;
			int skip_adv = 0;
			int freq_time = 0;
			ArrayList<Double> points = null;
			if (m.has("midrolls")) {
				JSONObject midrolls = m.getJSONObject("midrolls");
				// All six keys must be present or the whole block is ignored. For example, a block
				// that has "points" but no "freq_time" leaves points null and every setting 0.
				if (midrolls.has("start_time") && midrolls.has("max_midrolls") &&
						midrolls.has("freq_points") && midrolls.has("skip_adv") && 
						midrolls.has("freq_time") && midrolls.has("points")) {
					start_time = midrolls.getInt("start_time");
					max_midrolls = midrolls.getInt("max_midrolls");
					freq_points = midrolls.getInt("freq_points");
					skip_adv = midrolls.getInt("skip_adv");					
					freq_time = midrolls.getInt("freq_time");
					JSONArray _points = midrolls.getJSONArray("points");					
					points = new ArrayList<Double>();
					// A non-numeric entry makes getDouble throw JSONException, so the whole movie
					// parse returns null.
					for (int i=0; i<_points.length(); i++) {
						points.add(_points.getDouble(i));
					}
				}
			}
			
			movie = new Movie(id, name, title, description, thumbnail, lqUrl, mqUrl, tvUrl,
					linkPreRoll, linkPauseRoll, linkPostRoll, linkMidRoll, start_time,
					max_midrolls, freq_points, skip_adv, points, freq_time);
		} catch (JSONException e) {
			// The error is only logged; the null result is how the caller learns that parsing
			// failed.
			Log.e("MovieParser", "Error on parsing movie: "+e);
		}
		return movie;
	}

	/**
	 * Uses the same columns as toContentValues plus "position", inserts into the recent list, and
	 * returns the provider's Uri for the new row.
	 */
	public Uri saveToHistory(ContentResolver contentResolver, int position) {
		ContentValues values = toContentValues();
		values.put("position", position);
		return contentResolver.insert(Videomore.MovieColumns.CONTENT_RECENT_URI, values);
	}
	
	public Uri saveToFavorites(ContentResolver contentResolver) {
		ContentValues values = toContentValues();
		return contentResolver.insert(Videomore.MovieColumns.CONTENT_FAVORITES_URI, values);
	}
	
	/**
	 * id goes into "movie_id", and mqUrl goes under "hq_url", which is the column valueOf(Cursor)
	 * reads it back from.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("movie_id", id);
		values.put("title", title);
		values.put("description", description);
		values.put("thumbnail", thumbnail);
		values.put("lq_url", lqUrl);
		values.put("hq_url", mqUrl);
		return values;
	}
	
	public int deleteFromFavorites(ContentResolver contentResolver) {
		// Returns the number of rows the provider reports deleted; the provider decides how the
		// appended id segment selects rows.
		Uri uri = ContentUris.withAppendedId(Videomore.MovieColumns.CONTENT_FAVORITES_URI, id);
		return contentResolver.delete(uri, null, null);
	}
	
	public boolean isFavorite(ContentResolver contentResolver) {
		// The id is an int, so it is concatenated into the selection without quoting; only the row
		// count is used afterwards.
		Cursor c = contentResolver.query(Videomore.MovieColumns.CONTENT_FAVORITES_URI,
				new String[] {"_id"}, "movie_id=" + this.id,
				null, null);
		boolean result = c.getCount() > 0;		
		c.close();
		return result;
	}
	
	/**
	 * Returns 0 when no history row exists for this movie id.
	 */
	public int getPosition(ContentResolver contentResolver) {
		Cursor c = contentResolver.query(Videomore.MovieColumns.CONTENT_RECENT_URI,
				new String[] {"_id", "position"},
				"movie_id=" + this.id,
				null, null);
		int position = 0;
		if (c.moveToFirst()) {
			// Column 1 is "position" in the projection above; if several rows match, the
			// provider's default order decides which one is read.
			position = c.getInt(1);
		}
		c.close();
		return position;
	}
}
