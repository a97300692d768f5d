/*
 * Defines the schema of one SQLite table of accounts and creates it through SQLiteOpenHelper. The
 * column names and the ALL_COLUMNS order are public so AccountsDatabaseSource can build queries
 * and read columns by position. onCreate runs the CREATE statement when the database file is first
 * made, and onUpgrade drops the table and rebuilds it empty.
 */
package com.garneren.insync_android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AccountsDatabaseHelper extends SQLiteOpenHelper {

    //database
    private static final String DATABASE_NAME = "InsyncAccounts";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which deletes every stored
     * account.
     */
    private static final int DATABASE_VERSION = 1;

    //table
    public static final String TABLE_NAME = "accounts_info";
    public static final String TABLE_COLUMN_ID = "_id";
    public static final String TABLE_COLUMN_EMAIL= "email";
    public static final String TABLE_COLUMN_ACCESS_TOKEN = "access_token";
    public static final String TABLE_COLUMN_PICTURE_URL = "picture_url";
    public static final String TABLE_COLUMN_PICTURE_FILENAME = "picture_filename";
    /**
     * The three flag columns are TEXT; AccountsDatabaseSource writes the strings "true" and
     * "false" into them rather than integers.
     */
    public static final String TABLE_COLUMN_INITIALIZED = "initialized";
    public static final String TABLE_COLUMN_PULLEDROOT = "pulled_root";
    public static final String TABLE_COLUMN_PULLEDSHARED = "pulled_shared";

    /**
     * Order matters: AccountsDatabaseSource reads the initialized, pulled_root and pulled_shared
     * flags at indexes 5, 6 and 7 of a query using this array.
     */
    public static final String[] ALL_COLUMNS =
            {TABLE_COLUMN_ID, TABLE_COLUMN_EMAIL, TABLE_COLUMN_ACCESS_TOKEN, TABLE_COLUMN_PICTURE_URL, TABLE_COLUMN_PICTURE_FILENAME,
    		 TABLE_COLUMN_INITIALIZED, TABLE_COLUMN_PULLEDROOT, TABLE_COLUMN_PULLEDSHARED};

    //other
    private static final String TABLE_CREATE =
        "CREATE TABLE " + TABLE_NAME + " (" + TABLE_COLUMN_ID
        + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TABLE_COLUMN_EMAIL + " TEXT, "
        + TABLE_COLUMN_ACCESS_TOKEN + " TEXT, " + TABLE_COLUMN_PICTURE_URL + " TEXT, " 
        + TABLE_COLUMN_PICTURE_FILENAME + " TEXT,"
        + TABLE_COLUMN_INITIALIZED + " TEXT,"
        + TABLE_COLUMN_PULLEDROOT + " TEXT,"
        + TABLE_COLUMN_PULLEDSHARED + " TEXT"
        + ");";
    
    public AccountsDatabaseHelper(Context context) {
    	super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.d("DEBUG", "command = " + TABLE_CREATE);
    }
	

    
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("DEBUG", "on upgrade");
		// Dropping instead of migrating means any version change loses all rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}
}
