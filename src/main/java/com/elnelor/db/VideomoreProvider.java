/*
 * Serves a local SQLite database through content URIs. Favorites and history are views over one
 * movies table, selected by the favorite flag and by a non-null position; playlists, playlist
 * items and subscriptions have their own tables. Each URI is matched to a code, and query, insert
 * and delete pick the table, filter and default order from that code. Unknown URIs throw
 * IllegalArgumentException. Inserts and deletes notify observers of the URI, and every returned
 * cursor watches the URI it was asked for, so open lists refresh after changes.
 */
package com.elnelor.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.elnelor.db.Videomore.MovieColumns;
import com.elnelor.db.Videomore.PlContentColumns;
import com.elnelor.db.Videomore.PlaylistsColumns;
import com.elnelor.db.Videomore.SubscriptionColumns;

/**
 * Избранное, история просмотров, плейлисты и подписки.
 * A video has one row in movies (its _id is the video id) that favorites and history flag, so
 * the playlists can read any video that was favored or opened.
 */
public class VideomoreProvider extends ContentProvider {
	private static final int MOVIES = 1;
	private static final int FAVORITES = 2;
	private static final int FAVORITE_ID = 3;
	private static final int RECENT = 4;
	private static final int PLAYLISTS = 5;
	private static final int PLAYLIST_ID = 6;
	private static final int SUBSCRIPTIONS = 7;

	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(Videomore.AUTHORITY, "movies", MOVIES);
		sMatcher.addURI(Videomore.AUTHORITY, "movies/favorites", FAVORITES);
		// # matches a numeric segment, taken as the movie's _id for favorites and as the playlist
		// id for playlists/#.
		sMatcher.addURI(Videomore.AUTHORITY, "movies/favorites/#", FAVORITE_ID);
		sMatcher.addURI(Videomore.AUTHORITY, "movies/recent", RECENT);
		sMatcher.addURI(Videomore.AUTHORITY, "playlists", PLAYLISTS);
		sMatcher.addURI(Videomore.AUTHORITY, "playlists/#", PLAYLIST_ID);
		sMatcher.addURI(Videomore.AUTHORITY, "subscriptions", SUBSCRIPTIONS);
	}

	private static final String MOVIES_TABLE = "movies";
	private static final String FAVORITE = "favorite";
	private static final String WATCHED_AT = "watched_at";
	/**
	 * A row is a favorite while favorite is 1 and is in history while position is not null; one
	 * row can be both.
	 */
	private static final String IN_FAVORITES = FAVORITE + "=1";
	private static final String IN_HISTORY = MovieColumns.POSITION + " IS NOT NULL";

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "videomore.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The movies _id is supplied by saveMovie as the video id, not generated; favorite
			// defaults to 0, so a row made from history is not a favorite.
			db.execSQL("CREATE TABLE movies (_id INTEGER PRIMARY KEY, movie_id INTEGER, title TEXT,"
					+ " description TEXT, thumbnail TEXT, lq_url TEXT, hq_url TEXT, tv_url TEXT,"
					+ " favorite INTEGER NOT NULL DEFAULT 0, position INTEGER, watched_at INTEGER)");
			db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " pl_name TEXT, pl_description TEXT)");
			db.execSQL("CREATE TABLE pl_content (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " pl_id INTEGER, movie_id INTEGER)");
			// project_id is UNIQUE, which lets insert drop a repeated subscription instead of
			// storing a second row.
			db.execSQL("CREATE TABLE subscriptions (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " project_id INTEGER UNIQUE)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		switch (sMatcher.match(uri)) {
		case SUBSCRIPTIONS:
			return SubscriptionColumns.CONTENT_TYPE;
		case FAVORITE_ID:
			return MovieColumns.CONTENT_ITEM_TYPE;
		default:
			return MovieColumns.CONTENT_TYPE;
		}
	}

	/**
	 * Adds the caller's selection to a fixed filter, bracketed so an OR inside it can't widen the
	 * filter; e.g. favorite=1 and "title LIKE ?" give favorite=1 AND (title LIKE ?).
	 */
	private static String and(String where, String selection) {
		return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		String table;
		String where;
		String order = sortOrder;
		switch (sMatcher.match(uri)) {
		case MOVIES:
			// The selection is a list of video ids such as "(4, 9)".
			table = MOVIES_TABLE;
			where = TextUtils.isEmpty(selection) ? null : MovieColumns.ID + " IN " + selection;
			selection = null;
			break;
		case FAVORITES:
			table = MOVIES_TABLE;
			where = and(IN_FAVORITES, selection);
			if (TextUtils.isEmpty(sortOrder)) order = MovieColumns.DEFAULT_SORT_ORDER;
			break;
		case RECENT:
			table = MOVIES_TABLE;
			where = and(IN_HISTORY, selection);
			if (TextUtils.isEmpty(sortOrder)) order = WATCHED_AT + " DESC";
			break;
		case PLAYLISTS:
			table = "playlists";
			where = selection;
			break;
		case PLAYLIST_ID:
			table = "pl_content";
			where = PlContentColumns.PL_ID + "=?";
			// For playlists/# the id comes from the URI and replaces any caller arguments; the
			// caller's selection is not applied.
			selectionArgs = new String[] {uri.getLastPathSegment()};
			// Without a sort order, playlist items come back in the order they were added, since
			// pl_content _id autoincrements.
			if (TextUtils.isEmpty(sortOrder)) order = PlContentColumns._ID;
			break;
		case SUBSCRIPTIONS:
			table = "subscriptions";
			where = selection;
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor c = db.query(table, projection, where, selectionArgs, null, null, order);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues(initialValues);
		long id;
		switch (sMatcher.match(uri)) {
		case FAVORITES:
			values.put(FAVORITE, 1);
			id = saveMovie(db, values);
			break;
		case RECENT:
			// Opening a video stamps watched_at, which orders recent; the row counts as history
			// only if the values also carry a position.
			values.put(WATCHED_AT, System.currentTimeMillis());
			id = saveMovie(db, values);
			break;
		case PLAYLISTS:
			id = db.insert("playlists", null, values);
			break;
		case PLAYLIST_ID:
			// The playlist id from the URI becomes the item's pl_id; the rest of the row comes
			// from the caller's values.
			values.put(PlContentColumns.PL_ID, ContentUris.parseId(uri));
			id = db.insert("pl_content", null, values);
			break;
		case SUBSCRIPTIONS:
			// A repeated project_id is ignored; insertWithOnConflict then returns -1, so the
			// returned URI ends in -1.
			id = db.insertWithOnConflict("subscriptions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		// The new row id is appended to the request URI, e.g. playlists/5 for playlist row 5; for
		// favorites and recent it is the video id.
		return ContentUris.withAppendedId(uri, id);
	}

	/** Updates the video's row, or makes it; the other flag of a new row stays unset. */
	private static long saveMovie(SQLiteDatabase db, ContentValues values) {
		// The caller's values must hold MovieColumns.ID, since a missing id fails when it is
		// unboxed; it becomes _id, so each video keeps one row.
		long id = values.getAsLong(MovieColumns.ID);
		values.put(MovieColumns._ID, id);
		// Update first and insert only when no row matched: a video favored and then opened, say
		// id 42, ends as one row with favorite 1 and a watched_at.
		if (db.update(MOVIES_TABLE, values, MovieColumns._ID + "=?",
				new String[] {Long.toString(id)}) == 0) {
			db.insert(MOVIES_TABLE, null, values);
		}
		return id;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		int count;
		switch (sMatcher.match(uri)) {
		case FAVORITE_ID:
			// Unfavoring clears the flag but keeps the row, so the video stays available to
			// history and playlists.
			values.put(FAVORITE, 0);
			count = db.update(MOVIES_TABLE, values, MovieColumns._ID + "=?",
					new String[] {uri.getLastPathSegment()});
			break;
		case RECENT:
			// Clearing history nulls position on matching history rows; the rows stay for
			// favorites and playlists.
			values.putNull(MovieColumns.POSITION);
			count = db.update(MOVIES_TABLE, values, and(IN_HISTORY, selection), selectionArgs);
			break;
		case PLAYLIST_ID:
			String[] plId = {uri.getLastPathSegment()};
			// The playlist's items go first, then its own row; the count returned covers only the
			// playlist row.
			db.delete("pl_content", PlContentColumns.PL_ID + "=?", plId);
			count = db.delete("playlists", PlaylistsColumns._ID + "=?", plId);
			break;
		case SUBSCRIPTIONS:
			count = db.delete("subscriptions", selection, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Not used");
	}
}
