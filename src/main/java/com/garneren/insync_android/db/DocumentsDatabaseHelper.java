/*
 * Defines the schema of a single SQLite table of document entries and hands it to Android's
 * SQLiteOpenHelper, which runs onCreate or onUpgrade the first time the database is opened.
 * DocumentsDatabaseSource builds its queries from these column constants. It reads query results
 * by position in ALL_COLUMNS. Every column except the id is TEXT, so flags, sizes and timestamps
 * are all stored as strings.
 */
package com.garneren.insync_android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DocumentsDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * File name the helper opens under the app's database directory; DocumentsDatabaseSource
	 * reaches it only through this helper.
	 */
	private static final String DATABASE_NAME = "InsyncDocuments";
	//if the schema is changed the version must be raised as well
	private static final int DATABASE_VERSION = 5;
	
	public static final String TABLE_NAME = "document_list";
	public static final String TABLE_COLUMN_ID = "_id";
	public static final String TABLE_COLUMN_PARENT = "parent";
	public static final String TABLE_COLUMN_ID_TAG = "id_tag";
	public static final String TABLE_COLUMN_RESOURCE_ID = "resource_id";
	public static final String TABLE_COLUMN_TITLE = "title";
	public static final String TABLE_COLUMN_CONTENT_TYPE = "content_type";
	public static final String TABLE_COLUMN_TYPE = "type";
	public static final String TABLE_COLUMN_FILENAME = "filename";
	public static final String TABLE_COLUMN_CONTENT_LOCATION = "content_location";
	public static final String TABLE_COLUMN_ICON_LOCATION = "icon_location";
	public static final String TABLE_COLUMN_ICON_FILENAME = "icon_filename";
	public static final String TABLE_COLUMN_ICON_URL = "icon_url";
	public static final String TABLE_COLUMN_SUGGESTED_FILENAME = "suggested_filename";
	public static final String TABLE_COLUMN_ETAG = "etag";
	public static final String TABLE_COLUMN_OWNER = "owner";
	public static final String TABLE_COLUMN_FEEDLINKS = "feed_links";
	public static final String TABLE_COLUMN_LINKS = "links";
	public static final String TABLE_COLUMN_ACLLINK = "acl_link";
	public static final String TABLE_COLUMN_EDITLINK = "edit_link";
	public static final String TABLE_COLUMN_AUTHOR = "author";
	public static final String TABLE_COLUMN_CHANGESTAMP = "changestamp";
	public static final String TABLE_COLUMN_ISPULLEDFOLDER = "folder_pulled";
	public static final String TABLE_COLUMN_DOWNLOAD_PATH = "download_path";
	public static final String TABLE_COLUMN_CATEGORIES = "categories";
	public static final String TABLE_COLUMN_FSIZE = "fsize";
	public static final String TABLE_COLUMN_OFFLINEISUPDATED = "offline_is_updated";
	public static final String TABLE_COLUMN_MD5 = "md5";
	public static final String TABLE_COLUMN_MODIFIED="last_modified";

	/**
	 * Column order here differs from ALL_COLUMNS. Queries name their columns explicitly, so only
	 * the ALL_COLUMNS order decides cursor positions.
	 */
	public static final String TABLE_CREATE = "CREATE TABLE " + TABLE_NAME + " ("
			+ TABLE_COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ TABLE_COLUMN_TITLE + " TEXT, "
			+ TABLE_COLUMN_FILENAME + " TEXT, "
			+ TABLE_COLUMN_TYPE + " TEXT, "
			+ TABLE_COLUMN_ETAG + " TEXT, "
			+ TABLE_COLUMN_ID_TAG + " TEXT, "
			+ TABLE_COLUMN_OWNER + " TEXT, "
			+ TABLE_COLUMN_PARENT + " TEXT, "
			+ TABLE_COLUMN_RESOURCE_ID+ " TEXT, "
			+ TABLE_COLUMN_CONTENT_TYPE+ " TEXT, "
			+ TABLE_COLUMN_ICON_URL+ " TEXT, "
			+ TABLE_COLUMN_ICON_FILENAME + " TEXT, "
			+ TABLE_COLUMN_ICON_LOCATION + " TEXT, "
			+ TABLE_COLUMN_CONTENT_LOCATION+ " TEXT, "
			+ TABLE_COLUMN_SUGGESTED_FILENAME+ " TEXT,"
			+ TABLE_COLUMN_FEEDLINKS + " TEXT,"
			+ TABLE_COLUMN_LINKS + " TEXT,"
			+ TABLE_COLUMN_ACLLINK + " TEXT,"
			+ TABLE_COLUMN_EDITLINK + " TEXT,"
			+ TABLE_COLUMN_AUTHOR + " TEXT,"
			+ TABLE_COLUMN_CHANGESTAMP + " TEXT,"
			+ TABLE_COLUMN_ISPULLEDFOLDER + " TEXT,"
			+ TABLE_COLUMN_DOWNLOAD_PATH + " TEXT,"
			+ TABLE_COLUMN_CATEGORIES + " TEXT,"
			+ TABLE_COLUMN_FSIZE + " TEXT,"
			+ TABLE_COLUMN_OFFLINEISUPDATED + " TEXT,"
			+ TABLE_COLUMN_MD5 + " TEXT," 
			+ TABLE_COLUMN_MODIFIED + " TEXT" 
			+ ");";
	
	/**
	 * Projection passed to the document queries. createEntryFromCursor reads cursors by index in
	 * this order, so index 8 is resource_id and index 22 is download_path. Inserting or reordering
	 * an entry here shifts every later index that method reads.
	 */
	public static final String[] ALL_COLUMNS = new String[] {TABLE_COLUMN_ID, TABLE_COLUMN_TITLE, 
			TABLE_COLUMN_TYPE, TABLE_COLUMN_ETAG, TABLE_COLUMN_ID_TAG, TABLE_COLUMN_OWNER, 
			TABLE_COLUMN_PARENT, TABLE_COLUMN_FILENAME, TABLE_COLUMN_RESOURCE_ID, TABLE_COLUMN_CONTENT_TYPE, 
			TABLE_COLUMN_CONTENT_LOCATION, TABLE_COLUMN_SUGGESTED_FILENAME, TABLE_COLUMN_ICON_FILENAME,
			TABLE_COLUMN_ICON_URL, TABLE_COLUMN_FEEDLINKS, TABLE_COLUMN_LINKS, TABLE_COLUMN_ACLLINK,
			TABLE_COLUMN_EDITLINK, TABLE_COLUMN_AUTHOR, TABLE_COLUMN_ICON_LOCATION, TABLE_COLUMN_CHANGESTAMP,
			TABLE_COLUMN_ISPULLEDFOLDER, TABLE_COLUMN_DOWNLOAD_PATH, TABLE_COLUMN_CATEGORIES,
			TABLE_COLUMN_FSIZE, TABLE_COLUMN_OFFLINEISUPDATED, TABLE_COLUMN_MD5, TABLE_COLUMN_MODIFIED};
	
	public DocumentsDatabaseHelper(Context context) {
		// The null cursor factory selects the default cursors. The file is not opened until
		// getWritableDatabase or getReadableDatabase is first called.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Logs the full CREATE statement every time a helper is constructed, not only when the
		// table is actually created.
		Log.d("DEBUG","command = " + TABLE_CREATE);
	}
	
	/**
	 * Called once, when the database file does not exist yet, inside the transaction
	 * SQLiteOpenHelper opens for setup.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		database.execSQL(TABLE_CREATE);
	}
	
	//old data is dropped and the table is created again
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// Both version numbers are ignored. Any upgrade drops the table, so cached entries,
		// download paths and pulled-folder flags are gone until the entries are added again.
		Log.d("DEBUG","on upgrade");
		// IF EXISTS keeps the drop from failing when the table is absent, so onCreate always runs
		// afterwards.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

}
