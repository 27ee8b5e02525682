package com.elnelor.db;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines content URIs and column names for the content provider.
 */
public class Videomore {

	/** The authority for the content provider */
	public static final String AUTHORITY = "com.elnelor";

	/** The content:// style URL for the top-level authority */
	public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

	/**
	 * Columns of the playlist contents, linking movies to playlists.
	 */
	public static final class PlContentColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "playlists");
		public static final String MOVIE_ID = "movie_id";
		public static final String PL_ID = "pl_id";

		private PlContentColumns() {
		}
	}

	public static final class PlaylistsColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "playlists");
		public static final String PL_NAME = "pl_name";
		public static final String PL_DESCR = "pl_description";
		
		private PlaylistsColumns() {
		}
	}
	
	public static final class MovieColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "movies");

		public static final Uri CONTENT_FAVORITES_URI = Uri.withAppendedPath(CONTENT_URI, "favorites");
		public static final Uri CONTENT_RECENT_URI = Uri.withAppendedPath(CONTENT_URI, "recent");

		/**
		 * This movie_id column is separate from the inherited _id; the same name appears in
		 * PlContentColumns and VideoQuotesColumns for linking rows.
		 */
		public static final String ID = "movie_id";
		public static final String POSITION = "position";
		public static final String THUMBNAIL = "thumbnail";
		public static final String TITLE = "title";
		public static final String DESCRIPTION = "description";
		public static final String LQ_URL = "lq_url";
		public static final String HQ_URL = "hq_url";
		public static final String TV_URL = "tv_url";

		/**
		 * Combines the platform's vnd.android.cursor.dir prefix with the movie subtype;
		 * CONTENT_ITEM_TYPE uses the single-item prefix instead.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.videomore.movie";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.videomore.movie";
		/**
		 * Sorts on the row id, not on movie_id or position, with the highest _id first.
		 */
		public static final String DEFAULT_SORT_ORDER = _ID + " DESC";

		private MovieColumns() {
		} // Don't instantiate this class

	}
	
	public static final class VideoQuotesColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "quotes");

		public static final String NAME = "name";
		public static final String MOVIE_ID = "movie_id";
		public static final String START = "start_time";
		public static final String END = "end_time";

		private VideoQuotesColumns() {
		}
	}

	public static final class SubscriptionColumns implements BaseColumns {

		public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "subscriptions");

		public static final String PROJECT_ID = "project_id";

		/**
		 * Built the same way as the movie types, with a subscription subtype.
		 */
		public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.com.videomore.subscription";
		public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.com.videomore.subscription";

		private SubscriptionColumns() {
		}
	}

}
