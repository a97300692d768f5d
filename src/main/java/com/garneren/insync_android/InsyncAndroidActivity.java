/*
 * Shows a Google Docs account's files as a list read from a local cache database, and changes that
 * cache through AsyncTasks that call DocsClient. Startup runs in this order: onCreate restores the
 * account and folder stack, gotAccount starts OAuth2 authorization, and onAuthToken puts the token
 * on the client before it either shows the cache or starts the first root and shared pulls. Feed
 * tasks write entries into documentsDb, then call refreshCurrentDirectory, which rebuilds
 * m_currentDocuments from the cache and redraws it through showView. directoryHistory (an empty
 * stack means root), m_currentDocuments and the task fields are shared with worker threads;
 * task_downloadFeedPerFolder is guarded by lock_object. Offline downloads go through a queue in
 * which checkDownloadQueue runs one task at a time, and two endless tasks poll the change feed and
 * pull folders not yet opened.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.google.api.client.googleapis.auth.oauth2.draft10.GoogleAccessProtectedResource;
import com.google.api.client.googleapis.extensions.android2.auth.GoogleAccountManager;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;
import com.google.gdata.util.ParseException;
import com.google.gdata.util.ServiceException;
import com.garneren.insync_android.db.AccountsDatabaseSource;
import com.garneren.insync_android.db.DocumentsDatabaseSource;
import com.garneren.insync_android.db.UploadHistoryDatabaseSource;
import com.garneren.insync_android.docs.DocsClient;
import com.garneren.insync_android.docs.DocsUrl;
import com.garneren.insync_android.docs.DocumentListChangeEntry;
import com.garneren.insync_android.docs.DocumentListChangeFeed;
import com.garneren.insync_android.docs.DocumentListEntry;
import com.garneren.insync_android.docs.DocumentListFeed;
import com.garneren.insync_android.docs.UserMetadataEntry;
import com.garneren.insync_android.oauth2.NullAuthTokenException;
import com.garneren.insync_android.oauth2.OAuth2Manager;
import com.garneren.insync_android.utils.RUtils;
import com.garneren.insync_android.utils.InsyncUtils;
import com.localytics.android.LocalyticsSession;
import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The two interfaces are met by onAuthToken and refreshCurrentIcon. OAuth2Manager.authorize is
 * given this activity and authHandler, and the profile icon task is given this activity as its
 * receiver.
 */
public class InsyncAndroidActivity extends ListActivity implements
		AuthTokenHandlingActivity, RefreshIconReceiver {

	/**
	 * Ids for showDialog and removeDialog, handled in onCreateDialog. The platform keeps one built
	 * dialog per id until removeDialog drops it, so each id must stay distinct. Dialogs whose text
	 * depends on the current entry are removed before they are shown again.
	 */
	public static final int			DIALOG_DOWNLOAD_COMPLETE	= 5;
	public static final int			DIALOG_DOWNLOAD_FAILED		= 6;
	public static final int			DIALOG_CREATE_ACCOUNT		= 1;
	public static final int			DIALOG_ACCOUNTS				= 0;
	public static final int			DIALOG_DELETE_CONFIRM		= 2;
	public static final int			DIALOG_FILE_ACTION_CHOICE	= 3;
	public static final int			DIALOG_DOWNLOADING			= 4;
	public static final int			DIALOG_DELETING				= 7;
	public static final int			DIALOG_DELETE_COMPLETE		= 8;
	public static final int			DIALOG_DELETE_FAILED		= 9;
	public static final int			DIALOG_UPLOADING			= 10;
	public static final int			DIALOG_UPLOAD_FAILED		= 12;
	public static final int			DIALOG_RENAME_DOCUMENT		= 13;
	public static final int			DIALOG_CREATE_FOLDER		= 14;
	public static final int			DIALOG_DOWNLOADING_FEED		= 15;
	public static final int			DIALOG_RENAMING				= 16;
	public static final int			DIALOG_RENAME_FAILED		= 18;
	public static final int			DIALOG_CREATING_FOLDER		= 19;
	public static final int			DIALOG_PLS_CONNECT			= 22;
	public static final int			DIALOG_RENAMING_EMPTY_ALERT	= 23;
	public static final int			DIALOG_NEWFOLDER_EMPTY_ALERT= 24;
	public static final int			DIALOG_SHORTENING_LINK		= 25;
	public static final int			DIALOG_COPY_LINK			= 26;
	public static final int			DIALOG_SHORTENING_LINK_ERROR= 27;
	public static final int			DIALOG_CANNOT_OPEN_FILE		= 28;
	public static final int			DIALOG_CONFIRM_OFFLINE_REMOVAL  = 29;
	public static final int			DIALOG_DELETING_FROM_OFFLINE= 30;
	public static final int			DIALOG_SEARCHING			= 31;

	/**
	 * Codes stored in the file-action dialog's choiceIds array, which maps a row position to an
	 * action. SAVE is 0, which is also the value of every slot Java leaves unset in a new int
	 * array, so row 0 means SAVE unless it is assigned another code.
	 */
	public static final int			FILE_ACTION_CHOICE_CONST_SAVE		= 0;
	public static final int			FILE_ACTION_CHOICE_CONST_EDIT		= 1;
	public static final int			FILE_ACTION_CHOICE_CONST_SHARE		= 2;
	public static final int			FILE_ACTION_CHOICE_CONST_COPYLINK	= 3;
	public static final int			FILE_ACTION_CHOICE_CONST_DELETE		= 4;
	public static final int			FILE_ACTION_CHOICE_CONST_RENAME		= 5;
	public static final int			FILE_ACTION_CHOICE_CONST_UNSAVE		= 6;
	public static final int			FILE_ACTION_CHOICE_CONST_MAIL		= 7;
	

	/**
	 * Kept far above the other dialog ids so the folder-queue dialogs never share an id with them.
	 */
	public static final int			DIALOG_DOWNLOADING_QUEUE	    = 1000;
	public static final int			DIALOG_DOWNLOADING_QUEUE_ERROR	= 1001;

	/**
	 * Request codes for startActivityForResult, switched on in onActivityResult.
	 * REQUEST_AUTHENTICATE is also handed to OAuth2Manager.authorize, so the result of its sign-in
	 * screen comes back under that code.
	 */
	public static final int			REQUEST_AUTHENTICATE	= 0;
	public static final int			CREATE_ACCOUNT			= 1;
	public static final int			REQUEST_DEFAULT			= 99;
	public static final int			REQUEST_SEARCH			= 2;

	public static final String		DEFAULT_HOST            = "docs.google.com";
	public static final String		SPREADSHEETS_HOST       = "spreadsheets.google.com";
	/**
	 * Upper bound passed to RUtils.shortenString for the folder title shown above the list.
	 */
	public static final int			MAX_DIRECTORY_TITLE_LENGTH = 20;
	/**
	 * Passed as the auth token type both to AccountManager.addAccount in createAccount and to
	 * OAuth2Manager.authorize in gotAccount and in the feed tasks' re-authorization.
	 */
	public static final String		SCOPE					= "oauth2:https://docs.google.com/feeds/ https://docs.googleusercontent.com/ https://spreadsheets.google.com/feeds/ https://www.googleapis.com/auth/userinfo.email https://www.googleapis.com/auth/userinfo.profile https://www.googleapis.com/auth/urlshortener";
	public static final String      SPREADSHEETS_SERVICE_NAME   = "wise";

	private static final String		TAG						= "InsyncAndroid";
	private static final String		AUTH_TOKEN_TYPE			= "writely";
	/**
	 * Applied to the "com.google.api.client" logger at the end of onCreate, which turns the client
	 * library's java.util.logging output off.
	 */
	private static final Level		LOGGING_LEVEL			= Level.OFF;

	/**
	 * Name of the shared preferences file that both gotAccount overloads use for "accountName". It
	 * is separate from the activity's own preferences that onPause and onCreate use.
	 */
	private static final String		PREF					= "Insync Prefs";
	
	// menu index
	private static final int		MENU_ACCOUNTS		= 0;
	/**
	 * Only MENU_REFRESH is added in onCreateOptionsMenu.
	 */
	private static final int		MENU_REFRESH		= 1;
	private static final int		MENU_CREATEFOLDER	= 2;


	// views
	public static final int			VIEW_ACCOUNTS		= 0;
	/**
	 * Values stored in m_currentView. showView sets it, and onListItemClick, onBackPressed and
	 * refreshCurrentIcon branch on it.
	 */
	public static final int			VIEW_FILELIST		= 1;
	public static final int			VIEW_SEARCHRESULTS	= 2;

	/**
	 * Result code for a two-press exit. onBackPressed sets it before finishing, and
	 * onActivityResult finishes this activity whenever a child returns it, so the exit spreads up
	 * the chain of activities.
	 */
	private static final int		RESULT_CLOSE_ALL	= 99;
	/**
	 * Static, so it is shared by every instance. onCreate resets it, a second back press at root
	 * finishes, and moving back into a subfolder clears it again.
	 */
	private static boolean			hasPressedBackOnce	= false;

	/**
	 * Set by prepareButtons each time a layout with the tab bar is inflated. They hold views of
	 * the most recent layout only.
	 */
	private static ImageButton      filesButton;
	private static ImageButton      offlineButton;
	private static ImageButton 	    uploadButton;
	private static ImageButton 	    settingsButton;
	private static Button 	    createFolderButton;
	
	/**
	 * Monitor for task_downloadFeedPerFolder. The UI thread adds tasks in getDocumentListFeed,
	 * resetAsyncTasks clears the map, and FolderDLCheckerAsyncTask prunes and replaces it on a
	 * pool thread.
	 */
	public static Object lock_object = new Object();
	
	// insync resources

	public static final HttpTransport		TRANSPORT				= new NetHttpTransport();
	/**
	 * Shared by every DocsClient built in onCreate.
	 */
	public static final JsonFactory			JSON_FACTORY			= new JacksonFactory();

	/**
	 * Marker entry for directoryHistory. onBackPressed compares by identity and pops every copy of
	 * it off the top before it chooses the folder to show.
	 */
	public static final DocumentListEntry   searchScourge = new DocumentListEntry();
	
	/**
	 * The folders opened from root, with the shown folder on top; an empty stack means root.
	 * onPause saves it under the keys "stack0" to "stackN-1" from bottom to top, and onCreate
	 * restores it in that order.
	 */
	private Stack<DocumentListEntry>		directoryHistory;
	// database
	private AccountsDatabaseSource			accountsDb;
	/**
	 * These point to the instances held on InsyncApp, so every activity of the app works through
	 * the same open databases.
	 */
	private DocumentsDatabaseSource			documentsDb;
	private UploadHistoryDatabaseSource		uploadHistoryDb;

	// account system
	private GoogleAccountManager			accountManager;

	// OAuth 2.0 and the handshake
	GoogleAccessProtectedResource	        accessProtectedResource	= new GoogleAccessProtectedResource(
																			null);
	/**
	 * Built in onCreate around this activity and passed to every OAuth2Manager.authorize call. The
	 * token itself ends up in onAuthToken, which stores it on accessProtectedResource and the
	 * DocsClient.
	 */
	InsyncAuthTokenHandler			   	    authHandler;
	/**
	 * Opened in onCreate and onResume, closed in onPause.
	 */
	private LocalyticsSession				localyticsSession;

	// current views
	public int								m_currentView;
	/**
	 * Rows shown by the list adapter. Besides real entries it can hold the identity-compared rows
	 * SCOURGE_LOADING_FILE, SCOURGE_UP_ONE_FOLDER and SCOURGE_EMPTY_FOLDER. SearchAsyncTask
	 * replaces it and UpdateChangefeedAsyncTask reads it from worker threads.
	 */
	private DocumentListEntry[]		        m_currentDocuments;

	// modes
	private boolean							MODE_UPLOAD				= false;
	private boolean							MODE_PRE_UPLOAD			= false;
	
	// query string
	private String                          current_queryText = "";
	
	// async tasks list
	private DownloadFileAsyncTask           task_download;
	/**
	 * Each field holds the newest task of its kind. UpdateChangefeedAsyncTask.checkTaskConflicts
	 * tests them so polling never overlaps a feed pull, change-feed pull, viewing download or
	 * upload.
	 */
	private GetDocListFeedAsyncTask			task_downloadFeed;
	private GetDocListChangeFeed			task_downloadChangeFeed;
	private GetSharedFoldersAndFiles        task_getShared;
	private GetRootDocsListFeed             task_getRoot;
	public  UpdateChangefeedAsyncTask       background_polling;
	private UploadFileAsyncTask             task_upload;
	
	/**
	 * Maps a folder resourceId to the task that pulls its first feed page. getDocumentListFeed
	 * uses it to avoid a second pull of a folder, hasAssociatedRunningDownload uses it to decide
	 * whether to show the loading row, and FolderDLCheckerAsyncTask prunes it.
	 */
	private HashMap<String, GetDocListFeedAsyncTask>   task_downloadFeedPerFolder;
	/**
	 * The endless folder-pulling task started in onCreate and cancelled in onDestroy.
	 */
	public  FolderDLCheckerAsyncTask        task_constant;
	/**
	 * Folder walk started by downloadDocument for a folder. The queue dialog's Cancel cancels it
	 * and clears the field.
	 */
	private DownloadFolderAsyncTask         task_downloadQueue;

	// background folder download queue
	private HashMap<String, AsyncDownloadFileAsyncTask> currentDownloadTasks;
	/**
	 * currentDownloadTasks maps a resourceId to its queued or running offline download, and
	 * downloadQueue keeps the order; checkDownloadQueue runs only the head. The two progress bar
	 * maps are kept as inverses of each other by attachProgressBar and detachProgressBar.
	 */
	private HashMap<String, ProgressBar>                resourceIdToProgressBar;
	private HashMap<ProgressBar, String>                progressBarToResourceId;
	private ArrayList<AsyncDownloadFileAsyncTask>       downloadQueue;

	// intent stuff
	private Intent				intentFrom;


	// various dialogs
	private ProgressDialog	downloadProgressDialog;
	/**
	 * Kept in fields so background tasks can set the maximum and progress of the dialogs built in
	 * onCreateDialog.
	 */
	private ProgressDialog  downloadQueueProgressDialog;
	private ProgressDialog  downloadFeedDialog;
	private ProgressDialog	uploadProgressDialog;

	/**
	 * InsyncApp holds the state that outlives this activity: the current account, the DocsClient,
	 * the current entry, the account manager, the databases and the cached profile icons.
	 */
	public InsyncApp getApp()
	{
		return (InsyncApp) getApplicationContext();
	}
	
	public Account getCurrentAccount()
	{
		InsyncApp currentApp = getApp();
		return currentApp.currentAccount;
	}
	
	public void setCurrentAccount(Account account)
	{
		InsyncApp currentApp = getApp();
		currentApp.currentAccount = account;
	}

	public DocsClient getDocsClient()
	{
		return getApp().client;
	}
	
	public void setDocsClient(DocsClient client)
	{
		InsyncApp app = getApp();
		app.client = client;
	}
	
	/**
	 * The "current entry" is the one a dialog acts on. doTapSetting and showAccessControlList set
	 * it before opening their screens, and the delete and offline-removal dialogs read it again
	 * when a button is pressed.
	 */
	public DocumentListEntry getCurrentDocumentListEntry()
	{
		InsyncApp app = getApp();
		return app.currentDocumentListEntry;
	}
	
	public void setCurrentDocumentListEntry(DocumentListEntry entry)
	{
		InsyncApp app = getApp();
		app.currentDocumentListEntry = entry;
	}

	/**
	 * Sets up shared objects and restores state, then picks the first screen. The app-level
	 * singletons are created if missing, the account and folder stack are restored, upload mode is
	 * read from the intent, and the two background loops are started. The account is authorized
	 * through gotAccount before any file view is filled, so the file list starts as a single
	 * loading row.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.e("DEBUG", "on create");
		InsyncApp.setResources(this.getResources());
		// Pans the window instead of resizing it when the soft keyboard appears, for the search
		// field and the rename and folder-name dialogs.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(savedInstanceState);


		BugSenseHandler.setup(this, "YOUR_BUGSENSE_API_KEY"); 
        localyticsSession = new LocalyticsSession(getApplicationContext(), "YOUR_LOCALYTICS_APP_KEY");
		this.localyticsSession.open();
		this.localyticsSession.upload();

		// Created only when missing. Later code puts tasks into it and checks it without null
		// tests.
		if (task_downloadFeedPerFolder == null) task_downloadFeedPerFolder = new HashMap<String, GetDocListFeedAsyncTask>();

		// A new instance starts with the two-press exit counter cleared.
		hasPressedBackOnce = false;

		// check for external storage availability
		String state = Environment.getExternalStorageState();
		// Sets the static storage flags from the mount state: mounted gives both true, read-only
		// gives available only, and any other state gives both false.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
		}
		else
		{
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;
		}

		// check the use of app globals
		InsyncApp app = getApp();
		{
			
			// accounts
			if (app.accountManager == null)
			{
				// Created once per process and kept on InsyncApp, so later activities reuse the
				// same account manager.
				app.accountManager = new GoogleAccountManager(this);
			}
			this.accountManager = app.accountManager;

			// authentication handling
			this.authHandler = new InsyncAuthTokenHandler(this);

			// doc/spreadsheet client
			DocsClient client = new DocsClient(TRANSPORT, JSON_FACTORY, app);
			// A new client replaces app.client on every onCreate. It has no token until
			// onAuthToken sets one, so any network call made before then uses a client without a
			// token.
			this.setDocsClient(client);

			// database
			if (app.accountsDb == null)
			{
				// Each database is created once on InsyncApp and opened when it is created. The
				// isDbOpen checks below reopen it when it already existed but was closed; onPause
				// closes accountsDb.
				app.accountsDb = new AccountsDatabaseSource(this);
				this.accountsDb = app.accountsDb;
				this.accountsDb.open();
			}
			else
			{
				this.accountsDb = app.accountsDb;
			}
			if (!this.accountsDb.isDbOpen()) this.accountsDb.open();

			// document view cache database
			if (app.documentsDb == null)
			{
				app.documentsDb = new DocumentsDatabaseSource(this);
				this.documentsDb = app.documentsDb;
				this.documentsDb.open();
			}
			else
			{
				this.documentsDb = app.documentsDb;
			}
			if (!this.documentsDb.isDbOpen()) this.documentsDb.open();

			// upload history
			if (app.uploadHistoryDb == null)
			{
				app.uploadHistoryDb = new UploadHistoryDatabaseSource(this);
				this.uploadHistoryDb = app.uploadHistoryDb;
				this.uploadHistoryDb.open();
			}
			else
			{
				this.uploadHistoryDb = app.uploadHistoryDb;
			}
			if (!this.uploadHistoryDb.isDbOpen()) this.uploadHistoryDb.open();

		}

		// intent stuff
		intentFrom = this.getIntent();

		// getPreferences is this activity's own file, the one onPause writes the account name and
		// folder stack to. It is separate from the PREF file used by gotAccount.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		
		// The "account" extra wins when the launching intent carries one. For example, a child
		// screen that passes an Account makes that account current, otherwise the name saved by
		// onPause is used, and with neither the account picker is shown.
		Bundle fromIntentBundle = intentFrom.getExtras();
		String accountName;
		if (fromIntentBundle != null)
		{
			Object fromIntent = fromIntentBundle.get("account");
			if (fromIntent == null) accountName = prefs.getString("accountName", null);
			else accountName = ((Account) fromIntent).name;
		}
		else accountName = prefs.getString("accountName", null);
		Log.e("DEBUG", "accountName = "+accountName);
		
		// Restores the stack only when the saved account still exists on the device. Each saved id
		// is looked up in the cache and skipped unless exactly one row matches. For example, if
		// "stack0" and "stack1" were saved but the second folder has since left the cache, one
		// folder comes back.
		if (accountName != null) {
			Account account = this.accountManager.getAccountByName(accountName);
			if (account != null) {
				setCurrentAccount(account);
				directoryHistory = new Stack<DocumentListEntry>();
				int size = prefs.getInt("stackSize", 0);
				Log.e("DEBUG", "size = "+size);
				for (int i=0; i<size; i++) {
					String resourceId = prefs.getString("stack"+i, null);
					Cursor c = documentsDb.getDocumentByResourceId(resourceId, account);
					if (c.getCount() == 1) {
						c.moveToFirst();
						DocumentListEntry entry = this.documentsDb.createEntryFromCursor(c);
						directoryHistory.add(entry);
						Log.e("DEBUG", "entry "+i+": "+entry.getFilename());
					}
				}
				// Saves the account and starts authorization; the list is filled once onAuthToken
				// arrives.
				gotAccount(account);
			}
		}
		
		// An intent with mode "upload" makes the file list a folder picker, as handled in showView
		// and prepareButtons.
		String spawn_mode = intentFrom.getStringExtra("mode");
        if ("upload".equals(spawn_mode)) {
        	MODE_UPLOAD = true;
        }
		
        // make the root folder if it's not yet in the directory history
      	if (directoryHistory == null) directoryHistory = new Stack<DocumentListEntry>();
      	
      	// show the file browser / file upload view / account selector
		if (this.getCurrentAccount() == null) {
			// Without an account only the picker screen is built. With one, the list shows a
			// single loading row until onAuthToken reads the cache or the first pull completes.
			this.showView(VIEW_ACCOUNTS);
		}
		else {
			// fake refresh
			m_currentDocuments = new DocumentListEntry[1];
			// A one-row loading array makes showView show the loading overlay instead of reading
			// the cache, and it keeps the sort and up-row logic working on a non-null array.
			m_currentDocuments[0] = DocumentListEntry.SCOURGE_LOADING_FILE;
			this.showView(VIEW_FILELIST);
		}

		// The download bookkeeping is created only when missing, because attach, detach and
		// enqueue calls assume it exists.
		if (currentDownloadTasks == null) {
			currentDownloadTasks = new HashMap<String, AsyncDownloadFileAsyncTask>();
		}
		if (downloadQueue == null) {
			downloadQueue = new ArrayList<AsyncDownloadFileAsyncTask>();
		}
		if (resourceIdToProgressBar == null) {
			resourceIdToProgressBar = new HashMap<String, ProgressBar>();
		}
		if (progressBarToResourceId == null) {
			progressBarToResourceId = new HashMap<ProgressBar, String>();
		}
		
		// Any earlier poll chain is stopped, and a new one starts only when the "auto_refresh"
		// preference is on. onResume checks the preference again.
		stopBackgroundPolling();
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isSyncEnabled = sPref.getBoolean("auto_refresh", false);
		if (isSyncEnabled) 	beginBackgroundPolling();
		
		// The folder checker loops forever, so it gets a pool thread rather than the serial executor.
		task_constant = new FolderDLCheckerAsyncTask();
		task_constant.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
		// logging level of the client library
		Logger.getLogger("com.google.api.client").setLevel(LOGGING_LEVEL);
	}

	/**
	 * With a null folder this asks about the root pull in task_getRoot; with a folder it asks
	 * about that folder's entry in task_downloadFeedPerFolder. A task counts as running while it
	 * is neither finished nor cancelled.
	 */
	public boolean hasAssociatedRunningDownload(DocumentListEntry folder) {
		// Return true if async task is running and not finished
		boolean ret = false;
		if (folder == null) {
			if (this.task_getRoot != null) {
				boolean taskIsActive = true;
				taskIsActive &= !this.task_getRoot.getStatus().equals(Status.FINISHED);
				if (taskIsActive) {
					taskIsActive &= !this.task_getRoot.isCancelled();
					if (taskIsActive) {
						ret = true;
					}
				}
			}
		}
		else {
			if (folder.resourceId != null) {
				if (this.task_downloadFeedPerFolder.containsKey(folder.resourceId)) {
					GetDocListFeedAsyncTask task = task_downloadFeedPerFolder.get(folder.resourceId);
					boolean taskIsActive = (task != null);
					taskIsActive &= !task.getStatus().equals(Status.FINISHED);
					if (taskIsActive) {
						taskIsActive &= !task.isCancelled();
						if (taskIsActive) {
							// During onPostExecute an AsyncTask still reports RUNNING. doneDoInBG,
							// set at the start of onPostExecute, lets that method's own refresh
							// see the folder as done, so the loading row is not put back once the
							// data has arrived.
							ret = !task.doneDoInBG;
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Inflates the layout for the given view, fills the list from m_currentDocuments and wires its
	 * controls. Each call inflates a new layout, so every listener is bound again. A null array on
	 * the file list triggers a cache read that calls back in here with data.
	 */
	private void showView(int viewID)
	{
		this.m_currentView = viewID;

		switch (viewID)
		{

			case VIEW_ACCOUNTS: {
				// The accounts screen has one button, which opens the account picker dialog.
				this.setContentView(R.layout.main);
				Button btn_createAccount = (Button)this.findViewById(R.id.btn_createAccount);
				btn_createAccount.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						InsyncAndroidActivity.this.showDialog(DIALOG_ACCOUNTS);
					}
				});
				break;
			}

			case VIEW_FILELIST: {
				// Marks the Files tab as selected: grey background, pressed icon, white label.
				this.setContentView(R.layout.directory_view);
				
				findViewById(R.id.files_button_full).setBackgroundColor(Color.GRAY);
				ImageButton bt =(ImageButton) findViewById(R.id.files_button);
				bt.setImageResource(R.drawable.file_tab_click);
				TextView tv=(TextView) findViewById(R.id.files_text);
				tv.setTextColor(Color.WHITE);

				// wire up event handling
				prepareButtons(VIEW_FILELIST);

				if (this.m_currentDocuments != null)
				{
					// fileComparator puts the up row first and folders before files, and orders
					// names with a locale collator that ignores case.
					Arrays.sort(m_currentDocuments, fileComparator);

					// An empty folder whose feed is still being pulled shows the loading row
					// rather than the empty-folder message.
					if (m_currentDocuments.length == 0) {
						DocumentListEntry topdir = null;
						if (!this.directoryHistory.isEmpty()) topdir = this.directoryHistory.peek();
						if (hasAssociatedRunningDownload(topdir)) {
							m_currentDocuments = new DocumentListEntry[1];
							m_currentDocuments[0] = DocumentListEntry.SCOURGE_LOADING_FILE;
						}
					}
					
					// The loading overlay is shown when the loading row is at index 0, or at index
					// 1 behind an up row that an earlier pass already put first.
					if (m_currentDocuments.length > 0) {
						boolean visible_loadingOverlay = false;
						if (m_currentDocuments[0] == DocumentListEntry.SCOURGE_LOADING_FILE) visible_loadingOverlay = true;
						else if (m_currentDocuments.length > 1) {
							if (m_currentDocuments[1] == DocumentListEntry.SCOURGE_LOADING_FILE) visible_loadingOverlay = true;
						}
						
						View overlay = this.findViewById(R.id.loading_overlay);
						if (overlay != null) {
							if (visible_loadingOverlay) overlay.setVisibility(View.VISIBLE);
							else                        overlay.setVisibility(View.GONE);
						}
					}
					else {
						View overlay = this.findViewById(R.id.loading_overlay);
						overlay.setVisibility(View.GONE);
					}
					
					// is folder empty?
					View overlay_empty = this.findViewById(R.id.emptyfolder_overlay);
					// This test runs before this pass adds the up row. So a subfolder with no
					// cached children is empty here and shows the overlay, and so does an array
					// that holds only the up row.
					if (overlay_empty != null) {
						if (m_currentDocuments.length == 0 || 
						   (m_currentDocuments.length == 1 && m_currentDocuments[0] == DocumentListEntry.SCOURGE_UP_ONE_FOLDER) ) {
							overlay_empty.setVisibility(View.VISIBLE);
							Log.i(TAG, "OVERLAY EMPTY VISIBLE!");
						}
						else {
							overlay_empty.setVisibility(View.GONE);
						}
					}
					

					// Every folder except root gets an up row at index 0, unless one is already
					// there. For example, [a, b] becomes [UP, a, b], and a later showView on that
					// array leaves it unchanged.
					if (!this.directoryHistory.isEmpty())
					{
						if (m_currentDocuments.length == 0
						    || m_currentDocuments[0] != DocumentListEntry.SCOURGE_UP_ONE_FOLDER)
						{
							// up 1 level
							DocumentListEntry[] temp = new DocumentListEntry[m_currentDocuments.length + 1];
							temp[0] = DocumentListEntry.SCOURGE_UP_ONE_FOLDER;
							System.arraycopy(m_currentDocuments, 0, temp, 1, m_currentDocuments.length);
							m_currentDocuments = temp;
						}
					}

					// In upload mode only folders and the special rows stay, so the user can only
					// pick a destination folder.
					if (this.MODE_UPLOAD)
					{
						ArrayList<DocumentListEntry> filtered = new ArrayList<DocumentListEntry>();
						for (int i = 0; i < m_currentDocuments.length; i++)
						{
							DocumentListEntry entry = m_currentDocuments[i];
							if (entry.isFolder()
							    || entry == DocumentListEntry.SCOURGE_EMPTY_FOLDER
							    || entry == DocumentListEntry.SCOURGE_LOADING_FILE
							    || entry == DocumentListEntry.SCOURGE_UP_ONE_FOLDER)
							{
								filtered.add(entry);
							}
						}
						m_currentDocuments = new DocumentListEntry[0];
						m_currentDocuments = filtered.toArray(m_currentDocuments);
					}

					// The adapter gets the account and database so it can show per-entry offline
					// and download state.
					setListAdapter(new DocumentListEntryArrayAdapter(this, this.m_currentDocuments, this.getCurrentAccount(), this.documentsDb));
				}
				else
				{
					// A null array is filled from the cache; instantRefreshCurrentDirectory then
					// calls showView again with a non-null array.
					this.refreshCurrentDirectory();
				}

				// A pull on the list asks the server for changes.
				// GetDocListChangeFeed.onPostExecute ends the pull animation.
				ListView lv = this.getListView();
				if (lv instanceof PullToRefreshListView) {
				    ((PullToRefreshListView) lv).setOnRefreshListener(new OnRefreshListener() {
				        @Override
						public void onRefresh() {
				        	pullChangeFeed();				            
				        }
				    });
				}
				
				TextView directoryTitle = (TextView)findViewById(R.id.directory_title);
				ImageView insyncLogo = (ImageView)findViewById(R.id.insync_logo);
				// At root the logo is shown and the title hidden. In a subfolder the title shows
				// the top folder's name cut to MAX_DIRECTORY_TITLE_LENGTH and the logo is hidden.
				if (directoryTitle != null) {
					if (directoryHistory.isEmpty()) {
						directoryTitle.setVisibility(View.GONE);
						directoryTitle.setText("Insync");
					}
					else {
						directoryTitle.setVisibility(View.VISIBLE);
						directoryTitle.setText(RUtils.shortenString(directoryHistory.peek().title, MAX_DIRECTORY_TITLE_LENGTH));
					}
				}
				if (insyncLogo != null) {
					if (directoryHistory.isEmpty()) {
						insyncLogo.setVisibility(View.VISIBLE);
					}
					else {
						insyncLogo.setVisibility(View.GONE);
					}
				}

				break;
			}
			case VIEW_SEARCHRESULTS: {
				// The search view sorts the results the same way, shows the query, and has a
				// button that sends the same query to the server.
				this.setContentView(R.layout.search_results);
				Arrays.sort(m_currentDocuments, fileComparator);
				TextView sv = (TextView)this.findViewById(R.id.search_results_label);
				if (sv != null) {
					sv.setText("Search results for: "+current_queryText);
				}
				
				this.findViewById(R.id.btn_search_server).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						InsyncAndroidActivity.this.searchDocuments(current_queryText, true);
					}
				});
				
				setListAdapter(new DocumentListEntryArrayAdapter(this, this.m_currentDocuments, this.getCurrentAccount(), this.documentsDb));
				break;
			}
		}

		// refreshCurrentIcon returns at once on the accounts view, so only the file list gets the
		// profile picture.
		this.refreshCurrentIcon();
	}

	/**
	 * Binds the tab bar, profile picture and new-folder button, then either the upload OK/Cancel
	 * bar or the search bar, depending on MODE_UPLOAD. Each tab's icon and its enclosing layout
	 * get the same listener, so a tap anywhere on the tab counts.
	 */
	private void prepareButtons(int view_id) {

		filesButton = (ImageButton) findViewById(R.id.files_button);
		offlineButton = (ImageButton) findViewById(R.id.offline_button);
		uploadButton = (ImageButton) findViewById(R.id.upload_button);
		settingsButton = (ImageButton) findViewById(R.id.settings_button);

		
		LinearLayout filesButton_parent = (LinearLayout) findViewById(R.id.files_button_full);
		LinearLayout offlineButton_parent = (LinearLayout) findViewById(R.id.offline_button_full);
		LinearLayout uploadButton_parent = (LinearLayout) findViewById(R.id.upload_button_full);
		LinearLayout settingsButton_parent = (LinearLayout) findViewById(R.id.settings_button_full);


		// Files tab: highlights itself, resets the Upload tab's background, drops the whole folder
		// stack and shows root from the cache.
		OnClickListener filesClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.files_button_full).setBackgroundColor(Color.GRAY);
				findViewById(R.id.upload_button_full).setBackgroundResource(R.drawable.shape_black_white);
				//clear the history
				directoryHistory.clear();
				
				InsyncAndroidActivity.this.refreshCurrentDirectory();
			}
		};
		filesButton_parent.setOnClickListener(filesClick);
		filesButton.setOnClickListener(filesClick);
		
		OnClickListener offlineClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				InsyncAndroidActivity.this.spawnOfflineTab();
			}
		};
		offlineButton_parent.setOnClickListener(offlineClick);
		offlineButton.setOnClickListener(offlineClick);

		OnClickListener settingsClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				InsyncAndroidActivity.this.spawnSettingsTab();
			}
		};
		settingsButton_parent.setOnClickListener(settingsClick);
		settingsButton.setOnClickListener(settingsClick);
		
		OnClickListener uploadClick = new OnClickListener() {
			@Override
			public void onClick(View v) {
				InsyncAndroidActivity.this.spawnUploadTab();
			}
		};
		uploadButton_parent.setOnClickListener(uploadClick);
		uploadButton.setOnClickListener(uploadClick);
		
		
		ImageView emailButton = (ImageView)findViewById(R.id.profile_pic);
		emailButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
		    	// Removing before showing makes onCreateDialog build the picker again, so accounts
		    	// added since the last time and freshly loaded icons appear.
		    	InsyncAndroidActivity.this.removeDialog(DIALOG_ACCOUNTS);
		    	InsyncAndroidActivity.this.showDialog(DIALOG_ACCOUNTS);
			}
		});
		
		Button createFolder = (Button)findViewById(R.id.create_folder_button);
	        createFolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InsyncAndroidActivity.this.createNewFolder();
			}
		});

		// Upload mode shows the OK/Cancel bar and the "select folder" label, and hides the search
		// bar, bottom tabs and profile picture.
		if (this.MODE_UPLOAD)
		{
			// wire up button events for upload mode
			findViewById(R.id.divider2).setVisibility(View.VISIBLE);
			findViewById(R.id.upload_button_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.relativeLayout1).setVisibility(View.GONE);
			findViewById(R.id.select_folder_label).setVisibility(View.VISIBLE);

			Button doneButton = (Button) findViewById(R.id.btn_upload_ok);
			doneButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// upload the file
					
					String imgUri = InsyncAndroidActivity.this.intentFrom.getStringExtra("imgUri");
					Log.d(TAG, "imgUri = " + imgUri);
					// One shared file arrives as the "imgUri" extra; both it and "imgList" are
					// checked, and each non-null one starts its own upload. The parent folder is
					// the top of directoryHistory when OK is pressed.
					if (imgUri != null)
					{
						InsyncAndroidActivity.this.uploadFile(Uri.parse(imgUri));
					}
					// several pictures come as their paths, one per line
					String imgList = InsyncAndroidActivity.this.intentFrom.getStringExtra("imgList");
					if (imgList != null)
					{
						String[] paths = imgList.split("\n");
						Uri[] locations = new Uri[paths.length];
						for (int i = 0; i < paths.length; i++) locations[i] = Uri.fromFile(new File(paths[i]));
						InsyncAndroidActivity.this.uploadFile(locations);
					}

					// The upload task itself ends the activity with a result in onPostExecute, so
					// this only leaves upload mode and redraws while the upload runs.
					InsyncAndroidActivity.this.MODE_UPLOAD = false;
					InsyncAndroidActivity.this.refreshCurrentDirectory();
					InsyncAndroidActivity.this.showView(VIEW_FILELIST);

				}
			});

			Button cancelButton = (Button) findViewById(R.id.btn_upload_cancel);
			cancelButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Cancel gives RESULT_CANCELED to the caller and finishes without uploading.
					InsyncAndroidActivity.this.MODE_UPLOAD = false;
					InsyncAndroidActivity.this.setResult(RESULT_CANCELED);
					InsyncAndroidActivity.this.finish();
				}
			});
			findViewById(R.id.bottom_bar).setVisibility(View.GONE);
			findViewById(R.id.profile_pic).setVisibility(View.INVISIBLE);

		}
		else
		{
			// search bar
			findViewById(R.id.divider2).setVisibility(View.GONE);
			findViewById(R.id.upload_button_bar).setVisibility(View.GONE);
			findViewById(R.id.relativeLayout1).setVisibility(View.VISIBLE);
			findViewById(R.id.select_folder_label).setVisibility(View.GONE);

			// Pressing the search icon hides the keyboard and runs a cache-only search. The server
			// search is offered from the results screen.
			final EditText searchQueryText = (EditText)findViewById(R.id.search_text);
			searchQueryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
			ImageView searchGo = (ImageView)findViewById(R.id.search_button);
			searchGo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(searchQueryText.getWindowToken(), 0);
					InsyncAndroidActivity.this.searchDocuments(searchQueryText.getText().toString(), false);
				}
			});
			
			// The X button empties the field and hides itself.
			final RelativeLayout xButton = (RelativeLayout)findViewById(R.id.x_button_group);
			// Clear text on X button click
			xButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					searchQueryText.setText("");
					xButton.setVisibility(View.GONE);
				}
			});
			
			// hide X button while the search text is empty
			searchQueryText.addTextChangedListener(new TextWatcher() {
					@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
					@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					@Override
					public void afterTextChanged(Editable s) {
						String strTemp = s.toString();
						if (strTemp.length() == 0) {
							xButton.setVisibility(View.INVISIBLE);
						}
						else {
							xButton.setVisibility(View.VISIBLE);
						}							
					}
			    });
			// Search by pressing enter
			searchQueryText.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean ret = false;
					// Only ACTION_DOWN is handled, so each key press searches once. Enter returns
					// true to consume the key. Back returns false so the normal back handling
					// runs.
					if (event.getAction() == KeyEvent.ACTION_DOWN) {
						switch (keyCode) {
							case KeyEvent.KEYCODE_ENTER:
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(searchQueryText.getWindowToken(), 0);
								
								InsyncAndroidActivity.this.searchDocuments(searchQueryText.getText().toString(), false);
								Log.i(TAG, "TESTING KO! >>");
								ret = true;
								break;
							case KeyEvent.KEYCODE_BACK:
								break;
						}
					}
					return ret;
				}
			});

			findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
			findViewById(R.id.profile_pic).setVisibility(View.VISIBLE);
		}

	}
	
	/**
	 * Called once per id until removeDialog. So dialogs that read the current entry, account list
	 * or short URL are removed before each showDialog, and the fixed message dialogs are built
	 * only once.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog ret = null;

		switch (id)
		{
		case DIALOG_ACCOUNTS: {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Switch Accounts");
			
			// The adapter gets the accounts plus one extra null slot at index size. A tap below
			// index size switches account; the last row starts createAccount. For example, with
			// two accounts rows 0 and 1 switch and row 2 adds an account.
			Account[] accounts = accountManager.getAccounts();
			
			final int size = accounts.length;
			final Account[] to_pass = new Account[size+1];
			String[] names = new String[size + 1];
			
			InsyncApp app =  this.getApp();
			for (int i = 0; i < size; i++) {
				names[i] = accounts[i].name;
				to_pass[i] = accounts[i];
				// Profile icons are requested for every account so the picker rows can show them.
				app.loadProfileIconToCache(accounts[i].name);
			}
			names[size] = "sign into another account";

			builder.setAdapter(new AccountArrayAdapter(this, to_pass, getApp()), new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int which) {
	            	if (which < size) {
						// Switching account clears the folder stack and shows the loading row
						// before gotAccount saves the choice and starts authorization.
						InsyncAndroidActivity.this.setCurrentAccount(accounts[which]);
						directoryHistory.clear();
						InsyncAndroidActivity.this.m_currentDocuments = new DocumentListEntry[1];
						InsyncAndroidActivity.this.m_currentDocuments[0] = DocumentListEntry.SCOURGE_LOADING_FILE;
						InsyncAndroidActivity.this.showView(InsyncAndroidActivity.VIEW_FILELIST);
						InsyncAndroidActivity.this.gotAccount(InsyncAndroidActivity.this.getCurrentAccount());
	            	}
	            	else {
						InsyncAndroidActivity.this.createAccount();
	            	}
	            }
			});

			ret = builder.create();
			break;
		}

		case DIALOG_DELETE_CONFIRM: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			if (!this.directoryHistory.isEmpty()) {
				this.directoryHistory.peek().getFilename();
			}
			
			// The title is the filename of the entry being deleted, or empty when none is set.
			DocumentListEntry entry = this.getCurrentDocumentListEntry();
			String fname = "";
			if (entry != null)     fname = entry.getFilename();
			builder.setTitle(fname);
			builder.setMessage("Are you sure you want to delete this file?");

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					// Yes deletes the entry and clears the current entry; No only clears it. The
					// entry is read again here rather than when the dialog was built.
					case DialogInterface.BUTTON_POSITIVE:
						DocumentListEntry entry = InsyncAndroidActivity.this.getCurrentDocumentListEntry();
						if (entry != null)
						{
							InsyncAndroidActivity.this.deleteDocument(entry);
							InsyncAndroidActivity.this.setCurrentDocumentListEntry(null);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						InsyncAndroidActivity.this.setCurrentDocumentListEntry(null);
						break;
					}
				}
			};

			builder.setPositiveButton("Yes", dialogClickListener);
			builder.setNegativeButton("No", dialogClickListener);
			ret = builder.create();
			break;
		}

		case DIALOG_PLS_CONNECT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Internet connection");
			builder.setMessage("This feature requires internet connection. Please make sure you are connected to the internet.");
			ret = builder.create();
			break;
		}
		
		case DIALOG_RENAMING_EMPTY_ALERT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Rename");
			builder.setMessage("Please enter a non-empty name.");
			ret = builder.create();
			break;
		}
		
		case DIALOG_NEWFOLDER_EMPTY_ALERT: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("New Folder");
			builder.setMessage("Please enter a non-empty name.");
			ret = builder.create();
			break;
		}
		
		
		// The menu is three parallel arrays: labels, icons and action codes, matched by row
		// position. A plain file not saved offline gets six rows, Save, Share, Copy Link, Delete,
		// Rename and Send, with codes 0, 2, 3, 4, 5 and 7.
		case DIALOG_FILE_ACTION_CHOICE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			DocumentListEntry entry = this.getCurrentDocumentListEntry();
			if (entry != null) builder.setTitle(entry.getFilename());
			else builder.setTitle("File action");

			String[] mChoices = { "Save to Offline", "Share", "Copy Link", "Delete", "Rename", "Send" };
			int[] mIcons = { 
				R.drawable.save_to_offline,
				R.drawable.share_icon,
				R.drawable.link_icon,
				R.drawable.delete,
				R.drawable.edit_icon,
				R.drawable.icon_mail
			};
			
			// Slot 0 is left at 0, the SAVE code.
			int[] choiceIds = new int[6];
			choiceIds[1] = FILE_ACTION_CHOICE_CONST_SHARE;
			choiceIds[2] = FILE_ACTION_CHOICE_CONST_COPYLINK;
			choiceIds[3] = FILE_ACTION_CHOICE_CONST_DELETE;
			choiceIds[4] = FILE_ACTION_CHOICE_CONST_RENAME;
			choiceIds[5] = FILE_ACTION_CHOICE_CONST_MAIL;
			
			if (entry != null) {
				// Folders get five rows and no Send row.
				if (entry.isFolder()) {
					mChoices = new String[5];mChoices[0] = "Save to Offline";mChoices[1] = "Share";mChoices[2] = "Copy Link";mChoices[3] = "Delete";mChoices[4] = "Rename";
					mIcons = new int [5];mIcons[0] = R.drawable.save_to_offline;mIcons[1] = R.drawable.share_icon;mIcons[2] = R.drawable.link_icon;mIcons[3] = R.drawable.delete;mIcons[4] = R.drawable.edit_icon;
					choiceIds = new int[5]; choiceIds[1] = FILE_ACTION_CHOICE_CONST_SHARE;choiceIds[2] = FILE_ACTION_CHOICE_CONST_COPYLINK;choiceIds[3] = FILE_ACTION_CHOICE_CONST_DELETE;choiceIds[4] = FILE_ACTION_CHOICE_CONST_RENAME;
				}
				
				// An entry with a downloadPath (a folder's is the "[notnull]" marker) gets "Delete
				// from Offline" and the UNSAVE code in row 0 instead of Save.
				if (entry.downloadPath != null) {
					mChoices[0] = "Delete from Offline";
					choiceIds[0] = FILE_ACTION_CHOICE_CONST_UNSAVE;
					mIcons[0] = R.drawable.delete_offline;
				}
				
				// A native Google doc rebuilds all three arrays with "Edit on Google Docs" at row
				// 0, which throws away the offline swap made just above. So the swap is repeated
				// here at row 1, and slot 1 otherwise keeps code 0, SAVE.
				if (entry.isNativeGoogleDoc()) {
					mChoices = new String[6]; mChoices[0] = "Edit on Google Docs"; mChoices[1] = "Save to Offline"; mChoices[2] = "Share"; mChoices[3] = "Copy Link";mChoices[4] = "Delete";mChoices[5] = "Rename";
					mIcons = new int[6]; mIcons[0] = R.drawable.edit_icon;mIcons[1] = R.drawable.save_to_offline;mIcons[2] = R.drawable.share_icon;mIcons[3] = R.drawable.link_icon;mIcons[4] = R.drawable.delete;mIcons[5] = R.drawable.edit_icon;
					choiceIds = new int[6]; choiceIds[0] = FILE_ACTION_CHOICE_CONST_EDIT; choiceIds[2] = FILE_ACTION_CHOICE_CONST_SHARE;choiceIds[3] = FILE_ACTION_CHOICE_CONST_COPYLINK;choiceIds[4] = FILE_ACTION_CHOICE_CONST_DELETE;choiceIds[5] = FILE_ACTION_CHOICE_CONST_RENAME;
					if (entry.downloadPath != null) {
						mChoices[1] = "Delete from Offline";
						choiceIds[1] = FILE_ACTION_CHOICE_CONST_UNSAVE;
						mIcons[1] = R.drawable.delete_offline;
					}
				}
				
			}
			
			final int[] finalchoices = choiceIds;
			final DocumentListEntry final_entry = entry;
			builder.setAdapter(new AclDialogArrayAdapter(this, mChoices, mIcons, getApp()), new DialogInterface.OnClickListener() {
	            @Override
				public void onClick(DialogInterface dialog, int which) {
	            	// "which" is the tapped row; finalchoices turns it into an action code, so the
	            	// switch does not depend on the row layout.
	            	int choice = finalchoices[which]; 
	            	
	            	switch (choice) {
	            	case FILE_ACTION_CHOICE_CONST_SAVE:
		    		    // Save, Share and Copy Link read the current entry at tap time. Edit and
		    		    // Send use final_entry, captured when the dialog was built.
		    		    InsyncAndroidActivity.this.downloadDocument(getCurrentDocumentListEntry(), getCurrentAccount(), true);
	            		break;
	            	case FILE_ACTION_CHOICE_CONST_EDIT:
		    		    InsyncAndroidActivity.this.openInBrowser(final_entry);
	            		break;
	            	case FILE_ACTION_CHOICE_CONST_SHARE:
		    		    InsyncAndroidActivity.this.showAccessControlList(getCurrentDocumentListEntry());
	            		break;
	            	case FILE_ACTION_CHOICE_CONST_COPYLINK:
	            		InsyncAndroidActivity.this.copyLink();
	            		break;
	            	case FILE_ACTION_CHOICE_CONST_DELETE:
	            		InsyncAndroidActivity.this.removeDialog(DIALOG_DELETE_CONFIRM);
	            		InsyncAndroidActivity.this.showDialog(DIALOG_DELETE_CONFIRM);
	            		break;
	            	case FILE_ACTION_CHOICE_CONST_RENAME:
	            		InsyncAndroidActivity.this.removeDialog(DIALOG_RENAME_DOCUMENT);
	            		InsyncAndroidActivity.this.showDialog(DIALOG_RENAME_DOCUMENT);
	            		break;
	            	case FILE_ACTION_CHOICE_CONST_UNSAVE:
	            		InsyncAndroidActivity.this.removeDialog(DIALOG_CONFIRM_OFFLINE_REMOVAL);
	            		InsyncAndroidActivity.this.showDialog(DIALOG_CONFIRM_OFFLINE_REMOVAL);
	            		break;
	            	case FILE_ACTION_CHOICE_CONST_MAIL:
		    		    InsyncAndroidActivity.this.sendDocument(final_entry);
	            		break;
	            	default:
	            		break;
	            	}
	            	
		    		// The action dialog is dropped after each choice so the next tap builds it for
		    		// the new entry.
		    		InsyncAndroidActivity.this.removeDialog(DIALOG_FILE_ACTION_CHOICE);
	            }
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int whichButton) {
	               }
			});

			ret = builder.create();
			break;
		}
		case DIALOG_DOWNLOADING:
		{
			// Horizontal bar counted in KiB. DownloadFileAsyncTask sets the maximum from
			// Content-Length, and onPrepareDialog resets it to 0 of 1 each time the dialog is
			// shown.
			downloadProgressDialog = new ProgressDialog(this);
			downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgressDialog.setMessage("Downloading...");
			downloadProgressDialog.setCancelable(false);

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					// cancel(true) interrupts the task; its read loop checks isCancelled, deletes
					// the partial file and returns. A cancelled AsyncTask does not run
					// onPostExecute, so the field and dialog are cleared here.
					case DialogInterface.BUTTON_NEGATIVE:
						if (InsyncAndroidActivity.this.task_download != null)
						{
							InsyncAndroidActivity.this.task_download.cancel(true);
							InsyncAndroidActivity.this.task_download = null;
						}
						InsyncAndroidActivity.this.removeDialog(DIALOG_DOWNLOADING);
						break;
					}
				}
			};
			
			downloadProgressDialog.setButton2("Cancel download", cancelListener);
			ret = downloadProgressDialog;
			break;
		}
		case DIALOG_DOWNLOADING_QUEUE:
		{
			// Indeterminate while DownloadFolderAsyncTask walks the folder tree.
			// DownloadFolderAsyncTask.onPostExecute removes it.
			downloadQueueProgressDialog = new ProgressDialog(this);
			downloadQueueProgressDialog.setIndeterminate(true);
			downloadQueueProgressDialog.setMessage("Processing list of files to download...");
			downloadQueueProgressDialog.setCancelable(false);
			downloadQueueProgressDialog.setMax(1);
			downloadQueueProgressDialog.setProgress(0);

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						if (InsyncAndroidActivity.this.task_downloadQueue != null)
						{
							InsyncAndroidActivity.this.task_downloadQueue.cancel(true);
							InsyncAndroidActivity.this.task_downloadQueue = null;
						}
						// After the walk is cancelled the list is redrawn, so rows updated by the
						// part already walked show their new state.
						InsyncAndroidActivity.this.listRefresh();
						InsyncAndroidActivity.this.removeDialog(DIALOG_DOWNLOADING_QUEUE);
						break;
					}
				}
			};

			downloadQueueProgressDialog.setButton2("Cancel download", cancelListener);
			ret = downloadQueueProgressDialog;
			break;
		}
		case DIALOG_DOWNLOADING_QUEUE_ERROR:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Download");
			builder.setMessage("The download was interrupted. Please try again later.");
			ret = builder.create();
			break;
		}
		case DIALOG_DOWNLOADING_FEED:
		{
			downloadFeedDialog = new ProgressDialog(this);
			downloadFeedDialog.setMessage("Downloading feed...");
			downloadFeedDialog.setCancelable(false);
			ret = downloadFeedDialog;
			break;
		}
		case DIALOG_UPLOADING:
		{
			// Cancelling an upload also finishes the activity with RESULT_CANCELED, the same as a
			// failed upload in UploadFileAsyncTask.onPostExecute.
			uploadProgressDialog = new ProgressDialog(this);
			uploadProgressDialog.setMessage("Uploading...");
			uploadProgressDialog.setCancelable(false);

			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						if (InsyncAndroidActivity.this.task_upload != null)
						{
							InsyncAndroidActivity.this.task_upload.cancel(true);
							InsyncAndroidActivity.this.task_upload = null;
						}
						InsyncAndroidActivity.this.removeDialog(DIALOG_UPLOADING);
						// close it as well
						InsyncAndroidActivity.this.setResult(RESULT_CANCELED);
						InsyncAndroidActivity.this.finish();
						break;
					}
				}
			};

			uploadProgressDialog.setButton2("Cancel upload", cancelListener);

			ret = uploadProgressDialog;
			break;
		}
		
		case DIALOG_COPY_LINK: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Copy link");
			// Built from m_currentShortenedUrl, which ShortenUrlAsyncTask sets just before it
			// removes and shows this dialog, so the text is always the latest link.
			builder.setMessage("URL: " + ( (this.m_currentShortenedUrl == null) ? "" : this.m_currentShortenedUrl) );
			
			final String link = this.m_currentShortenedUrl;
			builder.setNeutralButton("Copy to Clipboard", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.i(TAG, "COPY LINK: " + link);
					// Uses the older android.text.ClipboardManager, which takes plain text through
					// setText.
					ClipboardManager clipManager = (ClipboardManager) InsyncAndroidActivity.this
							    .getSystemService(Context.CLIPBOARD_SERVICE);
					clipManager.setText(link);
				}
			});
	
			builder.setNegativeButton("Back", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			ret = builder.create();
			break;
		}
		
		case DIALOG_CANNOT_OPEN_FILE: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Open file");
			builder.setMessage("Cannot open file. Please install an app that can open this type of file.");
			ret = builder.create();
			break;
		}
		
		// Confirms removal of the offline copy only; the server file is untouched. The message
		// says "folder" or "file" depending on the current entry.
		case DIALOG_CONFIRM_OFFLINE_REMOVAL:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			if (!this.directoryHistory.isEmpty()) {
				this.directoryHistory.peek().getFilename();
			}

			DocumentListEntry entry = this.getCurrentDocumentListEntry();
			String fname = "";
			if (entry != null)     fname = entry.getFilename();
			builder.setTitle(fname);
			
			String type = "file";
			if (entry != null) {
				if (entry.isFolder())  type = "folder";
			}
			builder.setMessage("Are you sure you want to delete this "+type+" from offline?");

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_POSITIVE:
						DocumentListEntry entry = InsyncAndroidActivity.this.getCurrentDocumentListEntry();
						if (entry != null)
						{
							// The work runs in DeleteFromOfflineAsyncTask, which walks into pulled
							// subfolders.
							InsyncAndroidActivity.this.deleteFromOffline(entry);
						}
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						InsyncAndroidActivity.this.setCurrentDocumentListEntry(null);
						break;
					}
				}
			};

			builder.setPositiveButton("Yes", dialogClickListener);
			builder.setNegativeButton("No", dialogClickListener);
			ret = builder.create();
			break;
		}
		
		
		// Not cancelable; DeleteFromOfflineAsyncTask.onPostExecute removes it.
		case DIALOG_DELETING_FROM_OFFLINE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Deleting...");
			builder.setMessage("Deleting from offline...");
			builder.setCancelable(false);
			ret = builder.create();
			break;
		}
		
		case DIALOG_DELETING:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Deleting...");
			builder.setMessage("Deleting document...");
			builder.setCancelable(false);
			ret = builder.create();
			break;
		}

		case DIALOG_UPLOAD_FAILED:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Upload Failed...");
			builder.setMessage("The file was not uploaded due to some error.");
			ret = builder.create();
			break;
		}

		case DIALOG_DOWNLOAD_COMPLETE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Download Complete!");
			builder.setMessage("The file has been downloaded to your phone.");
			ret = builder.create();
			break;
		}

		case DIALOG_DELETE_COMPLETE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete Complete!");
			builder.setMessage("The file has been deleted.");
			ret = builder.create();
			break;
		}
		

		case DIALOG_SHORTENING_LINK:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Generating URL...");
			progressDialog.setCancelable(false);

			ret = progressDialog;
			break;
		}
		
		case DIALOG_DOWNLOAD_FAILED:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Download Failed...");
			builder.setMessage("The file was not downloaded due to some error.");
			ret = builder.create();
			break;
		}

		case DIALOG_DELETE_FAILED:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete Failed...");
			builder.setMessage("The file was not deleted due to some error.");
			ret = builder.create();
			break;
		}
		
		case DIALOG_SHORTENING_LINK_ERROR:  {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Shorten URL Failed...");
			builder.setMessage("The URL was not acquired due to some error.");
			ret = builder.create();
			break;
		}

		case DIALOG_RENAME_DOCUMENT:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The typed text is passed on as is; renameDocument trims only to reject blank names.
			final EditText input = new EditText(this);
			builder.setTitle("Rename");
			builder.setMessage("Please input new name");
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  Editable value = input.getText();
			  
			  InsyncAndroidActivity.this.renameDocument(InsyncAndroidActivity.this.getCurrentDocumentListEntry(), value.toString());
			}});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // Canceled.
			}});

			final AlertDialog renameDialog = builder.create();
			
			// When the field gets focus the soft keyboard is forced open, so the dialog can be
			// typed into straight away.
			input.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) renameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			

			
			ret = renameDialog;
			break;
		}

		case DIALOG_RENAME_FAILED:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Rename Failed...");
			builder.setMessage("The file was not renamed due to some error.");
			ret = builder.create();
			break;
		}

		case DIALOG_RENAMING:
		{
			ProgressDialog renamingDialog = new ProgressDialog(this);
			renamingDialog.setMessage("Renaming document...");
			renamingDialog.setCancelable(false);
			ret = renamingDialog;
			break;
		}

		case DIALOG_CREATE_FOLDER:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			builder.setTitle("New Folder");
			builder.setMessage("Please input new name");
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  Editable value = input.getText();
			  DocumentListEntry topdir = null;
			  // The new folder goes into the folder on top of the stack, or into root (null) when
			  // the stack is empty.
			  if (!InsyncAndroidActivity.this.directoryHistory.isEmpty()) topdir = InsyncAndroidActivity.this.directoryHistory.peek();
			  InsyncAndroidActivity.this.createNewFolderWithNameAt(value.toString(), topdir);
			}});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			  // Canceled.
			}});

			final AlertDialog folderDialog = builder.create();
			
			input.setOnFocusChangeListener(new OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) folderDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});
			

			
			ret = folderDialog;
			break;
		}
		
		case DIALOG_SEARCHING: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Searching the server...");
			progressDialog.setCancelable(false);
			ret = progressDialog;
			break;
		}
		
		case DIALOG_CREATING_FOLDER:
		{
			ProgressDialog creatingFolderDialog = new ProgressDialog(this);
			creatingFolderDialog.setMessage("Creating folder...");
			creatingFolderDialog.setCancelable(false);
			
			ret = creatingFolderDialog;
			break;
		}
		
		}

		return ret;
	}

	/**
	 * Runs before every showing of a dialog built earlier. The download dialog's bar is reset so a
	 * second download starts from zero.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		switch (id)
		{
			case DIALOG_DOWNLOADING:
				downloadProgressDialog.setProgress(0);
				downloadProgressDialog.setMax(1);
				break;
		}
	}

	/**
	 * Reloads the account saved in PREF. With tokenExpired true the cached access token is
	 * invalidated and cleared first, so the next authorize fetches a new one. handleException
	 * calls this after a 401, and onActivityResult after a successful sign-in.
	 */
	void gotAccount(boolean tokenExpired)
	{
		SharedPreferences settings = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		String accountName = settings.getString("accountName", null);

		Account account = this.accountManager.getAccountByName(accountName);
		if (account != null)
		{
			if (tokenExpired)
			{
				this.accountManager.invalidateAuthToken(this.accessProtectedResource.getAccessToken());
				this.accessProtectedResource.setAccessToken(null);
			}
			gotAccount(account);
		} else
		{
			// A saved account that no longer exists on the device brings back the picker.
			removeDialog(DIALOG_ACCOUNTS);
			showDialog(DIALOG_ACCOUNTS);
		}
	}

	/**
	 * Asks the system AccountManager to add a "com.google" account.
	 */
	void createAccount()
	{
		this.removeDialog(DIALOG_ACCOUNTS);
		this.accountManager.manager.addAccount("com.google", SCOPE, null, null, this, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future)
			{
				try
				{
					Bundle bundle = future.getResult();
					if (bundle.containsKey(AccountManager.KEY_INTENT))
					{
						Intent intent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
						// The returned sign-in intent may carry FLAG_ACTIVITY_NEW_TASK, and an
						// activity started that way cannot return a result to this one. Clearing
						// the bit keeps the CREATE_ACCOUNT result.
						int flags = intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK;
						intent.setFlags(flags);
						startActivityForResult(intent, CREATE_ACCOUNT);
					} else
						addAccountResult(bundle);
				} catch (Exception e)
				{
					handleException(e);
				}
			}
		}, null);
	}

	/**
	 * Makes the account current and records it everywhere before authorizing. Its name goes into
	 * PREF for gotAccount(boolean) and into the default preferences as "userName".
	 */
	void gotAccount(Account account)
	{
		SharedPreferences settings = getSharedPreferences(PREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("accountName", account.name);
		editor.commit();
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor defaultEditor = prefs.edit();
			defaultEditor.putString("userName", account.name);
			// The storage figures are reset to 0 until UpdateAccountMeta or a feed task stores
			// this account's quota.
			defaultEditor.putLong("storageUse", 0);
			defaultEditor.putLong("storageMax", 0);
			defaultEditor.commit();
		}
		this.setCurrentAccount(account);

		if (!this.accountsDb.isDbOpen()) this.accountsDb.open();
		// An account seen for the first time gets a row in accountsDb, which later stores its
		// pulled-root, pulled-shared and initialized flags.
		Cursor c = this.accountsDb.getAccountByEmail(account.name);
		if (c.getCount() == 0)
		{
			this.accountsDb.addAccount(account.name);
			Log.i(TAG, "adding account " + account.name);
		}

		InsyncApp app = this.getApp();
		app.loadProfileIconToCache(account.name);//Setup profile icon
		this.refreshCurrentIcon();
		
		// The token arrives later through onAuthToken, or a sign-in screen returns under
		// REQUEST_AUTHENTICATE.
		OAuth2Manager.authorize(this.accountManager, account, false, this,
			this.authHandler, SCOPE, REQUEST_AUTHENTICATE, TAG);
		                                 
	}

	/**
	 * Turns a content URI into a filesystem path by querying the media DATA column; any other
	 * scheme uses the URI's path directly. uploadFile catches any failure here.
	 */
	private String getPathFromUri(Uri location)
	{
		String ret = null;

		if (location.getScheme().equals("content"))
		{
			String[] projection = { MediaStore.Video.Media.DATA };
			Cursor cursor = managedQuery(location, projection, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
			cursor.moveToFirst();
			ret = cursor.getString(column_index);
		} else
		{
			ret = location.getPath();
		}

		return ret;
	}

	/**
	 * First-time pull for an account: root and shared feeds, each started only when accountsDb
	 * says it is not yet pulled and no task of that kind is held. The cache is shown at once while
	 * they run.
	 */
	public void doInitialization(Account ac) {
		if (this.accountsDb.accountHasPulledRoot(ac.name) == false && task_getRoot == null) {
			GetRootDocsListFeed rootDocs = new GetRootDocsListFeed();
			this.task_getRoot = rootDocs;
			// Root contents, 25 entries a page, with folders included. GetRootDocsListFeed follows
			// the next-page links.
			DocsUrl url = new DocsUrl("https://"+DEFAULT_HOST+"/feeds/default/private/full/folder:root/contents?max-results=25&showroot=true&showfolders=true");
			DocsUrlAccountDirTrio dat = new DocsUrlAccountDirTrio(url, ac, null);
			rootDocs.execute(dat);
		}

		if (this.accountsDb.accountHasPulledShared(ac.name) == false && task_getShared == null) {
			GetSharedFoldersAndFiles sharedDocs = new GetSharedFoldersAndFiles();
			// The second feed lists 100 entries a page with this account's name in its "-author"
			// parameter. GetSharedFoldersAndFiles writes them to the cache and follows the
			// next-page links.
			DocsUrl url = new DocsUrl("https://"+DEFAULT_HOST+"/feeds/default/private/full?max-results=100&showroot=true&showfolders=true&-author=" + ac.name);
			DocsUrlAccountDirTrio dat = new DocsUrlAccountDirTrio(url, ac, null);
			sharedDocs.execute(dat);
			this.task_getShared = sharedDocs;
		}

		this.instantRefreshCurrentDirectory();
	}

	// check if the account has pulled the root and shared folders
	public void checkIfInitialized(Account ac)
	{
		if (this.accountsDb.accountHasPulledShared(ac.name) == true
		    && this.accountsDb.accountHasPulledRoot(ac.name) == true)
		{
			// The initialized flag is set only after both pulls have finished. onAuthToken then
			// skips doInitialization on later sign-ins, and background polling starts polling for
			// this account.
			this.accountsDb.accountSetInitialized(ac.name, true);
			Log.i("RDEBUG", ">:>:>:>:.  Account has been initialized!");
		}
	}

	/**
	 * Builds one upload item per URI, with the top folder as parent or null for root, then runs
	 * them all in one UploadFileAsyncTask.
	 */
	private void uploadFile(Uri... locations)
	{
		DocumentListEntry topdir = null;
		if (!this.directoryHistory.isEmpty()) topdir = this.directoryHistory.peek();
		FileAccountDocumentListEntryTrio[] data = new FileAccountDocumentListEntryTrio[locations.length];
		for (int i = 0; i < locations.length; i++)
		{
	    	Log.i(TAG, "Trying to upload: " + locations[i].toString());
			File file = null;
			try
			{
				// If any URI cannot be turned into a path, the method returns before any upload
				// starts and before the dialog is shown.
				file = new File(this.getPathFromUri(locations[i]));
			} catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
				return;
			}
			data[i] = new FileAccountDocumentListEntryTrio(file, this.getCurrentAccount(), topdir);
		}
		
		this.showDialog(DIALOG_UPLOADING);
		this.task_upload = new UploadFileAsyncTask();
		this.task_upload.execute(data);
		Log.i(TAG, "UPLOAD EXECUTED!");
	}

	/**
	 * The bundle is not read; reopening the picker lists the new account.
	 */
	private void addAccountResult(Bundle bundle)
	{
		this.removeDialog(DIALOG_ACCOUNTS);
		this.showDialog(DIALOG_ACCOUNTS);
	}

	/**
	 * Routes results from child screens. RESULT_CLOSE_ALL finishes this activity, and the request
	 * code then picks the handling.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_CLOSE_ALL) this.finish();

		switch (requestCode)
		{

			case REQUEST_AUTHENTICATE:
			{
				// After a sign-in screen, success runs gotAccount(false) with the saved account,
				// and any other result brings back the picker.
				if (resultCode == RESULT_OK) gotAccount(false);
				else
				{
					this.removeDialog(DIALOG_ACCOUNTS);
					this.showDialog(DIALOG_ACCOUNTS);
				}
				break;
			}

			case CREATE_ACCOUNT:
			{
				if (resultCode == RESULT_OK)
				{
					// After the add-account screen, success reopens the picker; failure shows the
					// accounts screen.
					addAccountResult(data.getExtras());
				} else
				{
					this.showView(VIEW_ACCOUNTS);
				}
				break;
			}

			case REQUEST_DEFAULT:
			{
				if (resultCode == RESULT_OK)
				{
					// The extras are tested in a fixed order and the first true one wins: pull
					// changes, then open Upload, Offline or Settings, then switch to an "account"
					// extra.
					boolean doPullCFeed = data.getBooleanExtra("com.garneren.insync_android.DoPullChangefeed", false);
					if (doPullCFeed) {
						Log.i(TAG, "DO PULL CFEED!!");
						pullChangeFeed();
						break;
					}
					
					boolean spawn_upload_tab = data.getBooleanExtra("com.garneren.insync_android.SPAWN_UPLOAD_TAB", false);
					if (spawn_upload_tab) {
						spawnUploadTab();
						break;
					}

					boolean spawn_offline_tab = data.getBooleanExtra("com.garneren.insync_android.SPAWN_OFFLINE_TAB", false);
					if (spawn_offline_tab) {
						spawnOfflineTab();
						break;
					}
					
					boolean spawn_settings_tab = data.getBooleanExtra("com.garneren.insync_android.SPAWN_SETTINGS_TAB", false);
					if (spawn_settings_tab) {
						spawnSettingsTab();
						break;
					}
					
					// switch account
					Bundle extras = data.getExtras();
					// An Account extra clears the stack, shows the loading row and makes that
					// account current.
					if (extras != null)
					{
						Object ac_obj = extras.get("account");
						if (ac_obj != null && ac_obj instanceof Account)
						{
							directoryHistory.clear();
							InsyncAndroidActivity.this.m_currentDocuments = new DocumentListEntry[1];
							InsyncAndroidActivity.this.m_currentDocuments[0] = DocumentListEntry.SCOURGE_LOADING_FILE;
							this.gotAccount((Account) ac_obj);
							this.showView(VIEW_FILELIST);
						}
					}
				}
				break;
			}

			default: // do nothing
			{
				break;
			}
		}

		return;
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh");
        return true;
    }
    
	/**
	 * Refresh pulls the change feed. Ids not handled give false, so the platform handles them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
			case MENU_REFRESH:
			{
				pullChangeFeed();
				break;
			}

			// user meta test
			case 29:
			{
				DocsClient client = getDocsClient();
				try {
					UserMetadataEntry metadata = client.executeGetUserMetadata();
					Log.i(TAG, "CHANEGSTAMP = " + metadata.largestChangestamp.value);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullAuthTokenException e) {
					e.printStackTrace();
				}
				break;
			}

			default:
			{
				handled = false;
				break;
			}
		}

		return handled;
	}
	
	/**
	 * A 401 reply means the token was rejected: the body is discarded and gotAccount(true)
	 * invalidates the token and authorizes again. Every other exception is only logged.
	 */
	void handleException(Exception e)
	{
		e.printStackTrace();
		if (e instanceof HttpResponseException)
		{
			HttpResponse response = ((HttpResponseException) e).getResponse();
			int statusCode = response.getStatusCode();
			try
			{
				response.ignore();
			} catch (IOException e1)
			{
				e1.printStackTrace();
			}
			if (statusCode == 401)
			{
				gotAccount(true);
				return;
			}
		}
		Log.e(TAG, e.getMessage(), e);
	}
	
	/**
	 * Redraws from the cache at once.
	 */
	public void refreshCurrentDirectory() {
		this.instantRefreshCurrentDirectory();
	}
	
	/**
	 * Reads the shown folder's children from the cache, sorted, and shows them. The key
	 * "folder:root" is used for root.
	 */
	public void instantRefreshCurrentDirectory() {
		DocumentListEntry topdir = null;
		if (!this.directoryHistory.isEmpty()) {
			topdir = this.directoryHistory.peek();
		}

		List<DocumentListEntry> fileslist = new ArrayList<DocumentListEntry>();
		if (topdir == null){
			fileslist = getRootFolderFilesFromCache();
		} else {
			fileslist = getFolderFilesFromCache(topdir.getSelfResourceID());
		}
		m_currentDocuments = new DocumentListEntry[0];
		m_currentDocuments = fileslist.toArray(m_currentDocuments);
		this.showView(VIEW_FILELIST);
	}
	
	/**
	 * Reads the cache on a worker thread, and RefreshAsyncTask redraws only when names or ids
	 * differ from what is shown.
	 */
	public void delayedRefreshCurrentDirectory()
	{
		Log.i(TAG, "Refresh Current Directory");
		RefreshAsyncTask refresh = new RefreshAsyncTask();
		refresh.execute();
	}


	//check if directory is current and it's a request, then issue it
	public void requestRefreshIfInFolder(DocumentListEntry folder) {
		// Redraws only when the finished folder is the one shown: a null folder matches root, and
		// otherwise resourceIds must be equal.
		if (directoryHistory.isEmpty()) {
			if (folder == null)	{
				Log.i(TAG, "DOING REFRESH");
				this.refreshCurrentDirectory();
			}
		}
		else if (folder.resourceId.equals(directoryHistory.peek().resourceId)) {
			Log.i(TAG, "DOING REFRESH");
			this.refreshCurrentDirectory();
		}
	}
	
	
	// return list of files of current folder gotten from cache
	public List<DocumentListEntry> getRootFolderFilesFromCache() {
		return getFolderFilesFromCache("folder:root");
	}
	
	/**
	 * Reads every cached child of a folder for the current account, closes the cursor and sorts
	 * with fileComparator.
	 */
	public List<DocumentListEntry> getFolderFilesFromCache(String resourceId)
	{
		Cursor c = this.documentsDb.getAllDocumentsOfFolderAndAccount(resourceId, this.getCurrentAccount());
		List<DocumentListEntry> ret = new ArrayList<DocumentListEntry>();

		c.moveToFirst();
		while (!c.isAfterLast())
		{
			DocumentListEntry entry = this.documentsDb.createEntryFromCursor(c);
			ret.add(entry);
			c.moveToNext();
		}
		c.close();
		
		Collections.sort(ret, fileComparator);
		return ret;
	}
	
	public void cleanThenPullCurrentDirectory()
	{
		DocumentListEntry topdir = null;
		if (!this.directoryHistory.isEmpty()) {
			topdir = this.directoryHistory.peek();
		}
	
		// Root relies on the change feed. A subfolder has its cached children deleted and its feed
		// pulled again.
		if (topdir == null || topdir.getSelfResourceID().equals("folder:root") ) {
			pullChangeFeed();
		}
		else {
			this.documentsDb.deleteAllDocumentsOfFolderAndAccount(topdir.getSelfResourceID(), this.getCurrentAccount());
			this.getDocumentListFeed(new DocsUrl("https://"+DEFAULT_HOST+"/feeds/default/private/full/" + topdir.resourceId + "/contents?max-results=25"), this.getCurrentAccount());
		}

	}

	/**
	 * Opens a folder that the caller has already pushed on directoryHistory. It shows the cache
	 * when the folder's children were pulled before, and otherwise starts a feed pull. It returns
	 * false only when no account is set or the pull could not start.
	 */
	public boolean goToFolder(String resourceId)
	{
		Log.i(TAG, "Going to folder with resource id: " + resourceId);
		boolean ret = true;
		Account currentAccount = this.getCurrentAccount();
		if (currentAccount == null) {
			ret = false;
		}
		else {
			Cursor c = this.documentsDb.getDocumentByResourceId(resourceId, currentAccount);
			if (c.getCount() == 0) {
				ret = this.getDocumentListFeed(new DocsUrl("https://"+DEFAULT_HOST+"/feeds/default/private/full/" + resourceId + "/contents?max-results=25"), this.getCurrentAccount());
			}
			else {
				c.moveToFirst();
				DocumentListEntry entry = this.documentsDb.createEntryFromCursor(c);
				if (entry.isPulled) {
					Log.i(TAG, "FOLDER IS ALREADY PULLED!: " + entry.getFilename());
					this.instantRefreshCurrentDirectory();
				}
				else {
					ret = this.getDocumentListFeed(new DocsUrl("https://"+DEFAULT_HOST+"/feeds/default/private/full/" + resourceId + "/contents?max-results=25"), this.getCurrentAccount());
				}
			}
		}

		return ret;
	}

	public boolean goToRootFolder() {
		boolean ret = true;
		Account currentAccount = this.getCurrentAccount();
		// Uses the cache once the root pull has finished; otherwise it runs doInitialization. A
		// current account must be set here.
		if (this.accountsDb.accountHasPulledRoot(currentAccount.name)) {
			List<DocumentListEntry> rootFiles = getRootFolderFilesFromCache();
			m_currentDocuments = rootFiles.toArray(new DocumentListEntry[0]);
			this.showView(VIEW_FILELIST);
		}
		else {
			doInitialization(currentAccount);
		}
		Log.i(TAG, "Going to root folder");
		return ret;
	}

	
	/**
	 * Redraws the rows of the existing adapter without replacing the array, for progress and
	 * offline-state changes.
	 */
	public void listRefresh() {
		ListAdapter adapter = this.getListAdapter();
		if (adapter instanceof DocumentListEntryArrayAdapter) {
			DocumentListEntryArrayAdapter arra = (DocumentListEntryArrayAdapter)adapter;
			arra.notifyDataSetChanged();
		}
	}
	
	/**
	 * Pulls into the folder on top of the stack.
	 */
	public boolean getDocumentListFeed(DocsUrl url, Account account) {
		DocumentListEntry topdir = null;
		if (!this.directoryHistory.isEmpty()) {
			topdir = this.directoryHistory.peek();
		}

		return getDocumentListFeed(url, account, topdir);
	}

	public boolean getDocumentListFeed(DocsUrl url, Account account, DocumentListEntry dir) {
		boolean beginTask = true;
		// A folder whose pull is still running is only redrawn, so a second pull of the same
		// folder never starts.
		if (task_downloadFeedPerFolder.containsKey(dir.resourceId)) {
			if (hasAssociatedRunningDownload(dir)) {
				this.refreshCurrentDirectory();
				beginTask = false;
			}
		}

		if (beginTask) {	
			try
			{
				// The task is started, and recorded in both fields, under lock_object, so
				// FolderDLCheckerAsyncTask prunes the map only before or after the new entry is
				// added.
				synchronized (lock_object) {
					GetDocListFeedAsyncTask task = new GetDocListFeedAsyncTask();
					DocsUrlAccountDirTrio[] arr = new DocsUrlAccountDirTrio[1];
					arr[0] = new DocsUrlAccountDirTrio(url, account, dir);
					task.execute(arr);
		
					this.task_downloadFeed = task;
					task_downloadFeedPerFolder.put(dir.resourceId, task);
				}
				
				// The loading row is shown until GetDocListFeedAsyncTask.onPostExecute calls
				// requestRefreshIfInFolder.
				DocumentListEntry[] junk = new DocumentListEntry[1];
				junk[0] = DocumentListEntry.SCOURGE_LOADING_FILE;
				this.m_currentDocuments = junk;
				this.showView(VIEW_FILELIST);

			} catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
		}

		return true;
	}

	/**
	 * DeleteFileAsyncTask deletes the file on the server and then from the cache; its
	 * onPostExecute removes the deleting dialog.
	 */
	public boolean deleteDocument(DocumentListEntry entry) {
		DeleteFileAsyncTask task = new DeleteFileAsyncTask();
		DocumentListEntryAccountPair param = new DocumentListEntryAccountPair(entry, this.getCurrentAccount());
		task.execute(param);
		this.showDialog(DIALOG_DELETING);
		return true;
	}


	/**
	 * Starts the task for the next page. It carries the first page's changestamp, so every page
	 * gets the same stamp and no further metadata request is made. The task is stored in
	 * task_downloadFeed only, not in task_downloadFeedPerFolder.
	 */
	private void doDocsListNextPage(DocsUrl url, Account account, DocumentListEntry topdir, String changestamp)
	{
		GetDocListFeedAsyncTask task = new GetDocListFeedAsyncTask();
		task.setIsNext(true);
		task.changestamp = changestamp;
		DocsUrlAccountDirTrio[] arr = new DocsUrlAccountDirTrio[1];
		arr[0] = new DocsUrlAccountDirTrio(url, account, topdir);
		task.execute(arr);
		this.task_downloadFeed = task;
	}

	/**
	 * Cancels running root and shared pulls and forgets them, so doInitialization can start new
	 * ones for the account just authorized. The per-folder map is also emptied.
	 */
	public void resetAsyncTasks() {
		if (task_getRoot != null) {
			if (task_getRoot.getStatus().equals(Status.RUNNING)) {
				task_getRoot.cancel(true);
			}
		}
		task_getRoot = null;
		
		if (task_getShared != null) {
			if (task_getShared.getStatus().equals(Status.RUNNING)) {
				task_getShared.cancel(true);
			}
		}
		task_getShared = null;
		
		synchronized (lock_object) {
			task_downloadFeedPerFolder.clear();
		}
	}
	
	@Override
	public void onAuthToken(Account account, String authToken)
	{

		// reset async tasks just in case
		this.resetAsyncTasks();
		// The token goes on the client before any task below uses it.
		this.accessProtectedResource.setAccessToken(authToken);
		DocsClient client = this.getDocsClient();
		client.setAuthToken(authToken);

		// The profile icon task calls refreshCurrentIcon on this activity when the icon is ready.
		DownloadUserIconAsyncTask task = new DownloadUserIconAsyncTask();
		StringStringAppDocsClientTrio data = new StringStringAppDocsClientTrio(account.name, null,
				this.getApp(), this.getDocsClient());
		task.receiver = this;
		task.isSelf = true;
		task.execute(data);

		// Refreshes the quota figures in the default preferences.
		UpdateAccountMeta task_getMeta = new UpdateAccountMeta();
		task_getMeta.execute(account);
		
		Log.i(TAG, "ON AUTH TOKEN");
		
		
		// An account that has finished both first pulls is shown from the cache; otherwise the
		// first pulls start.
		if (this.accountsDb.accountIsInitialized(account.name)) {
			this.instantRefreshCurrentDirectory();
		}
		else {
			doInitialization(account);
			this.showView(VIEW_FILELIST);
		}
	}

	/**
	 * Logs a long string in 4000-character pieces. For example, 9000 characters give lines of
	 * 4000, 4000 and 1000.
	 */
	void splitPrint(String s) {
		String temp = s;
		while (temp.length() > 4000) {
			String toprint = temp.substring(0, 4000);
			Log.i(TAG, ">> "+toprint);
			temp = temp.substring(4000);
		}
		Log.i(TAG, ">> "+temp);
	}
	
    /**
     * Sets the entry the action dialog and its follow-up dialogs act on, then rebuilds the dialog.
     */
    public void doTapSetting(DocumentListEntry selected) {
		this.setCurrentDocumentListEntry(selected);
		this.removeDialog(DIALOG_FILE_ACTION_CHOICE);
		this.showDialog(DIALOG_FILE_ACTION_CHOICE);
    }
    
    @Override
    protected void onListItemClick(ListView lv, View v, int position, long id) {
    	// On the accounts view a row's toString is taken as an account name.
    	String myString = lv.getItemAtPosition(position).toString();

    	switch (m_currentView) {
    		case VIEW_ACCOUNTS: {
    			Account myAccount = this.accountManager.getAccountByName(myString);

    			if (myAccount != null) {
    				this.setCurrentAccount(myAccount);
    				this.gotAccount(myAccount);
    			}
    			else {
    				Log.i(TAG, "ACCOUNT " + myAccount + " doesn't exist!");
    			}
    			break;
    		}
    		case VIEW_FILELIST:
    		case VIEW_SEARCHRESULTS: {
    			// The special rows are compared by identity, because each is one shared instance.
    			DocumentListEntry entry = (DocumentListEntry)lv.getItemAtPosition(position);
    			
    			if (entry == DocumentListEntry.SCOURGE_EMPTY_FOLDER) {
    				// nothing to open
    			}
    			else if (entry == DocumentListEntry.SCOURGE_UP_ONE_FOLDER) {
    				// Moving up pops one level and shows root or the new top folder.
    				if (!this.directoryHistory.isEmpty()) {
    					this.directoryHistory.pop();
    				}
    				if (this.directoryHistory.isEmpty()) {
    					goToRootFolder();
    				} else {
   						goToFolder(this.directoryHistory.peek().getSelfResourceID());
    				}
    			}
    			else if (entry == DocumentListEntry.SCOURGE_LOADING_FILE) {
    				// do nothing for now
    			}
    			else {
    				// Opening a folder pushes it first, because goToFolder and later refreshes
    				// read the shown folder from the top of the stack.
    				if (entry.isFolder()) {
    					// else go to that folder
    					this.directoryHistory.push(entry);
    					this.goToFolder(entry.getSelfResourceID());
    				}
    				else {
    					// try open in browser if google docs or spreadsheet
    					String browserLink = entry.getBrowserLink();
    					// The condition reduces to: a browser link exists, the entry is a native
    					// Google doc, and it is not a PDF. Those entries open in the browser;
    					// everything else is downloaded.
    					if (browserLink != null && entry.isNativeGoogleDoc() && (!entry.isNativeGoogleDoc() || !entry.isPdf())) {
    						this.openInBrowser(entry);
    					}
    					else {
    						//download file (currently going to cache)
    						Log.i(TAG, "Content type = " + entry.getContentType());
    						String contentType = entry.getContentType();
    						// Audio, video and every other type all go to a viewing download into
    						// the cache, which opens the file when it completes.
    						if (contentType.startsWith("audio/") || contentType.startsWith("video/")) {
   								if (contentType.startsWith("video/")) {
   								}
   								
   								// then resort to download
   								this.downloadDocument(entry, this.getCurrentAccount(), false);
    						}
    						else {
  								this.downloadDocument(entry, this.getCurrentAccount(), false);
    						}
    					}
    				}
    			}
    			break;
    		}
    	}
    	
    }
    
    /**
     * Opens the entry's browser link with ACTION_VIEW; an entry with no link does nothing.
     */
    public void openInBrowser(DocumentListEntry entry) {
		String browserLink = entry.getBrowserLink();
		if (browserLink != null) {
			 Intent intent = new Intent(Intent.ACTION_VIEW); 
			 intent.setData(Uri.parse(browserLink)); 
			 startActivity(intent); 
		}
    }

	/**
	 * In the file list, back leaves the current folder. At root it finishes upload mode; otherwise
	 * the first press shows a toast and the second finishes with RESULT_CLOSE_ALL. The search view
	 * returns to the file list.
	 */
	@Override
	public void onBackPressed() {	
		Log.d("DEBUG", ""+m_currentView);
		switch (m_currentView) {
			case VIEW_FILELIST: {
				if (!this.directoryHistory.isEmpty()) this.directoryHistory.pop();
				else {
			    	// The break leaves the switch, so upload mode never reaches the folder logic
			    	// below.
			    	if (this.MODE_UPLOAD) {
			    		this.finish();
			    		break;
			    	}
			    	else {
				    	// After the first press the flow goes on to goToRootFolder below, because
				    	// the stack is empty.
				    	if (hasPressedBackOnce) {
							setResult(RESULT_CLOSE_ALL);
							finish();
				    	}
				    	else {
				    		hasPressedBackOnce = true;
							Toast.makeText(getApplicationContext(), "Press back again to exit", Toast.LENGTH_SHORT).show();
				    	}
			    	}
				}

				// Every searchScourge marker on top is popped, so back never lands on one.
				while (!this.directoryHistory.isEmpty()) {
					if (this.directoryHistory.peek() == searchScourge) {
						this.directoryHistory.pop();
						continue;
					}
					break;
				}

				if (this.directoryHistory.isEmpty()) {
					this.goToRootFolder();
					break;
				}
				// Only a move into a subfolder clears the exit flag; landing at root leaves it
				// set.
				hasPressedBackOnce = false;
				this.goToFolder(this.directoryHistory.peek().getSelfResourceID());
				break;
			}
			case VIEW_SEARCHRESULTS: {
				this.refreshCurrentDirectory();
				break;
			}
		}
	}
	
	// get the file path of the downloaded file
	public File getDownloadFile(DocumentListEntry entry, Account account, boolean forOffline) {
		// The file path for an entry. Offline copies go under "Insync/<account name>/" in the
		// external public root; viewing copies go under the same subfolder of
		// getDownloadCacheDirectory. It returns null when resolveDownloadFile rejects the name.
		String currentDirectory = "Insync/" + account.name + "/";
		File directoryOut = Environment.getExternalStoragePublicDirectory("");
		if (!forOffline) directoryOut = getDownloadCacheDirectory();
		File trueDir = new File(directoryOut, currentDirectory);
		File ret;
		try {
			ret = resolveDownloadFile(trueDir, entry.getDownloadFilename());
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			ret = null;
		}
		return ret;
	}

	// resolve a file name inside the given directory, rejecting names that lead outside of it
	private File resolveDownloadFile(File dir, String filename) throws IOException {
		File f = new File(dir, filename);
		// The separator is appended so that a sibling whose name starts with the same letters
		// fails the prefix test. For example, with dir "/s/Insync/a", the name "../ab" resolves to
		// "/s/Insync/ab", which does not start with "/s/Insync/a/", so it is rejected.
		String base = dir.getCanonicalPath() + File.separator;
		if (!f.getCanonicalPath().startsWith(base)) {
			throw new IOException("Invalid file name: " + filename);
		}
		return f;
	}
	
	/**
	 * Keeps a file entry's downloadPath in step with the disk and returns true when it changed. A
	 * file found at the offline location gets that path; a recorded path whose file is gone is
	 * cleared. With doCommit false the caller saves the entry itself. Folders are skipped.
	 */
	public boolean checkOfflineIntegrity(DocumentListEntry entry, Account account, boolean doCommit) {
		boolean ret = false;
		if (!entry.isFolder()) {
		    // make off unavailable if path has been deleted
		    if (entry.downloadPath == null) {
		    	// check if path has been downloaded
		    	if (downloaded(entry, account, true)) {
		    		// downloaded returned true, so getDownloadFile did not return null.
		    		entry.downloadPath = this.getDownloadFile(entry, account, true).getAbsolutePath();
					if (doCommit) {
						this.documentsDb.addOrUpdateDocument(entry, account);
					}
		    		ret = true;
		    	}
		    }
		    else {
		    	// The path recorded in the entry is checked as it stands, not rebuilt from the
		    	// name.
		    	File f = new File(entry.downloadPath);
				if (!f.exists()) {
					entry.downloadPath = null;
					if (doCommit) {
						this.documentsDb.addOrUpdateDocument(entry, account);
					}
		    		ret = true;
				}
		    }
		}
	    return ret;
	}
	
	/**
	 * Finds the largest changestamp known for the shown folder and asks for changes after it. It
	 * starts at 1 and takes the top folder's stamp and every real entry shown. For example,
	 * entries stamped 120 and 135 request changes from 136.
	 */
	public void pullChangeFeed() {
		DocumentListEntry parentFolder = null;
		long maxchangestamp = 1;
		if (!this.directoryHistory.isEmpty()) {
			parentFolder = this.directoryHistory.peek();
			// Changestamps are held as strings and parsed to long here.
			maxchangestamp = new Long(parentFolder.getChangestamp());
		}
		if (m_currentDocuments != null) {
			for (DocumentListEntry entry : m_currentDocuments) {
				// The special rows carry no usable stamp and are skipped.
				if (!DocumentListEntry.isScourge(entry)) {
					long curstamp = new Long(entry.getChangestamp());
					if (curstamp > maxchangestamp) {
						maxchangestamp = curstamp;
					}
				}
			}
		}
		
		// A stamp still at 1 means nothing was known. Root then reads the change feed from 2, and
		// a subfolder pulls its full contents again.
		if (maxchangestamp == 1) {
			Log.i(TAG, "CHANGESTAMP = 1! Pulling full feed of folder!");
			Account curAccount = this.getCurrentAccount();
			if (parentFolder == null) {
				GetDocListChangeFeed cftask = new GetDocListChangeFeed();
				cftask.execute(Long.toString(1 + maxchangestamp));
				this.task_downloadChangeFeed = cftask;
			}
			else {
				this.getDocumentListFeed(new DocsUrl("https://"+DEFAULT_HOST+"/feeds/default/private/full/" + parentFolder.resourceId + "/contents?max-results=25"), curAccount);
			}
		}
		else {
			Log.i(TAG, "CHANGEFEED PULL " + (1 + maxchangestamp));
			GetDocListChangeFeed cftask = new GetDocListChangeFeed();
			cftask.execute(Long.toString(1 + maxchangestamp));
			this.task_downloadChangeFeed = cftask;
		}
	}
	
	/**
	 * Applies server changes to the cache, then redraws. A cached entry is replaced only when the
	 * change has a higher changestamp. A deletion removes it; otherwise the change entry is stored
	 * with the old download path carried over and the new changestamp. A change for an entry not
	 * cached adds it, unless it is a deletion.
	 */
	public void syncCurrentDocuments(List<DocumentListChangeEntry> change_entries, Account account) {
		for (DocumentListChangeEntry centry : change_entries) {
			Cursor c = this.documentsDb.getDocumentByResourceId(centry.resourceId, account);
			if (c.getCount() > 0) {
				c.moveToFirst();
				DocumentListEntry entry = this.documentsDb.createEntryFromCursor(c);
				// Both stamps are strings parsed to long, so "99" is older than "100".
				if (new Long(entry.changeStamp) < new Long(centry.dlce_changestamp.value)) {
					Log.d("RDEBUG", "Change stamp smaller!");
					
					if (centry.isDeleted()) {
						this.documentsDb.deleteDocumentByResourceId(entry.resourceId, account);
					}
					else {
						DocumentListEntry newentry = centry;
						// copy important values
						newentry.downloadPath = entry.downloadPath;
						newentry.changeStamp = centry.dlce_changestamp.value;
						
						// The offline copy is out of date when the md5 values differ or exactly
						// one of them is null; both null counts as unchanged.
						boolean localIsChanged = false;
						// check md5
						if (newentry.md5 == null) {
							if (entry.md5 != null) localIsChanged = true;
						}
						else {
							if (entry.md5 == null) {
								localIsChanged = true;
							}
							else {
								if (entry.md5.equals(newentry.md5) == false) localIsChanged = true;
							}
						}
						
						// check filename
						if (newentry.getFilename().equals(entry.getFilename()) == false) {
							// A new name means the offline file is at an old path, so the path is
							// cleared and checkOfflineIntegrity or a new download sets it again.
							localIsChanged = true;
							
							// clear download path if file name is changed
							newentry.downloadPath = null;
						}
						
						// go through safety check
						if (newentry.isFolder())  newentry.isPulled = true;
						// Folders arriving through the change feed are marked pulled. An outdated
						// local copy gets offlineUpdated false, so DownloadFolderAsyncTask fetches
						// it again.
						if (localIsChanged)       newentry.offlineUpdated = false;
						
						this.documentsDb.addOrUpdateDocument(newentry, account);
					}
				}
			}
			else {
				// An entry not in the cache is added with the change's stamp; deletions of unknown
				// entries are ignored.
				if (!centry.isDeleted()) {
					DocumentListEntry entry = centry;
					entry.changeStamp = centry.dlce_changestamp.value;
					this.documentsDb.addDocument(entry, account);
				}
			}
		}
		
		// refresh the display
		this.refreshCurrentDirectory();
	}
	
	/**
	 * Remove then show, so the dialog is built new with an empty name field.
	 */
	public void createNewFolder() {
		this.removeDialog(DIALOG_CREATE_FOLDER);
		this.showDialog(DIALOG_CREATE_FOLDER);
	}
	
	public void createNewFolderWithNameAt(String foldername, DocumentListEntry topdir) {
		// test for foldername with empty text -->ensure string is nonempty
		String trimmed = foldername.trim();
		// The name is trimmed only to reject blank input; the untrimmed name is sent.
		if(trimmed.length() == 0) this.showDialog(DIALOG_NEWFOLDER_EMPTY_ALERT);
		else {
			this.showDialog(DIALOG_CREATING_FOLDER);
			CreateNewFolderAsyncTask task = new CreateNewFolderAsyncTask();
			DocumentListEntryAccountStringTrio trio = new DocumentListEntryAccountStringTrio(topdir, this.getCurrentAccount(), foldername);
			task.execute(trio);
		}
	}
	
	/**
	 * Same blank check as for new folders. RenameDocumentAsyncTask may add the old extension.
	 */
	public void renameDocument(DocumentListEntry entry, String newname) {

		// test for name with empty text -->ensure string is nonempty
		String trimmed = newname.trim();
		if(trimmed.length() == 0) this.showDialog(DIALOG_RENAMING_EMPTY_ALERT);
		else {
			DocumentListEntryAccountStringTrio data = new DocumentListEntryAccountStringTrio(entry, this.getCurrentAccount(), newname);
			this.showDialog(DIALOG_RENAMING);
			RenameDocumentAsyncTask task = new RenameDocumentAsyncTask();
			task.execute(data);
		}
	}

	// get the download directory of the files
	public static File getDownloadCacheDirectory() {
		// Viewing copies live here; onDestroy deletes the whole tree.
		return new File(Environment.getExternalStoragePublicDirectory(""), "Insync/filecache");
	}
	
	/**
	 * Viewing a file already in the cache opens it at once. Otherwise a folder starts a folder
	 * walk, a file to view starts a download behind a progress dialog, and a file to keep offline
	 * joins the background queue.
	 */
	public void downloadDocument(DocumentListEntry entry, Account account, boolean forOffline) {
		// The direct open applies only to viewing (forOffline false); a request to keep a file
		// offline always downloads it again.
		if (downloaded(entry, account, forOffline) && !forOffline) {
			File file = getDownloadFile(entry, account, forOffline);
			openAmazingIntent(file);
			this.listRefresh();
		}
		else {
			
			// Folders always go through DownloadFolderAsyncTask, which queues their files for
			// offline storage, whatever forOffline says.
			if (entry.isFolder()) {
				Log.i(TAG, "Try to download folder: " + entry.getFilename());
				
				this.removeDialog(DIALOG_DOWNLOADING_QUEUE);
				this.showDialog(DIALOG_DOWNLOADING_QUEUE);
				
				DownloadFolderAsyncTask task = new DownloadFolderAsyncTask();
				DocumentListEntryAccountPair param = new DocumentListEntryAccountPair(entry, account);
				this.task_downloadQueue = task;
				this.task_downloadQueue.execute(param);
			}
			else {
				// isOfflineStorage false sends the file to the cache directory, and
				// DownloadFileAsyncTask opens it when done.
				if (!forOffline) {
					DownloadFileAsyncTask task = new DownloadFileAsyncTask();
					task.isOfflineStorage = forOffline;
					DocumentListEntryAccountPair param = new DocumentListEntryAccountPair(entry, account);
					task.execute(param);
					this.task_download = task;
					this.showDialog(DIALOG_DOWNLOADING);
				}
				else {
					// Offline files use the queue, which runs one download at a time and shows
					// progress in the rows.
					enqueueDownload(this.getCurrentAccount(), entry, true);
				}
			}
			
		}
	}

	/**
	 * Synchronized on the activity because DownloadFolderAsyncTask calls it from a worker thread
	 * while the UI thread reads and changes the same maps.
	 */
	public synchronized void enqueueDownload(Account account, DocumentListEntry entry, boolean checkDL) {
		// A resourceId already queued or running is ignored, so repeated taps never download one
		// file twice at once.
		if (!currentDownloadTasks.containsKey(entry.resourceId)) {
			AsyncDownloadFileAsyncTask task = new AsyncDownloadFileAsyncTask();
			task.ac = account;
			task.dle = entry;
			currentDownloadTasks.put(entry.resourceId, task);
			this.downloadQueue.add(task);
	
			// checkDL false lets a caller add many files and start the queue once;
			// DownloadFolderAsyncTask does this in onPostExecute.
			if (checkDL) checkDownloadQueue();
		}
	}

	/**
	 * True when the expected file exists at the offline or cache location.
	 */
	public boolean downloaded(DocumentListEntry entry, Account account, boolean forOffline) {
		File file = getDownloadFile(entry, account, forOffline);
		boolean ret = false;
		if (file != null && file.exists()) {
			ret = true;
			Log.d("DEBUG", "file exists");
		}
		return ret;
	}
	
	public void showAccessControlList(DocumentListEntry entry) {
		if (isOnline()) {
			Intent i = new Intent(this, InsyncContributorActivity.class);
			// InsyncContributorActivity gets the entry from the app's current entry, so it is set
			// before the screen starts.
			this.setCurrentDocumentListEntry(entry);
			this.startActivityForResult(i, REQUEST_DEFAULT);
		}
		else {
			this.showDialog(DIALOG_PLS_CONNECT);
		}
	}
	
	/**
	 * Joins the stacked folder names, each followed by a slash. For example, [Work, Notes] gives
	 * "Work/Notes/", and root gives "".
	 */
	public String getCurrentFolderPath() {
		String ret = "";
		for (DocumentListEntry entry : this.directoryHistory) {
			ret += entry.getFilename() + "/";
		}
		return ret;
	}
	
	public void openAmazingIntent(File file) {
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);

		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// The extension is the text after the last dot. "a.pdf" gives "pdf"; a name with no dot
		// gives the whole name, which usually maps to no MIME type.
		String ext = file.getName().substring(file.getName().lastIndexOf(".")+1);
		String type = mime.getMimeTypeFromExtension(ext);
		intent.setDataAndType(Uri.fromFile(file), type);

		// Verify it resolves
		if (amazingIntentExists(intent)) startActivityForResult(intent, REQUEST_DEFAULT);
		else {
			showDialog(DIALOG_CANNOT_OPEN_FILE);
		}
	}
	
	/**
	 * True when at least one activity can handle the intent. openAmazingIntent shows an error
	 * dialog otherwise instead of starting an intent nothing can handle.
	 */
	public boolean amazingIntentExists(Intent intent) {
		PackageManager mgr = getPackageManager();
		
		List<ResolveInfo> list = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		
		return list.size() > 0 ? true : false;
	}
	
	
	@Override
	protected void onResume() {
		// Reopens the session that onPause closed.
		localyticsSession.open();
		
		super.onResume();
		
		// The auto_refresh setting may have changed in Settings. A running poll is left alone, as
		// restarting it would put its next run off.
		if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("auto_refresh", false)) stopBackgroundPolling();
		else if (background_polling == null) beginBackgroundPolling();
	}
	
	@Override
    protected void onPause() {
		Log.e("DEBUG", "onPause");
		try{
			// The accounts database is closed on every pause. onCreate and gotAccount reopen it
			// when isDbOpen is false.
			accountsDb.close(); 
		}catch(Exception e){};
		
		localyticsSession.close();
		this.localyticsSession.upload();
		super.onPause();

		// Saves into this activity's own preferences, which onCreate reads: the account name, the
		// stack size, and each stacked folder's id as "stack<i>", bottom first.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		Account curAccount = this.getCurrentAccount();
		if (curAccount != null) {
			editor.putString("accountName", getCurrentAccount().name);
			Log.e("DEBUG", "accountName = "+getCurrentAccount().name);
			// The size is saved only with an account; onCreate reads at most that many "stack"
			// keys, so keys left over from a deeper stack are not read.
			editor.putInt("stackSize", directoryHistory.size());
		}
		
		int i = 0;
		Log.e("DEBUG", "saving stack: size = "+directoryHistory.size());
		for (DocumentListEntry entry : directoryHistory) {
			Log.e("DEBUG", "saving entry "+i+": "+entry.getFilename());
			editor.putString("stack"+(i++), entry.getSelfResourceID());
		}
		
        editor.commit();
    }
	
    /**
     * Children are deleted before their directory, because File.delete removes only empty
     * directories.
     */
    void DeleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                DeleteRecursive(child);

        // delete contents of directory then itself then move on
        fileOrDirectory.delete();
    }
 
	@Override
    protected void onDestroy() {
		try {
			// attempt to clear cache
			File directoryOut = getDownloadCacheDirectory();
			// Deletes the whole viewing cache on destroy, so viewed files never outlive the
			// activity; offline copies are kept. Errors are ignored so the rest of the teardown
			// still runs.
			DeleteRecursive(directoryOut);
			
			// attempt to clear temporary camera files (pre-upload)
			File cameracache = new File(Environment.getExternalStorageDirectory(), "Insync/tempcache");
			// Also deletes the temporary upload folder "Insync/tempcache" on external storage.
			if (cameracache.exists()) {
				DeleteRecursive(cameracache);
			}

		}catch (Exception e){
		}

    	// The poll chain stops and the folder checker is cancelled; its sleep is interrupted and
    	// its loop sees isCancelled.
    	accountsDb.close();
		stopBackgroundPolling();
		task_constant.cancel(true);
		
		super.onDestroy();
	}
	
	/**
	 * True only when an active network exists and is connected. Sharing uses it before opening the
	 * contributor screen.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    return (netInfo != null && netInfo.isConnected());
	}
	
	/**
	 * Any earlier chain is stopped first, so background_polling holds the only live poll task.
	 */
	public void beginBackgroundPolling() {
		stopBackgroundPolling();
		this.background_polling = new UpdateChangefeedAsyncTask();
		this.background_polling.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Cancelling interrupts the task's sleep. A cancelled AsyncTask does not run onPostExecute, so
	 * it never starts the next task.
	 */
	public void stopBackgroundPolling() {
		if (background_polling != null) {
			background_polling.cancel(true);
		}
		background_polling = null;
	}
	

	/**
	 * Fetches the account's quota and stores it as "storageUse" and "storageMax" in the default
	 * preferences.
	 */
	private class UpdateAccountMeta extends AsyncTask<Account, Void, Void>
	{
		@Override
		protected Void doInBackground(Account... args) {

			Account myAccount = args[0];
			DocsClient client = getDocsClient();
			try {
				UserMetadataEntry metadata = client.executeGetUserMetadata();

				// The account may have been switched while the request ran, so the figures are
				// stored only when the requested account is still current.
				Account curAccount = getCurrentAccount();
				if (curAccount != null) {
					if (curAccount.name.equals(myAccount.name)) {
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InsyncAndroidActivity.this);
						SharedPreferences.Editor editor = prefs.edit();
						
						long quota = metadata.getQuotaBytes();
						long quotaTotal = metadata.getQuotaBytesTotal();
						editor.putLong("storageUse", quota);
						editor.putLong("storageMax", quotaTotal);
						editor.commit();
						Log.i(TAG, "CURRENT QUOTA = " + quota);
					}
				}
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (NullAuthTokenException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	
	// ASYNC TASKS
	private class DocsUrlAccountDirTrio
	{
		/**
		 * Carries the arguments of the feed tasks through AsyncTask's single parameter type: first
		 * the feed URL, second the account, third the folder, or null for root.
		 */
		public DocsUrl             first;
		public Account             second;
		public DocumentListEntry   third;
		public DocsUrlAccountDirTrio(DocsUrl first, Account second, DocumentListEntry third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}
	}
	
	
	/**
	 * A folder walk, deletion or viewing download receives its entry and account through this
	 * pair.
	 */
	private class DocumentListEntryAccountPair extends Pair<DocumentListEntry, Account> {

		public DocumentListEntryAccountPair(DocumentListEntry first, Account second) {
			super(first, second);
		}

	}
	
	/**
	 * Entry, account and new name for rename, or parent folder, account and folder name for folder
	 * creation.
	 */
	private class DocumentListEntryAccountStringTrio {
		public DocumentListEntry first;
		public Account second;
		public String third;
		
		public DocumentListEntryAccountStringTrio(DocumentListEntry first, Account second, String third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}
	}
	
	/**
	 * The file to upload, its account and the destination folder, where null means root.
	 */
	private class FileAccountDocumentListEntryTrio {
		public File first;
		public Account second;
		public DocumentListEntry third;

		public FileAccountDocumentListEntryTrio(File first, Account second, DocumentListEntry third) {
			this.first = first;
			this.second = second;
			this.third = third;
		}
	}

	/**
	 * Pulls one page of a folder's feed into the cache. The first page reads the largest
	 * changestamp from the user metadata and stamps every entry with it, so pullChangeFeed later
	 * asks only for newer changes. onPostExecute either chains the next page or marks the folder
	 * pulled, then redraws if the folder is shown.
	 */
	private class GetDocListFeedAsyncTask extends AsyncTask<DocsUrlAccountDirTrio, Void, List<DocumentListEntry>>
	{
		private String nextLink;
		private Account account;
		private DocumentListEntry topdir;
		private boolean isNext;
		public String changestamp;
		/**
		 * See hasAssociatedRunningDownload: set false when work starts and true at the start of
		 * onPostExecute.
		 */
		public boolean doneDoInBG;
		
		public void setIsNext(boolean next) {
			this.isNext = next;
		}

		@Override
		protected List<DocumentListEntry> doInBackground(DocsUrlAccountDirTrio... params)
		{
			this.topdir = params[0].third;
			this.doneDoInBG = false;
			
			this.account = params[0].second;

			try
			{
				DocsClient client = getDocsClient();
                // Later pages receive the stamp from doDocsListNextPage, so only the first page
                // makes this metadata request. The quota figure is also refreshed.
                if (this.changestamp == null) {
                	UserMetadataEntry metadata = client.executeGetUserMetadata();
    				this.changestamp = metadata.getLargestChangestamp();
    				Log.i(TAG, "CURRENT CHANGESTAMP = " + changestamp);
    				
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InsyncAndroidActivity.this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("storageUse", metadata.getQuotaBytes());
                    editor.commit();
                }
                
				DocumentListFeed feed = client.executeGetDocumentListFeed(params[0].first);
				String nextLink = feed.getNextPageLink();
				List<DocumentListEntry> entries = feed.getEntries();
				// isNext is set here and by doDocsListNextPage; the next page itself is chosen
				// from nextLink in onPostExecute.
				if (nextLink != null) this.setIsNext(true);
				
				// checkOfflineIntegrity runs without commit because the entry is saved on the next
				// line, with its checked downloadPath.
				for (DocumentListEntry entry : entries) {
					entry.changeStamp = changestamp;
					// safety
					checkOfflineIntegrity(entry, account, false);
					documentsDb.addOrUpdateDocument(entry, account);
				}
				
				this.nextLink = nextLink;
				return entries;
			} catch (HttpResponseException e)
			{
				// An HTTP error starts authorization again with the flag set to true, and the task
				// ends with null.
				OAuth2Manager.authorize(accountManager, params[0].second, true, InsyncAndroidActivity.this, authHandler, SCOPE, REQUEST_AUTHENTICATE, TAG);
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (NullAuthTokenException e)
			{
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(List<DocumentListEntry> entries) {
			this.doneDoInBG = true;
			
			// A null result (any failure) only removes the feed dialog; the folder stays unpulled,
			// so FolderDLCheckerAsyncTask can try it again.
			if (entries == null) {
				removeDialog(DIALOG_DOWNLOADING_FEED);
			}
			else
			{
				Log.i(TAG, "DONE DL FEED! entries size = " + entries.size());
				// Pages chain one after another from the UI thread, and each page writes to the
				// cache before the next one starts.
				if (this.nextLink != null) {
					// run next page the usual way
                    doDocsListNextPage(new DocsUrl(this.nextLink), account, topdir, this.changestamp);
				}
				else {
					// Only after the last page is the folder marked pulled, so goToFolder then
					// reads it from the cache instead of fetching.
					this.topdir.isPulled = true;
					documentsDb.addOrUpdateDocument(this.topdir, this.account);
					
					removeDialog(DIALOG_DOWNLOADING_FEED);
				}

				// Each page redraws if its folder is on screen, so rows appear page by page.
				requestRefreshIfInFolder(topdir);
			}
		}
	}
	
	/**
	 * Removes offline copies from an entry down through its cached subfolders. The walk is
	 * breadth-first with a work list. Each entry with a downloadPath loses it and gets
	 * offlineUpdated false; only files are deleted from disk, because a folder's path is the
	 * "[notnull]" marker.
	 */
	private class DeleteFromOfflineAsyncTask extends AsyncTask<DocumentListEntry, Void, Void> {

		@Override
		protected Void doInBackground(DocumentListEntry... args) {
			DocumentListEntry entry = args[0];
			Account account = getCurrentAccount();
			
			if (account != null) {
				
				ArrayList<DocumentListEntry> toprocess = new ArrayList<DocumentListEntry>();
				toprocess.add(entry);
				while (toprocess.size() > 0) {
					DocumentListEntry cur = toprocess.remove(0);
					// An entry without a downloadPath is skipped for clearing, but a pulled folder
					// is still walked.
					if (cur.downloadPath != null) {
						String downloadPath = cur.downloadPath;
						if (!cur.isFolder()) {
							File f = new File(cur.downloadPath);
							if (f.exists())
								f.delete();
						}
						cur.downloadPath = null;
						cur.offlineUpdated = false;
						documentsDb.addOrUpdateDocument(cur, account);
					}
					
					// Only pulled folders are entered, since only their children are in the cache.
					if (cur.isFolder() && cur.isFolderPulled()) {
						List<DocumentListEntry> subfiles = getFolderFilesFromCache(cur.resourceId);
						for (DocumentListEntry sub_entry : subfiles) {
							toprocess.add(sub_entry);
						}
					}
				}
				
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
		    // Removes the non-cancelable dialog shown by deleteFromOffline and redraws.
		    removeDialog(DIALOG_DELETING_FROM_OFFLINE);
		    refreshCurrentDirectory();
			super.onPostExecute(result);
		}
	}
	
	/**
	 * One offline download in the queue. enqueueDownload sets dle and ac before checkDownloadQueue
	 * calls execute with no arguments, so the params are not read. The adapter reads percentage
	 * through getDownloadPercentage; cancelDownloadTask sets immediate_cancel.
	 */
	private class AsyncDownloadFileAsyncTask extends AsyncTask<DocumentListEntryAccountPair, Void, Boolean>
	{
		private DocumentListEntry     dle;
		private Account               ac;
		private long                  filesize;
		private File                  file;
		public  boolean               immediate_cancel = false;
		public  double                percentage;
		public  boolean               isOfflineStorage = true;
		public  boolean               isDownloadDone = false;

		@Override
		protected Boolean doInBackground(DocumentListEntryAccountPair... params)
		{
			DocumentListEntry entry = this.dle;
			Account account = this.ac;
			this.percentage = 0;

			Log.i(TAG, "ATTEMPTING TO DOWNLOAD FROM " + entry.getDownloadLink());
			InputStream stream = null;
			OutputStream os = null;
			try
			{
				String filename = entry.getDownloadFilename();
				DocsClient client = getDocsClient();
				
				HttpResponse response = client.getDocumentMediaResponse(entry);
				Object clen = response.getHeaders().get("Content-Length");
				// A missing Content-Length leaves the size at 1, so the percentage division below
				// never divides by zero.
				Long size = new Long(1);
				if (clen != null) {
					size = new Long(clen.toString());
				}
				this.filesize = size;
				
				if (downloadProgressDialog != null) {
					// Progress is counted in KiB: a shift by 10 divides by 1024, so 5,242,880
					// bytes gives a maximum of 5120.
					downloadProgressDialog.setMax((int) (filesize >> 10));
				}

				String currentDirectory = "Insync/" + account.name + "/";
				stream = response.getContent();

				File directoryOut = Environment.getExternalStoragePublicDirectory("");
				if (!this.isOfflineStorage) directoryOut = getDownloadCacheDirectory();
				File trueDir = new File(directoryOut, currentDirectory);
				// The name is checked before any directory is created, so a rejected name creates
				// nothing on disk.
				this.file = resolveDownloadFile(trueDir, filename);
				directoryOut.mkdirs();
				trueDir.mkdirs();

				os = new FileOutputStream(this.file);
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				long currentRead = 0;
				// Copies in 1 KiB reads and checks for cancellation before each write. A cancelled
				// download closes both streams, deletes the partial file and returns false.
				while ((bytesRead = stream.read(buffer)) != -1)
				{
					// list stuff here: cancellation
					if (this.isCancelled() || this.immediate_cancel)
					{
						stream.close();
						os.close();
						this.file.delete();
						return false;
					}

					os.write(buffer, 0, bytesRead);
					currentRead += bytesRead;
					// For example, 262,144 of 1,048,576 bytes gives 25.0. publishProgress moves
					// the update to the UI thread.
					this.percentage = currentRead * 100.0 / this.filesize;
					this.publishProgress();
				}
				
				stream.close();
				os.close();
				return true;
			} catch (IOException e)
			{
				Log.e(TAG, e.getMessage(), e);
				InsyncUtils.closeQuietly(stream, os);
			} catch (NullAuthTokenException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			return false;
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			// Only rows of the current account show progress. The bar is found by resourceId
			// through the adapter's attachProgressBar.
			if (this.ac == getCurrentAccount()) {
				ProgressBar bar = getAttachedProgressBar(this.dle.resourceId);
				
				if (bar != null) {
					bar.setProgress((int) this.percentage);
				}
			}
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Set before checkDownloadQueue below, because the task still reports RUNNING during
			// onPostExecute; the flag lets the queue drop this head and start the next.
			this.isDownloadDone = true;
			if (result)
			{
				if (this.file != null)
				{
					// The offline path is saved and offlineUpdated set, so the row shows the file
					// as offline and folder walks skip it.
					if (this.isOfflineStorage) {
						this.dle.downloadPath = this.file.getAbsolutePath();
						this.dle.offlineUpdated = true;

						documentsDb.setDownloadPath(this.dle, ac, file.getAbsolutePath());
						documentsDb.addOrUpdateDocument(this.dle, ac);
						Log.d("DEBUG", "saved file at " + file.getAbsolutePath());
						listRefresh();
					}
					// The list is rebuilt so rows pick up the new offline state.
					showView(VIEW_FILELIST);
				}
			}
			else
			{
				// A failed or partial file is deleted and the failure dialog shown; the queue
				// still moves on below.
				if (this.file != null) this.file.delete();
				showDialog(DIALOG_DOWNLOAD_FAILED);
			}
			
			checkDownloadQueue();
		}
	}
	
	/**
	 * Downloads one file for viewing behind the modal progress dialog, then opens it.
	 * downloadDocument sets isOfflineStorage false, so the file goes to the cache. If the flag is
	 * left true, the file is saved offline and its path recorded.
	 */
	private class DownloadFileAsyncTask extends AsyncTask<DocumentListEntryAccountPair, Void, Boolean>
	{
		private DocumentListEntry     dle;
		private Account               ac;
		private long                  filesize;
		private File                  file;
		public  boolean               isOfflineStorage = true;

		@Override
		protected Boolean doInBackground(DocumentListEntryAccountPair... params)
		{
			DocumentListEntry entry = params[0].first;
			Account account = params[0].second;
			this.dle = entry;
			this.ac = account;

			Log.i(TAG, "ATTEMPTING TO DOWNLOAD FROM " + entry.getDownloadLink());
			InputStream stream = null;
			OutputStream os = null;
			try
			{
				String filename = entry.getDownloadFilename();
				DocsClient client = getDocsClient();
				
				HttpResponse response = client.getDocumentMediaResponse(entry);
				Object clen = response.getHeaders().get("Content-Length");
				Long size = new Long(1);
				if (clen != null) {
					size = new Long(clen.toString());
				}
				this.filesize = size;
				if (downloadProgressDialog != null) {
					downloadProgressDialog.setMax((int) (filesize >> 10));
				}

				String currentDirectory = "Insync/" + account.name + "/";
				stream = response.getContent();

				File directoryOut = Environment.getExternalStoragePublicDirectory("");
				// Offline copies go to the external public root, viewing copies to the cache
				// directory; both get the "Insync/<account name>/" subfolder.
				if (!this.isOfflineStorage) directoryOut = getDownloadCacheDirectory();
				
				File trueDir = new File(directoryOut, currentDirectory);
				this.file = resolveDownloadFile(trueDir, filename);
				directoryOut.mkdirs();
				trueDir.mkdirs();

				os = new FileOutputStream(this.file);
				byte[] buffer = new byte[1024];
				int bytesRead = 0;
				long currentread = 0;
				while ((bytesRead = stream.read(buffer)) != -1)
				{
					// list stuff here: cancellation
					if (this.isCancelled())
					{
						stream.close();
						os.close();
						this.file.delete();
						return false;
					}

					os.write(buffer, 0, bytesRead);
					currentread += bytesRead;
					// Progress in KiB, matching the maximum set above.
					if (downloadProgressDialog != null && filesize != 0) downloadProgressDialog.setProgress((int) (currentread >> 10));
				}
				
				stream.close();
				os.close();
				 
				// download success, but you need to commit using the main thread
				return true;
			} catch (IOException e)
			{
				Log.e(TAG, e.getMessage(), e);
				InsyncUtils.closeQuietly(stream, os);
			} catch (NullAuthTokenException e)
			{
				Log.e(TAG, e.getMessage(), e);
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The dialog is removed first, for success and failure alike.
			removeDialog(DIALOG_DOWNLOADING);
			if (result)
			{
				if (this.file != null)
				{
					if (this.isOfflineStorage) {
						this.dle.downloadPath = this.file.getAbsolutePath();
						this.dle.offlineUpdated = true;

						documentsDb.setDownloadPath(this.dle, ac, file.getAbsolutePath());
						documentsDb.addOrUpdateDocument(this.dle, ac);
						Log.d("DEBUG", "saved file at " + file.getAbsolutePath());
						listRefresh();
					}
					// The file opens in an external app whose result comes back under
					// REQUEST_DEFAULT.
					openAmazingIntent(this.file);
				}
			}
			else
			{
				if (this.file != null) this.file.delete();
				showDialog(DIALOG_DOWNLOAD_FAILED);
			}
			
			// Cleared so checkTaskConflicts no longer sees a download.
			task_download = null;
		}
	}
	
	/**
	 * Pulls the root folder's feed for the first sign-in. Every page gets the changestamp read on
	 * the first page. Each page starts the next one from onPostExecute and stores it in
	 * task_getRoot, so hasAssociatedRunningDownload(null) tracks the latest page. The last page
	 * sets the account's pulled-root flag.
	 */
	private class GetRootDocsListFeed extends AsyncTask<DocsUrlAccountDirTrio, Void, List<DocumentListEntry>>
	{
		private String nextLink;
		private Account account;
		public  String changestamp;

		@Override
		protected List<DocumentListEntry> doInBackground(DocsUrlAccountDirTrio... params)
		{
			Log.i("RDEBUG", "> ![RDEBUG] - (root) " + params[0].first.toString());
			this.account = params[0].second;

			try
			{
				DocsClient client = getDocsClient();
                // Later pages get the stamp from the previous task, so the metadata request is
                // made once per root pull.
                if (changestamp == null) {
                	UserMetadataEntry metadata = client.executeGetUserMetadata();
    				changestamp = metadata.getLargestChangestamp();
    				Log.i(TAG, "CURRENT CHANGESTAMP = " + changestamp);
                }
                
				DocumentListFeed feed = client.executeGetDocumentListFeed(params[0].first);
				String nextLink = feed.getNextPageLink();
				List<DocumentListEntry> entries = feed.getEntries();

				// Checked after the network call and before any write, so a pull cancelled by
				// resetAsyncTasks adds nothing to the cache.
				if (this.isCancelled()) return null;
				
				for (DocumentListEntry entry : entries) {
					entry.changeStamp = changestamp;
					documentsDb.addOrUpdateDocument(entry, this.account);
				}

				this.nextLink = nextLink;
				return entries;
			} catch (HttpResponseException e)
			{
				OAuth2Manager.authorize(accountManager, params[0].second, true,
				    InsyncAndroidActivity.this, authHandler, SCOPE, REQUEST_AUTHENTICATE, TAG);
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (NullAuthTokenException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<DocumentListEntry> entries)
		{
			// A failure leaves the pulled-root flag unset, so the next doInitialization starts the
			// root pull again.
			if (entries == null) removeDialog(DIALOG_DOWNLOADING_FEED);
			else
			{
				if (this.nextLink != null)
				{
					GetRootDocsListFeed newTask = new GetRootDocsListFeed();
					DocsUrlAccountDirTrio param = new DocsUrlAccountDirTrio(new DocsUrl(this.nextLink), this.account, null);
					newTask.changestamp = this.changestamp;
					newTask.execute(param);
					
					// The newest page replaces the field, and resetAsyncTasks cancels that page.
					task_getRoot = newTask;
				}
				else
				{
					// Marks root as pulled; checkIfInitialized also marks the account initialized
					// once the shared pull is done too.
					accountsDb.accountSetPulledRoot(this.account.name, true);
					Log.i("RDEBUG", ">:>:>:>:.  Account has pulled root!");
					checkIfInitialized(this.account);
				}

				// Redraws at root after each page.
				if (directoryHistory.isEmpty()) {
					// we'll do a non-delayed refresh here
					refreshCurrentDirectory();
				}
			}
		}
	}
	
	/**
	 * The same page chain as GetRootDocsListFeed, for the shared feed started in doInitialization.
	 * The last page sets the pulled-shared flag.
	 */
	private class GetSharedFoldersAndFiles extends AsyncTask<DocsUrlAccountDirTrio, Void, List<DocumentListEntry>>
	{
		private String nextLink;
		private Account account;
		public  String changestamp;

		@Override
		protected List<DocumentListEntry> doInBackground(DocsUrlAccountDirTrio... params)
		{
			Log.i("RDEBUG", "> ![RDEBUG] - (shared) " + params[0].first.toString());
			this.account = params[0].second;

			try
			{
				DocsClient client = getDocsClient();
                if (changestamp == null) {
                	UserMetadataEntry metadata = client.executeGetUserMetadata();
    				changestamp = metadata.getLargestChangestamp();
    				Log.i(TAG, "CURRENT CHANGESTAMP = " + changestamp);
                }
                
				DocumentListFeed feed = client.executeGetDocumentListFeed(params[0].first);
				String nextLink = feed.getNextPageLink();
				List<DocumentListEntry> entries = feed.getEntries();

				// Checked after the fetch, before any cache write, as in GetRootDocsListFeed.
				if (this.isCancelled()) return null;
				
				for (DocumentListEntry entry : entries) {
					entry.changeStamp = changestamp;
					documentsDb.addOrUpdateDocument(entry, this.account);
				}

				this.nextLink = nextLink;
				return entries;
			} catch (HttpResponseException e)
			{
				OAuth2Manager.authorize(accountManager, params[0].second, true, InsyncAndroidActivity.this, authHandler, SCOPE, REQUEST_AUTHENTICATE, TAG);
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (NullAuthTokenException e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<DocumentListEntry> entries)
		{
			if (entries == null) removeDialog(DIALOG_DOWNLOADING_FEED);
			else
			{
				if (this.nextLink != null)
				{
					
					GetSharedFoldersAndFiles newTask = new GetSharedFoldersAndFiles();
					DocsUrlAccountDirTrio param = new DocsUrlAccountDirTrio(new DocsUrl(this.nextLink), this.account, null);
					newTask.changestamp = this.changestamp;
					newTask.execute(param);
					
					// The newest page replaces the field, so resetAsyncTasks cancels the live
					// page.
					task_getShared = newTask;
				}
				else
				{
					accountsDb.accountSetPulledShared(this.account.name, true);
					Log.i("RDEBUG", ">:>:>:>:.  Account has pulled shared!");
					checkIfInitialized(this.account);
				}
				
				// we'll do a delayed refresh here
				if (directoryHistory.isEmpty()) {
					// The redraw goes through RefreshAsyncTask, which changes the screen only when
					// the root list differs.
					delayedRefreshCurrentDirectory();
				}
			}
		}
	}
	/**
	 * Uploads files one at a time with a resumable session. A POST carrying the Atom title opens
	 * the session, and the reply's Location header is the URL that the file is PUT to in 512 KiB
	 * chunks. A 308 reply asks for the next chunk; a 201 reply carries the new entry.
	 */
	private class UploadFileAsyncTask extends AsyncTask<FileAccountDocumentListEntryTrio, Void, Boolean>
	{

		// the resource ids of the new files, from the upload's last reply
		private ArrayList<String> uploadedResourceIds = new ArrayList<String>();

		@Override
		protected Boolean doInBackground(FileAccountDocumentListEntryTrio... args)
		{
			for (FileAccountDocumentListEntryTrio arg : args)
			{
				// The first failed file ends the task with false; later files are not tried.
				if (!upload(arg)) return false;
			}
			return true;
		}

		private boolean upload(FileAccountDocumentListEntryTrio... args)
		{
			Log.i(TAG, "UPLOAD ASYNC TASK BEGIN!");
			try
			{
				File file = args[0].first;
				Account account = args[0].second;
				DocumentListEntry parentFolder = args[0].third;
				DocsClient client = getDocsClient();
				HttpRequestFactory requestFactory = client.requestFactory;
				String uploadLink;
				if (parentFolder != null)
				{
					// A folder supplies its own upload link. Root uses the create-session feed URL
					// with convert=false.
					uploadLink = parentFolder.getUploadLink();
				} else
				{
					uploadLink = "https://"+DEFAULT_HOST+"/feeds/upload/create-session/default/private/full/?convert=false";
				}
				GenericUrl uploadURL = new GenericUrl(uploadLink);
				
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				String ext = file.getName().substring(file.getName().lastIndexOf(".")+1);
				String filetype = mime.getMimeTypeFromExtension(ext);
				// The total size is sent as text in X-Upload-Content-Length and in every
				// Content-Range header.
				String totalbytesString = new Long(file.length()).toString();
				
				if (uploadProgressDialog != null)
				{
					// The dialog maximum is in KiB; only the maximum is set here.
					uploadProgressDialog.setMax((int) (file.length() >> 10));
				}

				// do initial request
				HttpRequest request = requestFactory.buildPostRequest(uploadURL, null);
				// These headers announce the type and size of the media that will follow, before
				// any of it is sent.
				request.getHeaders().set("Content-Length", "0");
				request.getHeaders().set("X-Upload-Content-Type", filetype);
				request.getHeaders().set("X-Upload-Content-Length", totalbytesString);

				// escape the file name for the XML body
				String escapedName = file.getName().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				// The & replacement must stay first, or the & inside &lt; and &gt; would be
				// escaped again. For example "a<b&c" becomes "a&lt;b&amp;c".
				String mycontent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				    + "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:docs=\"http://schemas.google.com/docs/2007\">"
				    + "<title>" + escapedName + "</title></entry>";

				request.setContent(new ByteArrayContent("application/atom+xml", mycontent.getBytes()));
				// The reply's Location header, read next, is the session URL that every chunk is
				// PUT to.
				HttpResponse response = client.setNecessaryHeaders(request).execute();

				// exchange phase
				// get the next location 
				String nextLocation = response.getHeaders().get("Location").toString();
				Log.i("UPLOAD INSYNC", "NEXT LOC = " + nextLocation);

				// startIdx is the offset of the next chunk in the file. The buffer holds 524,288
				// bytes, the most sent in one PUT.
				long startIdx = 0;
				byte[] bytes = new byte[512 * 1024];
				FileInputStream fis = new FileInputStream(file);
				HttpResponse newResponse = null;
				while (!this.isCancelled())
				{
					// read returns -1 at end of file, and max turns that into 0, so an empty file
					// still sends one empty chunk.
					int len = Math.max(fis.read(bytes), 0);

					// The chunk is copied to an array of its exact length, so a short last read
					// sends only the bytes read.
					byte[] contentBytes = new byte[len];
					System.arraycopy(bytes, 0, contentBytes, 0, len);

					ByteArrayContent content = new ByteArrayContent(filetype, contentBytes);
					HttpRequest newRequest = requestFactory.buildPutRequest(new GenericUrl(nextLocation), content);
					newRequest.setEnableGZipContent(true); 
					newRequest = client.setNecessaryHeaders(newRequest);
					
					long endIdx = startIdx + len - 1;
					// Worked example for a 1300000-byte file: "bytes 0-524287/1300000", then
					// "bytes 524288-1048575/1300000", then "bytes 1048576-1299999/1300000". The
					// end index is inclusive, hence the minus one. An empty file sends one empty
					// chunk as "bytes */0".
					String contentRange = len == 0 ? "bytes */" + totalbytesString
							: "bytes " + startIdx + "-" + endIdx + "/" + totalbytesString;
					newRequest.getHeaders().set("Content-Range", contentRange);
					
					// timeouts
					newRequest.setConnectTimeout(1000 * 60 * 10);
					// Connect and read timeouts are 600,000 ms (ten minutes) per chunk.
					newRequest.setReadTimeout(1000 * 60 * 10);
					// Error statuses come back as responses instead of exceptions, so the status
					// checks below decide what happens.
					newRequest.setThrowExceptionOnExecuteError(false);
					
					// execute request
					Log.i("UPLOAD INSYNC", "ATTEMPTING UPLOAD = " + nextLocation);
					Log.i("UPLOAD INSYNC", "Content-Range = " + contentRange);
					// Status codes of 400 and above re-send the very same chunk once; an error on
					// that resend ends the upload with false. 404 and 410 end it at once, since
					// the session URL no longer accepts data.
					newResponse = newRequest.execute();
					
					// retry once on errors
					if (newResponse.getStatusCode() >= 400) {
						// stopgap for 404
						if (newResponse.getStatusCode() == 404 || newResponse.getStatusCode() == 410) {
							// The input stream is closed on every return path.
							fis.close();
							return false;
						}

						Log.i("UPLOAD INSYNC", "RESPONSE = " + newResponse.getStatusMessage());
						Log.i("UPLOAD INSYNC", "ATTEMPTING UPLOAD = " + nextLocation);
						newResponse = newRequest.execute();
					}
					// Reached after the one resend; a second error status ends this file with
					// false.
					if (newResponse.getStatusCode() >= 400) {
						fis.close();
						return false;
					}

					Log.i("UPLOAD INSYNC", "RESPONSE HEADERS = !!!!!!!!!!!!!");
					HttpHeaders headers = newResponse.getHeaders();
					// Every reply header is logged for each chunk.
					for (String key : headers.keySet()) {
						Log.i("UPLOAD INSYNC", ">>> "+key+" : " + headers.get(key).toString());
					}
					
					// 308 expected in standard mode
					int statusCode = newResponse.getStatusCode();
					// After a 308 the start index moves past the chunk just sent. For example,
					// after the first full chunk it is 524,288. A new Location replaces the
					// session URL for the next chunk.
					if (statusCode == 308) {
						startIdx += len;
						
						// check for new next location
						String newNextLocation = newResponse.getHeaders().getLocation();
						if (newNextLocation != null) nextLocation = newNextLocation;

						Log.i("UPLOAD INSYNC", nextLocation);
					}
					else if (statusCode == 201) {
						Log.i("UPLOAD INSYNC", "DONE UPLOAD");
						// kept in the cache at once, so the Upload screen's history finds the new file
						DocumentListEntry uploaded = newResponse.parseAs(DocumentListEntry.class);
						// The new entry goes into the cache at once, and its resourceId is
						// returned to the caller in onPostExecute.
						documentsDb.addDocument(uploaded, args[0].second);
						uploadedResourceIds.add(uploaded.resourceId);
						fis.close();
						return true;
					}
				}
				
				// Only cancellation leaves the loop, so this path always reports failure.
				fis.close();
				task_upload = null;
				return false;
			} catch (IOException e)
			{
				Log.e("UPLOAD INSYNC", e.getMessage(), e);
			}
			return false;
		}

		/**
		 * Upload mode ends either way. Success pulls the change feed and finishes with RESULT_OK;
		 * failure shows the failed dialog and finishes with RESULT_CANCELED.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
	    	MODE_UPLOAD = false;
			removeDialog(DIALOG_UPLOADING);
			if (result)
			{
				pullChangeFeed();
				Intent uploaded = new Intent();
				// One file gives its id under UPLOADED_FILE_RESOURCE_ID. Several are joined with
				// newlines under UPLOADED_FILES_RESOURCE_IDS; for example, two files give
				// "id1\nid2".
				if (uploadedResourceIds.size() == 1) uploaded.putExtra("com.garneren.insync_android.UPLOADED_FILE_RESOURCE_ID", uploadedResourceIds.get(0));
				else uploaded.putExtra("com.garneren.insync_android.UPLOADED_FILES_RESOURCE_IDS", TextUtils.join("\n", uploadedResourceIds));
				setResult(RESULT_OK, uploaded);
				finish();
			}
			else
			{
				showDialog(DIALOG_UPLOAD_FAILED);
				
				// close it as well
				setResult(RESULT_CANCELED);
				finish();
			}
			
			task_upload = null;
		}
	}
	
	// for async all-type of folder downloading
	class StringIntPair extends Pair<String, Integer> {
		/**
		 * The no-argument form gives ("", 0).
		 */
		public StringIntPair() {
			super("", 0);
		}
		
		public StringIntPair(String first, Integer second) {
			super(first, second);
		}
	}
	
	/**
	 * Makes a folder tree available offline. It walks breadth-first from the folder, pulling the
	 * feeds of subfolders not yet pulled and collecting files whose offline copy is missing or out
	 * of date. It then queues those files and marks every walked folder with the "[notnull]"
	 * downloadPath. onPostExecute starts the queue.
	 */
	private class DownloadFolderAsyncTask extends AsyncTask<DocumentListEntryAccountPair, StringIntPair, Boolean>
	{
		public  String changestamp;
		public  DocumentListEntry folder;
		public  Account ac;
		
		@Override
		protected Boolean doInBackground(DocumentListEntryAccountPair... args)
		{
			DocumentListEntry entry = args[0].first;
			Account account = args[0].second;
			this.ac = account;
			this.folder = entry;

			// The walk's path strings start from the names of the stacked folders.
			String folderPath = getCurrentFolderPath();
			DocumentsDatabaseSource db = getApp().documentsDb;
			DocsClient client = getDocsClient();
			this.publishProgress(new StringIntPair("Processing list of files to download...", null));

			try
			{
				// Parallel lists: an entry and its containing path always sit at the same index,
				// and both are removed together.
				ArrayList<DocumentListEntry> todownload = new ArrayList<DocumentListEntry>();
				ArrayList<String> todownloadDir = new ArrayList<String>();
				
				ArrayList<DocumentListEntry> toProcess = new ArrayList<DocumentListEntry>();
				ArrayList<String> toProcessDir = new ArrayList<String>();
				toProcess.add(entry);
				toProcessDir.add(folderPath);
				
				HashMap<String, Integer> folderChildrenCount = new HashMap<String, Integer>();
				HashMap<String, String> folderParent = new HashMap<String, String>();
				
				while (toProcess.isEmpty() == false) {
					// Checked once per folder, so a cancel stops the walk before the next folder
					// is read.
					if (this.isCancelled()) return false;
					DocumentListEntry top = toProcess.remove(0);
					String contained = toProcessDir.remove(0);

					String curfolder = contained + top.getFilename() + "/";
					// An unpulled folder is fetched first so its children are in the cache. A
					// fetch error is logged and the walk goes on with whatever is cached.
					if (top.isFolderPulled() == false) {
						try
						{
			                // The stamp and quota are read once, at the first unpulled folder, and
			                // reused for the rest of the walk.
			                if (this.changestamp == null) {
			                	UserMetadataEntry metadata = client.executeGetUserMetadata();
			    				changestamp = metadata.getLargestChangestamp();
			    				Log.i(TAG, "CURRENT CHANGESTAMP = " + changestamp);
			    				
			                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(InsyncAndroidActivity.this);
			                    SharedPreferences.Editor editor = prefs.edit();
			                    editor.putLong("storageUse", metadata.getQuotaBytes());
			                    editor.putLong("storageMax", metadata.getQuotaBytesTotal());
			                    editor.commit();
			                }
			                
							Log.i("RDEBUG", "Getting feed of: "+top.getFilename());
							DocumentListFeed feed = client.executeGetDocumentListFeed(new DocsUrl(top.getFeedLink()));
							
							List<DocumentListEntry> mentries = feed.getEntries();
							for (DocumentListEntry mentry : mentries) {
								mentry.changeStamp = this.changestamp;
								// safety
								checkOfflineIntegrity(mentry, account, false);
								db.addOrUpdateDocument(mentry, account);
							}
							// The folder is marked pulled after its children are saved, so a later
							// walk or goToFolder uses the cache.
							top.isPulled = true;
							db.addOrUpdateDocument(top, account);
						}
						catch (Exception e){Log.e(TAG, e.getMessage(), e);}
					}
					
					// Every cached child is counted. Folders are queued for the walk; files are
					// collected when they have no offline path or are not marked up to date.
					Cursor c = db.getAllDocumentsOfFolderAndAccount(top.resourceId, account);
					int totalChildren = 0;
					if (c.getCount() > 0) {
						c.moveToFirst();
						while (!c.isAfterLast()) {
							DocumentListEntry centry = documentsDb.createEntryFromCursor(c);
							if (centry.isFolder()) {
								toProcess.add(centry);
								toProcessDir.add(curfolder);
								folderParent.put(centry.resourceId, top.resourceId);
							}
							else if (centry.downloadPath == null || !centry.offlineUpdated) {
								todownload.add(centry);
								todownloadDir.add(curfolder);
								folderParent.put(centry.resourceId, top.resourceId);
							}
							totalChildren++;
							c.moveToNext();
						}
					}
					// Every walked folder gets an entry here, and these keys drive the marking
					// below.
					folderChildrenCount.put(top.resourceId, totalChildren);
				}
				
				Log.i("RDEBUG", "DOWNLOAD FILE COUNT = " + todownload.size());
				this.publishProgress(new StringIntPair[2]);

				// enqueue all the stuff you need to download
				for (int i = 0; i < todownload.size(); i++) {
					DocumentListEntry dlentry = todownload.get(i);
					// checkDL is false, so nothing starts here; onPostExecute starts the queue on
					// the UI thread.
					enqueueDownload(account, dlentry, false);
				}
				
				// Each walked folder is read back from the cache and saved with the "[notnull]"
				// marker, so it shows as offline and the action menu offers "Delete from Offline".
				for (String folderId : folderChildrenCount.keySet()) {
					Cursor crec = documentsDb.getDocumentByResourceId(folderId, this.ac);
					if (crec.getCount() > 0) {
						crec.moveToFirst();
						DocumentListEntry tentry = documentsDb.createEntryFromCursor(crec);
						tentry.downloadPath = "[notnull]";
						documentsDb.addOrUpdateDocument(tentry, this.ac);
					}
				}
				
				// The entry object passed in also gets the marker, so the shown row changes at
				// once.
				if (folder != null) {
					folder.downloadPath = "[notnull]";
					documentsDb.addOrUpdateDocument(folder, this.ac);
				}
			} catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
			return true;
		}
		
		@Override
		protected void onProgressUpdate(StringIntPair... progress) {
		}

		@Override
		protected void onPostExecute(Boolean result) {
		    removeDialog(DIALOG_DOWNLOADING_QUEUE);
			listRefresh();
			// Success starts the queue; failure shows the interrupted-download dialog. Files
			// queued before the failure stay queued.
			if (result != null && result.booleanValue() == true) {
				// enqueue the file background refresh!
				checkDownloadQueue();
				task_downloadQueue = null;
				super.onPostExecute(result);
			}
			else { 
				super.onPostExecute(result);
				showDialog(DIALOG_DOWNLOADING_QUEUE_ERROR);
			}
		}
	}
	
	/**
	 * Creates a folder on the server; the parent may be null for root. Success pulls the change
	 * feed so the new folder appears.
	 */
	private class CreateNewFolderAsyncTask extends AsyncTask<DocumentListEntryAccountStringTrio, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(DocumentListEntryAccountStringTrio... params)
		{
			DocsClient client = getDocsClient();
			try
			{
				String response = client.executeCreateNewFolder(params[0].third, params[0].first).parseAsString();
				Log.i(TAG, "CREATE FOLDER RESPONSE; "+response);
			} catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			removeDialog(DIALOG_CREATING_FOLDER);
			// A failed create only removes the progress dialog.
			if (result) {
				pullChangeFeed();
			}
		}

	}
	
	private class RenameDocumentAsyncTask extends AsyncTask<DocumentListEntryAccountStringTrio, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(DocumentListEntryAccountStringTrio... args)
		{
			DocumentListEntry entry = args[0].first;
			Account account = args[0].second;
			String newname = args[0].third;
			
			// keep the old file extension if the new name has none
			if ((!entry.isNativeGoogleDoc() || entry.isPdf()) && !entry.isFolder()) {
				// Example: "report.pdf" renamed to "summary" is sent as "summary.pdf". Native docs other
				// than PDFs, and folders, are left as typed.
				String e_ext = RUtils.getFileExtension(entry.getFilename());
				String n_ext = RUtils.getFileExtension(newname);
				if (e_ext != null && n_ext == null) {
					newname += "." + e_ext;
				}
			}
			
			DocsClient client = getDocsClient();
			try
			{
				// The cache entry is renamed only after the server call returns without throwing.
				String returnVal = client.executeRenameDocument(entry, newname);
				Log.i(TAG, "Rename result: " + returnVal);
				
				entry.setFilename(newname);
				documentsDb.addOrUpdateDocument(entry, account);
			} catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			// Success redraws the renamed row at once, then pulls the change feed for the server's
			// version.
			removeDialog(DIALOG_RENAMING);
			if (result) {
				listRefresh();
				pullChangeFeed();
			}
			else {
				showDialog(DIALOG_RENAME_FAILED);
			}
		}
	}
	
	/**
	 * Deletes a file on the server, then from the cache. Any exception reports failure, and the
	 * cache is left as it was if the server call threw.
	 */
	private class DeleteFileAsyncTask extends AsyncTask<DocumentListEntryAccountPair, Void, Boolean>
	{
		private DocumentListEntry   dle;
		private Account             ac;

		@Override
		protected Boolean doInBackground(DocumentListEntryAccountPair... args)
		{
			try
			{
				DocsClient client = getDocsClient();
				this.dle = args[0].first;
				this.ac  = args[0].second;
				
				String result = client.executeDeleteDocument(this.dle.resourceId);
				Log.i(TAG, "DELETE RESULT = " + result);
				documentsDb.deleteDocumentByResourceId(dle.resourceId, this.ac);
			} catch (Exception e)
			{
				Log.e(TAG, e.getMessage(), e);
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			removeDialog(DIALOG_DELETING);
			if (result) showDialog(DIALOG_DELETE_COMPLETE);
			else        showDialog(DIALOG_DELETE_FAILED);
			
			// Redraws in both cases, so a deleted entry disappears from the list.
			refreshCurrentDirectory();
		}
	}
	
	/**
	 * One cycle of background change-feed polling. Each instance returns and its onPostExecute
	 * starts a new instance, forming a chain that stopBackgroundPolling ends. A cycle waits ten
	 * minutes, checks for conflicts, then pulls changes newer than the shown entries. An empty
	 * change list loops inside the same task.
	 */
	private class UpdateChangefeedAsyncTask extends AsyncTask<Void, Void, List<DocumentListChangeEntry>>
	{
		/**
		 * The account read just before the pull, used by onPostExecute to apply the changes.
		 */
		Account account;
		
		/**
		 * Sleeps 600,000 ms. cancel(true) interrupts the sleep early; the loop then sees
		 * isCancelled and returns.
		 */
		public void doSleep() {
			try {
				Thread.sleep(1000 * 60 * 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Returns true when polling must wait: no account, a feed pull, change-feed pull, viewing
		 * download or upload still active, or the account not yet initialized. For example, a
		 * running upload gives true.
		 */
		public boolean checkTaskConflicts() {
			boolean ret = true;
			Account curAccount = getCurrentAccount();
			if (curAccount != null) {
				if (
						(task_downloadFeed == null       || task_downloadFeed.isCancelled() || task_downloadFeed.getStatus().equals(Status.FINISHED)) &&
						(task_downloadChangeFeed == null || task_downloadChangeFeed.isCancelled() || task_downloadChangeFeed.getStatus().equals(Status.FINISHED)) &&
						(task_download == null           || task_download.isCancelled() || task_download.getStatus().equals(Status.FINISHED)) &&
									(task_upload == null             || task_upload.isCancelled()           || task_upload.getStatus().equals(Status.FINISHED))
				) {
						if (accountsDb.accountIsInitialized(getCurrentAccount().name)) {
							ret = false;
						}
				}
			}
			return ret;
		}
		
		@Override
		protected List<DocumentListChangeEntry> doInBackground(Void... args) {
			while(true) {
				Log.i(TAG, ">>> BG TASK >> SLEEPING!");
				if (isCancelled()) return null;
				// A conflict sleeps once more and ends this task, and onPostExecute starts a fresh
				// cycle.
				if (this.checkTaskConflicts()) { this.doSleep(); return null; }
				this.doSleep();
				
				// Checked again after the long sleep, because the user may have started work or
				// cancelled polling meanwhile.
				if (isCancelled()) return null;
				if (this.checkTaskConflicts()) { this.doSleep(); return null; }
				
				Log.i(TAG, ">>> BG TASK >> PULLING CHANGEFEED!");
				
				DocumentListEntry parentFolder = null;
				long maxchangestamp = 1;
				if (!directoryHistory.isEmpty()) {
					parentFolder = directoryHistory.peek();
				}
				if (parentFolder != null) {
					// As in pullChangeFeed, the stamp starts at 1 and takes the maximum over the
					// top folder and every shown entry. The request asks for changes from that
					// maximum plus one.
					maxchangestamp = new Long(parentFolder.changeStamp);
				}
				
				if (m_currentDocuments != null) {	
					for (DocumentListEntry entry : m_currentDocuments)
					{
						long curstamp = new Long(entry.getChangestamp());
						if (curstamp > maxchangestamp) {
							maxchangestamp = curstamp;
						}
					}
				}

				String base_changestamp = Long.toString(1 + maxchangestamp);
				account = getCurrentAccount();
				DocsClient client = getDocsClient();
				try
				{
					DocumentListChangeFeed cfeed = client.executeGetDocumentChangeFeed(base_changestamp);
					List<DocumentListChangeEntry> centries = cfeed.getEntries();
					// Only a non-empty change list ends the task; a failure or empty reply starts
					// the next sleep in the same loop.
					if (centries.isEmpty() == false) return centries;
				} catch (IOException e)
				{
					e.printStackTrace();
				} catch (NullAuthTokenException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPostExecute(List<DocumentListChangeEntry> result) {
			if (result != null) {
				syncCurrentDocuments(result, account);
			}
			
			// The next cycle starts whether or not changes were found.
			beginBackgroundPolling(); // next
		}
	}
	
	/**
	 * Fetches the changes after the given stamp and applies them. onPostExecute ends the
	 * pull-to-refresh animation, applies the changes through syncCurrentDocuments and removes the
	 * feed dialog.
	 */
	private class GetDocListChangeFeed extends AsyncTask<String, Void, List<DocumentListChangeEntry>>
	{
		public Account account;
		public DocumentListEntry topdir;

		@Override
		protected List<DocumentListChangeEntry> doInBackground(String... params)
		{
			// The top folder and account are read on the worker thread when the task starts.
			if (!directoryHistory.isEmpty()) {
				topdir = directoryHistory.peek();
			}
			else topdir = null;
			
			account = getCurrentAccount();
			DocsClient client = getDocsClient();
			
			try
			{
				String cstamp = params[0];
				DocumentListChangeFeed cfeed = client.executeGetDocumentChangeFeed(cstamp);
				List<DocumentListChangeEntry> entries = cfeed.getEntries();
				
				Log.i(TAG, "CHANGE FEED BEGIN!");
				for (DocumentListChangeEntry centry : entries) {
					Log.i(TAG, "CHANGE FEED: deleted?" + centry.isDeleted());
				}
				Log.i(TAG, "CHANGE FEED END!");
				return entries;
				
			} catch (IOException e)
			{
				e.printStackTrace();
			} catch (NullAuthTokenException e)
			{
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(List<DocumentListChangeEntry> entries) {
			ListView v = InsyncAndroidActivity.this.getListView();
			if (v instanceof PullToRefreshListView) {
				PullToRefreshListView ptrlv = (PullToRefreshListView)v;
      			ptrlv.onRefreshComplete();
			}

			// Changes are applied only with a result and an account; the dialog is removed either
			// way.
			if (entries != null && account != null) {
				InsyncAndroidActivity.this.syncCurrentDocuments(entries, account);
				InsyncAndroidActivity.this.removeDialog(DIALOG_DOWNLOADING_FEED);
			}
			else {
				InsyncAndroidActivity.this.removeDialog(DIALOG_DOWNLOADING_FEED);
			}
		}
	}
	
	/**
	 * Compares the cached list of the shown folder with the shown array off the UI thread, and
	 * redraws only when they differ.
	 */
	private class RefreshAsyncTask extends AsyncTask<Void, Void, Boolean>
	{
		List<DocumentListEntry>  fileslist;

		@Override
		protected void onPostExecute(Boolean refresh)
		{
			// The array is replaced on the UI thread, after the comparison in doInBackground.
			if (refresh) {
				m_currentDocuments = fileslist.toArray(new DocumentListEntry[0]);
				showView(VIEW_FILELIST);
			}
			
			// note the time taken for refresh
			Log.d("RDEBUG", ">>>>>?>>>>> REFRESH END TIME "+System.currentTimeMillis());
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Log.d("RDEBUG", ">>>>>?>>>>> REFRESH START TIME "+System.currentTimeMillis());
			
			DocumentListEntry topdir = null;
			if (!directoryHistory.isEmpty())
			{
				topdir = directoryHistory.peek();
			}

			List<DocumentListEntry> fileslist = new ArrayList<DocumentListEntry>();
			// The same cache read as instantRefreshCurrentDirectory, done on a worker thread.
			if (topdir == null){
				fileslist = getRootFolderFilesFromCache();
			} else {
				fileslist = getFolderFilesFromCache(topdir.getSelfResourceID());
			}

			boolean doRefresh = false;
			if (m_currentDocuments == null) {
				doRefresh = true;
			}
			else
			{
				// check if all documents are the same
				boolean foundErr = false;
				// Rows are compared position by position; a different length always redraws.
				// Arrays differing only by a leading up row therefore redraw.
				if (m_currentDocuments.length == fileslist.size()) {
					
					Log.d("RDEBUG", "REFRESH! size = "+m_currentDocuments.length);
					for (int i=0; i<m_currentDocuments.length; i++) {
						DocumentListEntry oldEntry = m_currentDocuments[i];
						DocumentListEntry newEntry = fileslist.get(i);

						// check for nulls
						if (oldEntry == null || newEntry == null) {
							foundErr = true;
							break;
						}
						
						// Two rows that both lack a resourceId count as equal. A row with an id
						// differs from one without. Rows with the same id are also compared by
						// filename, so a rename redraws.
						if (oldEntry.resourceId != null || newEntry.resourceId != null) {
							// one of them is null?
							if (oldEntry.resourceId == null || newEntry.resourceId == null) {
								foundErr = true;
								break;
							}
							else {
								if (oldEntry.resourceId.equals(newEntry.resourceId) == false) {
									foundErr = true;
									break;
								}
								else
								{
									if (oldEntry.getFilename().equals(newEntry.getFilename()) == false) {
										foundErr = true;
										break;
									}
								}
							}
						}
					}
					
					if (foundErr == true) doRefresh = true;
				}
				else {
					doRefresh = true;
				}
			}
			this.fileslist = fileslist;
			return doRefresh;
		}
	}
	
	/**
	 * Server search. Results are stored in the cache and appended to the shown list, skipping
	 * resourceIds already present. A failed search keeps the shown list and says so.
	 */
	private class SearchAsyncTask extends AsyncTask<String, Void, Void> {
		/**
		 * Set by an IOException, and read in onPostExecute to show the toast.
		 */
		private boolean failed = false;
		
		@Override
		protected Void doInBackground(String... args) {
			String query = args[0];
			try
			{
				DocumentListFeed feed = getDocsClient().executeSearchDocument(query);
				List<DocumentListEntry> entries = feed.getEntries();
				for (DocumentListEntry entry : entries) {
					// Every result is written to the cache, so a later local search finds it.
					documentsDb.addDocument(entry, getCurrentAccount());
				}
				
				// The merge keeps every shown row and appends results whose resourceId is not
				// already present. For example, shown [a, b] and results [b, c] give [a, b, c].
				List<DocumentListEntry> newentries = new ArrayList<DocumentListEntry>();
				for (int i=0; i<m_currentDocuments.length; i++) newentries.add(m_currentDocuments[i]);

				for (int i=0; i<entries.size(); i++) {
					String mres = entries.get(i).resourceId;
					boolean found = false;
					for (DocumentListEntry e : newentries) {
						if (mres.equals(e.resourceId)) {
							found = true;
							break;
						}
					}
					
					if (found == false) newentries.add(entries.get(i));
				}

				// The array is replaced on the worker thread; onPostExecute shows it in the search
				// view.
				m_currentDocuments = newentries.toArray(new DocumentListEntry[0]);
			}
			catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				failed = true;
			}

			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			removeDialog(DIALOG_SEARCHING);
			showView(VIEW_SEARCHRESULTS);
			if (failed) {
				Toast.makeText(getApplicationContext(), "The server search failed", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Shortens the entry's browser link and also calls executeAvailableToAllWithLink on the entry.
	 * If that second call fails, the error is logged and the short link is still returned. A null
	 * result shows the error dialog; otherwise the link is stored and the copy dialog rebuilt.
	 */
	private class ShortenUrlAsyncTask extends AsyncTask<DocumentListEntry, Void, String>
	{
		@Override
		protected String doInBackground(DocumentListEntry... params)
		{
			String s = null;

			DocumentListEntry entry = params[0];
			String urlToShorten = entry.getBrowserLink();
			if (urlToShorten != null) {
				DocsClient client = getDocsClient();
				if (client != null) {
					// Returns null when the entry has no browser link or there is no client.
					s = client.shortenURL(urlToShorten);
					try {
						String result = client.executeAvailableToAllWithLink(entry);
						Log.i(TAG, "ACL WITHKEY result = " + result);						
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
			
			return s;
		}

		@Override
		protected void onPostExecute(String result)
		{
			removeDialog(DIALOG_SHORTENING_LINK);
			
			if (result == null)
			{
				super.onPostExecute(result);
				showDialog(DIALOG_SHORTENING_LINK_ERROR);
			}
			else
			{
				// Stored before showDialog, since onCreateDialog reads it when building the
				// dialog.
				m_currentShortenedUrl = result;
				removeDialog(DIALOG_COPY_LINK);
				showDialog(DIALOG_COPY_LINK);
				
				super.onPostExecute(result);
			}
		}
	}
	
	/**
	 * Like ShortenUrlAsyncTask, but the short link is passed to an ACTION_SEND intent with a
	 * subject and body naming the file.
	 */
	private class SendURLAsyncTask extends AsyncTask<DocumentListEntry, Void, String> {
		DocumentListEntry dle;
		
		@Override
		protected String doInBackground(DocumentListEntry... params) {
			String s = null;

			DocumentListEntry entry = params[0];
			dle = entry;
			String urlToShorten = entry.getBrowserLink();
			if (urlToShorten != null) {
				DocsClient client = getDocsClient();
				if (client != null) {
					s = client.shortenURL(urlToShorten);
					try {
						String result = client.executeAvailableToAllWithLink(entry);
						Log.i(TAG, "ACL WITHKEY result = " + result);						
					} catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
					}
				}
			}
			
			return s;
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			removeDialog(DIALOG_SHORTENING_LINK);
			
			if (result == null)
			{
				super.onPostExecute(result);
				showDialog(DIALOG_SHORTENING_LINK_ERROR);
			}
			else
			{
				 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				
				 emailIntent.setType("plain/text");
				 
				 String emailMsg = "";
				 String subject = "";
				 // The same footer is appended to every message.
				 String footer = "\n\n\n\n\nSent from Insync";
				 if (dle != null) {					 
					 emailMsg = "Hey there! Here is a link for the file " + (dle.getFilename()) + " : "+ result + footer;
					 subject = "Link to the file " + (dle.getFilename());
				 }
				 
				 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailMsg);
				 
				 InsyncAndroidActivity.this.startActivity(emailIntent); 
				
				super.onPostExecute(result);
			}
		}
	}

	// folder down queue, periodic checks
	private class FolderDLCheckerAsyncTask extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Sleeps 120,000 ms (two minutes). An interrupt from cancel(true) ends the sleep early,
		 * and the next isCancelled check returns.
		 */
		public void safeSleep() {
			try {
				Thread.sleep(1000 * 60 * 2);
			} catch (InterruptedException e1) { }
		}
		
		/**
		 * Every two minutes it prunes finished or cancelled entries from
		 * task_downloadFeedPerFolder. When nothing is pulling and no upload is running, it starts
		 * one unopened folder's feed. After starting one, or finding an upload busy, it waits two
		 * more periods, six minutes in all, before checking again.
		 */
		@Override
		protected Void doInBackground(Void... arg0)
		{
			while(true) {
				this.safeSleep();
				if (this.isCancelled()) return null;
				Log.d("RDEBUG", "Cleaning task dl feeds...");
				
				boolean foundtask = false;
				// get list of async tasks
				synchronized(lock_object) {
					// The whole check runs under lock_object, so the UI thread cannot add a task
					// between the pruning and the test for an empty map.
					Set<String> curFolders = task_downloadFeedPerFolder.keySet();
					
					// only include running ones
					HashMap<String, GetDocListFeedAsyncTask> newtask_feed = new HashMap<String, GetDocListFeedAsyncTask>();
					for (String key : curFolders) {
						GetDocListFeedAsyncTask task = task_downloadFeedPerFolder.get(key);
						if (task != null && 
								task.getStatus().equals(Status.FINISHED) == false && 
								task.isCancelled() == false) newtask_feed.put(key, task_downloadFeedPerFolder.get(key));
					}
					// A new map replaces the old one; code on the UI thread reads the field each
					// time, so it sees the pruned map.
					task_downloadFeedPerFolder = newtask_feed;
					
					// add new task if none are currently running
					if (task_downloadFeedPerFolder.size() == 0) {
						
						// don't invoke if upload is in progress
						Log.d("RDEBUG", "Looking for unpulled folders...");
						// An upload in progress delays pulling; foundtask makes the loop wait the
						// longer time.
						if (task_upload != null && task_upload.getStatus().equals(Status.RUNNING)) {
							Log.d("RDEBUG", "But something is still uploading! Do this later!");
							foundtask = true;	
						}
						else {
							Account curAccount = getCurrentAccount();
							if (curAccount != null) {
								// Only the first unopened folder is pulled per check, so at most
								// one background folder pull runs at a time.
								Cursor c = documentsDb.getAllUnopenedFoldersOfAccount(curAccount);
								if (c.getCount() > 0) {
									Log.d("RDEBUG", "Found ONE!");
									
									c.moveToFirst();
									DocumentListEntry entry = documentsDb.createEntryFromCursor(c);
									GetDocListFeedAsyncTask task = new GetDocListFeedAsyncTask();
									
									DocsUrlAccountDirTrio[] arr = new DocsUrlAccountDirTrio[1];
									DocsUrl url = new DocsUrl("https://"+DEFAULT_HOST+"/feeds/default/private/full/" + entry.resourceId + "/contents?max-results=25");
									arr[0] = new DocsUrlAccountDirTrio(url, curAccount, entry);
									Log.d("RDEBUG", ">>>>>>> DL FILE ON THE SIDE: "+url.toString());
									// The task is put in the map before execute, so the next check
									// and getDocumentListFeed both see it as running.
									task_downloadFeedPerFolder.put(entry.resourceId, task);
									task.execute(arr);
									
									foundtask = true;
								}
								else {
									Log.d("RDEBUG", "All folders in cache have been pulled!");
								}
							}
						}
					}
					else {
						Log.d("RDEBUG", "Some folder is still downloading!");
					}
				}
				
				if (foundtask) {
					this.safeSleep(); this.safeSleep();
				}
			}
		}
	}
	
	
	/**
	 * The order: the up row first, then nulls, then folders before files. Names within each group
	 * are compared by a locale collator at SECONDARY strength. For example, folder "Zed" comes
	 * before file "alpha".
	 */
	public static Comparator<DocumentListEntry> fileComparator = new Comparator<DocumentListEntry>()
	{
		@Override
		public int compare(DocumentListEntry lhs, DocumentListEntry rhs)
		{
			final int ret = -1;
			final int nret = 1;

			// get the current locales
			Locale currentLocale = Locale.getDefault();
			// A collator is created for every comparison, using the default locale at that moment.
			Collator coll = Collator.getInstance(currentLocale);
			// SECONDARY = ignore case
			coll.setStrength(Collator.SECONDARY);

			// The up row is checked before nulls, so it stays first even next to a null.
			if (lhs == DocumentListEntry.SCOURGE_UP_ONE_FOLDER) return ret;
			if (rhs == DocumentListEntry.SCOURGE_UP_ONE_FOLDER) return nret;
			// A null compares lower than any entry except the up row.
			if (rhs == null) return nret;
			if (lhs == null) return ret;

			if (lhs.isFolder())
			{
				if (rhs.isFolder()) return coll.compare(lhs.getFilename(),
				    rhs.getFilename());
				else return ret;
			} else if (rhs.isFolder()) return nret;

			return coll.compare(lhs.getFilename(), rhs.getFilename());
		}
	};
	
	// for external storage:
	public static boolean mExternalStorageAvailable = false;
	/**
	 * Static, shared by all instances; onCreate sets both from the external storage state.
	 */
	public static boolean mExternalStorageWriteable = false;

	/**
	 * Each tab screen gets the current account and reports back under REQUEST_DEFAULT. Its extras
	 * then tell onActivityResult whether to pull changes, open another tab or switch account.
	 */
	public void spawnOfflineTab() {
        Intent intent = new Intent(getApplicationContext(), OfflineActivity.class);
        intent.putExtra("account", this.getCurrentAccount());
		this.startActivityForResult(intent, REQUEST_DEFAULT);
	}
	
	public void spawnSettingsTab() {
        Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
        intent.putExtra("account", this.getCurrentAccount());
		this.startActivityForResult(intent, REQUEST_DEFAULT);
	}
	
	public void spawnUploadTab() {
		Intent intent = new Intent(getApplicationContext(), UploadActivity.class);
        intent.putExtra("account", this.getCurrentAccount());
		this.startActivityForResult(intent, REQUEST_DEFAULT);
	}
	
	/**
	 * Shows the non-cancelable deleting dialog and starts DeleteFromOfflineAsyncTask.
	 */
	public void deleteFromOffline(DocumentListEntry entry) {
		Log.i(TAG, "DO DELETE!");
		this.removeDialog(DIALOG_DELETING_FROM_OFFLINE);
		this.showDialog(DIALOG_DELETING_FROM_OFFLINE);
		DeleteFromOfflineAsyncTask task = new DeleteFromOfflineAsyncTask();
		task.execute(entry);
	}
	
	/**
	 * Keeps the queue moving with only its head running. A head that is done, cancelled or
	 * finished is dropped along with its map key, and the method recurses to the next head. A head
	 * not yet running is started. An empty queue clears the map.
	 */
	public synchronized void checkDownloadQueue() {
		if (!this.downloadQueue.isEmpty()) {
			AsyncDownloadFileAsyncTask task = this.downloadQueue.get(0);
			// isDownloadDone and immediate_cancel cover tasks that still report RUNNING or PENDING
			// but must not run.
			if (task.isCancelled() || 
				task.immediate_cancel ||
				task.getStatus().equals(Status.FINISHED) ||
				task.isDownloadDone) {
				
				DocumentListEntry entry = task.dle;
				if (currentDownloadTasks.containsKey(entry.resourceId)) {
					currentDownloadTasks.remove(entry.resourceId);
				}
				this.downloadQueue.remove(0);
				// Recursion goes on until a live head is found. The depth equals the number of
				// finished heads in a row.
				this.checkDownloadQueue();
			}
			else {
				// A FINISHED head was removed above, so only a PENDING task reaches execute here,
				// and no task is executed twice.
				if (task.getStatus().equals(Status.RUNNING) == false) {
					task.execute();
				}
			}
		}
		else {
			// With the queue empty no download is pending, so any leftover keys are cleared.
			currentDownloadTasks.clear();
		}
		// Redraws every time so rows show the queue state.
		this.listRefresh();
	}
	
	public void clearBars() {
		resourceIdToProgressBar.clear();
		progressBarToResourceId.clear();
	}
	
	/**
	 * Null when no bar is attached for the resourceId, for example when the row is off screen.
	 */
	public ProgressBar getAttachedProgressBar(String resourceId) {
		ProgressBar ret = null;
		if (resourceIdToProgressBar.containsKey(resourceId)) {
			ret = resourceIdToProgressBar.get(resourceId);
		}
		return ret;
	}

	/**
	 * True while the file is queued or running.
	 */
	public synchronized boolean isDownloading(String resourceId) {
		return currentDownloadTasks.containsKey(resourceId);
	}
	
	/**
	 * True only for the download that is actually running, not one waiting in the queue.
	 */
	public synchronized boolean isDownloadCurrentlyRunning(String resourceId) {
		boolean ret = false;
		if (isDownloading(resourceId)) {
			ret = currentDownloadTasks.get(resourceId).getStatus().equals(Status.RUNNING);
		}
		return ret;
	}
	
	/**
	 * 0 when the file has no queued or running download.
	 */
	public synchronized double getDownloadPercentage(String resourceId) {
		double ret = 0;
		if (isDownloading(resourceId)) {
			ret = currentDownloadTasks.get(resourceId).percentage;
		}
		return ret;
	}
	
	/**
	 * Removes both directions of the link, so a bar whose row is reused for another entry stops
	 * receiving old progress.
	 */
	public void detachProgressBar(ProgressBar bar) {
		if (progressBarToResourceId.containsKey(bar)) {
			resourceIdToProgressBar.remove(progressBarToResourceId.get(bar));
			progressBarToResourceId.remove(bar);
		}
	}
	
	/**
	 * Links both ways. attach does not remove an older link first, so callers detach a reused bar
	 * before attaching it again.
	 */
	public void attachProgressBar(String resourceId, ProgressBar bar) {
		progressBarToResourceId.put(bar, resourceId);
		resourceIdToProgressBar.put(resourceId, bar);
	}
	
	public synchronized void cancelDownloadTask(String resourceId) {
		if (this.isDownloading(resourceId)) {
			AsyncDownloadFileAsyncTask task = currentDownloadTasks.get(resourceId);
			// immediate_cancel is checked in the read loop and by checkDownloadQueue, which drops
			// a cancelled head without running it.
			task.immediate_cancel = true;
			task.cancel(true);
			// Removing the key lets the file be queued again. A task not at the head stays in
			// downloadQueue until it reaches the head and is then dropped.
			currentDownloadTasks.remove(resourceId);
			this.checkDownloadQueue();
		}
		this.listRefresh();
	}
	
	@Override
	public void refreshCurrentIcon()
	{
		// Only the file list has the profile picture view; the other views are left unchanged.
		if (this.m_currentView == VIEW_ACCOUNTS) return;
		if (this.m_currentView == VIEW_FILELIST) {
			View v = findViewById(R.id.profile_pic);
			if (v != null) {
				ImageView iv = (ImageView)v;
				Account curAccount = getCurrentAccount();
				if (curAccount != null) {
					// Called after gotAccount and from the icon task. The picture changes only
					// once the app has cached the current account's icon.
					Drawable d = this.getApp().getUserProfileIcon(curAccount.name);
					if (d != null) {
						iv.setImageDrawable(d);
					}
				}
			}
		}
	}
	
	/**
	 * Set by ShortenUrlAsyncTask, and read by the copy-link dialog's text and its clipboard
	 * button.
	 */
	private String m_currentShortenedUrl;
	
	/**
	 * Does nothing when no entry is current or the entry has no browser link.
	 */
	public void copyLink() {
		DocumentListEntry entry = this.getCurrentDocumentListEntry();
		if (entry != null) {
			String link = entry.getBrowserLink();
			if (link != null) {
				this.showDialog(DIALOG_SHORTENING_LINK);
				
				ShortenUrlAsyncTask task = new ShortenUrlAsyncTask();
				task.execute(entry);
			}
		}
	}
	
	/**
	 * The same checks as copyLink, but the link ends up in a send intent.
	 */
	public void sendDocument(DocumentListEntry entry) {
		if (entry != null) {
			String link = entry.getBrowserLink();
			if (link != null) {
				this.showDialog(DIALOG_SHORTENING_LINK);
				
				SendURLAsyncTask sendTask = new SendURLAsyncTask();
				sendTask.execute(entry);
			}
		}
	}
	
	public void searchDocuments(String queryText, boolean fromServer) {
		current_queryText = queryText;
		// A server search shows the searching dialog; SearchAsyncTask shows the results when it
		// completes.
		if (fromServer) {
			this.showDialog(DIALOG_SEARCHING);
			SearchAsyncTask task = new SearchAsyncTask();
			task.execute(queryText);
		}
		else {
			Account curAccount = this.getCurrentAccount();
			if (curAccount != null) {
				// A local search reads the cached names containing the query for the current
				// account, and the results replace the shown array.
				Cursor c = this.documentsDb.getAllDocumentsWithNameContains(queryText, curAccount);
				
				
				// With no match the array is left as it was, so the search view shows the previous
				// rows.
				if (c.getCount() > 0) {
					c.moveToFirst();
					m_currentDocuments = new DocumentListEntry[c.getCount()];
					
					int idx = 0;
					while (!c.isAfterLast()) {
						m_currentDocuments[idx++] = this.documentsDb.createEntryFromCursor(c);
						c.moveToNext();
					}
				}
			}
		}
		// The results view is shown at once. A server search shows it again when its task
		// completes.
		showView(VIEW_SEARCHRESULTS);
	}
}
