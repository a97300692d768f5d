/*
 * Opens a separate SQLite database whose single table records each upload by file name, account
 * name and time; UploadHistoryDatabaseSource does all reads and writes. Any version change drops
 * the table, so the history does not survive a schema upgrade.
 */
package com.garneren.insync_android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class UploadHistoryDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "InsyncUploadHistory";
	private static final int DATABASE_VERSION = 3;
	
	public static final String TABLE_NAME = "upload_history";
	public static final String TABLE_COLUMN_ID = "_id";
	public static final String TABLE_COLUMN_FILENAME = "filename";
	public static final String TABLE_COLUMN_UPLOAD_DATE = "upload_date";
	public static final String TABLE_COLUMN_ACCOUNT = "account";
	
	private static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
			+ TABLE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ TABLE_COLUMN_FILENAME + " TEXT, "
			+ TABLE_COLUMN_ACCOUNT + " TEXT, "
			+ TABLE_COLUMN_UPLOAD_DATE + " DATE "
			+ ");";
	
	/**
	 * The order differs from the CREATE statement. Cursors from queries using this array have
	 * upload_date at index 2 and account at index 3.
	 */
	public static final String[] ALL_COLUMNS = new String[] {TABLE_COLUMN_ID, TABLE_COLUMN_FILENAME, TABLE_COLUMN_UPLOAD_DATE, TABLE_COLUMN_ACCOUNT};
	
	public UploadHistoryDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.d("DEBUG","command = " + TABLE_CREATE);
	}
	
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}
	
	//old history is dropped and the table is created again
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		Log.d("DEBUG","on upgrade");
		// Every recorded upload is lost on a version change, as no rows are copied across.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
