/*
 * Owns a private SQLite database with one user_stat table. On the first open Android calls
 * onCreate, which creates the table and seeds it with one row. That row holds a freshly generated
 * device id, both counters at zero and never_show_rate set to "show".
 */
package com.elnelor.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elnelor.Constants;
import com.elnelor.utils.ServiceUtils;

public class PrivateUserInfoDBHelper extends SQLiteOpenHelper {
	public final static String USER_STAT_TABLE = "user_stat";
	public final static String _ID = "_id";
	public final static String NEVER_SHOW_RATE = "never_show_rate";
	public final static String USER_DEVICE_UNIQUE_ID = "unique_device";
	public final static String APP_START_COUNT = "app_start_count";
	public final static String VIDEO_START_COUNT = "video_start_count";

	private final static String USER_STAT_CREATE = "create table " + USER_STAT_TABLE + "( " + _ID
			+ " integer primary key autoincrement, "

			+ USER_DEVICE_UNIQUE_ID + " text not null, "

			+ APP_START_COUNT + " integer not null, "

			+ VIDEO_START_COUNT + " integer not null, "

			+ NEVER_SHOW_RATE + " text not null"

			+ ");";

	private final static int DB_VERSION = 1;

	/**
	 * Kept because onCreate receives only the database, yet seeding needs a Context to generate
	 * the device id.
	 */
	private Context context;

	public PrivateUserInfoDBHelper(Context context) {
		super(context, Constants.PRIVATE_USER_INFO_DB, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(USER_STAT_CREATE);
		initStatTable(context, db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("STATE", "I want upgrade");

	}

	/**
	 * Each call inserts another row with a new _id rather than resetting the first one.
	 */
	public static void initStatTable(Context context, SQLiteDatabase db) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(USER_DEVICE_UNIQUE_ID, ServiceUtils.generateUniqueId(context));
		initialValues.put(VIDEO_START_COUNT, 0);
		initialValues.put(APP_START_COUNT, 0);
		initialValues.put(NEVER_SHOW_RATE, "show");
		db.insert(USER_STAT_TABLE, null, initialValues);

	}

}
