/*
 * Decides when to offer the "rate the app" dialog and builds it. A per-user flag is stored in the
 * never_show_rate column of the user_stat table; the constructor reads it once into neverShow.
 * App-start and video-start counters come from AppStat, and a dialog is allowed only when the flag
 * is off and the counter hits one of the chosen values. Pressing "now" or "never" writes the flag
 * back through neverShow().
 */
package com.elnelor.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.elnelor.R;
import com.elnelor.db.PrivateUserInfoDBHelper;
import com.elnelor.utils.AppStat;

public class RateMe {
	private Activity appContext;
	private static final String showStatusTableQuery = "select never_show_rate from user_stat";
	private static final int VIDEO_START_COUNT  = 3;
	
	private boolean neverShow = false;
	
	public RateMe(Activity context)	{
		appContext = context;
		loadShowStatus();
	}
	
	/**
	 * Можно ли показать диалоговое окно о рейтинге во время запуска приложения
	 */
	public boolean canShowDialog() {
		// App starts 5, 15 and 30 qualify, then every multiple of 30 after that (60, 90, …).
		return !neverShow && checkStartAppCount();
	}
	
	/**
	 * Можно ли показать диалоговое окно о рейтинге в видео
	 */	
	public boolean canShowDialogInVideo() {
		return !neverShow && checkStartVideoCount();
	}
	
	public boolean doesNeverShow() {
		return neverShow;
	}
	
	/**
	 * Помечает, что диалоговое окно больше никогда не показываем
	 */
	public void neverShow() {
		PrivateUserInfoDBHelper dbHelper = new PrivateUserInfoDBHelper(appContext);
		SQLiteDatabase privateDB = dbHelper.getWritableDatabase();
		ContentValues neverShowValues = new ContentValues();
		neverShowValues.put("never_show_rate", "neverShow");
		// A null where-clause updates every row of user_stat.
		privateDB.update("user_stat", neverShowValues, null, null);
		privateDB.close();
		dbHelper.close();
		
		// The cached flag is updated as well, so later canShow calls in this object see it without
		// reading the database again.
		neverShow = true;
	}
	
	/**
	 * Функция создает диалоговое окно с 3-мя кнопками для выбора
	 */
	public Dialog getDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		String alertMessage = appContext.getString(R.string.rate_me_alert);
		builder.setMessage(alertMessage)
		       .setCancelable(false)
		       .setPositiveButton(appContext.getString(R.string.rate_me_later), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // "Later" only closes the dialog, so it returns at the next qualifying
		                // count.
		                dialog.cancel();
		           }
		       })
		       .setNeutralButton(appContext.getString(R.string.rate_me_now), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   neverShow();						
	    			   Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.elnelor"));
	    			   appContext.startActivity(goToMarket);
		           }
		       })
		       .setNegativeButton(appContext.getString(R.string.rate_me_never), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   neverShow();
		        	   dialog.cancel();
		           }
		       });
		return builder.create();
	}
	
	/**
	 * функция проверяет, можно ли показывать окно в начале запуска приложения
	 */
	private boolean checkStartAppCount() {
		int count = AppStat.getStartCount(appContext, "app_start_count");
		// Example: count 45 fails because 45 % 30 is 15, while 60 passes.
		return count == 5 || count == 15 || count  == 30 || (count > 30 && count%30 == 0);  
	}
	
	/**
	 * Функция проверяет, можно ли показывать окно в видео
	 */
	private boolean checkStartVideoCount() {
		int count = AppStat.getStartCount(appContext, "video_start_count");
		// True only on exactly the third video start, so the in-video prompt comes up at most
		// once.
		return count == VIDEO_START_COUNT;
	} 
	
	/**
	 * функция проверяет, не отключил ли пользователь вообще показ окна "Оцените нас";
	 * если записи еще нет, создает таблицу статистики
	 */
	private void loadShowStatus() {
		
		PrivateUserInfoDBHelper dbHelper = new PrivateUserInfoDBHelper(appContext); 
		SQLiteDatabase privateDB = dbHelper.getWritableDatabase();
		
		Cursor statRow = privateDB.rawQuery(showStatusTableQuery, null);
		
		// An empty table means no row exists yet; initStatTable creates it, and neverShow stays
		// false.
		if (statRow.getCount() != 0) {
			statRow.moveToFirst();
			
			// equals is called on the literal, so a null column value gives false rather than an
			// exception.
			neverShow = "neverShow".equals(statRow.getString(statRow.getColumnIndex("never_show_rate")));
			statRow.close();
			privateDB.close();
			dbHelper.close();
			
		} else {
			PrivateUserInfoDBHelper.initStatTable(appContext.getBaseContext(), privateDB);	
			statRow.close();
			privateDB.close();
			dbHelper.close();
		}
		 
	}
}
