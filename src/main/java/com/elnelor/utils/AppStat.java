/*
 * Keeps launch counters and a device id in the user_stat table of a private database. Each public
 * call opens a new helper and writable database, reads the first row with one shared query, and
 * closes the database again. If the table is empty, initStatTable is called to seed it and no
 * stored value is read. The static privateDB field only holds whichever database the current call
 * opened.
 */
package com.elnelor.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnelor.db.PrivateUserInfoDBHelper;

public class AppStat {
	private static SQLiteDatabase privateDB;
	private static final String statTableQuery = "select app_start_count, video_start_count, unique_device from user_stat";
	
	public static void updateAppStartCount(Activity parent) {
		updateStartCountDB(parent, "app_start_count");
	}
	
	public static void updateVideoStartCount(Activity parent) {
		updateStartCountDB(parent, "video_start_count");
	}
	
	public static int getStartCount(Activity parent, String fieldForGet) {
		// Returned unchanged when the table is empty and is being seeded on this call.
		int startCount = 1;
		PrivateUserInfoDBHelper privateDBConnect = new PrivateUserInfoDBHelper(parent.getBaseContext());
		privateDB = privateDBConnect.getWritableDatabase();
		Cursor statRow = privateDB.rawQuery(statTableQuery, null);

		if(statRow.getCount() != 0){
			statRow.moveToFirst();
			// fieldForGet must name one of the columns selected by statTableQuery.
			startCount = statRow.getInt(statRow.getColumnIndex(fieldForGet));
			statRow.close();
			privateDB.close();
		} else {
			statRow.close();
			PrivateUserInfoDBHelper.initStatTable(parent.getBaseContext(), privateDB);
			privateDB.close();
		}
		
		return startCount;
	}
	
	public static String getDeviceUniqueid(Context context) {
		PrivateUserInfoDBHelper privateDBConnect = new PrivateUserInfoDBHelper(context);
		privateDB = privateDBConnect.getWritableDatabase();
		Cursor statRow = privateDB.rawQuery(statTableQuery, null);
		
		String deviceUniqueId;
		if(statRow.getCount() != 0){
			statRow.moveToFirst();
			deviceUniqueId = statRow.getString(statRow.getColumnIndex("unique_device"));
			statRow.close();
			privateDB.close();
		} else {
			statRow.close();
			PrivateUserInfoDBHelper.initStatTable(context, privateDB);
			privateDB.close();
			// With no row to read, a freshly generated id from ServiceUtils is returned.
			deviceUniqueId = ServiceUtils.generateUniqueId(context);
		}
		
		return deviceUniqueId;
	}
	
	/**
	 * Reads the counter, closes the database, then reopens it to write count plus one; for example
	 * 4 becomes 5.
	 */
	private static void updateStartCountDB(Activity parent, String fieldForUpdate) {
		PrivateUserInfoDBHelper privateDBConnect = new PrivateUserInfoDBHelper(parent.getBaseContext());
		privateDB = privateDBConnect.getWritableDatabase();
		Cursor statRow = privateDB.rawQuery(statTableQuery, null);
		
		if(statRow.getCount() != 0) {
			statRow.moveToFirst();
			int previousStartCount = statRow.getInt(statRow.getColumnIndex(fieldForUpdate));
			statRow.close();
			privateDB.close();
			
			int currentStartCount = previousStartCount + 1;
			ContentValues newStartCount = new ContentValues();
			newStartCount.put(fieldForUpdate, currentStartCount);
			
			privateDBConnect = new PrivateUserInfoDBHelper(parent.getBaseContext());
			privateDB = privateDBConnect.getWritableDatabase();
			// The null where clause updates every row, so this relies on user_stat holding a
			// single row.
			privateDB.update("user_stat", newStartCount, null, null);
			privateDB.close();
		} else {
			statRow.close();
			// On an empty table this call only seeds the table and writes no increment.
			PrivateUserInfoDBHelper.initStatTable(parent.getBaseContext(), privateDB);
			privateDB.close();
		}
	}
}
