/*
 * Reads and writes account rows keyed by email, relying on AccountsDatabaseHelper for the schema
 * and the connection. Most methods call forceOpen first, which opens a writable database only when
 * none is open, so callers seldom need to call open themselves. The three status flags are stored
 * as the text "true" or "false" and read back by parsing that text, so an unknown email reads as
 * false. Flag setters and getters run their own query by email and close that cursor;
 * getAllAccounts and getAccountByEmail hand their cursor to the caller to close.
 */
package com.garneren.insync_android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * Wraps the accounts table. db stays null until open() or forceOpen() runs, so clear and close
 * need one of those called first.
 */
public class AccountsDatabaseSource {
	  
	  SQLiteDatabase db;
	  AccountsDatabaseHelper helper;
	  Context mContext;

	  public AccountsDatabaseSource(Context context) {
		  mContext = context;
		  helper = new AccountsDatabaseHelper(mContext);
	  }

	  public void clear(){
		  // AUTOINCREMENT ids start at 1, so id >= 1 matches every row and the table is emptied
		  // while the id counter keeps counting up.
		  db.execSQL("DELETE FROM " + AccountsDatabaseHelper.TABLE_NAME + " WHERE " + AccountsDatabaseHelper.TABLE_COLUMN_ID + " >= 1");
	  }
	  
	  public boolean isDbOpen(){
		  return db != null && db.isOpen();
	  }
	  
	  public void open(){
		// On first use this creates the file and table through the helper's onCreate.
		db = helper.getWritableDatabase();
	  }

	  public void close() {
		db.close();
	  }
	  
	  public Cursor getAllAccounts(){
		  forceOpen();
		  // An empty column array selects all columns.
		  Cursor c = db.query(AccountsDatabaseHelper.TABLE_NAME, new String[0], null, null, null, null, null);
		// make sure to point to first row
		  c.moveToFirst();
		  while(!c.isAfterLast()){
			  Log.d("DEBUG", c.getString(0) + " " + c.getString(1));
			  c.moveToNext();
		  }
		  // The logging loop leaves the cursor past the last row, so it is rewound before being
		  // returned.
		  c.moveToFirst();
		  return c;
	  }
	  
	  public void forceOpen(){
		  if(!isDbOpen())
			  open();
	  }

	  public Cursor getAccountByEmail(String email){
		  forceOpen();
		  // String.valueOf turns a null email into the text "null", so a null argument searches
		  // for that string instead of throwing.
		  return db.query(AccountsDatabaseHelper.TABLE_NAME, AccountsDatabaseHelper.ALL_COLUMNS, AccountsDatabaseHelper.TABLE_COLUMN_EMAIL + " = ?", new String[] {String.valueOf(email)}, null, null, null);
	  }
	  
	  public void accountSetInitialized(String email, boolean state){
		  forceOpen();
		  
		  Cursor c = getAccountByEmail(email);
		  // The lookup only decides whether to write: no matching row means no change, and
		  // duplicate rows for one email are all updated.
		  if (c.getCount() > 0){
			  c.moveToFirst();

			  ContentValues values = new ContentValues();
			  // Concatenation stores the boolean as "true" or "false".
			  values.put(AccountsDatabaseHelper.TABLE_COLUMN_INITIALIZED, "" + state);
			  db.update(AccountsDatabaseHelper.TABLE_NAME, values, AccountsDatabaseHelper.TABLE_COLUMN_EMAIL + " = ?", new String[] {String.valueOf(email)});
		  }
		  c.close();
	  }
	  
	  public void accountSetPulledRoot(String email, boolean state){
		  forceOpen();
		  
		  Cursor c = getAccountByEmail(email);
		  if (c.getCount() > 0){
			  c.moveToFirst();

			  ContentValues values = new ContentValues();
			  values.put(AccountsDatabaseHelper.TABLE_COLUMN_PULLEDROOT, "" + state);
			  db.update(AccountsDatabaseHelper.TABLE_NAME, values, AccountsDatabaseHelper.TABLE_COLUMN_EMAIL + " = ?", new String[] {String.valueOf(email)});
		  }
		  c.close();
	  }
	  
	  public void accountSetPulledShared(String email, boolean state){
		  forceOpen();
		  
		  Cursor c = getAccountByEmail(email);
		  if (c.getCount() > 0){
			  c.moveToFirst();

			  ContentValues values = new ContentValues();
			  values.put(AccountsDatabaseHelper.TABLE_COLUMN_PULLEDSHARED, "" + state);
			  db.update(AccountsDatabaseHelper.TABLE_NAME, values, AccountsDatabaseHelper.TABLE_COLUMN_EMAIL + " = ?", new String[] {String.valueOf(email)});
		  }
		  c.close();
	  }
	  
	  public boolean accountIsInitialized(String email){
		  forceOpen();
		  Boolean result = false;
		  Cursor c = getAccountByEmail(email);
		  if (c.getCount() > 0){
			  c.moveToFirst();
			  // Boolean parses case-insensitively, so "true" gives true and any other text, or a
			  // null column, gives false.
			  result = new Boolean(c.getString(5));
		  }
		  c.close();
		  
		  return result;
	  }
	  
	  public boolean accountHasPulledRoot(String email){
		  forceOpen();
		  Boolean result = false;
		  Cursor c = getAccountByEmail(email);
		  if (c.getCount() > 0){
			  c.moveToFirst();
			  // Index 6 is pulled_root in ALL_COLUMNS order.
			  result = new Boolean(c.getString(6));
		  }
		  c.close();
		  
		  return result;
	  }
	  
	  public boolean accountHasPulledShared(String email){
		  forceOpen();
		  Boolean result = false;
		  Cursor c = getAccountByEmail(email);
		  if (c.getCount() > 0){
			  c.moveToFirst();
			  // Index 7 is pulled_shared in ALL_COLUMNS order.
			  result = new Boolean(c.getString(7));
		  }
		  c.close();
		  
		  return result;
	  }

	  public void addAccount(String email){

		  forceOpen();
		  ContentValues values = new ContentValues();
		  values.put(AccountsDatabaseHelper.TABLE_COLUMN_EMAIL, email);
		  values.put(AccountsDatabaseHelper.TABLE_COLUMN_INITIALIZED, "false");
		  values.put(AccountsDatabaseHelper.TABLE_COLUMN_PULLEDROOT, "false");
		  values.put(AccountsDatabaseHelper.TABLE_COLUMN_PULLEDSHARED, "false");
		  // Email is not checked for an existing row, so adding it twice leaves two rows with
		  // every flag "false" and no access token or picture values.
		  db.insert(AccountsDatabaseHelper.TABLE_NAME, null, values);
	  }

	  
}
