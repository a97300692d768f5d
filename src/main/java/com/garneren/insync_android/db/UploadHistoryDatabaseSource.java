/*
 * Records uploads and reads them back per account, either all at once or within day ranges named
 * by a label, relative to the current day. Times are written and compared as "yyyy-MM-dd HH:mm:ss"
 * strings from one static SimpleDateFormat, so stored values and query bounds sort alike. The
 * calendar and formatter are static and shared by every instance. None of the methods opens the
 * database, so open must run first.
 */
package com.garneren.insync_android.db;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UploadHistoryDatabaseSource {

	UploadHistoryDatabaseHelper helper;
	SQLiteDatabase db;
	Context mContext;
	
	public UploadHistoryDatabaseSource(Context context){
		mContext = context;
		helper = new UploadHistoryDatabaseHelper(mContext);
	}
	
	public void clear(){
		// Empties the table but keeps it; AUTOINCREMENT ids start at 1, so every row matches.
		db.execSQL("DELETE FROM " + UploadHistoryDatabaseHelper.TABLE_NAME + " WHERE " + UploadHistoryDatabaseHelper.TABLE_COLUMN_ID + " >= 1");
	}
	
	public boolean isDbOpen(){
		return this.db.isOpen();
	}
	
	public void open(){
		this.db = helper.getWritableDatabase();
	}
	
	public void close(){
		this.db.close();
	}
	
	public Cursor getUploadHistory(){
		return db.query(UploadHistoryDatabaseHelper.TABLE_NAME, UploadHistoryDatabaseHelper.ALL_COLUMNS, null, null, null, null, null);
	}
	
	public Cursor getUploadHistoryOfAccount(Account account){
		return db.query(UploadHistoryDatabaseHelper.TABLE_NAME, UploadHistoryDatabaseHelper.ALL_COLUMNS, UploadHistoryDatabaseHelper.TABLE_COLUMN_ACCOUNT + " = ?", new String[] {account.name}, null, null, null);
	}
	
	private Cursor getUploadHistoryOfAccountBetweenDate(Account account, Date fromdate, Date todate){
		// The bounds are spliced into the SQL as datetime('...') literals. datetime returns the
		// same layout the formatter writes, so the test is a string comparison with both ends
		// inclusive.
		return db.query(UploadHistoryDatabaseHelper.TABLE_NAME, UploadHistoryDatabaseHelper.ALL_COLUMNS, UploadHistoryDatabaseHelper.TABLE_COLUMN_ACCOUNT + " = ?" + 
				" AND " + UploadHistoryDatabaseHelper.TABLE_COLUMN_UPLOAD_DATE + " >= datetime('" + dateFormat.format(fromdate) + "')" + 
				" AND " + UploadHistoryDatabaseHelper.TABLE_COLUMN_UPLOAD_DATE + " <= datetime('" + dateFormat.format(todate) + "')" , new String[] {account.name}, null, null, null);
	}
	
	/**
	 * Shared by all instances; each use first sets its time from a fresh date and then adds days.
	 */
	static Calendar cal = Calendar.getInstance();
	static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public Cursor getUploadHistoryOfAccountWithDate(Account account, String day){
		// Picks the range by label. At 15:20 on the 10th, "Yesterday" covers the 9th 00:00:00 to
		// the 10th 00:00:00, and "This week" covers the 3rd to the 8th at midnight. The six labels
		// tile the span from 44 days before midnight up to now. With inclusive ends, an upload
		// stamped exactly at midnight falls in two neighbouring ranges. Any other label returns
		// null.
		Date today = new Date();
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		Cursor c = null;
		if( day.equals("Today") ){
			c = getUploadHistoryOfAccountBetweenDate(account, today, new Date() );
		}else if( day.equals("Yesterday") ){
			cal.setTime(today);
			cal.add(Calendar.DATE, -1); //day before today
			Date yesterday = cal.getTime();
			c = getUploadHistoryOfAccountBetweenDate(account, yesterday, today );
		}else if( day.equals("Two days ago") ){
			cal.setTime(today);
			cal.add(Calendar.DATE, -1); //day before today
			Date yesterday = cal.getTime();
			cal.add(Calendar.DATE, -1); //2 days ago
			Date anotherday = cal.getTime();
			c = getUploadHistoryOfAccountBetweenDate(account, anotherday, yesterday );
		}else if ( day.equals("This week") ){
			cal.setTime(today);
			cal.add(Calendar.DATE, -2); // 2 days ago
			Date startDay = cal.getTime();
			cal.add(Calendar.DATE, -5); //7 days ago
			Date endDay = cal.getTime();
			c = getUploadHistoryOfAccountBetweenDate(account, endDay, startDay );
		}else if( day.equals("Two weeks ago") ){
			cal.setTime(today);
			cal.add(Calendar.DATE, -7); //a week ago
			Date startDay = cal.getTime();
			cal.add(Calendar.DATE, -7); // 2 weeks ago
			Date endDay = cal.getTime();
			c = getUploadHistoryOfAccountBetweenDate(account, endDay, startDay );
		}else if( day.equals("This month") ){
			cal.setTime(today);
			cal.add(Calendar.DATE, -14); //2 weeks ago
			Date startDay = cal.getTime();
			cal.add(Calendar.DATE, -30); // 44 days ago
			Date endDay = cal.getTime();
			c = getUploadHistoryOfAccountBetweenDate(account, endDay, startDay );
		}
		return c;
	}
	
	public void addUploadHistory(String filename, Account account){
		ContentValues values = new ContentValues();
		values.put(UploadHistoryDatabaseHelper.TABLE_COLUMN_FILENAME, filename);
		values.put(UploadHistoryDatabaseHelper.TABLE_COLUMN_ACCOUNT, account.name);
		Date now = new Date();
		// Formatted in the device's default time zone, like the query bounds, so stored times and
		// bounds agree.
		values.put(UploadHistoryDatabaseHelper.TABLE_COLUMN_UPLOAD_DATE, dateFormat.format(now));
		db.insert(UploadHistoryDatabaseHelper.TABLE_NAME, null, values);
	}
	
	//keep only upload history of recent 1 month
	public void clearOldHistory(){
		// The cutoff is 30 days before the current moment, not before midnight. Run at 15:20 on
		// the 31st, it removes rows stamped before 15:20 on the 1st.
		Date today = new Date();
		cal.setTime(today);
		cal.add(Calendar.DATE, -30); //1 month ago
		today = cal.getTime();
		db.delete(UploadHistoryDatabaseHelper.TABLE_NAME, UploadHistoryDatabaseHelper.TABLE_COLUMN_UPLOAD_DATE + " < datetime('" + dateFormat.format(today) + "')", null);
	}
	
}
