/*
 * Stores document entries in the table from DocumentsDatabaseHelper, keyed mostly by a document's
 * resource id plus the owning account's name, so the same document can be held once per account.
 * The db field is set only by open; most methods call forceOpen to reopen it after close, while
 * clear, getDownloadPath, setDownloadPath and getParentFolder use db as it stands. Entries go in
 * through addDocument or addOrUpdateDocument, which flatten a DocumentListEntry into columns. They
 * come back through the query methods plus createEntryFromCursor, which rebuilds an entry from a
 * row laid out in ALL_COLUMNS order. Cursors returned here are the caller's to close.
 */
package com.garneren.insync_android.db;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garneren.insync_android.docs.Category;
import com.garneren.insync_android.docs.Content;
import com.garneren.insync_android.docs.DocumentListEntry;

public class DocumentsDatabaseSource {

	DocumentsDatabaseHelper helper;
	/**
	 * Null until open runs. forceOpen reads it through isDbOpen, so open must be called once
	 * before any method of this class is used.
	 */
	SQLiteDatabase db;
	Context mContext;
	
	public DocumentsDatabaseSource(Context context){
		mContext = context;
		helper = new DocumentsDatabaseHelper(mContext);
	}
	
	public void clear(){
		// Empties the table but keeps it. SQLite numbers AUTOINCREMENT ids from 1, so the
		// condition matches every stored row. There is no forceOpen here, so the database must
		// already be open.
		db.execSQL("DELETE FROM " + DocumentsDatabaseHelper.TABLE_NAME + " WHERE " + DocumentsDatabaseHelper.TABLE_COLUMN_ID + " >= 1");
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
	
	public void forceOpen(){
		// Reopens only after close. getWritableDatabase hands back the helper's database, creating
		// or upgrading it first when needed.
		if(!isDbOpen()){
			open();
		}
	}
	
	//get cursor containing all documents in the database
	public Cursor getAllDocuments(){
		// The cursor is moved to its first row before it is returned, so callers can read at once.
		// On an empty table there is no row to read, so callers check getCount first.
		forceOpen();
		Cursor c = db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, null, null, null, null, null);
		c.moveToFirst();
		return c;
	}
	
	//get cursor containing all documents belonging to one account
	public Cursor getAllDocumentsOfAccount(Account account){
		// Matches the owner column to the account name exactly. No ORDER BY is given, so, as in
		// the other list queries, the row order is whatever SQLite returns.
		forceOpen();
		Cursor c = db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {account.name}, null, null, null);
		c.moveToFirst();
		return c;
	}
	
	public String getDownloadPath( DocumentListEntry doc, Account account ){
		// Finds rows by resource id and owner. If several rows match, only the first one's path is
		// returned, and a stored NULL path also comes back as null.
		Cursor c = db.query(DocumentsDatabaseHelper.TABLE_NAME, new String[] {DocumentsDatabaseHelper.TABLE_COLUMN_DOWNLOAD_PATH}, DocumentsDatabaseHelper.TABLE_COLUMN_RESOURCE_ID + " = ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {String.valueOf(doc.resourceId), account.name}, null, null, null);
		// No stored row gives null.
		String path = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return path;
	}
	
	public void setDownloadPath( DocumentListEntry doc, Account account, String path ){
		ContentValues values = new ContentValues();
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_DOWNLOAD_PATH, path);
		// Changes only download_path on the rows matching resource id and owner. If none match,
		// nothing is inserted. A null path stores NULL, which drops the document from the
		// getAllDownloadedDocuments queries.
		db.update(DocumentsDatabaseHelper.TABLE_NAME, values, DocumentsDatabaseHelper.TABLE_COLUMN_RESOURCE_ID + " = ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {String.valueOf(doc.resourceId), account.name});
	}
	
	//get parent folder of a document
	public Cursor getParentFolder(String resourceId, String accountName){
		// The cursor holds the parent id at index 0 and the title at index 1, and is not moved, so
		// the caller must position it before reading.
		return db.query(DocumentsDatabaseHelper.TABLE_NAME, new String[] {DocumentsDatabaseHelper.TABLE_COLUMN_PARENT, DocumentsDatabaseHelper.TABLE_COLUMN_TITLE}, DocumentsDatabaseHelper.TABLE_COLUMN_RESOURCE_ID + " = ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {String.valueOf(resourceId), String.valueOf(accountName)}, null, null, null);
	}
	
	public Cursor getAllDocumentsOfFolderAndAccount(String parent, Account account){
		forceOpen();
		// parent holds the folder's resource id as written from getParentResourceID, so this lists
		// only the folder's direct children for the account.
		Cursor c = db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, DocumentsDatabaseHelper.TABLE_COLUMN_PARENT + " = ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {String.valueOf(parent), account.name}, null, null, null);
		c.moveToFirst();
		return c;
	}
	
	public Cursor getAllUnopenedFoldersOfAccount(Account account){
		forceOpen();
		// The add methods store unpulled folders with the literal 'false', so this spelling must
		// match theirs. Rows holding NULL in folder_pulled are not returned.
		Cursor c = db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, DocumentsDatabaseHelper.TABLE_COLUMN_ISPULLEDFOLDER + " = 'false' AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {account.name}, null, null, null);
		c.moveToFirst();
		return c;
	}
	
	public Cursor getDocumentByResourceId(String resourceId, Account account){
		forceOpen();
		// Unlike the list queries, this cursor is left before its first row. addDocument and
		// addOrUpdateDocument use only its getCount.
		Cursor c = db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, DocumentsDatabaseHelper.TABLE_COLUMN_RESOURCE_ID + " = ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {String.valueOf(resourceId), account.name}, null, null, null);
		return c;
	}
	
	public void deleteDocumentByResourceId (String resourceId, Account account){
		forceOpen();
		// Deletes only the matching row. Rows whose parent is this resource id stay until
		// deleteAllDocumentsOfFolderAndAccount removes them.
		db.delete(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.TABLE_COLUMN_RESOURCE_ID + " = ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {String.valueOf(resourceId), account.name});
	}
	
	public Cursor getDocumentByTitle(String Title){
		forceOpen();
		// The condition is built as text after doubling single quotes, so Bob's becomes 'Bob''s'.
		// The owner is not checked, so rows from every account match. A null Title throws inside
		// putEscapeCharacters.
		return db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, DocumentsDatabaseHelper.TABLE_COLUMN_TITLE + " = '" + putEscapeCharacters(Title) + "'", null, null, null, null);
	}
	
	public void addDocument(DocumentListEntry newEntry, Account account){
		this.forceOpen();
		ContentValues values = new ContentValues();
		// Because of the resource id and account check, adding the same document twice for one
		// account leaves the first stored row unchanged.
		Cursor c = this.getDocumentByResourceId(newEntry.resourceId, account);
		if(c.getCount() == 0){
			// download_path is not among these values, so a newly added row starts with NULL there
			// and counts as not downloaded.
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ETAG, newEntry.etag);
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_TITLE, newEntry.title);
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_OWNER, account.name);
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_PARENT, newEntry.getParentResourceID());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ID_TAG, newEntry.id);
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_FILENAME, newEntry.filename);
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_RESOURCE_ID, newEntry.resourceId );
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_CONTENT_TYPE, newEntry.content_getType());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ICON_URL, newEntry.getIconUrl());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ICON_FILENAME, newEntry.getIconFilePath());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_CONTENT_LOCATION, newEntry.content_getSrc());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_SUGGESTED_FILENAME, newEntry.suggestedFilename);
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_FEEDLINKS, newEntry.getSerializedFeedLinks());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_LINKS, newEntry.getSerializedLinks());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ACLLINK, newEntry.getACLLink());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_EDITLINK, newEntry.getEditLink());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_AUTHOR, newEntry.getAuthorString());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ICON_LOCATION, newEntry.getIconLocation());
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_CHANGESTAMP, newEntry.getChangestamp());
			// Flags are stored as the strings "true" and "false", the spelling
			// getAllUnopenedFoldersOfAccount and createEntryFromCursor rely on.
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ISPULLEDFOLDER, (newEntry.isFolderPulled()) ? "true" : "false");
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_CATEGORIES, Category.serializeCategories(newEntry.categories));
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_FSIZE,newEntry.fsize);
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_OFFLINEISUPDATED,(newEntry.isOfflineUpdated()) ? "true" : "false");
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_MD5,newEntry.md5);
			values.put(DocumentsDatabaseHelper.TABLE_COLUMN_MODIFIED,newEntry.updated);
			db.insert(DocumentsDatabaseHelper.TABLE_NAME, null, values);
		}
		c.close();
	}
	
	public void addOrUpdateDocument(DocumentListEntry newEntry, Account account){
		//add new document into the database or update the existing one
		this.forceOpen();
		ContentValues values = new ContentValues();
		Cursor c = this.getDocumentByResourceId(newEntry.resourceId, account);
		// Both paths below write every column, including download_path from the entry, so an
		// update replaces a stored path with whatever the entry holds, even null.
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ETAG, newEntry.etag);
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_TITLE, newEntry.title);
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_OWNER, account.name);
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_PARENT, newEntry.getParentResourceID());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ID_TAG, newEntry.id);
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_FILENAME, newEntry.filename);
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_RESOURCE_ID, newEntry.resourceId );
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_CONTENT_TYPE, newEntry.content_getType());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ICON_URL, newEntry.getIconUrl());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ICON_FILENAME, newEntry.getIconFilePath());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_CONTENT_LOCATION, newEntry.content_getSrc());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_SUGGESTED_FILENAME, newEntry.suggestedFilename);
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_FEEDLINKS, newEntry.getSerializedFeedLinks());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_LINKS, newEntry.getSerializedLinks());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ACLLINK, newEntry.getACLLink());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_EDITLINK, newEntry.getEditLink());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_AUTHOR, newEntry.getAuthorString());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ICON_LOCATION, newEntry.getIconLocation());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_CHANGESTAMP, newEntry.getChangestamp());
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_ISPULLEDFOLDER, (newEntry.isFolderPulled()) ? "true" : "false");
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_DOWNLOAD_PATH, newEntry.downloadPath);
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_CATEGORIES, Category.serializeCategories(newEntry.categories));
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_FSIZE, newEntry.fsize);
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_OFFLINEISUPDATED,(newEntry.isOfflineUpdated()) ? "true" : "false");
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_MD5,newEntry.md5);
		values.put(DocumentsDatabaseHelper.TABLE_COLUMN_MODIFIED,newEntry.updated);
		// Inserts when the earlier lookup found no row. Otherwise it updates every row sharing the
		// resource id and owner with the same values.
		synchronized(this)
		{
		      if(c.getCount() == 0)
				 db.insert(DocumentsDatabaseHelper.TABLE_NAME, null, values);
			   else
				 db.update(DocumentsDatabaseHelper.TABLE_NAME, values, DocumentsDatabaseHelper.TABLE_COLUMN_RESOURCE_ID + " = ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {String.valueOf(newEntry.resourceId), account.name});
		}
		c.close();
	}
	
	//cursor columns are read in the order of DocumentsDatabaseHelper.ALL_COLUMNS
	public DocumentListEntry createEntryFromCursor (Cursor c){
		// The cursor must already sit on a row; this method reads the current row and does not
		// move it. Indexes 0 (_id), 2 (type) and 5 (owner) are not copied into the entry.
		this.forceOpen();
		DocumentListEntry entry = new DocumentListEntry();
		entry.title  = c.getString(1);
		entry.etag = c.getString(3);
		entry.id = c.getString(4);
		entry.setParentResourceId(c.getString(6));
		entry.filename = c.getString(7);
		entry.resourceId = c.getString(8);
		// Content gets the stored content type and content location, the values the add methods
		// took from content_getType and content_getSrc.
		entry.content = new Content(c.getString(9), c.getString(10));
		entry.suggestedFilename = c.getString(11);
		entry.setIconFilename(c.getString(12));
		entry.setIconUrl(c.getString(13));
		entry.setFeedLinksFromString(c.getString(14));
		entry.setLinksFromString(c.getString(15));
		entry.setACLLink(c.getString(16));
		entry.setEditLink(c.getString(17));
		entry.setAuthorFromString(c.getString(18));
		entry.setIconLocation(c.getString(19));
		entry.changeStamp = c.getString(20);
		// The Boolean string constructor gives true only for "true", ignoring case, so NULL or any
		// other text becomes false.
		entry.isPulled = new Boolean(c.getString(21));
		entry.downloadPath = c.getString(22);
		// Categories are read back through deserializeCategories, the counterpart of the
		// serializeCategories call used when writing.
		entry.categories = Category.deserializeCategories(c.getString(23));
		entry.fsize = c.getString(24);
		entry.offlineUpdated = new Boolean(c.getString(25));
		entry.md5 =  c.getString(26);
		entry.updated =  c.getString(27);
		return entry;
	}
	
	public void deleteAllDocumentsOfFolderAndAccount(String folderID, Account account){
		forceOpen();
		Log.d("DEBUG","deleting all documents of folder " + folderID + " of "  + account.name + "'s account");
		// Removes the folder's direct children for this account. The folder's own row and rows
		// further down the tree are kept.
		db.delete(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.TABLE_COLUMN_PARENT + " = ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {String.valueOf(folderID), account.name});
	}
	
	public Cursor getAllDownloadedDocumentsOfAccount(Account account){
		forceOpen();
		// A document counts as downloaded whenever download_path is not NULL, so an empty string
		// path still matches.
		return db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, DocumentsDatabaseHelper.TABLE_COLUMN_DOWNLOAD_PATH + " IS NOT NULL AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {account.name}, null, null, null);
	}
	
	public Cursor getAllDownloadedDocumentsOfAccountInFolder(Account account, String parent){
		forceOpen();
		// Same download test as above, further limited to the direct children of the given parent
		// folder for this account.
		return db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, DocumentsDatabaseHelper.TABLE_COLUMN_DOWNLOAD_PATH + " IS NOT NULL AND " + DocumentsDatabaseHelper.TABLE_COLUMN_PARENT + " = ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + " = ?", new String[] {String.valueOf(parent), account.name}, null, null, null);
	}
	//get downloaded documents of an account whose title contains a string
	public Cursor getAllDownloadedDocumentsOfAccountWithNameContains(Account account, String Title){
		forceOpen();
		// Title is bound as %Title% for LIKE. For example, "rep" matches "Report.pdf", since
		// SQLite's LIKE ignores case for ASCII letters. Any % or _ inside Title acts as a
		// wildcard.
		return db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, 
				DocumentsDatabaseHelper.TABLE_COLUMN_DOWNLOAD_PATH
				+ " IS NOT NULL AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + "=? AND "+ 
				DocumentsDatabaseHelper.TABLE_COLUMN_TITLE + " like ?", 
				new String[] {account.name,"%"+Title+"%"}, null, null, null);
	}
	public String putEscapeCharacters(String init){
		// Doubles every single quote so the text can sit inside a single-quoted SQL literal;
		// getDocumentByTitle is its only caller here.
		return init.replace("'", "''");
	}
	//return all documents of an account whose name contains query
	public Cursor getAllDocumentsWithNameContains(String query, Account account) {
		forceOpen();
		// Same substring match as the downloaded variant but without the download_path test, so it
		// covers every stored entry of the account.
		return db.query(DocumentsDatabaseHelper.TABLE_NAME, DocumentsDatabaseHelper.ALL_COLUMNS, DocumentsDatabaseHelper.TABLE_COLUMN_TITLE + " like ? AND " + DocumentsDatabaseHelper.TABLE_COLUMN_OWNER + "=?", new String[] {"%" + query + "%", account.name}, null, null, null);
	}
	
}
