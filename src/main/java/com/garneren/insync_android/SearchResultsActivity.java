/*
 * Searches the locally stored documents of an account for names containing a query from the
 * launching intent, lists the hits, and runs actions on a tapped entry: save offline and open,
 * share through another activity, get a shortened link, delete or rename. A tap goes through
 * doTapSetting, which stores the entry as the current one, both here and in the application
 * object, and shows the action dialog. Each action shows a progress dialog and starts an
 * AsyncTask. The task's background half calls the docs client, and its onPostExecute removes the
 * progress dialog and reports the outcome; delete and rename then rerun the search to rebuild the
 * list. Dialogs are built lazily in onCreateDialog by integer id, and the ones that capture the
 * current entry or URL are removed before each show so they get rebuilt.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.api.client.http.HttpResponse;
import com.google.gdata.util.ParseException;
import com.google.gdata.util.ServiceException;
import com.garneren.insync_android.db.DocumentsDatabaseSource;
import com.garneren.insync_android.docs.DocsClient;
import com.garneren.insync_android.docs.DocumentListEntry;
import com.garneren.insync_android.oauth2.NullAuthTokenException;
import com.garneren.insync_android.utils.RUtils;
import com.garneren.insync_android.utils.InsyncUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class SearchResultsActivity extends ListActivity {
	
	private static final String TAG = "Search Results";
	
	/**
	 * Request code for both activities started for a result, the sharing screen and the file
	 * viewer.
	 */
	private static final int REQUEST_DEFAULT = 99;
	/**
	 * All dialog ids, including the ones below, share one id space for showDialog and
	 * onCreateDialog, so every value must stay distinct.
	 */
	private static final int DIALOG_DOWNLOADING = 2;
	private static final int DIALOG_DOWNLOAD_FAILED = 3;
	private static final int DIALOG_PLS_CONNECT = 4;
	// Dialogs
	private static final int DIALOG_FILE_ACTION_CHOICE 	= 0;
	private static final int DIALOG_DELETE_CONFIRM 		= 1;
	private static final int DIALOG_DELETING 			= 5;
	private static final int DIALOG_DELETE_FAILED 		= 6;
	private static final int DIALOG_DELETE_COMPLETE 	= 7;
	private static final int DIALOG_RENAME_DOCUMENT 	= 8;
	private static final int DIALOG_RENAMING 			= 9;
	private static final int DIALOG_RENAME_FAILED 		= 10;
	private static final int DIALOG_CANNOT_OPEN_FILE	= 11;
	private static final int DIALOG_SHORTEN_LINK		= 25;
	private static final int DIALOG_COPY_LINK			= 26;
	private static final int DIALOG_SHORTEN_LINK_FAILED	= 27;
	
	/**
	 * Set by ShortenUrlAsyncTask.onPostExecute just before the copy-link dialog is shown. That
	 * dialog copies the value when it is built.
	 */
	private String m_currentShortenedUrl;

	/**
	 * Set only when the downloading dialog is built. downloadDocument calls execute before
	 * showDialog, so the background thread can start while this is still null or holds an older
	 * dialog; that is why each use is null-checked.
	 */
	private ProgressDialog downloadProgressDialog;
	/**
	 * Stored after execute so the dialog's cancel button can reach the running task. It is cleared
	 * on cancel and in onPostExecute.
	 */
	private DownloadFileAsyncTask task_download;
	/**
	 * The entry the action, delete and rename dialogs act on. Change it only through
	 * setCurrentDocumentListEntry so the application's copy stays in step.
	 */
	DocumentListEntry chosenSearchEntry;
	String queryText;
	
	DocumentsDatabaseSource documentsDb;
	/**
	 * After searchDocuments this is never null: it has zero length when nothing matched or no
	 * current account exists.
	 */
	DocumentListEntry[] searchHits;
	
	/**
	 * Taken from the intent extras and used by the list adapter, delete and rename. Saving uses
	 * the application's current account instead.
	 */
	Account account;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_results);
		
		if (documentsDb == null) {
			documentsDb = ((InsyncApp)getApplication()).documentsDb;
		}
		
		Intent intent = getIntent();
		// The launching intent must carry extras. getExtras() returns null otherwise, and this
		// line throws.
		account = (Account) intent.getExtras().get("account");
		queryText = intent.getStringExtra("queryText");
		// A missing or empty query ends the activity with RESULT_CANCELED before any search runs
		// or the label is set.
		if (queryText == null || queryText.equals("")) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		try {
			searchDocuments(queryText);
		} catch (IOException e) {
			e.printStackTrace();
		}

		TextView tv = (TextView) findViewById(R.id.search_results_label);
		if (tv != null) {
			tv.setText("Search results for: " + queryText);
		}
	}
	
	/**
	 * Redraws rows for the existing array without querying again. It is used after an offline
	 * save, which sets its fields on the entry object itself.
	 */
	void listRefresh() { 

		ListAdapter ls = this.getListAdapter();
		if (ls != null && ls instanceof SearchListEntryArrayAdapter) {
		 SearchListEntryArrayAdapter curAdapter = (SearchListEntryArrayAdapter)ls;
		 curAdapter.notifyDataSetChanged();
		}

		}
	

	/**
	 * showDialog calls this the first time an id is shown after creation or after removeDialog. An
	 * unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog ret = null;
		switch (id) {
		case DIALOG_CANNOT_OPEN_FILE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Open file");
			builder.setMessage("Cannot open file. Please install an app that can open this type of file.");
			ret = builder.create();
		}
			break;
		case DIALOG_FILE_ACTION_CHOICE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// A current entry is required here, because its filename is read before the null check
			// below.
			builder.setTitle(getCurrentDocumentListEntry().getFilename());
			String[] choices = new String[] { 
					"Save to Offline", 
					"Share", 
					"Copy Link", 
					"Delete", 
					"Rename"};
			// Parallel to choices: the icon at index i goes with label i, so both arrays must keep
			// the same length and order.
			int[] ids = new int[] {
					R.drawable.save_to_offline,
					R.drawable.share_icon,
					R.drawable.link_icon, 
					R.drawable.delete, 
					R.drawable.edit_icon};

			// These are action codes, not list positions. choices_id maps a row position to a
			// code. For example, for a native doc, row 0 gives OPEN_IN_GOOGLE_DOCS (1); for a
			// plain file, row 1 gives SHARE (2).
			final int SAVE			= 0;
			final int OPEN_IN_GOOGLE_DOCS = 1;
			final int SHARE			= 2;
			final int LINK			= 3;
			final int DELETE		= 4;
			final int RENAME		= 5;
			// The default menu, used for a plain file and when there is no current entry.
			int[] choices_id = new int[]{SAVE, SHARE, LINK, DELETE, RENAME};
			
			final DocumentListEntry curEntry = getCurrentDocumentListEntry();
			
			if (curEntry != null) {		

				// Folders get no Save choice; the other four keep their relative order.
				if (curEntry.isFolder()) {
					choices = new String[] { 
							"Share", 
							"Copy Link", 
							"Delete", 
							"Rename"};
					
					ids = new int[] {
							R.drawable.share_icon,
							R.drawable.link_icon, 
							R.drawable.delete, 
							R.drawable.edit_icon};

					choices_id = new int[]{SHARE, LINK, DELETE, RENAME};
				} else {
					// Native Google docs add an edit-in-browser choice in the first row.
					if (curEntry.isNativeGoogleDoc()) {
						
						choices = new String[] { 
								"Edit on Google Docs", 
								"Save to Offline", 
								"Share", 
								"Copy Link", 
								"Delete", 
								"Rename"};
						
						ids = new int[] {
								R.drawable.edit_icon,
								R.drawable.save_to_offline,
								R.drawable.share_icon,
								R.drawable.link_icon, 
								R.drawable.delete, 
								R.drawable.edit_icon};

						choices_id = new int[]{OPEN_IN_GOOGLE_DOCS, SAVE, SHARE, LINK, DELETE, RENAME};
						
					}
				}
			}
			

			// A final copy so the anonymous listener can capture the array chosen above.
			final int[] finalchoices = choices_id;
			builder.setAdapter(new AclDialogArrayAdapter(this, choices, ids, getApp()), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row index; it is turned into an action code through the
					// mapping array.
					int choice = finalchoices[which];
					switch (choice) {
					case SAVE:
						downloadDocument(getCurrentDocumentListEntry(), getCurrentAccount(), true);
						break;
					case OPEN_IN_GOOGLE_DOCS:
						// Uses the entry captured when the dialog was built. The dialog is rebuilt
						// for every tap, so this matches the current entry.
						openInBrowser(curEntry);
						break;
					case SHARE:
						showAccessControlList(getCurrentDocumentListEntry());
						break;
					case LINK:
						copyLink();
						break;
					case DELETE:
							// Removing first forces the confirm dialog to be rebuilt rather than
							// reused.
							removeDialog(DIALOG_DELETE_CONFIRM);
							showDialog(DIALOG_DELETE_CONFIRM);
						
						break;
					case RENAME:
						removeDialog(DIALOG_RENAME_DOCUMENT);
						showDialog(DIALOG_RENAME_DOCUMENT);
					}

					// Runs after any choice, so the next tap rebuilds the menu with that entry's
					// title and choices.
					removeDialog(DIALOG_FILE_ACTION_CHOICE);
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ret = builder.create();
		}
			break;
			case DIALOG_DELETE_CONFIRM:
			{
				AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(this);
				deleteBuilder.setTitle(null);
				deleteBuilder.setMessage("Are you sure you want to delete these files?");
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				        switch (which){
				        case DialogInterface.BUTTON_POSITIVE:

				            // The delete task receives the entry as its parameter, so clearing the
				            // current entry right after does not affect it.
				            DocumentListEntry entry = getCurrentDocumentListEntry();
				            if (entry != null) {
				            			deleteDocument(entry);
									
				            		setCurrentDocumentListEntry(null);
				    			
				            }
				            break;
				            
				        case DialogInterface.BUTTON_NEGATIVE:
				            //No button clicked
				            setCurrentDocumentListEntry(null);
				        }
				    }
				};
				
				deleteBuilder.setPositiveButton("Yes", dialogClickListener);
				deleteBuilder.setNegativeButton("No", dialogClickListener);
				ret = deleteBuilder.create();
			}
			break;
		case DIALOG_DOWNLOADING:
			{
				// Stores the dialog in the field that the download task's background thread reads
				// for its max and progress values.
				downloadProgressDialog = new ProgressDialog(this);
				downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				downloadProgressDialog.setMessage("Downloading...");
				// Back does not dismiss it, so the button below is the only way to stop a download
				// from this dialog.
				downloadProgressDialog.setCancelable(false);

				DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {

						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							// Cancel the task.
							if (task_download != null) {
								// cancel(true) interrupts the worker. A cancelled task gets no
								// onPostExecute, so doInBackground deletes its partial file
								// itself.
								task_download.cancel(true);
								task_download = null;
							}
							removeDialog(DIALOG_DOWNLOADING);	
							break;
						}
					}
				};

				// setButton2 sets the negative button, which matches the BUTTON_NEGATIVE check in
				// the listener.
				downloadProgressDialog.setButton2("Cancel download", cancelListener);
				ret = downloadProgressDialog;
			}
			break;
		case DIALOG_DOWNLOAD_FAILED:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Download Failed...");
				builder.setMessage("The file was not downloaded due to some error.");
				ret = builder.create();
			}
			break;
		case DIALOG_PLS_CONNECT:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Internet connection");
				builder.setMessage("This feature requires internet connection. Please make sure you are connected to the internet.");
				ret = builder.create();
			}
			break;
		case DIALOG_DELETING:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Deleting...");
				builder.setMessage("Deleting document...");
				// Not cancelable; DeleteFileAsyncTask.onPostExecute removes it.
				builder.setCancelable(false);
				ret = builder.create();
				}
			break;
		case DIALOG_DELETE_FAILED:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Delete Failed...");
				builder.setMessage("The file was not deleted due to some error.");
				ret = builder.create();
			}
			break;
		case DIALOG_DELETE_COMPLETE:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Delete Complete!");
				builder.setMessage("The file has been deleted.");
				ret = builder.create();
			}
			break;
		case DIALOG_RENAME_DOCUMENT:
		{
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);

		    // A new field is created on each build, so because the dialog is removed before every
		    // show it opens empty.
		    final EditText input = new EditText(this);
		    alert.setTitle("Rename");
		    alert.setMessage("Please input new file name");
		    alert.setView(input);
		    
		    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		        Editable value = input.getText();
		        
		        // Acts on whatever entry is current when OK is pressed. The task below may add an
		        // extension to the name.
		        renameDocument(getCurrentDocumentListEntry(), value.toString());
		    	}
			});

			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				}
			});
		    final AlertDialog dialog = alert.create();
		    // Forces the soft keyboard to show as soon as the name field gains focus.
		    input.setOnFocusChangeListener(new View.OnFocusChangeListener(){
		    	 @Override
		    	    public void onFocusChange(View v, boolean hasFocus) {
		    	        if (hasFocus == true)
		    	        {
		    	            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		    	        }

		    	        
		    	    }
		    	
		    });
		    ret = dialog;
		}
			break;
		case DIALOG_RENAMING:
		{
			ProgressDialog renameProgressDialog = new ProgressDialog(this);
			renameProgressDialog.setMessage("Renaming document...");
			renameProgressDialog.setCancelable(false);
			ret = renameProgressDialog;
		}
			break;
		case DIALOG_RENAME_FAILED:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Rename Failed...");
				builder.setMessage("The file was not renamed due to some error.");
				ret = builder.create();
			}
			break;
		case DIALOG_SHORTEN_LINK_FAILED:
		{
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("Shorten URL Failed...");
			alertbox.setMessage("The URL was not acquired due to some error.");
			ret = alertbox.create();
		}
		break;

		case DIALOG_SHORTEN_LINK:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Generating URL...");
			progressDialog.setCancelable(false);
			ret = progressDialog;
		}
			break;
		case DIALOG_COPY_LINK:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Copy link");
			builder.setMessage("URL: " + (m_currentShortenedUrl == null ? "" : m_currentShortenedUrl));
			// The link is captured when the dialog is built, which is why the dialog is removed
			// before each show with a new URL.
			final String link = m_currentShortenedUrl; 
			builder.setNeutralButton("Copy to Clipboard", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG, "COPY LINK: " + link);
					ClipboardManager clipboard = 
				            (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
			        clipboard.setText(link);
				}
			});
			builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ret = builder.create();
		}
			break;
		}

		return ret;
	}
	
	/**
	 * Works only with a connected network. The entry is stored, including in the application
	 * object, before the sharing activity starts.
	 */
	public void showAccessControlList(DocumentListEntry dle) {
		if (isOnline()) {
			Intent intent = new Intent(SearchResultsActivity.this, InsyncContributorActivity.class);		
			setCurrentDocumentListEntry(dle);
			startActivityForResult(intent, REQUEST_DEFAULT);
		} else {
			showDialog(DIALOG_PLS_CONNECT);

		}
	}
	
	private DocumentListEntry getCurrentDocumentListEntry() {
		return chosenSearchEntry;
	}

	/**
	 * Keeps the activity's copy and the application's copy of the current entry the same.
	 */
	private void setCurrentDocumentListEntry(DocumentListEntry dle) {
		chosenSearchEntry = dle;
		getApp().currentDocumentListEntry = dle;
	}

	/**
	 * Starts a row's action flow: the entry becomes current, and the action dialog is rebuilt so
	 * it reflects that entry.
	 */
	public void doTapSetting(DocumentListEntry selectedDle) {
		setCurrentDocumentListEntry(selectedDle);
		removeDialog(DIALOG_FILE_ACTION_CHOICE);
		showDialog(DIALOG_FILE_ACTION_CHOICE);
	}

	/**
	 * Reads only the local database: the hits are entries of the application's current account
	 * whose names contain the query. The adapter is built with the intent's account.
	 */
	private void searchDocuments(String query) throws IOException {
		isOnline();
		
		if(documentsDb == null) {
			documentsDb = ((InsyncApp) getApplication()).documentsDb;
		}
		// Drop the hits of a previous search.
		searchHits = null;
		Account currentAccount = this.getCurrentAccount();
		if (currentAccount != null) {
			Cursor c = documentsDb.getAllDocumentsWithNameContains(query, currentAccount);
			// For zero rows, searchHits stays null and becomes an empty array below. For example,
			// three rows fill indexes 0 to 2 in cursor order.
			if (c.getCount() > 0) {
				c.moveToFirst();
				searchHits = new DocumentListEntry[c.getCount()];
				int cursorIndex = 0;
				while (!c.isAfterLast()) {

					searchHits[cursorIndex++] = documentsDb.createEntryFromCursor(c);

					c.moveToNext();
				}

			}
			// The cursor is closed whether or not it had rows.
			c.close();
		}
		if (searchHits == null) {
			searchHits = new DocumentListEntry[0];
		}
		// A new adapter each time, so the reruns after delete and rename replace the whole list.
		setListAdapter(new SearchListEntryArrayAdapter(this, searchHits, account));
	}
	
	/**
	 * True only when there is an active network and it reports as connected.
	 */
	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) 
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	public DocsClient getDocsClient() {
		return getApp().client;
	}
	
	public Account getCurrentAccount() {
		return getApp().currentAccount;
	}
	
	public InsyncApp getApp() {
		return (InsyncApp)getApplicationContext();
	}

	/**
	 * The extension is the text after the last dot, for example "report.pdf" gives "pdf". A name
	 * with no dot has lastIndexOf -1, so the whole name is used. An unknown extension gives a null
	 * type.
	 */
	public void openAmazingIntent(File file) {
		Intent i = new Intent();
		i.setAction(android.content.Intent.ACTION_VIEW);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		String ext=file.getName().substring(file.getName().lastIndexOf(".")+1);
		String type = mime.getMimeTypeFromExtension(ext);
		i.setDataAndType(Uri.fromFile(file), type);

		// Checks for a handler first, so a missing viewer shows a dialog instead of failing to
		// start.
		if (amazingIntentExists(i)) {
			this.startActivityForResult(i, REQUEST_DEFAULT);
		} else {
			showDialog(DIALOG_CANNOT_OPEN_FILE);
		}
	}

	public boolean amazingIntentExists(Intent i) {
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(i,
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	/**
	 * Each cursor row gives the next id to look up in column 0 and a path segment in column 1. The
	 * first row's segment is dropped. If the lookups return (p1, "x"), then (p2, "B"), then
	 * ("folder:root", "A"), the result is "A/B/". An entry at the root gives "".
	 */
	public String getCurrentFolderPath(String rid, String accountName){
		String folderPath	= "";
		String name		= "";
		String parentId	= rid;
		Cursor c;
		boolean first	= true;
		// Walks up the parent folders, skipping the entry itself.
		while(!(parentId.equals("folder:root"))) {
			c = documentsDb.getParentFolder(parentId, accountName);
			c.moveToFirst();

			if (first) {
				first = false;
			} else {
				name = c.getString(1);
				folderPath = name + "/" + folderPath;
			}
			
			parentId = c.getString(0); 
			Log.d(TAG, parentId + " " + c.getString(1));
			c.close();
		}
		return folderPath;
	}
	
	/**
	 * Canonical paths resolve ".." and symbolic links before comparing.
	 */
	private boolean isInsideDirectory(File base, File f) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The trailing separator stops "/x/Insync/bob" from matching "/x/Insync/bobby/f". A path
		// equal to base returns false.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return path.startsWith(prefix);
	}

	/**
	 * The target for downloads not kept offline: Insync/filecache under the external public
	 * storage root.
	 */
	public File getDownloadCacheDirectory() {
		String currentDirectory = "Insync/filecache";
		File directoryOut = Environment.getExternalStoragePublicDirectory("");

		return new File(directoryOut, currentDirectory);
	}
	
	/**
	 * Does nothing when the entry has no browser link.
	 */
	public void openInBrowser(DocumentListEntry dle) {
		String browserLink = dle.getBrowserLink();
		if (browserLink != null) {
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(browserLink));
			startActivity(intent);
		}
	}
	
	/**
	 * Deletes remotely, then removes the local row. The row is deleted only if the remote call did
	 * not throw, and any exception turns the result into false.
	 */
	private class DeleteFileAsyncTask extends AsyncTask<DocumentListEntryAccountPair, Void, Boolean> {

		private DocumentListEntry dle;
		private Account ac;

		protected Boolean doInBackground(DocumentListEntryAccountPair ... entriesAndAccounts) {
			
			Boolean succeeded = true;
			try {
				DocsClient docsClient = getDocsClient();
				dle = entriesAndAccounts[0].first;
				ac = entriesAndAccounts[0].second;
				String deleteResult = docsClient.executeDeleteDocument(dle.resourceId);
				Log.i(TAG, "DELETE RESULT = " + deleteResult);
				documentsDb.deleteDocumentByResourceId(dle.resourceId, ac);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage(), e);
				succeeded = false;
			}
				
			return succeeded;
		}

		protected void onPostExecute(Boolean result) { 

			removeDialog(DIALOG_DELETING);

			if (result) {
				showDialog(DIALOG_DELETE_COMPLETE);
			} else {
				showDialog(DIALOG_DELETE_FAILED);
			}
			// Searches again whatever the outcome, so the list shows what the local database now
			// holds.
			try {
				searchDocuments(queryText);
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
	}
	private class DownloadFileAsyncTask extends AsyncTask<DocumentListEntryAccountPair, Void, Boolean> {

		private DocumentListEntry dle;
		private Account ac;
		private File file;
		private long filesize;
		/**
		 * Must be set before execute. True saves under the public storage root and records the
		 * path in the database; false uses the cache directory.
		 */
		public boolean isOfflineStorage = true;

		protected Boolean doInBackground(DocumentListEntryAccountPair ... entriesAndAccounts) {
			DocumentListEntry dle = entriesAndAccounts[0].first;
			Account acct = entriesAndAccounts[0].second;
			this.dle = dle;
			this.ac = acct;

			Log.i(TAG, "ATTEMPTING TO DOWNLOAD FROM " + dle.getDownloadLink());
			InputStream is = null;
			OutputStream outputStream = null;
			try {
				String filename = dle.getDownloadFilename();

				DocsClient docsClient = getDocsClient();

				HttpResponse httpResponse = docsClient.getDocumentMediaResponse(dle);

				// Without Content-Length the size becomes 1, so the progress max is 1 >> 10 = 0.
				// Sizes are shown in KiB: for example, 5,242,880 bytes gives a max of 5120.
				Object contentSize = httpResponse.getHeaders().get("Content-Length");
				Long filesize = new Long(1);
				if (contentSize != null) {
					filesize = new Long(contentSize.toString());
				}
				this.filesize = filesize;

				if (downloadProgressDialog != null) {
					downloadProgressDialog.setMax((int)(this.filesize >> 10));
				}

				// The file goes to Insync/<account>/<folder path>/<filename>, relative to the
				// chosen base directory.
				String currentDirectory = "Insync/" + acct.name + "/" + getCurrentFolderPath(dle.resourceId, ac.name);

				is = httpResponse.getContent();

				File directoryOut = Environment.getExternalStoragePublicDirectory("");
				if (!isOfflineStorage) {
					directoryOut = getDownloadCacheDirectory();
				}

				File trueDir = new File(directoryOut, currentDirectory);
				File f = new File(trueDir, filename);
				// A filename with separators or ".." could resolve outside Insync/<account>. That
				// is rejected with an IOException before this.file is set, so the catch and
				// onPostExecute delete nothing.
				if (!isInsideDirectory(new File(directoryOut, "Insync/" + acct.name), f)) {
					is.close();
					throw new IOException("Invalid download path: " + f.getPath());
				}
				this.file = f;
				// The mkdirs results are ignored; if the directory is still missing,
				// FileOutputStream throws into the IOException handler.
				directoryOut.mkdirs();
				trueDir.mkdirs();

				outputStream = new FileOutputStream(f);

				long currentRead = 0;

				byte[] buffer = new byte[1024];
				int bytesRead = 0;

				// Cancellation is checked once per 1024-byte chunk, so a cancel takes effect at
				// the next read that returns.
				while ((bytesRead = is.read(buffer)) != -1) {
					if (this.isCancelled()) {
						is.close();
						outputStream.close();
						// Delete the half-downloaded file.
						file.delete();
						return false;
					}
					outputStream.write(buffer, 0, bytesRead);
					currentRead += bytesRead;

					if (downloadProgressDialog != null && filesize != 0) {
						// Progress is in KiB, the same unit as the max set above.
						downloadProgressDialog.setProgress((int)(currentRead >> 10));
					}
				}

				is.close();
				outputStream.close();
				return true;

			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				InsyncUtils.closeQuietly(is, outputStream);
				// A cancel that interrupts the read lands here, and a cancelled task gets no
				// onPostExecute, so its half-written file is deleted now.
				if (isCancelled() && file != null) file.delete();
			} catch (NullAuthTokenException e) {
				Log.e(TAG, e.getMessage(), e);
			}

			// Any of the listed failures ends here. Unless cancelled, onPostExecute then deletes
			// whatever file was started and shows the failure dialog.
			return false;
		}

		protected void onPostExecute(Boolean result) { 

			// Runs only for tasks that were not cancelled, so the partial-file cleanup here covers
			// errors only.
			removeDialog(DIALOG_DOWNLOADING);

			if (result == true) {
				if (file != null) {
					if(isOfflineStorage) {
						dle.downloadPath = file.getAbsolutePath(); // needed for db.
						dle.offlineUpdated = true;
						// The entry's fields are set first so the stored row carries the new path
						// and flag.
						documentsDb.setDownloadPath(dle, ac, file.getAbsolutePath());
						documentsDb.addOrUpdateDocument(dle, ac);
						Log.d("DEBUG", "saved file at " + file.getAbsolutePath());
						listRefresh();
					}
					// Opens the file in both cases: after an offline save and after a cache
					// download.
					openAmazingIntent(file);
				}
			} else {
				if (file != null) {
					file.delete();
				}
				showDialog(DIALOG_DOWNLOAD_FAILED);
			}

			// Cleared so the cancel button no longer targets a finished task.
			task_download = null;
		}
	}
	
	/**
	 * A named Pair type so the AsyncTask generic parameter and its varargs have a concrete class.
	 */
	private class DocumentListEntryAccountPair extends Pair<DocumentListEntry, Account> {

		public DocumentListEntryAccountPair(DocumentListEntry first,
				Account second) {
			super(first, second);
		}

	}
	
	/**
	 * Always returns true; success or failure is reported later through dialogs. The deleting
	 * dialog is shown before onPostExecute can run, because onPostExecute also runs on this
	 * thread.
	 */
	public boolean deleteDocument(DocumentListEntry dle) {

		DeleteFileAsyncTask deleteTask = new DeleteFileAsyncTask();
		deleteTask.execute(new DocumentListEntryAccountPair(dle, account));
		this.showDialog(DIALOG_DELETING);
		return true;
	}
	
	/**
	 * Uses the same path rule as the download task, so downloaded can check whether the file is
	 * already there.
	 */
	public File getDownloadFile(DocumentListEntry dle, Account ac, boolean isOfflineStorage) {
		String currentDirectory = "Insync/" + ac.name + "/" + getCurrentFolderPath(dle.getSelfResourceID(), ac.name);
		File directoryOut = Environment.getExternalStoragePublicDirectory("");
		if (!isOfflineStorage) {
			directoryOut = getDownloadCacheDirectory();
		}
		File trueDir = new File(directoryOut, currentDirectory);
		return new File(trueDir, dle.getDownloadFilename());
	}
	public boolean downloaded(DocumentListEntry dle, Account ac, boolean isOfflineStorage) {
		File file = getDownloadFile(dle, ac, isOfflineStorage);
		if (file.exists()) {
			Log.d("DEBUG", "file exists");
			return true;
		} else {
			return false;
		}

	}

	public void downloadDocument(DocumentListEntry dle, Account ac, boolean isOfflineStorage) {
		// Offline saves always download, even over an existing file. Cache requests download only
		// when the file is missing; otherwise the cached copy opens at once.
		if (downloaded(dle, ac, isOfflineStorage) == false || isOfflineStorage == true  //if file does not exist or  we want to download for offline
				) {
			DownloadFileAsyncTask downloadTask = new DownloadFileAsyncTask();
			downloadTask.isOfflineStorage = isOfflineStorage;
			downloadTask.execute(new DocumentListEntryAccountPair(dle, ac));
			task_download = downloadTask;
			showDialog(DIALOG_DOWNLOADING); 
		} else if (!isOfflineStorage) { // file exists, cached
			File file = getDownloadFile(dle, ac, isOfflineStorage);
			openAmazingIntent(file);
		}
	}
	
/**
 * Carries the entry, account and new name into RenameDocumentAsyncTask as a single parameter.
 */
private class DocumentListEntryAccountStringTrio {
		
		public DocumentListEntry first;
		public Account second;
		public String third;
		
		public  DocumentListEntryAccountStringTrio(DocumentListEntry first,
				Account second, String third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}
		
	}

	private class RenameDocumentAsyncTask extends AsyncTask<DocumentListEntryAccountStringTrio, Void, Boolean> {

		@Override
		protected Boolean doInBackground(DocumentListEntryAccountStringTrio... params) {
			DocumentListEntry dle = params[0].first;
			Account acc = params[0].second;
			String newname = params[0].third;
			
			
			// Keep the old extension when the new name has none.
			if (!dle.isNativeGoogleDoc()) {
				// For example, with an old name "report.pdf", a new name "final" becomes
				// "final.pdf", while "final.txt" is kept as typed.
				String e_ext = RUtils.getFileExtension(dle.getFilename());
				String n_ext = RUtils.getFileExtension(newname);
				
				if (e_ext != null && n_ext == null) {
					newname = newname + "." + e_ext;
				}
			}
			
			DocsClient dc = getDocsClient();
			try {
				// Only an IOException is turned into false; the result string is only logged.
				String returnVal = dc.executeRenameDocument(dle, newname);
				Log.i(TAG, "Rename result: " + returnVal);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) { 

			removeDialog(DIALOG_RENAMING);
			// On success the list is rebuilt by searching again. On failure only a dialog is
			// shown.
			if (result) {
				try {
					searchDocuments(queryText);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				showDialog(DIALOG_RENAME_FAILED);
			}

		}
	}
	
	/**
	 * The progress dialog is shown before the task starts, so its onPostExecute always finds it to
	 * remove.
	 */
	public void renameDocument(DocumentListEntry dle, String newname){
		DocumentListEntryAccountStringTrio data = new DocumentListEntryAccountStringTrio(dle, account, newname);
		showDialog(DIALOG_RENAMING);
		
		RenameDocumentAsyncTask renameTask = new RenameDocumentAsyncTask();
		renameTask.execute(data);
	}
	
	/**
	 * Shortens the browser link, then makes the document available to anyone with the link. A
	 * failure of that second call is only logged, and the URL is still returned. The result is
	 * null when there is no link or no client, or if shortenURL returns null.
	 */
	private class ShortenUrlAsyncTask extends AsyncTask<DocumentListEntry, Void, String> {
		@Override
		protected String doInBackground(DocumentListEntry... params) {
			String shortUrl = null;
			
			DocumentListEntry dle = params[0]; 
			
			String urlToShorten = dle.getBrowserLink();

			if (urlToShorten != null) {
				DocsClient client = getDocsClient();
				if (client != null) {
					shortUrl = client.shortenURL(urlToShorten);
					
					try {
						String res = client.executeAvailableToAllWithLink(dle);
						Log.i(TAG, "ACL WITHKEY result = " + res);
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
			return shortUrl;
		}
		
		@Override
		protected void onPostExecute(String result) {
			removeDialog(DIALOG_SHORTEN_LINK);

			if (result == null) {
				super.onPostExecute(result);
				showDialog(DIALOG_SHORTEN_LINK_FAILED);
			} else {
				m_currentShortenedUrl = result;
				// Removed first so the dialog is rebuilt and captures the new URL.
				removeDialog(DIALOG_COPY_LINK);
				showDialog(DIALOG_COPY_LINK);
				
				super.onPostExecute(result);
			}
		}
		
	}
	
	/**
	 * Does nothing, and shows no dialog, when there is no current entry or it has no browser link.
	 */
	public void copyLink(){
		
		DocumentListEntry dle = getCurrentDocumentListEntry();
		if (dle != null) {
			String urlToShorten = dle.getBrowserLink();
			
			if (urlToShorten != null) {
				showDialog(DIALOG_SHORTEN_LINK);
				ShortenUrlAsyncTask shortenUrlTask = new ShortenUrlAsyncTask();
				shortenUrlTask.execute(dle);
			}
		}
	}
}
