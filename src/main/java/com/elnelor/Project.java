/*
 * Holds one project's data and its loaded movies, and reads or changes the project's subscription
 * through the content resolver, keyed on the project id.
 */
package com.elnelor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.elnelor.db.Videomore;

import java.util.ArrayList;

/**
 * Проект (передача) одной категории вместе с уже загруженными фильмами.
 */
public class Project {
	public int id;
	public int category_id;
	public String name;
	public String title;
	public String description;
	public String thumbnail;
	public int episodes;
	public ArrayList<Movie> movies = new ArrayList<Movie>(0);

	public Project(int id, int category_id, String name, String title, String description,
			String thumbnail, int episodes) {
		this.id = id;
		this.category_id = category_id;
		this.name = name;
		this.title = title;
		this.description = description;
		this.thumbnail = thumbnail;
		this.episodes = episodes;
	}

	public boolean isSubscribed(ContentResolver contentResolver) {
		Cursor c = contentResolver.query(Videomore.SubscriptionColumns.CONTENT_URI,
				new String[] {"_id"}, Videomore.SubscriptionColumns.PROJECT_ID + "=?",
				new String[] {Integer.toString(id)}, null);
		// Only the row count matters, so just _id is read; one or more rows for this project id
		// means subscribed.
		boolean result = c.getCount() > 0;
		c.close();
		return result;
	}

	public void saveToSubscriptions(ContentResolver contentResolver) {
		ContentValues values = new ContentValues();
		values.put(Videomore.SubscriptionColumns.PROJECT_ID, id);
		// The provider inserts subscriptions with conflicts ignored and project_id is unique, so
		// subscribing twice leaves one row.
		contentResolver.insert(Videomore.SubscriptionColumns.CONTENT_URI, values);
	}

	public void deleteFromSubscriptions(ContentResolver contentResolver) {
		// Removes every subscription row for this project id; nothing happens if there is none.
		contentResolver.delete(Videomore.SubscriptionColumns.CONTENT_URI,
				Videomore.SubscriptionColumns.PROJECT_ID + "=?", new String[] {Integer.toString(id)});
	}
}
