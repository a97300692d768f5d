/*
 * Shows the current account's offline (downloaded) documents as a folder list, built from the
 * local documents database and the files on disk. browseTo loads one folder through
 * getAllFilesInDirectory and keeps the full listing in m_currentDocuments. It then filters and
 * sorts a copy for an OfflineDocumentArrayAdapter, while directoryHistory holds the ids of entered
 * folders for up and back navigation. Pull-to-refresh runs updateDownloadedFiles: its
 * GetDocListChangeFeed task fetches remote changes, writes them with syncCurrentDocuments, then
 * calls doRefresh to queue stale files for DownloadQueueAsyncTask. Search and delete-from-offline
 * also run as AsyncTasks that rebuild the list on the UI thread, and tab, settings or account
 * choices finish the activity with RESULT_OK and an Intent describing the choice.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.garneren.insync_android.db.DocumentsDatabaseSource;
import com.garneren.insync_android.docs.DocsClient;
import com.garneren.insync_android.docs.DocumentListChangeEntry;
import com.garneren.insync_android.docs.DocumentListChangeFeed;
import com.garneren.insync_android.docs.DocumentListEntry;
import com.garneren.insync_android.oauth2.NullAuthTokenException;
import com.garneren.insync_android.utils.InsyncUtils;
import com.markupartist.android.widget.PullToRefreshListView;
import com.markupartist.android.widget.PullToRefreshListView.OnRefreshListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class OfflineActivity extends ListActivity implements MoreMenuActivity {

  public static final int REQUEST_DEFAULT = 99;

  /**
   * Reassigned each time prepareOfflineFilesView inflates the layout; being static, these three
   * buttons are shared by every instance of this activity.
   */
  private static ImageButton filesButton;
  private static ImageButton offlineButton;
  private static ImageButton uploadButton;

  /**
   * When a started activity returns this code, onActivityResult passes the same code on and
   * finishes, so a whole chain of activities closes together.
   */
  private static final int RESULT_CLOSE_ALL = 99;

  /**
   * The full, unfiltered listing of the current folder or of the latest search results; the
   * adapter may show a filtered and sorted copy. It starts as an empty array, so length checks and
   * copies have something to work on before the first browse.
   */
  private FileDocumentListEntryPair[] m_currentDocuments =
      new FileDocumentListEntryPair[0];

  // Track which item is shown in the delete confirmation dialog
  private DocumentListEntry m_currentSelectedEntry;

  /**
   * Dialog ids passed to showDialog and removeDialog and resolved in onCreateDialog, next to the
   * ids borrowed from InsyncAndroidActivity.
   */
  public static final int DIALOG_DOWNLOADING_QUEUE = 1000;
  public static final int DIALOG_DOWNLOADING_QUEUE_ERROR = 1001;
  public static final int DIALOG_DELETE_FROM_OFFLINE_CONFIRM = 1002;

  /**
   * Defaults are newest-first and no filter; the MoreMenuActivity callbacks below change them and
   * rebuild the list.
   */
  private int currentSortMethod = MenuBuilder.SORT_MODIFIED;
  private int currentFilterMethod = MenuBuilder.FILTER_ALL;

  /**
   * Created in onCreateDialog and updated by DownloadQueueAsyncTask, which checks for null because
   * the dialog may not exist yet.
   */
  private ProgressDialog downloadQueueProgressDialog;

  /**
   * The queue handed to the running download task; onCreateDialog uses its size as the progress
   * maximum.
   */
  private ArrayList<FileDocumentListEntryPair> current_downloadList;
  /**
   * doRefresh starts a new download only when this is null, cancelled or finished. The cancel
   * button and a successful run set it back to null.
   */
  private DownloadQueueAsyncTask task_downloadQueue;
  /**
   * Holds at most one running search; searchDocuments cancels the previous one before starting
   * another, so only the newest query's results reach the list.
   */
  private SearchFromDbAsyncTask task_searchFromDb;
  private String current_queryText;
  /**
   * Resource ids of the folders entered, with the current folder on top; an empty stack means the
   * top level. browseTo never pushes, so callers push before browsing into a folder.
   */
  private Stack<String> directoryHistory;
  /**
   * Maps resource ids to database entries looked up by getDocumentListEntry. An entry stays here
   * unchanged until clearFolderCacheForKey removes it, even if the database row changes.
   */
  private HashMap<String,DocumentListEntry> folderCache;
  /**
   * Snapshot taken in onCreate and used by browseTo and its helpers. The tasks, doRefresh and
   * searches read the application's current account instead.
   */
  private Account account;

  /**
   * Sees every touch first, through dispatchTouchEvent, so horizontal swipes work anywhere on the
   * screen.
   */
  private GestureDetector mDetector;

  /**
   * True while the search_results layout is shown. It decides whether back and the up-one-folder
   * row must rebuild the browsing layout, and it turns swipes off.
   */
  private boolean isInSearchView = false;
  
  /**
   * Name order: a scourge entry (such as the up-one-folder row) on the left sorts first, then
   * folders before files, and inside each group names are compared by the default locale's
   * collator. SECONDARY strength ignores case but keeps accents, so "report" and "Report" compare
   * equal, and a folder "b" sorts before a file "a.txt".
   */
  private static Comparator<Pair<File, DocumentListEntry>> fileComparator =
      new Comparator<Pair<File, DocumentListEntry>>() {
        @Override
        public int compare(Pair<File, DocumentListEntry> object1,
            Pair<File, DocumentListEntry> object2) {
          int order = 0;
          if (DocumentListEntry.isScourge(object1.second)) {
            order = -1;
          } else if (DocumentListEntry.isScourge(object2.second)) {
            order = 1;
          } else {
            if (object1.second.isFolder()) {
              if (object2.second.isFolder()) {
                Locale l = Locale.getDefault();
                Collator collator = Collator.getInstance(l);
                collator.setStrength(Collator.SECONDARY);
                order =
                    collator.compare(object1.second.getFilename(),
                        object2.second.getFilename());
              } else {
                order = -1;
              }
            } else if (object2.second.isFolder()) {
              order = 1;
            } else {
              Locale l = Locale.getDefault();
              Collator collator = Collator.getInstance(l);
              collator.setStrength(Collator.SECONDARY);
              order =
                  collator.compare(object1.second.getFilename(),
                      object2.second.getFilename());
            }
          }
          return order;
        }
      };

  /**
   * Date order with the same grouping as fileComparator: scourge rows first, folders before files,
   * and within a group the most recently updated comes first.
   */
  private static Comparator<Pair<File, DocumentListEntry>> dateComparator =
      new Comparator<Pair<File, DocumentListEntry>>() {
        @Override
        public int compare(Pair<File, DocumentListEntry> object1,
            Pair<File, DocumentListEntry> object2) {
          int order = 0;
          if (DocumentListEntry.isScourge(object1.second)) {
            order = -1;
          } else if (DocumentListEntry.isScourge(object2.second)) {
            order = 1;
          } else {
            if (object1.second.isFolder()) {
              if (object2.second.isFolder()) {
                // The operands are swapped (object2 before object1), which gives descending order:
                // an entry updated later sorts ahead of an earlier one.
                order = object2.second.updated.compareTo(object1.second.updated);
              } else {
                order = -1;
              }
            } else if (object2.second.isFolder()) {
              order = 1;
            } else {
              order = object2.second.updated.compareTo(object1.second.updated);
            }
          }
          return order;
        }
      };

  /**
   * Bundles the queue and the account into the single parameter that
   * DownloadQueueAsyncTask.execute receives.
   */
  class DownloadQueueParam {
    public ArrayList<FileDocumentListEntryPair> entries;
    public Account account;
  }

  // This is also stored in OfflineDocumentArrayAdapter
  class FileDocumentListEntryPair extends Pair<File, DocumentListEntry> {
    public FileDocumentListEntryPair() {
      super(null, null);
    }

    public FileDocumentListEntryPair(File first, DocumentListEntry second) {
      super(first, second);
    }
  }

  /** Utility getters */
  public InsyncApp getApp() {
    return (InsyncApp) this.getApplicationContext();
  }

  /**
   * The account, client and current entry live on the application object, so a value set here is
   * seen by any other activity reading the same fields.
   */
  public Account getCurrentAccount() {
    InsyncApp currentApp = getApp();
    return currentApp.currentAccount;
  }

  public void setCurrentAccount(Account account) {
    InsyncApp currentApp = getApp();
    currentApp.currentAccount = account;
  }

  public DocsClient getDocsClient() {
    return getApp().client;
  }

  public void setDocsClient(DocsClient client) {
    InsyncApp app = getApp();
    app.client = client;
  }

  public DocumentListEntry getCurrentDocumentListEntry() {
    return getApp().currentDocumentListEntry;
  }

  public void setCurrentDocumentListEntry(DocumentListEntry entry) {
    InsyncApp app = getApp();
    app.currentDocumentListEntry = entry;
  }

  /**
   * Activity Callback.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // The order below matters: the history stack must exist before prepareOfflineFilesView reads
    // it for the empty-list text, and account must be set before browseToTopFolder queries the
    // database with it.
    super.onCreate(savedInstanceState);

    // Resize the window when the soft keyboard is shown
    this.getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

    // Create the Data Layer (files) if not already created
    if (directoryHistory == null) {
      // A new instance always takes both branches; the null checks only keep existing collections
      // if they are already present.
      directoryHistory = new Stack<String>();
    }
    if (folderCache == null) {
      folderCache = new HashMap<String,DocumentListEntry>();
    }

    this.account = getCurrentAccount();

    // The layout has to be in place first, because browseTo looks up the overlays and the title
    // view by id.
    prepareOfflineFilesView();
    browseToTopFolder();
    mDetector = new GestureDetector(getApplicationContext(), new GestureListener());
  }

  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    // When the detector reports the event as handled (here onFling returns true for a long
    // horizontal swipe), the event is not passed on to the views.
    boolean handled = mDetector.onTouchEvent(ev);
    return handled ? true : super.dispatchTouchEvent(ev);
  }

  /**
   * Rebuilds the browsing UI from scratch: layout, tab and menu listeners, and an adapter over
   * m_currentDocuments. It loads no data itself; onCreate, back and list clicks follow it with a
   * browse.
   */
  private void prepareOfflineFilesView() {
    // The search layout may have left the keyboard open, so it is hidden before the layout is
    // replaced.
    hideSoftKeyboard();
    setContentView(R.layout.directory_view);
    isInSearchView = false;

    // Get rid of searchbar title
    View relLayout1 = findViewById(R.id.relativeLayout1);
    if (relLayout1 != null) {
      relLayout1.setVisibility(View.GONE);
    }

    final ImageView profilePic = (ImageView) findViewById(R.id.profile_pic);

    // Set ImageView onClick
    profilePic.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        showDialog(InsyncAndroidActivity.DIALOG_ACCOUNTS);
      }
    });

    // Load user's profile pics
    Account curAccount = getCurrentAccount();
    if (curAccount != null) {
      Drawable d = getApp().getUserProfileIcon(curAccount.name);
      if (d != null) {
        profilePic.setImageDrawable(d);
      }
    }

    // Set the appropriate text label for the no file list view 
    if (directoryHistory.isEmpty()) {
      ((TextView) findViewById(R.id.dirview_empty_text))
          .setText("No files have been saved to offline");
    } else {
      ((TextView) findViewById(R.id.dirview_empty_text))
          .setText("This folder is empty");
    }

    // Hide the upload bar
    findViewById(R.id.upload_button_bar).setVisibility(View.GONE);

    // Initialize fields
    filesButton = (ImageButton) findViewById(R.id.files_button);
    offlineButton = (ImageButton) findViewById(R.id.offline_button);
    uploadButton = (ImageButton) findViewById(R.id.upload_button);

    LinearLayout filesLayout = (LinearLayout) findViewById(R.id.files_button_full);
    LinearLayout offlineLayout = (LinearLayout) findViewById(R.id.offline_button_full);
    LinearLayout uploadLayout = (LinearLayout) findViewById(R.id.upload_button_full);

    // Set onClick functions
    OnClickListener filesClick = new OnClickListener() {
      @Override
      public void onClick(View v) {
        goToFilesTab();
      }
    };
    filesLayout.setOnClickListener(filesClick);
    filesButton.setOnClickListener(filesClick);

    OnClickListener offlineClick = new OnClickListener() {
      @Override
      public void onClick(View v) {
        browseToTopFolder();
      }
    };
    offlineLayout.setOnClickListener(offlineClick);
    offlineButton.setOnClickListener(offlineClick);

    OnClickListener uploadClick = new OnClickListener() {
      @Override
      public void onClick(View v) {
        goToUploadTab();
      }
    };
    uploadLayout.setOnClickListener(uploadClick);
    uploadButton.setOnClickListener(uploadClick);

    // Set offline indicator visible
    findViewById(R.id.offline_indicator).setVisibility(View.VISIBLE);
    

    /** More button functionalities */
    final View moreBtn = findViewById(R.id.more_button);
    View moreButtonGroup = findViewById(R.id.morebutton_icon);
    OnClickListener showPopup = new OnClickListener() {
      @Override
      public void onClick(View v) {
        preparePopupMenu(moreBtn);
      }
    };
    moreButtonGroup.setOnClickListener(showPopup);
    moreBtn.setOnClickListener(showPopup);

    Button searchButton = (Button) findViewById(R.id.search_button_icon);
    LinearLayout searchButtonFull = (LinearLayout) findViewById(R.id.search_button_full);
    OnClickListener searchClickListener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clear any previous search results
        m_currentDocuments = new FileDocumentListEntryPair[0];
        showSearchView();
      }
    };
    searchButton.setOnClickListener(searchClickListener);
    searchButtonFull.setOnClickListener(searchClickListener);

    // Shows m_currentDocuments as they stand, unsorted and unfiltered; callers that change folders
    // replace this adapter through browseTo.
    setListAdapter(new OfflineDocumentArrayAdapter(this, m_currentDocuments));

    ((PullToRefreshListView) getListView()).setOnRefreshListener(new OnRefreshListener() {
      @Override
      public void onRefresh() {
        updateDownloadedFiles();
      }
    });
  }

  /**
   * The click listener has already emptied m_currentDocuments, so the search list opens blank
   * until a query returns.
   */
  private void showSearchView() {
    setContentView(R.layout.search_results);
    isInSearchView = true;
    prepareSearchItems();

    setListAdapter(new OfflineDocumentArrayAdapter(this, m_currentDocuments));
  }

  private void prepareSearchItems() {
    // The back arrow goes through onBackPressed, which sees isInSearchView and restores the
    // browsing layout.
    ImageView backButton = (ImageView) findViewById(R.id.search_back_button);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hideSoftKeyboard();
        onBackPressed();
      }
    });

    /*
     * Soft keyboard stuff.
     */
    final EditText searchQueryText = (EditText) findViewById(R.id.search_text);
    searchQueryText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    // Show the keyboard on entry.
    searchQueryText.requestFocus();
    // Force the keyboard to appear.
    InputMethodManager inputMgr =
        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // SHOW_FORCED opens the keyboard even though focus was requested programmatically rather than
    // by a tap.
    inputMgr.showSoftInput(searchQueryText, InputMethodManager.SHOW_FORCED);

    final RelativeLayout xButton = (RelativeLayout) findViewById(R.id.x_button_group);
    // Setting the text to "" fires afterTextChanged with length 0, which makes the button
    // INVISIBLE; this listener then makes it GONE.
    xButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        searchQueryText.setText("");
        xButton.setVisibility(View.GONE);
      }
    });

    // Listen to text changes and update results accordingly
    searchQueryText.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        int currLength = s.toString().length();

        // Set cross button invisible while there is nothing text
        if (currLength == 0) {
          xButton.setVisibility(View.INVISIBLE);
        } else {
          xButton.setVisibility(View.VISIBLE);
        }

        // A search starts only from two characters on: typing "a" does nothing, "ab" queries.
        // Deleting back to one character leaves the last results on screen.
        if (currLength > 1) {
          searchDocuments(s.toString());
        }
      }
    });
  }

  /**
   * Any view's window token identifies the window; the list view is used because every layout here
   * has one.
   */
  private void hideSoftKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(getListView().getWindowToken(), 0);
  }

  /**
   * Each qualifying keystroke starts a fresh background query. cancel(true) may interrupt the old
   * one, and its results are never applied because onPostExecute checks isCancelled.
   */
  private void searchDocuments(String queryText) {
    // 1. Store queryText in case we wish to use it later.
    this.current_queryText = queryText;

    // 2. If task is already working kill it off.
    if (task_searchFromDb != null) {
      task_searchFromDb.cancel(true);
      task_searchFromDb = null;
    }

    // 3. Start task
    task_searchFromDb = new SearchFromDbAsyncTask();
    task_searchFromDb.execute(queryText);
  }

  @Override
  public void onSettingsItemClicked() {
    goToSettings();
  }

  @Override
  public int getSortMethod() {
    return currentSortMethod;
  }

  @Override
  public int getFilterMethod() {
    return currentFilterMethod;
  }

  /**
   * Sorts what is currently displayed (displayedOnly true), so an active filter stays applied;
   * nothing is rebuilt when the same method is chosen again.
   */
  @Override
  public void onSortMethodChanged(int newSortMethod) {
    if (currentSortMethod != newSortMethod) {
      currentSortMethod = newSortMethod;
      FileDocumentListEntryPair[] entriesToDisplay = sortCurrFileEntryPairs();
      setListAdapter(new OfflineDocumentArrayAdapter(this, entriesToDisplay));
    }
  }

  /**
   * Filters from the full listing (displayedOnly false) rather than from what is shown. With five
   * entries, a PDF filter may show two, and switching to Images starts again from all five, then
   * sorts.
   */
  @Override
  public void onFilterMethodChanged(int newFilterMethod) {
    if (currentFilterMethod != newFilterMethod) {
      currentFilterMethod = newFilterMethod;
      FileDocumentListEntryPair[] entriesToDisplay = filterCurrFileEntryPairs();
      setListAdapter(new OfflineDocumentArrayAdapter(this, entriesToDisplay));
    }
  }

  private void preparePopupMenu(View anchor) {
    // MenuBuilder receives this activity as its MoreMenuActivity along with the anchor view.
    MenuBuilder builder = new MenuBuilder();
    builder.buildMoreMenu(this, anchor);
  }
  
  /**
   * Finishes with RESULT_OK and an extra flag set to true, leaving the calling activity to open
   * settings.
   */
  private void goToSettings() {
    Intent result = new Intent();
    result.putExtra("com.garneren.insync_android.SPAWN_SETTINGS_TAB", true);
    setResult(Activity.RESULT_OK, result);
    finish();
  }

  /**
   * Picks the displayed adapter values when asked and when the adapter is an
   * OfflineDocumentArrayAdapter, otherwise the full listing. It returns a new array because
   * Arrays.sort works in place and must not reorder the array the adapter or m_currentDocuments
   * holds; the pair objects themselves are shared.
   */
  private FileDocumentListEntryPair[] copyCurrFileEntryPairs(boolean displayedOnly) {
    ListAdapter adapter = getListAdapter();
    FileDocumentListEntryPair[] currEntries;
    if (adapter instanceof OfflineDocumentArrayAdapter && displayedOnly) {
      OfflineDocumentArrayAdapter odaAdapter = (OfflineDocumentArrayAdapter) adapter;
      currEntries = odaAdapter.values;
    } else {
      currEntries = m_currentDocuments;
    }
    FileDocumentListEntryPair[] currFileEntryPairsCopy =
        new FileDocumentListEntryPair[currEntries.length];
    System.arraycopy(currEntries, 0, currFileEntryPairsCopy, 0, currEntries.length);
    return currFileEntryPairsCopy;
  }

  /*
   * Gives current FileDocumentListEntryPairs ordered according to the
   * current sort method.
   */
  private FileDocumentListEntryPair[] sortCurrFileEntryPairs() {
    return sortFileEntryPairs(copyCurrFileEntryPairs(true));
  }

  /*
   * Sorts FileDocumentListEntryPairs according to the current sort method.
   */
  private FileDocumentListEntryPair[] sortFileEntryPairs(
      FileDocumentListEntryPair[] entriesToSort) {
    // Sorts the given array in place and returns it. Arrays.sort on objects is stable, so entries
    // that compare equal keep their previous order.
    switch (currentSortMethod) {
    case MenuBuilder.SORT_NAME:
      Arrays.sort(entriesToSort, fileComparator);
      break;
    case MenuBuilder.SORT_MODIFIED:
      Arrays.sort(entriesToSort, dateComparator);
      break;
    default:
      entriesToSort = null;
    }
    return entriesToSort;
  }

  /*
   * Gives current FileDocumentListEntryPairs ordered according to the
   * current filter method.
   */
  private FileDocumentListEntryPair[] filterCurrFileEntryPairs() {
    return sortFileEntryPairs(filterFileEntryPairs(copyCurrFileEntryPairs(false)));
  }

  /*
   * Filters FileDocumentListEntryPairs according to the current filter method.
   */
  private FileDocumentListEntryPair[] filterFileEntryPairs(
      FileDocumentListEntryPair[] entriesToFilter) {
    ArrayList<FileDocumentListEntryPair> filtered =
        new ArrayList<FileDocumentListEntryPair>();
    // An empty array that toArray uses only for its element type, so each case returns a new array
    // sized to its matches.
    FileDocumentListEntryPair[] filteredDocs = new FileDocumentListEntryPair[0];
    // FILTER_ALL returns the input unchanged. The other cases keep only entries of the matching
    // kind, and the media cases also require a resource id and a content type.
    switch (currentFilterMethod) {
    // Returns the input array itself; callers always pass a fresh copy, so this shares nothing
    // with m_currentDocuments.
    case MenuBuilder.FILTER_ALL:
      return entriesToFilter;
    case MenuBuilder.FILTER_DOCUMENTS:
      for (int i = 0; i < entriesToFilter.length; i++) {
        if (entriesToFilter[i].second.isDocumentType()) {
          filtered.add(entriesToFilter[i]);
        }
      }
      return filtered.toArray(filteredDocs);
    case MenuBuilder.FILTER_DRAWINGS:
      for (int i = 0; i < entriesToFilter.length; i++) {
        if (entriesToFilter[i].second.isDrawing()) {
          filtered.add(entriesToFilter[i]);
        }
      }
      return filtered.toArray(filteredDocs);
    case MenuBuilder.FILTER_PDF:
      for (int i = 0; i < entriesToFilter.length; i++) {
        if (entriesToFilter[i].second.isPdf()) {
          filtered.add(entriesToFilter[i]);
        }
      }
      return filtered.toArray(filteredDocs);
    case MenuBuilder.FILTER_SPREADSHEETS:
    case MenuBuilder.FILTER_PRESENTATIONS:
      for (int i = 0; i < entriesToFilter.length; i++) {
        // One loop serves both cases; the ternary picks the presentation or spreadsheet test from
        // the current filter.
        if (currentFilterMethod == MenuBuilder.FILTER_PRESENTATIONS ? entriesToFilter[i].second.isPresentationType()
            : entriesToFilter[i].second.isSpreadsheetType()) {
          filtered.add(entriesToFilter[i]);
        }
      }
      return filtered.toArray(filteredDocs);
    case MenuBuilder.FILTER_COLLECTIONS:
      for (int i = 0; i < entriesToFilter.length; i++) {
        if (entriesToFilter[i].second.isFolder()) {
          filtered.add(entriesToFilter[i]);
        }
      }
      return filtered.toArray(filteredDocs);
    case MenuBuilder.FILTER_AUDIO:
      for (int i = 0; i < entriesToFilter.length; i++) {
        if (entriesToFilter[i].second.resourceId != null
            && entriesToFilter[i].second.getContentType() != null
            && entriesToFilter[i].second.getContentType().startsWith("audio/")) {
          filtered.add(entriesToFilter[i]);
        }
      }
      return filtered.toArray(filteredDocs);
    case MenuBuilder.FILTER_IMAGES:
      for (int i = 0; i < entriesToFilter.length; i++) {
        if (entriesToFilter[i].second.resourceId != null
            && entriesToFilter[i].second.getContentType() != null
            && entriesToFilter[i].second.getContentType().startsWith("image/")) {
          filtered.add(entriesToFilter[i]);
        }
      }
      return filtered.toArray(filteredDocs);
    case MenuBuilder.FILTER_VIDEOS:
      for (int i = 0; i < entriesToFilter.length; i++) {
        if (entriesToFilter[i].second.resourceId != null
            && entriesToFilter[i].second.getContentType() != null
            && entriesToFilter[i].second.getContentType().startsWith("video/")) {
          filtered.add(entriesToFilter[i]);
        }
      }
      return filtered.toArray(filteredDocs);
    default:
      return null;
    }
  }

  /** Dialog creation and setting. */
  @Override
  protected Dialog onCreateDialog(int id) {
    // The framework calls this once per id and reuses the dialog afterwards, which is why callers
    // call removeDialog before showDialog: the dialog is rebuilt with current data such as the
    // confirm title or the queue size.
    Dialog dialog = null;

    switch (id) {
    case DIALOG_DOWNLOADING_QUEUE:
      // Kept in a field so the download task can update its progress. It is not cancelable, so
      // only the button below can close it.
      this.downloadQueueProgressDialog = new ProgressDialog(this);
      this.downloadQueueProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      this.downloadQueueProgressDialog.setMessage("Downloading files...");
      this.downloadQueueProgressDialog.setCancelable(false);

      // doRefresh sets current_downloadList before showing this dialog, so the maximum is normally
      // the number of queued files; the task also sets it again.
      if (current_downloadList != null) {
        this.downloadQueueProgressDialog.setMax(current_downloadList.size());
      }

      DialogInterface.OnClickListener cancelListener =
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              // BUTTON2 is the button added by setButton2. A cancelled task skips onPostExecute,
              // so the pull indicator and the dialog are cleaned up here; clearing the field lets
              // the next doRefresh start a new queue.
              case DialogInterface.BUTTON2:
                if (task_downloadQueue != null) {
                  task_downloadQueue.cancel(true);
                  task_downloadQueue = null;
                }
                refreshComplete();
                removeDialog(DIALOG_DOWNLOADING_QUEUE);
                break;
              }
            }
          };
      this.downloadQueueProgressDialog.setButton2("Cancel download", cancelListener);

      dialog = this.downloadQueueProgressDialog;
      break;

    case DIALOG_DOWNLOADING_QUEUE_ERROR:
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Download");
      builder.setMessage("The download was interrupted. Please try again later.");

      dialog = builder.create();
      break;

    case DIALOG_DELETE_FROM_OFFLINE_CONFIRM:
      AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
      // The title falls back to an empty name when no entry is selected.
      String fname = "";
      if (m_currentSelectedEntry != null) {
        fname = m_currentSelectedEntry.getFilename();
      }
      confirmBuilder.setTitle(fname);
      confirmBuilder.setMessage("Are you sure you want to delete this from offline?");

      DialogInterface.OnClickListener dialogClickListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Yes button clicked
                DocumentListEntry entry = m_currentSelectedEntry;
                if (entry != null) {
                  deleteFromOffline(entry);
                  m_currentSelectedEntry = null;
                }
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                // No button clicked
                m_currentSelectedEntry = null;
                break;
              }
            }
          };

      confirmBuilder.setPositiveButton("Yes", dialogClickListener);
      confirmBuilder.setNegativeButton("No", dialogClickListener);

      dialog = confirmBuilder.create();

      break;

    case InsyncAndroidActivity.DIALOG_ACCOUNTS:
      AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
      dialogBuilder.setTitle("Switch Accounts");

      // to_pass has one more slot than there are accounts; the last slot stays null for the extra
      // row. With two accounts, indexes 0 and 1 switch accounts and index 2 starts createAccount.
      final Account[] accounts = getApp().accountManager.getAccounts();
      final int size = accounts.length;
      final Account[] to_pass = new Account[size + 1];
      final String[] names = new String[size + 1];

      for (int i = 0; i < size; i++) {
        names[i] = accounts[i].name;
        to_pass[i] = accounts[i];
      }
      names[size] = "sign into another account";

      dialogBuilder.setAdapter(new AccountArrayAdapter(this, to_pass, getApp()),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (which < size) {
                setCurrentAccount(accounts[which]);
                // The chosen account is stored on the application and also returned in the result
                // Intent under "account" before this activity finishes.
                setResult(Activity.RESULT_OK, new Intent().putExtra("account", accounts[which]));
                finish();
              } else {
                createAccount();
              }
            }
          });
      dialog = dialogBuilder.create();
      break;
    case InsyncAndroidActivity.DIALOG_CANNOT_OPEN_FILE:
      AlertDialog.Builder cannotOpenBuilder = new AlertDialog.Builder(this);
      cannotOpenBuilder.setTitle("Open file");
      cannotOpenBuilder.setMessage("Cannot open file. " +
      		"Please install an app that can open this type of file.");
      dialog = cannotOpenBuilder.create();
      break;
    case InsyncAndroidActivity.DIALOG_DELETING_FROM_OFFLINE:
      AlertDialog.Builder deletingBuilder = new AlertDialog.Builder(this);
      deletingBuilder.setTitle("Deleting...");
      deletingBuilder.setMessage("Deleting from offline...");
      // Not cancelable; DeleteFromOfflineAsyncTask removes it once the listing has been reloaded.
      deletingBuilder.setCancelable(false);

      dialog = deletingBuilder.create();
      break;
    }
    return dialog;
  }
  
  /*
   * Make a {@link GetDocListChangeFeed} and update those downloaded files.
   */
  public void updateDownloadedFiles() {
    // Asks for changes after the smallest change stamp among the listed entries. With stamps "120"
    // and "95" the feed starts at "96". With no stamps at all, the start is 99999999 + 1. A stamp
    // that is not a number throws NumberFormatException.
    GetDocListChangeFeed cfeed = new GetDocListChangeFeed();
    long changeStampl = 99999999L;
    for (FileDocumentListEntryPair pair : m_currentDocuments) {
      if (pair.second != null) {
        String mstamp = pair.second.changeStamp;
        if (mstamp != null) {
          // Only m_currentDocuments is considered, which is the current folder or the current
          // search results, not every downloaded file.
          long stamp = new Long(mstamp);
          if (stamp < changeStampl) changeStampl = stamp;
        }
      }
    }
    String changeStamp = Long.toString(changeStampl + 1);
    cfeed.execute(changeStamp);
  }
  
  private void browseToTopFolder() {
    // Passing the root id makes browseTo clear the history as well as load the top level.
    browseTo("folder:root");
  }

  /**
   * Collects downloaded non-folder entries of the account whose file still exists on disk; entries
   * with no path or a missing file are skipped. The cursor is closed on both paths.
   */
  public List<FileDocumentListEntryPair> getAllFiles(Account account) {
    ArrayList<FileDocumentListEntryPair> ret =
        new ArrayList<FileDocumentListEntryPair>();
    DocumentsDatabaseSource documentsDb = getApp().documentsDb;
    Cursor c = documentsDb.getAllDownloadedDocumentsOfAccount(account);
    if (c.getCount() > 0) {
      c.moveToFirst();
      while (!c.isAfterLast()) {
        DocumentListEntry entry = documentsDb.createEntryFromCursor(c);
        if (!entry.isFolder()) {
          if (entry.downloadPath != null) {
            File f = new File(entry.downloadPath);
            if (f.exists()) {
              ret.add(new FileDocumentListEntryPair(f, entry));
              Log.i("RDEBUG", ">> File " + entry.getFilename() +
                  " is updated? " + entry.isOfflineUpdated());
            }
          }
        }
        c.moveToNext();
      }
    } else {
      c.close();
      return ret;
    }
    c.close();
    return ret;
  }

  /**
   * At the root, downloaded entries are listed when their parent is the root, unknown to the
   * database, or not itself downloaded, so a file taken offline from a folder that was not shows
   * at the top level. Inside a folder the database query does the selection. Folders need no file
   * on disk, but files do.
   */
  public List<FileDocumentListEntryPair> getAllFilesInDirectory(String dir,
      Account account) {
    ArrayList<FileDocumentListEntryPair> ret =
        new ArrayList<FileDocumentListEntryPair>();
    DocumentsDatabaseSource documentsDb = getApp().documentsDb;

    if (dir == null || dir.equals("folder:root")) {
      Cursor c = documentsDb.getAllDownloadedDocumentsOfAccount(account);
      if (c.getCount() > 0) {
        c.moveToFirst();
        while (!c.isAfterLast()) {
          DocumentListEntry entry = documentsDb.createEntryFromCursor(c);
          if (entry.downloadPath != null) {
            String parentId = entry.getParentResourceID();
            // The parent lookup goes through folderCache, so repeated parents in one listing cost
            // a single query.
            DocumentListEntry parent = getDocumentListEntry(parentId, account);
            if (parentId.equals("folder:root") ||
                parent == null ||
                parent.downloadPath == null) {
              if (entry.isFolder()) {
                File f = new File(entry.getFilename());
                ret.add(new FileDocumentListEntryPair(f, entry));
              } else {
                File f = new File(entry.downloadPath);
                if (f.exists()) {
                  ret.add(new FileDocumentListEntryPair(f, entry));
                  Log.i("RDEBUG", ">> File " + entry.getFilename() +
                      " is updated? " + entry.isOfflineUpdated());
                }
              }
            }
          }
          c.moveToNext();
        }
        c.close();
      } else {
        c.close();
        return ret;
      }
    } else {
      Cursor c = documentsDb.getAllDownloadedDocumentsOfAccountInFolder(account, dir);
      if (c.getCount() > 0) {
        c.moveToFirst();
        while (!c.isAfterLast()) {
          DocumentListEntry entry = documentsDb.createEntryFromCursor(c);
          if (entry.downloadPath != null) {
            if (entry.isFolder()) {
              File f = new File(entry.getFilename());
              ret.add(new FileDocumentListEntryPair(f, entry));
            } else {
              File f = new File(entry.downloadPath);
              if (f.exists()) {
                ret.add(new FileDocumentListEntryPair(f, entry));
                Log.i("RDEBUG", ">> File " + entry.getFilename() +
                    " is updated? " + entry.isOfflineUpdated());
              }
            }
          }
          c.moveToNext();
        }
      }
      c.close();
    }
    return ret;
  }
  
  /**
   * Removing an absent key does nothing.
   */
  public void clearFolderCacheForKey(String resId) {
    if (folderCache.containsKey(resId)) {
      folderCache.remove(resId);
    }
  }
  
  /**
   * Returns the cached entry if present. Otherwise it reads the first matching database row and
   * caches it. A miss returns null and is not cached, so an unknown id queries the database every
   * time.
   */
  public DocumentListEntry getDocumentListEntry(String resId,
      Account account) {
    DocumentListEntry ret;
    if (folderCache.containsKey(resId)) {
      ret = folderCache.get(resId);
    } else {
      DocumentsDatabaseSource documentsDb = getApp().documentsDb;
      Cursor c = documentsDb.getDocumentByResourceId(resId, account);
      if (c.getCount() > 0) {
        c.moveToFirst();
        ret = documentsDb.createEntryFromCursor(c);
        folderCache.put(resId, ret);
      } else  {
        ret = null;
      }
      c.close();
    }
    return ret;
  }
  
  /*
   * deepTraverse is a *SYNCHRONOUS* method.
   */
  public List<File> deepTraverse(File rootDir) {
    List<File> ret = new ArrayList<File>();
    if (rootDir.isDirectory()) {
      File[] children = rootDir.listFiles();
      if (children != null) {
        for (File f : children) {
          if (f.isDirectory()) {
            ret.addAll(deepTraverse(f));
          } else {
            ret.add(f);
          }
        }
      }
    }
    return ret;
  }

  public void browseTo(String folderId) {
    // Get all downloaded file and folder entries of the folder
    List<FileDocumentListEntryPair> curFiles =
        new ArrayList<FileDocumentListEntryPair>();

    // The root resets the history; any other folder gets the up-one-folder row at index 0, which
    // both comparators keep first.
    if (folderId == null || folderId.equals("folder:root")) {
      directoryHistory.clear();
      curFiles = getAllFilesInDirectory("folder:root", account);
    } else {
      curFiles = getAllFilesInDirectory(folderId, account);
      curFiles.add(0, new FileDocumentListEntryPair(null,
          DocumentListEntry.SCOURGE_UP_ONE_FOLDER));
    }
    
    // m_currentDocuments must be set before filterCurrFileEntryPairs runs, because that method
    // copies from it; the filtered result is sorted again here as well.
    m_currentDocuments = new FileDocumentListEntryPair[0];
    m_currentDocuments = curFiles.toArray(m_currentDocuments);
    FileDocumentListEntryPair[] entriesToDisplay = sortFileEntryPairs(filterCurrFileEntryPairs());
    setListAdapter(new OfflineDocumentArrayAdapter(this, entriesToDisplay));

    // The empty overlay also appears when the only row is the up-one-folder row.
    if (m_currentDocuments == null || m_currentDocuments.length == 0 ||
        (m_currentDocuments.length == 1 &&
          DocumentListEntry.isScourge(m_currentDocuments[0].second))) {
      findViewById(R.id.emptyfolder_overlay).setVisibility(View.VISIBLE);
    } else {
      findViewById(R.id.emptyfolder_overlay).setVisibility(View.GONE);
    }

    // Make loading overlay invisible
    findViewById(R.id.loading_overlay).setVisibility(View.GONE);

    // The title is "Offline" at the root; elsewhere it is the folder's name, shortened to
    // MAX_DIRECTORY_TITLE_LENGTH.
    View dv = findViewById(R.id.directory_title);
    if (dv != null && dv  instanceof TextView) {
      TextView tv = (TextView) dv;
      if (folderId == null || folderId.equals("folder:root")) {
        tv.setText("Offline");
      } else {
        DocumentListEntry entry = getDocumentListEntry(folderId, account);
        tv.setText(InsyncUtils.shortenString(entry.getFilename(),
            InsyncAndroidActivity.MAX_DIRECTORY_TITLE_LENGTH));
      }
    }
    
  }

  public void openAmazingIntent(File file) {
    Intent intent = new Intent();
    intent.setAction(Intent.ACTION_VIEW);
    // The MIME type is chosen from the file name alone. When no activity can view the file, the
    // DIALOG_CANNOT_OPEN_FILE dialog explains this instead.
    String type = InsyncUtils.getMimeType(file.getName());
    intent.setDataAndType(Uri.fromFile(file), type);
    if (amazingIntentExists(intent)) {
      startActivity(intent);
    } else {
      showDialog(InsyncAndroidActivity.DIALOG_CANNOT_OPEN_FILE);
    }
  }

  /**
   * MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the ones
   * startActivity can resolve for an implicit intent, so an empty list means no viewer.
   */
  public boolean amazingIntentExists(Intent intent) {
    List<ResolveInfo> list =
        getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (list.size() > 0) {
      return true;
    } else {
      return false;
    }
  }
  
  public void doRefresh() {
    // Only queue downloads when no download task is running
    if (task_downloadQueue == null || 
        task_downloadQueue.isCancelled() || 
        task_downloadQueue.getStatus().equals(AsyncTask.Status.FINISHED)) {
      ArrayList<FileDocumentListEntryPair> toupdate =
          new ArrayList<FileDocumentListEntryPair>();
      DocumentsDatabaseSource documentsDb = getApp().documentsDb;

      // Rows are re-read from the database because the change feed may have just updated them. The
      // up-one-folder row and folders are skipped, and each file whose offline flag is false goes
      // into the queue.
      if (m_currentDocuments != null) {
        for (int i = 0; i < m_currentDocuments.length; i++) {
          if (DocumentListEntry.isScourge(m_currentDocuments[i].second) ||
              m_currentDocuments[i].second.isFolder()) continue;
          Cursor c = documentsDb.getDocumentByResourceId(
              m_currentDocuments[i].second.resourceId, getCurrentAccount());
          if (c.getCount() > 0) {
            c.moveToFirst();
            DocumentListEntry nentry = documentsDb.createEntryFromCursor(c);
            if (!nentry.isOfflineUpdated()) {
              // A rename elsewhere cleared the path; the copy is fetched again into its old file.
              if (nentry.downloadPath == null) nentry.downloadPath = m_currentDocuments[i].first.getPath();
              toupdate.add(new FileDocumentListEntryPair(
                  new File(nentry.downloadPath), nentry));
            }
          }
          c.close();
        }
        // The dialog is removed before being shown so it is rebuilt with the new queue size. The
        // early return leaves refreshComplete to the task's onPostExecute or to the cancel button.
        if (toupdate.size() > 0) {
          
          task_downloadQueue = new DownloadQueueAsyncTask();
          DownloadQueueParam param = new DownloadQueueParam();
          param.entries = toupdate;
          param.account = getCurrentAccount();
          task_downloadQueue.execute(param);
          current_downloadList = toupdate;

          this.removeDialog(DIALOG_DOWNLOADING_QUEUE);
          this.showDialog(DIALOG_DOWNLOADING_QUEUE);
          return;
        }
      }
    }
    // Reached when a download is already running, nothing is listed or nothing is stale, so the
    // pull indicator stops at once.
    refreshComplete();
  }

  /**
   * Finishes with RESULT_OK and no extras. The files button, a rightward swipe and a 401 error in
   * handleException all end up here.
   */
  void goToFilesTab() {
    Intent result = new Intent();
    setResult(Activity.RESULT_OK, result);
    finish();
  }

  /**
   * Same as goToFilesTab but with an upload flag in the result.
   */
  void goToUploadTab() {
    Intent result = new Intent();
    result.putExtra("com.garneren.insync_android.SPAWN_UPLOAD_TAB", true);
    setResult(Activity.RESULT_OK, result);
    finish();
  }

  @Override
  protected void onListItemClick(ListView lv, View v, int position, long id) {
    // Three cases follow. The up-one-folder row (matched by identity) pops one level: with history
    // [A, B], it browses to A. A folder pushes its id and browses into it. A file is handed to a
    // viewer app.
    FileDocumentListEntryPair filePair =
        (FileDocumentListEntryPair) lv.getItemAtPosition(position);
    File file = filePair.first;
    DocumentListEntry entry = filePair.second;

    if (entry == DocumentListEntry.SCOURGE_UP_ONE_FOLDER) {
      if (isInSearchView) {
        prepareOfflineFilesView();
      }
      if (!directoryHistory.isEmpty()) {
        directoryHistory.pop();
      }
      if (directoryHistory.isEmpty()) {
        browseToTopFolder();
      } else {
        browseTo(directoryHistory.peek());
      }
    } else if (entry.isFolder()) {
      if (isInSearchView) {
        prepareOfflineFilesView();
      }
      directoryHistory.push(entry.resourceId);
      browseTo(entry.resourceId);
    } else {
      openAmazingIntent(file);
    }
  }

  /**
   * Return to previous directory when the back button is pressed.
   */
  @Override
  public void onBackPressed() {
    // Leaving search falls through to the pop below, so the list also goes up one folder level. At
    // the top level outside search, the default back behaviour finishes the activity.
    if (isInSearchView) {
      prepareOfflineFilesView();
    } else if (directoryHistory.isEmpty()) {
      super.onBackPressed();
      return;
    }

    if (!directoryHistory.isEmpty()) {
      directoryHistory.pop();
    }

    if (directoryHistory.isEmpty()) {
      browseToTopFolder();
    } else {
      browseTo(directoryHistory.peek());
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Any other result, including the account-creation request, is ignored here.
    if (resultCode == RESULT_CLOSE_ALL) {
      setResult(RESULT_CLOSE_ALL);
      finish();
    }
  }

  void createAccount() {
    // The accounts dialog is removed first so it is rebuilt with the new account list later.
    this.removeDialog(InsyncAndroidActivity.DIALOG_ACCOUNTS);
    this.getApp().accountManager.manager.addAccount("com.google",
        InsyncAndroidActivity.SCOPE, null, null, this,
        new AccountManagerCallback<Bundle>() {
      public void run(AccountManagerFuture<Bundle> future) {
        try {
          Bundle bundle = future.getResult();
          if (bundle.containsKey(AccountManager.KEY_INTENT)) {
            Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
            // The account manager returned an intent instead of finishing. It is started here with
            // NEW_TASK cleared, because an activity started in a new task cannot return a result
            // to startActivityForResult.
            int flags = intent.getFlags();
            flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
            intent.setFlags(flags);
            startActivityForResult(intent, InsyncAndroidActivity.CREATE_ACCOUNT);
          } else {
            addAccountResult(bundle);
          }
        } catch (Exception e) {
          handleException(e);
        }
      }
    }, null);
  }

  private void addAccountResult(Bundle bundle) {
    // Reopening the dialog after removeDialog rebuilds it, so a newly added account appears in the
    // list.
    removeDialog(InsyncAndroidActivity.DIALOG_ACCOUNTS);
    showDialog(InsyncAndroidActivity.DIALOG_ACCOUNTS);
  }

  /**
   * Every exception is printed. For HTTP errors, the response is released with ignore(), and a 401
   * status finishes the activity toward the files tab. Other errors only get the stack trace.
   */
  void handleException(Exception e) {
    e.printStackTrace();
    if (e instanceof HttpResponseException) {
      HttpResponse response = ((HttpResponseException) e).getResponse();
      int statusCode = response.getStatusCode();
      try {
        response.ignore();
      } catch (IOException e1) {
        e1.printStackTrace();
      }
      if (statusCode == 401) {
        goToFilesTab();
        return;
      }
    }
  }
  
  void refreshComplete() {
    ListView v = getListView();
    // Only the pull-to-refresh list has an indicator to stop; any other list type is left alone.
    if (v instanceof PullToRefreshListView) {
      ((PullToRefreshListView) v).onRefreshComplete();
    }
  }

  /**
   * Reads every database row of the folder for the current account, downloaded or not. On an empty
   * cursor, moveToFirst leaves it after the last row, so the loop does not run and an empty list
   * is returned.
   */
  public List<DocumentListEntry> getFolderFilesFromCache(String resourceId) {

    DocumentsDatabaseSource documentsDb = getApp().documentsDb;
    Cursor c = documentsDb.getAllDocumentsOfFolderAndAccount(resourceId,
        getCurrentAccount());
    List<DocumentListEntry> ret = new ArrayList<DocumentListEntry>();

    c.moveToFirst();
    while (!c.isAfterLast()) {
      DocumentListEntry entry = documentsDb.createEntryFromCursor(c);
      ret.add(entry);
      c.moveToNext();
    }
    c.close();

    return ret;
  }
  
  public void deleteFromOffline(DocumentListEntry entry) {
    removeDialog(InsyncAndroidActivity.DIALOG_DELETING_FROM_OFFLINE);
    // The deleting dialog stays up until DeleteFromOfflineAsyncTask reloads the view.
    this.showDialog(InsyncAndroidActivity.DIALOG_DELETING_FROM_OFFLINE);
    DeleteFromOfflineAsyncTask task = new DeleteFromOfflineAsyncTask();
    task.execute(entry);
  }

  /*
   * Applies the change feed entries to the local document database.
   */
  public void syncCurrentDocuments(List<DocumentListChangeEntry> change_entries,
      Account account) {

    // Runs on GetDocListChangeFeed's background thread. A change applies only when its stamp is
    // newer than the local one: local "120" against change "130" applies, while an equal stamp is
    // skipped. Rows not yet in the database are added unless they are deletions.
    DocumentsDatabaseSource documentsDb = getApp().documentsDb;
    for (DocumentListChangeEntry centry : change_entries) {
      Cursor c = documentsDb.getDocumentByResourceId(centry.resourceId, account);

      if (c.getCount() > 0) {
        c.moveToFirst();
        DocumentListEntry entry = documentsDb.createEntryFromCursor(c);

        if ((new Long(entry.changeStamp)) <
            (new Long(centry.dlce_changestamp.value))) {
          Log.d("RDEBUG", "Change stamp smaller!");

          if (centry.isDeleted()) {
            documentsDb.deleteDocumentByResourceId(entry.resourceId, account);
          } else {
          // Copy over relevant fields from online to local
          DocumentListEntry newentry = centry;
          newentry.downloadPath = entry.downloadPath;
          newentry.changeStamp = centry.dlce_changestamp.value;
          
          
          // local is changed if the md5s are different
          boolean localIsChanged = false;
          if (newentry.md5 == null) {
            if (entry.md5 != null) {
              localIsChanged = true;
              Log.i("RDEBUG", "NEWENTRY MD5 NULL");
            }
          } else {
            if (entry.md5 == null) {
              localIsChanged = true;
              Log.i("RDEBUG", "ENTRY MD5 NULL");
            } else {
              if (!entry.md5.equals(newentry.md5)) {
                localIsChanged = true;
                Log.i("RDEBUG", "ENTRY MD5 = " + entry.md5 + " NEWNTRYMD5 = " + newentry.md5);
              }
            }
          }
          
          // local is changed if the filenames are different
          if (!newentry.getFilename().equals(entry.getFilename())) {
            localIsChanged = true;
            // A changed name clears the path, which makes doRefresh reuse the old file path as the
            // download target.
            newentry.downloadPath = null;
          }
          
          if (newentry.isFolder()) {
            newentry.isPulled = true;
          }
          // A changed entry loses its offline-updated flag, so the next doRefresh downloads it
          // again; an unchanged one keeps the local flag.
          if (localIsChanged) {
            newentry.offlineUpdated = false;
            Log.i("RDEBUG", "OFFLINE UPDATED UNSET! " + newentry.getFilename());
          } else {
            newentry.offlineUpdated = entry.offlineUpdated;
          }

          documentsDb.addOrUpdateDocument(newentry, account);
          }
        }
      } else {
        // Add to database then continue
        if (!centry.isDeleted()) {
          DocumentListEntry entry = centry;
          entry.changeStamp = centry.dlce_changestamp.value;
          documentsDb.addDocument(entry, account);
        }
      }
      c.close();
    }
  }
  
  private class GetDocListChangeFeed
    extends AsyncTask<String, Void, List<DocumentListChangeEntry>> {

    public Account account;
    public DocumentListEntry topdir;

    @Override
    protected List<DocumentListChangeEntry> doInBackground(String... params) {
      // Fetches the change feed from the given stamp and applies it to the database before
      // returning. On IOException or NullAuthTokenException, the trace is printed, nothing is
      // written, and null is returned.
      account = getCurrentAccount();
      DocsClient client = getDocsClient();
      String cstamp = params[0];
      DocumentListChangeFeed cfeed;

      try {
        cfeed = client.executeGetDocumentChangeFeed(cstamp);
        List<DocumentListChangeEntry> entries = cfeed.getEntries();
        Log.i("OfflineActivity", "CHANGE FEED BEGIN!");
        for (DocumentListChangeEntry centry : entries) {
          Log.i("OfflineActivity", "CHANGE FEED: deleted?" +
              centry.isDeleted());
        }
        Log.i("OfflineActivity", "CHANGE FEED END!");
        syncCurrentDocuments(entries, account);
        return entries;
      } catch (IOException e) {
        e.printStackTrace();
      } catch (NullAuthTokenException e) {
        e.printStackTrace();
      }

      return null;
    }

    @Override
    protected void onPostExecute(List<DocumentListChangeEntry> entries) {
      // doRefresh runs whether or not the feed succeeded, so flags already in the database still
      // trigger downloads and the pull indicator is stopped.
      doRefresh();
    }
  }
  
  /**
   * Progress message payload: file name and percent of that file read.
   */
  class StringIntPair extends Pair<String, Integer> {
    public StringIntPair() {
      super("", 0);
    }

    public StringIntPair(String first, Integer second) {
      super(first, second);
    }
  }
  
  private class SearchFromDbAsyncTask
    extends AsyncTask<String, Void, Void> {
    // Filled in the background and handed to the shared listing on the UI thread.
    private FileDocumentListEntryPair[] found = new FileDocumentListEntryPair[0];

    @Override
    protected Void doInBackground(String... params) {
      String queryText = params[0];
      Account curAccount = getCurrentAccount();
      ArrayList<FileDocumentListEntryPair> res = new ArrayList<FileDocumentListEntryPair>();
      DocumentsDatabaseSource documentsDb = getApp().documentsDb;
      Cursor c = documentsDb
          .getAllDownloadedDocumentsOfAccountWithNameContains(curAccount, queryText);

      if (c.getCount() > 0) {
        c.moveToFirst();
        // The query is matched by name against downloaded entries. A cancelled search stops
        // reading rows early; files whose local copy is missing are dropped, while folders are
        // kept.
        while (!c.isAfterLast() && !isCancelled()) {
          DocumentListEntry entry = documentsDb.createEntryFromCursor(c);
          File f = new File(entry.downloadPath);
          if (f.exists() || entry.isFolder()) {
            res.add(new FileDocumentListEntryPair(f, entry));
          }
          c.moveToNext();
        }
        found = res.toArray(found);
      } else {
        c.close();
        return null;
      }
      c.close();
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      if (isCancelled()) {
        // Don't do anything when cancelled
      } else {
        // The results replace m_currentDocuments, so a later sort or filter works on them; they
        // are shown in the cursor's order.
        m_currentDocuments = found;
        setListAdapter(new OfflineDocumentArrayAdapter(OfflineActivity.this, 
            m_currentDocuments));
      }
    }
  }

  private class DeleteFromOfflineAsyncTask
    extends AsyncTask<DocumentListEntry, Void, Void> {

    @Override
    protected Void doInBackground(DocumentListEntry... params) {
      // Works through a FIFO list starting at the chosen entry. Each entry with a download path
      // loses its file (folders have none), its path and its offline flag, and is written back.
      // Pulled folders add all their database children, so the whole subtree is cleared. Without a
      // current account nothing changes.
      DocumentListEntry entry = params[0];
      DocumentsDatabaseSource documentsDb =
          OfflineActivity.this.getApp().documentsDb;
      Account account = OfflineActivity.this.getCurrentAccount();

      if (account != null) {
        ArrayList<DocumentListEntry> toprocess =
            new ArrayList<DocumentListEntry>();
        toprocess.add(entry);
        while (toprocess.size() > 0) {

          DocumentListEntry cur = toprocess.remove(0);

          if (cur.downloadPath != null) {
            if (!cur.isFolder()) {
              File f = new File(cur.downloadPath);
              if (f.exists()) {
                f.delete();
              }
            }
            cur.downloadPath = null;
            cur.offlineUpdated = false;
            documentsDb.addOrUpdateDocument(cur, account);
          }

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
      // The listing is reloaded from the database for the folder on top of the history, or the
      // root, so deleted entries disappear.
      OfflineActivity.this.removeDialog(InsyncAndroidActivity.DIALOG_DELETING_FROM_OFFLINE);
      if (directoryHistory.isEmpty()) {
        browseToTopFolder();
      } else {
        String resourceId = directoryHistory.peek();
        browseTo(resourceId);
      }
      super.onPostExecute(result);
    }
  }

  /**
   * Async task to download the queued offline files in the background.
   */
  private class DownloadQueueAsyncTask
    extends AsyncTask<DownloadQueueParam, StringIntPair, Boolean> {
    List<FileDocumentListEntryPair> todownload;
    Account ac;

    @Override
    protected Boolean doInBackground(DownloadQueueParam... params) {
      // Files are fetched one after another into the path stored in each pair. The primary
      // progress counts finished files, and the secondary progress tracks the current one.
      this.todownload = params[0].entries;
      this.ac = params[0].account;
      // A file that fails is logged and the rest still download; the task then reports failure.
      boolean downloaded = true;
      
      if (downloadQueueProgressDialog != null) {
        downloadQueueProgressDialog.setMax(todownload.size());
      }
      
      for (int i = 0; i < todownload.size(); i++) {
        FileDocumentListEntryPair curPair = todownload.get(i);
        DocumentListEntry entry = curPair.second;
        entry.getDownloadFilename();
        DocsClient client = getDocsClient();

        publishProgress(new StringIntPair(entry.getFilename(), 0));
        InputStream stream = null;
        OutputStream os = null;

        try {
          if (downloadQueueProgressDialog != null) {
            downloadQueueProgressDialog.setSecondaryProgress(0);
          }
          HttpResponse response = client.getDocumentMediaResponse(entry);
          // A cancel noticed here returns before the output file is opened, so nothing on disk or
          // in the database changes for this file.
          if (isCancelled()) return false;
          
          Object clen = (response.getHeaders().get("Content-Length"));
          // The divisor for progress: with Content-Length 4096 and 1024 bytes read, the message
          // shows 25%. When the header is missing the divisor is 1.
          Long size = 1L;
          if (clen != null) {
            size = new Long(clen.toString());
          }
          long currentRead = 0;
          stream = response.getContent();
          
          File file = curPair.first;
          // FileOutputStream truncates any existing file, so the old offline copy is replaced as
          // the bytes arrive.
          os = new FileOutputStream(file);
          byte[] buffer = new byte[1024];
          for (int len; (len = stream.read(buffer)) != -1;) {
            // On cancel mid-file, the partial file is deleted and the row is saved without a path
            // or offline flag, so the entry no longer counts as downloaded.
            if (isCancelled()) {
              stream.close();
              os.close();
              file.delete();
              entry.downloadPath = null;
              entry.offlineUpdated = false;
              getApp().documentsDb.addOrUpdateDocument(entry, ac);
              return false;
            }
            os.write(buffer, 0, len);
            currentRead += len;
            if (downloadQueueProgressDialog != null) {
              // Scaled to the maximum, which is the file count: with 4 files and half of the
              // current file read, the secondary bar sits at 2.
              downloadQueueProgressDialog.setSecondaryProgress((int)(((double)currentRead / (double)size) * downloadQueueProgressDialog.getMax()));
            }
            
            publishProgress(new StringIntPair(entry.getFilename(), (int)(100.0 * currentRead / size)));
          }
          stream.close();
          os.close();
          // The flag is set and saved only after the whole body has been written.
          entry.offlineUpdated = true;
          getApp().documentsDb.addOrUpdateDocument(entry, ac);

          if (downloadQueueProgressDialog != null) {
            downloadQueueProgressDialog.setProgress(i + 1);
          }

        } catch (Exception e) {
          // The row is not written here, so its offline flag stays false and a later doRefresh
          // queues the file again.
          Log.e("RDEBUG", e.getMessage(), e);
          InsyncUtils.closeQuietly(stream, os);
          downloaded = false;
        }
      }
      return downloaded;
    }

    @Override
    protected void onProgressUpdate(StringIntPair... progress) {
      if (downloadQueueProgressDialog != null) {
        // Runs on the UI thread and shows, for example, "Downloading notes.pdf (40%)".
        String msg = "Downloading " + progress[0].first + " (" +
            String.valueOf(progress[0].second) + "%)";
        downloadQueueProgressDialog.setMessage(msg);
      }
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      // A cancelled task never reaches here; the cancel button cleans up instead. On failure the
      // field keeps the finished task, which doRefresh accepts; on success the view returns to the
      // top folder.
      removeDialog(DIALOG_DOWNLOADING_QUEUE);
      refreshComplete();
      if (result == null || !result) {
        super.onPostExecute(result);
        showDialog(DIALOG_DOWNLOADING_QUEUE_ERROR);
        return;
      } else {
        browseToTopFolder();
        task_downloadQueue = null;
        super.onPostExecute(result);
      }
    }
  }

  /** Asks for confirmation before deleting the entry from offline. */
  public void clickedDelete(DocumentListEntry entry) {
    // The entry is stored before the dialog is rebuilt, so onCreateDialog uses this entry's name
    // as the title and the Yes button deletes it.
    m_currentSelectedEntry = entry;
    this.removeDialog(DIALOG_DELETE_FROM_OFFLINE_CONFIRM);
    this.showDialog(DIALOG_DELETE_FROM_OFFLINE_CONFIRM);
  }

  /**
   * Detects whether or not the user swipes right or left. If the user swipes
   * right, we go to the files view. If the user swipes left, we go to the
   * upload view. If the user has searched for items, then swipes are ignored.
   */
  private class GestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Minimum horizontal travel in pixels between the down and up events; vertical travel and
     * velocity are not checked.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      boolean gestureHasHappened = false;

      if (isInSearchView) {
        // Swipes do not do anything if the user is in search view
        return gestureHasHappened;
      }

      // Positive dx means the finger moved right: a dx of 150 opens the files tab, and -150 opens
      // the upload tab.
      float dx = e2.getX() - e1.getX();

      if (dx > SWIPE_MIN_DISTANCE) {
        gestureHasHappened = true;
        onFlingLeft();
      } else if (dx < -SWIPE_MIN_DISTANCE) {
        gestureHasHappened = true;
        onFlingRight();
      }

      return gestureHasHappened;
    }

    private void onFlingLeft() {
      goToFilesTab();
    }

    private void onFlingRight() {
      goToUploadTab();
    }
  }
}
