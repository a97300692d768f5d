/*
 * Shows the account's recent uploads grouped into time sections, and lets the user start new
 * uploads or open uploaded files. An upload is chosen through a choice dialog, which a spreading
 * pinch also opens, and is passed to InsyncAndroidActivity in "upload" mode. When that returns,
 * the new resource ids are written to the upload history database and the list is rebuilt. Tapping
 * an entry opens a local copy, or first downloads it on a background task into a per-account
 * directory. Moving to other tabs, settings or another account works by finishing with a result
 * whose extras tell the caller what to show.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.util.Log;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belteria.android.photopickerplus.util.intent.PhotoActivityIntentWrapper;
import com.belteria.android.photopickerplus.util.intent.PhotoPickerPlusIntentWrapper;
import com.belteria.sdk.collections.GCAccountMediaCollection;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.garneren.insync_android.db.DocumentsDatabaseSource;
import com.garneren.insync_android.db.UploadHistoryDatabaseSource;
import com.garneren.insync_android.docs.DocsClient;
import com.garneren.insync_android.docs.DocumentListEntry;
import com.garneren.insync_android.oauth2.NullAuthTokenException;
import com.garneren.insync_android.utils.InsyncUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class UploadActivity extends ListActivity {
	public final static String TAG = UploadActivity.class.toString();
	
	// Request codes and dialog ids
	public static final int REQUEST_PHOTOS = 19;
	/**
	 * Request codes are matched in onActivityResult and dialog ids in onCreateDialog, so each
	 * value must stay distinct within its own group.
	 */
	public static final int REQUEST_PICK_GALLERY = 2;
	public static final int REQUEST_CAMERA_BITMAP = 3;
	public static final int REQUEST_START_UPLOAD = 4;
	public static final int DIALOG_UPLOAD_CHOICE = 20;
	public static final int DIALOG_CAMERA_UPLOAD_FILENAME_INPUT = 21;
	public static final int DIALOG_UPLOAD_NO_APP_FOR_BROWSING = 133;
	public static final String SCOURGE_UPLOAD_FILE = "scourge_upload_file";
	
	/**
	 * Exactly one of imgUri and imgList describes the pending upload: each result branch sets one
	 * and nulls the other.
	 */
	private Uri imgUri;
	private ArrayList<String> imgList;
	private Intent uploadIntent;
	private Intent intentFrom;
	
	/**
	 * Static so the name chosen before launching the camera is still available when
	 * onActivityResult rebuilds the photo's path, even if the activity is recreated in the same
	 * process.
	 */
	private static String currentSelectedFileForCamera;
	
	/**
	 * Taken once from the application object and shared by every instance of this activity.
	 */
	private static UploadHistoryDatabaseSource uploadHistoryDb;
	
	/**
	 * Scratch buffers that refreshUploadHistory overwrites for each section, holding resource ids
	 * and upload dates from the history cursor.
	 */
	private String[] filenames = new String[0];
	private String[] uploadDates = new String[0];
	/**
	 * These labels double as the keys passed to the upload history query, and their order is the
	 * order sections appear in the list.
	 */
	private String[] sectionNames = new String[] {"Today", "Yesterday", "Two days ago",
													"This week", "Two weeks ago", "This month"};
	
	private static ImageButton filesButton;
	private static ImageButton offlineButton;
	private static ImageButton uploadButton;
	
	// Members for download of file from server
	private class DocumentListEntryAccountPair extends Pair<DocumentListEntry, Account> {
		/**
		 * Bundles the entry and its account so that both travel as the single AsyncTask parameter.
		 */
		public DocumentListEntryAccountPair(DocumentListEntry first, Account second) {
			super(first, second);
		}
	}
	
	/**
	 * Held so the Cancel button of the progress dialog can cancel the running download; cleared
	 * when the task finishes or is cancelled.
	 */
	private DownloadFileAsyncTask task_download;
	/**
	 * Created in onCreateDialog; the download task reads it to set the maximum and the current
	 * progress, in kilobytes.
	 */
	private ProgressDialog downloadProgressDialog;
	
	/**
	 * Streams one document to local storage off the UI thread, then on the UI thread either opens
	 * the file or deletes the partial file and reports failure.
	 */
	private class DownloadFileAsyncTask extends AsyncTask<DocumentListEntryAccountPair, Void, Boolean> {
		private File file;
		private long filesize;
		private Account ac;
		private DocumentListEntry dle;
		/**
		 * Chooses the target root: true uses public external storage, false uses the download
		 * cache, matching the choice in getDownloadDirectory.
		 */
		public boolean isOfflineStorage = true;
		
		@Override protected Boolean doInBackground(DocumentListEntryAccountPair... params) {
			InputStream in = null;
			OutputStream out = null;
			
			DocumentListEntry entry = params[0].first;
			Account account = params[0].second;

			dle = entry;
			ac = account;
			
			Log.i(TAG, "ATTEMPTING TO DOWNLOAD FROM " + entry.getDownloadLink());
			try {
				String filename = entry.getDownloadFilename();
				DocsClient client = getDocsClient();
				HttpResponse response = client.getDocumentMediaResponse(entry);
				// Without a Content-Length header the size falls back to 1, which makes the
				// progress maximum 1 >> 10 = 0.
				Object clen = response.getHeaders().get("Content-Length");
				Long size = (long)1;
				if (clen != null) {
					size = new Long(clen.toString());
				}
				filesize = size;
				if (downloadProgressDialog != null) {
					// Progress is shown in kilobytes: a Content-Length of 5000 gives a maximum of
					// 4, and after 3072 bytes the progress reads 3.
					downloadProgressDialog.setMax((int)(filesize >> 10));
				}
				String currentDirectory = "Insync/" + account.name + "/";
				in = response.getContent();
				File directoryOut = Environment.getExternalStoragePublicDirectory("");
				if (!isOfflineStorage) {
					directoryOut = InsyncAndroidActivity.getDownloadCacheDirectory();
				}
				File trueDir = new File(directoryOut, currentDirectory);
				File target = new File(trueDir, filename);
				// The download file name comes from the server, so the resolved target must stay
				// within the account directory; a name such as "../x" resolves outside it and the
				// download is refused before any file is created.
				if (!isInsideDirectory(trueDir, target)) {
					in.close();
					throw new IOException("Invalid download file name: " + filename);
				}
				// Assigned only after the path check, so onPostExecute never deletes a file
				// outside the account directory.
				file = target;
				directoryOut.mkdirs();
				trueDir.mkdirs();
				out = new FileOutputStream(file);
				byte [] buffer = new byte[1024];
				int count;
				long currentRead = 0;
				while((count = in.read(buffer)) != -1) {
					// Checked once per 1 KB chunk; a cancelled download closes both streams,
					// removes the partial file and reports false.
					if (isCancelled() == true) {
						in.close();
						out.close();
						file.delete();
						return false;
					}
					out.write(buffer, 0, count);
					currentRead += count;
					if (downloadProgressDialog != null && filesize != 0) {
						downloadProgressDialog.setProgress((int)(currentRead >> 10));
					}
				}
				in.close();
				out.close();
				return true;
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				InsyncUtils.closeQuietly(in, out);
			} catch (NullAuthTokenException e) {
				Log.e(TAG, e.getMessage(), e);
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// After cancel(true), AsyncTask does not call onPostExecute, so this cleanup runs only
			// for downloads that finished or failed.
			removeDialog(InsyncAndroidActivity.DIALOG_DOWNLOADING);
			if (result) {
				if (file != null) {
					openAmazingIntent(file);
				}
			} else {
				if (file != null) {
					file.delete();
				}
				showDialog(InsyncAndroidActivity.DIALOG_DOWNLOAD_FAILED);
			}
			task_download = null;
		}
	}
	
	/**
	 * These accessors read and write state held on the application object, so changes here, such
	 * as the current account, are seen by other screens.
	 */
	public InsyncApp getApp() {
		return (InsyncApp) getApplicationContext();
	}

	public Account getCurrentAccount() {
		return getApp().currentAccount;
	}

	public void setCurrentAccount(Account account) {
		getApp().currentAccount = account;		
	}
	
	public DocsClient getDocsClient() {
		return getApp().client;
	}
	
	public void setDocsClient(DocsClient client) {
		getApp().client = client;
	}
	
	public DocumentListEntry getCurrentDocumentListEntry() {
		return getApp().currentDocumentListEntry;
	}
	
	public void setCurrentDocumentListEntry(DocumentListEntry document) {
		getApp().currentDocumentListEntry = document;
	}
	
	public DocumentsDatabaseSource getDocumentsDb() {
		return getApp().documentsDb;
	}
	
	// Other overrides
	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        // The swipe must cover more than 120 pixels horizontally; shorter movements return
	        // false so the scale detector and the list still receive the events.
	        float sensitivity = 120;
	        float difference = e2.getX() - e1.getX();
	        if (difference > sensitivity) {
	            // A finger moving rightwards (end x greater than start x) leads to the offline
	            // tab; a leftward swipe leads to the files tab.
	            onFlingLeft();
	        } else if (difference < -sensitivity){
	            onFlingRight();
	        } else return false;
	        return true;
	    }
	    
	    private void onFlingLeft() {
	    	goToOfflineTab();
	    }
	    
	    private void onFlingRight() {
	    	goToFilesTab();
	    }
	}
	
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	    private static final float SCALE_FACTOR_THRESHOLD = 1.05f;
		// The upload dialog only opens once the scale factor exceeds SCALE_FACTOR_THRESHOLD,
		// so that a slight accidental spread of the fingers doesn't trigger it.
	    @Override
	    public boolean onScale(ScaleGestureDetector detector) {
	    	if (detector.getScaleFactor() > SCALE_FACTOR_THRESHOLD) {
	    		showDialog(DIALOG_UPLOAD_CHOICE);
	    		return true;
	    	}
	    	return false;
	    }
	}
	private GestureDetector mDetector;
	private ScaleGestureDetector mScaleDetector;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The fling detector gets each event first; the scale detector is consulted only when the
		// fling detector did not consume it, and events either detector handles never reach the
		// list.
		boolean dealtWith = mDetector.onTouchEvent(ev);
		if (!dealtWith) {
			mScaleDetector.onTouchEvent(ev);
			dealtWith = mScaleDetector.isInProgress();
		}
		if (dealtWith) {
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload_page);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		if (UploadActivity.uploadHistoryDb == null) {
			UploadActivity.uploadHistoryDb = ((InsyncApp) getApplication()).uploadHistoryDb;
		}
		
		Intent intent = this.getIntent();
		// The launching intent must carry an "account" extra; it sets the account field, which
		// refreshUploadHistory below relies on.
		account = (Account) intent.getExtras().get("account");
		
		ImageView profilePic = (ImageView) findViewById(R.id.profile_pic);
		profilePic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	showDialog(InsyncAndroidActivity.DIALOG_ACCOUNTS);
		    }
		});
		
		Account curAccount = getCurrentAccount();
		if (curAccount != null) {
			Drawable icon = getApp().getUserProfileIcon(curAccount.name);
			if (icon != null) {
				profilePic.setImageDrawable(icon);
			}
		}
		
		filesButton = ((ImageButton) findViewById(R.id.files_button));
		offlineButton = ((ImageButton) findViewById(R.id.offline_button));
		uploadButton = ((ImageButton) findViewById(R.id.upload_button));
		
		RelativeLayout filesLayout = (RelativeLayout) findViewById(R.id.files_button_full);
		RelativeLayout offlineLayout = (RelativeLayout) findViewById(R.id.offline_button_full);
		RelativeLayout uploadLayout = (RelativeLayout) findViewById(R.id.upload_button_full);
		
		View.OnClickListener filesClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToFilesTab();
			}
		};
		filesLayout.setOnClickListener(filesClick);
		filesButton.setOnClickListener(filesClick);
		
		View.OnClickListener offlineClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToOfflineTab();
			}
		};
		offlineLayout.setOnClickListener(offlineClick);
		offlineButton.setOnClickListener(offlineClick);
		

		// Both the button and its surrounding layout, when present, open the upload choice dialog.
		findViewById(R.id.upload_indicator).setVisibility(View.VISIBLE);
		Button startUpload = (Button)findViewById(R.id.start_upload_button);
		View rel_layout_upload_btn = findViewById(R.id.linearlayout_upload);
        View.OnClickListener uploadClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_UPLOAD_CHOICE);
			}
		};
		startUpload.setOnClickListener(uploadClick);
		if (rel_layout_upload_btn != null) {
			rel_layout_upload_btn.setOnClickListener(uploadClick);
		}

		View moreButtonGroup = findViewById(R.id.morebutton_icon);
		View moreBtn = findViewById(R.id.more_button);
		View.OnClickListener showPopup = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				preparePopupMenu(moreBtn);
			}
		};
		moreButtonGroup.setOnClickListener(showPopup);
		moreBtn.setOnClickListener(showPopup);
		
		// Must run after the account field is set, because the history queries filter by it.
		refreshUploadHistory();
		
		mDetector = new GestureDetector(getApplicationContext(), new GestureListener());
		mScaleDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleListener());
	}
	
	private void preparePopupMenu(View anchor) {
		// The menu has one item, whose action id 0 leads to settings.
		QuickAction qAction = new QuickAction(this);
		ActionItem settingsItem = new ActionItem(0, "Settings");
		qAction.addActionItem(settingsItem, false);
		qAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				ActionItem item = source.getActionItem(pos);
				switch (item.getActionId()) {
				case 0: // settings
					goToSettings();
					break;
				}
			}
		});
		qAction.show(anchor);
	}
	
	/**
	 * Like the tab switches, this ends the activity and lets the caller act on the extra in the
	 * result.
	 */
	private void goToSettings() {
		Intent result = new Intent();
		result.putExtra("com.garneren.insync_android.SPAWN_SETTINGS_TAB", true);
		setResult(RESULT_OK,result);
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		
		switch(id) {
		case InsyncAndroidActivity.DIALOG_DOWNLOADING:
			// Not cancellable by the back key, so the only way to stop a download is the "Cancel
			// download" button.
			downloadProgressDialog = new ProgressDialog(this);
			downloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			downloadProgressDialog.setMessage("Downloading...");
			downloadProgressDialog.setCancelable(false);
			DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						if (task_download != null) {
							task_download.cancel(true);
							task_download = null;
						}
						removeDialog(InsyncAndroidActivity.DIALOG_DOWNLOADING);
						break;
					}
				}
			};
			downloadProgressDialog.setButton2("Cancel download", cancelListener);
			dialog = downloadProgressDialog;
			break;
		case InsyncAndroidActivity.DIALOG_DOWNLOAD_FAILED:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Download Failed...");
			builder.setMessage("The file was not downloaded due to some error.");
			dialog = builder.create();
			break;
		}
		case DIALOG_UPLOAD_CHOICE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Upload");
			final String[] uploadChoices = new String[] { "Upload Picture", "Upload Video", "Upload File", "Upload from Camera" };
			DialogInterface.OnClickListener uploadChoiceListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Items 0 to 2 open a picker and item 3 opens the camera with the current time
					// in milliseconds as its file name, for example 12345 becomes 12345.jpg.
					if (which < 3) {
						Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
						String dialogTitle = "Select file";
						switch (which) {
						case 0:
							intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
							intent.setType("image/*");
							dialogTitle = "Select picture";
							break;
						case 1:
							intent.setType("video/*");
							dialogTitle = "Select video";
							break;
						case 2:
							intent.setType("file/*");
							dialogTitle = "Select file";
							break;
						}
						
						// Picture uploads use the multi-select photo picker and come back as
						// REQUEST_PHOTOS; video and file uploads use a system chooser, but only
						// when at least one activity can handle the intent.
						if (which == 0) {
							PhotoPickerPlusIntentWrapper intentWrapper = new PhotoPickerPlusIntentWrapper(UploadActivity.this);
							intentWrapper.setMultiPicker(true);
							intentWrapper.startActivityForResult(UploadActivity.this, REQUEST_PHOTOS);
						} else {
							List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
							if (list.size() > 0) {
								startActivityForResult(Intent.createChooser(intent, dialogTitle), REQUEST_PICK_GALLERY); 
							} else {
								showDialog(DIALOG_UPLOAD_NO_APP_FOR_BROWSING);
							}

						}
					} else {
						showCameraIntent(String.valueOf(System.currentTimeMillis()));
					}
				}
			};
			builder.setItems(uploadChoices, uploadChoiceListener);
			dialog = builder.create();
			break;
		}
		case DIALOG_UPLOAD_NO_APP_FOR_BROWSING:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("File selection");
			builder.setMessage("There is currently no app installed in this device that can handle this action. Please install an app that can handle this action and try again.");
			dialog = builder.create();
			break;
		}
		case DIALOG_CAMERA_UPLOAD_FILENAME_INPUT:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final EditText input = new EditText(this);
			builder.setTitle("Upload from Camera");
			builder.setMessage("Please input new picture's file name");
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Editable value = input.getText();
					showCameraIntent(value.toString());
				}
				});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// don't care, do nothing
				}
			});
			dialog = builder.create();
			final AlertDialog filenameDialog = dialog;
			// Forces the soft keyboard open as soon as the name field gains focus.
			input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			    @Override
			    public void onFocusChange(View v, boolean hasFocus) {
			        if(hasFocus) {
			            filenameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);        
			        }
			    }
			});
			break;
		}
		case InsyncAndroidActivity.DIALOG_CANNOT_OPEN_FILE:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Open file");
			builder.setMessage("Cannot open file. Please install an app that can open this type of file.");
			dialog = builder.create();
			break;
		}
		case InsyncAndroidActivity.DIALOG_ACCOUNTS:
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Switch Accounts");
			Account[] accounts = getApp().accountManager.getAccounts();
			int size = accounts.length;
			// One slot more than the number of accounts, so the last list position stands for
			// signing into a new account.
			Account[] accounts_to_pass = new Account[size + 1];
			String[] account_names = new String[size + 1];
			for (int i = 0; i < size; i++) {
				account_names[i] = accounts[i].name;
				accounts_to_pass[i] = accounts[i];
			}
			account_names[size] = "sign into another account";
			builder.setAdapter(new AccountArrayAdapter(this, accounts_to_pass, getApp()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A position below size switches accounts and returns that account to the
					// caller; the extra last position starts account creation.
					if (which < size) {
						setCurrentAccount(accounts[which]);
						setResult(RESULT_OK, new Intent().putExtra("account", accounts[which]));
						finish();
					} else {
						createAccount();
					}
				}
			});
			dialog = builder.create();
			break;
		}
		}
		
		return dialog;
	}
	
	/**
	 * A result with no extras tells the caller to show the files tab.
	 */
	void goToFilesTab() {
		Intent result = new Intent();
		setResult(RESULT_OK,result);
		finish();
	}
	
	void goToOfflineTab() {
		Intent result = new Intent();
		result.putExtra("com.garneren.insync_android.SPAWN_OFFLINE_TAB", true);
		setResult(RESULT_OK,result);
		finish();
	}
	
	void createAccount() {
		// The account dialog is dropped so that the next showDialog rebuilds it with the
		// updated account list.
		removeDialog(InsyncAndroidActivity.DIALOG_ACCOUNTS);
		// The account manager may answer with an intent when the authenticator needs its own
		// screen, or with a finished result.
		getApp().accountManager.manager.addAccount("com.google", InsyncAndroidActivity.SCOPE,
				null, null, this, new AccountManagerCallback<Bundle>() {
			@Override
			public void run(AccountManagerFuture<Bundle> future) {
				try {
					Bundle bundle = future.getResult();
					if (bundle.containsKey(AccountManager.KEY_INTENT)) {
						Intent intent = bundle.getParcelable(AccountManager.KEY_INTENT);
						int flags = intent.getFlags();
						// FLAG_ACTIVITY_NEW_TASK is cleared because an activity started in a new
						// task delivers no result back to startActivityForResult.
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
		// Removing before showing rebuilds the dialog, so the account list includes the newly
		// added account.
		removeDialog(InsyncAndroidActivity.DIALOG_ACCOUNTS);
		showDialog(InsyncAndroidActivity.DIALOG_ACCOUNTS);
	}
	
	/**
	 * Only HTTP errors are acted on: the response body is discarded, and a 401 sends the user back
	 * to the files tab; every other exception is only printed.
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
			}
		}
	}
	
	public void showCameraIntent(String filename) {
		// The camera writes the photo to the file given in EXTRA_OUTPUT under the temporary cache
		// directory, and onActivityResult finds it again from this stored name.
		currentSelectedFileForCamera = filename+".jpg";
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    File tempcache = new File(Environment.getExternalStorageDirectory(), "Insync/tempcache");
	    tempcache.mkdirs();
	    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(tempcache, filename+".jpg")));
	    startActivityForResult(intent, REQUEST_CAMERA_BITMAP);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {	
		String mypaths = "";
		ArrayList<String> paths = new ArrayList<String>();

		// Passes the close-all result on to the caller so that the chain of activities closes.
		if (resultCode == RESULT_CLOSE_ALL) {
			setResult(RESULT_CLOSE_ALL);
			finish();
		}
		
		switch (requestCode) {
			case REQUEST_PICK_GALLERY: // returns current selected Url
				if (resultCode == RESULT_OK) {
					imgList = null;
					imgUri = intent.getData();
					
					// uploadIntent is reused across requests, so the imgList extra from an earlier
					// multi-file upload is removed to leave only imgUri.
					if (uploadIntent == null) {
						uploadIntent = new Intent(getApplicationContext(), InsyncAndroidActivity.class);
					}
					uploadIntent.putExtra("mode", "upload");
					uploadIntent.putExtra("imgUri", imgUri.toString());
					
					if (uploadIntent.hasExtra("imgList"))
						uploadIntent.removeExtra("imgList");
					
					startActivityForResult(uploadIntent, REQUEST_START_UPLOAD);
				}
				break;
			case REQUEST_CAMERA_BITMAP: // photo was saved to the tempcache file
				if (resultCode == RESULT_OK) {	
					// The camera returns no data here; the photo is read from the path built in
					// showCameraIntent.
					File photo = new File(Environment.getExternalStorageDirectory(), "Insync/tempcache/"+currentSelectedFileForCamera);
					imgUri = Uri.fromFile(photo);
					imgList = null;
					
					if (uploadIntent == null) {
						uploadIntent = new Intent(getApplicationContext(), InsyncAndroidActivity.class);
					}
					uploadIntent.putExtra("mode", "upload");
					uploadIntent.putExtra("imgUri", imgUri.toString());
					
					if (uploadIntent.hasExtra("imgList"))
						uploadIntent.removeExtra("imgList");
					
					startActivityForResult(uploadIntent, REQUEST_START_UPLOAD);
				}
				
				break;
			case REQUEST_START_UPLOAD: // after returned from the Upload
				if (resultCode == RESULT_OK) {
					if (intent != null) {
						Bundle extras = intent.getExtras();
						
						if (extras != null) {
							// The upload screen reports either one resource id or several joined
							// by newlines; both forms are recorded against the account field.
							Object o = extras.get("com.garneren.insync_android.UPLOADED_FILE_RESOURCE_ID");
							
							if (o != null) {
								Log.i("UPLOAD ACTIVITY", "UPLOAD DONE! RES ID = " + o.toString());
								
								uploadHistoryDb.addUploadHistory(o.toString(), account);
							}
							o = extras.get("com.garneren.insync_android.UPLOADED_FILES_RESOURCE_IDS");
							
							if (o != null) {
								String joinedIds = o.toString();
								Log.i("UPLOAD ACTIVITY", "UPLOAD DONE! RES ID = " + o.toString());
								
								// Blank pieces are skipped, so "a\n\nb" records only a and b.
								String[] resIds = joinedIds.split("\n");
								
								for (String resId : resIds) {
									
									if (resId.trim().length() > 0)
										uploadHistoryDb.addUploadHistory(resId, account);
								}
							}
						}
					}
					
					// Runs whenever the upload screen returns OK, even without ids, so the list
					// reflects any expired history removed in the refresh.
					refreshUploadHistory();
				}
				
				break;
			case REQUEST_PHOTOS: // return multiple files
				if (resultCode == RESULT_OK) {
					PhotoActivityIntentWrapper wrapper = new PhotoActivityIntentWrapper(intent);					
					GCAccountMediaCollection collection = wrapper.getMediaCollection();
					for (int i = 0; i < collection.size(); i++) {
						String path = Uri.parse(collection.get(i).getUrl()).getPath();
						Log.i("UPLOADINSYNC", "Upload path: " + path);
						// Paths are joined with newlines and no trailing separator, so three paths
						// give "p1\np2\np3", the form the upload screen receives as imgList.
						mypaths += path;
						if (i < collection.size()-1)
							mypaths += "\n";
						paths.add(path);
					}					
					imgUri = null;
					imgList = paths;
					
					if (uploadIntent == null) {
						uploadIntent = new Intent(getApplicationContext(), InsyncAndroidActivity.class);
					}
					uploadIntent.putExtra("mode", "upload");
					uploadIntent.putExtra("imgList", mypaths);
					
					// Removes any imgUri left from an earlier single upload so the upload screen
					// sees only the list.
					if (uploadIntent.hasExtra("imgUri"))
						uploadIntent.removeExtra("imgUri");
					
					startActivityForResult(uploadIntent, REQUEST_START_UPLOAD);
				}
				
				break;
			}
	}
	
	/**
	 * Rebuilds the sectioned list: it drops old history, then for each section reads resource ids
	 * and dates from the history database and resolves each id to a cached document for the
	 * current account.
	 */
	private void refreshUploadHistory()
	{
		DocumentsDatabaseSource db = getDocumentsDb();

		// Runs first so expired rows are not shown in any section.
		uploadHistoryDb.clearOldHistory();
		
		UploadDocumentSectionListAdapter sectionList = new UploadDocumentSectionListAdapter(getApplicationContext());;
		
		boolean isEmpty = true;
		
		for(String s : sectionNames) {
			Cursor cursor = uploadHistoryDb.getUploadHistoryOfAccountWithDate(account, s);

			if (cursor != null) {
				int filecount = 0;
				
				if (cursor.getCount() == 0) {
					filenames = new String[0];
					uploadDates = new String[0];
				} else {		
					filenames = new String[cursor.getCount()];
					uploadDates = new String[cursor.getCount()];
					filecount = cursor.getCount();
					int i = 0;

					cursor.moveToFirst();
					
					while (!cursor.isAfterLast()) {
						// Column 1 holds the resource id and column 2 the upload date.
						filenames[i] = cursor.getString(1);
						uploadDates[i] = cursor.getString(2);
						i++;
						cursor.moveToNext();
					}		
				}
				cursor.close();
				
				ArrayList<DocumentListEntry> entriesList = new ArrayList<DocumentListEntry>();
				ArrayList<String> datesList = new ArrayList<String>();
				
				for (int i=0; i<filenames.length; i++) {
					String resourceId = filenames[i];
					
					Cursor docCur = db.getDocumentByResourceId(resourceId, getCurrentAccount());
					
					// Ids with no cached document are skipped, so entries and datesList stay
					// aligned index by index.
					if (docCur.getCount() > 0) {
						docCur.moveToFirst();
						DocumentListEntry doc = db.createEntryFromCursor(docCur);
						
						entriesList.add(doc);
						datesList.add(uploadDates[i]);
					}
					docCur.close();
				}
														
				DocumentListEntry[] entries = entriesList.toArray(new DocumentListEntry[0]);
				String[] entrynames = new String[entries.length];
				for(int i=0; i<entries.length; i++) {
					entrynames[i] = entries[i].getFilename();
				}
				UploadDocumentArrayAdapter sectionAdapter = new UploadDocumentArrayAdapter(getApplicationContext(), entries, entrynames, datesList.toArray(new String[0]), account);
				// The section is added when the history cursor had rows, even if none of them
				// resolved to a document; the empty overlay shows only when every section's cursor
				// was empty.
				if (filecount > 0) {
					isEmpty = false;
					sectionList.addSection(s, sectionAdapter);
				}
			}
		}
		if (isEmpty) {
			findViewById(R.id.emptyfolder_overlay).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.emptyfolder_overlay).setVisibility(View.GONE);
		}
		
		setListAdapter(sectionList);
	}
	
	
	
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		// Determine the item clicked, either a DocumentListEntry or a String (section name)
		UploadDocumentSectionListAdapter adapter = (UploadDocumentSectionListAdapter) getListAdapter();
		Object itemClicked = adapter.getItem(position);
		
		// The section adapter returns section header strings as well as entries; only entries
		// react to a tap.
		if(itemClicked != null && itemClicked instanceof DocumentListEntry) {
			DocumentListEntry entry = (DocumentListEntry)itemClicked;
			// An entry with a known downloadPath opens straight from disk; otherwise it goes
			// through downloadDocument into the cache.
			if(entry.downloadPath != null) {
				File f = new File(entry.downloadPath);
				openAmazingIntent(f);
			} else {
				downloadDocument(entry, getCurrentAccount(), false);
			}
		}
    }
	
	public void downloadDocument(DocumentListEntry entry, Account account, boolean forOffline) {
		// An existing cached copy is opened without downloading again; a call with forOffline true
		// does nothing in either branch.
		if (downloaded(entry, account, forOffline) && !forOffline) {
			File file = getDownloadFile(entry, account, forOffline);
			openAmazingIntent(file);
		} else if (!forOffline) {
			DownloadFileAsyncTask task = new DownloadFileAsyncTask(); 
			task.isOfflineStorage = forOffline;
			task.execute(new DocumentListEntryAccountPair(entry, account));
			// Stored before the dialog is shown so its Cancel button can reach the task.
			task_download = task;
			showDialog(InsyncAndroidActivity.DIALOG_DOWNLOADING);
		}
	}
	
	public File getDownloadFile(DocumentListEntry entry, Account account, boolean forOffline) {
		File trueDir = getDownloadDirectory(account, forOffline);
		return new File(trueDir, entry.getDownloadFilename());
	}
	
	/**
	 * Builds the same path as the download task: the public external storage root for offline use
	 * or the download cache otherwise, plus a per-account subdirectory.
	 */
	private File getDownloadDirectory(Account account, boolean forOffline) {
		String currentDirectory = "Insync/" + account.name + "/";
		File directoryOut = Environment.getExternalStoragePublicDirectory("");
		if (!forOffline) {
			directoryOut = InsyncAndroidActivity.getDownloadCacheDirectory();
		}
		return new File(directoryOut, currentDirectory);
	}
	
	/**
	 * The separator appended to the base keeps a sibling such as dir "/x/a" from matching
	 * "/x/ab/f"; a file equal to the directory itself also fails, and any resolution error counts
	 * as outside.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public boolean downloaded(DocumentListEntry entry, Account account, boolean forOffline)
	{
		File file = getDownloadFile(entry, account, forOffline);
		// A cached file counts as downloaded only when its name resolves inside the account
		// directory.
		if (isInsideDirectory(getDownloadDirectory(account, forOffline), file) && file.exists()) {
			Log.d("DEBUG", "file exists");
			return true;
		}
		
		return false;
	}

	public void openAmazingIntent(File file) {
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);

		// The MIME type is worked out from the file name so the viewer can be matched by type.
		String type = InsyncUtils.getMimeType(file.getName());
		i.setDataAndType(Uri.fromFile(file), type);

		// Checking for a handler first avoids starting an intent that no app can resolve.
		// Otherwise DIALOG_CANNOT_OPEN_FILE explains that the file cannot be opened.
		if (amazingIntentExists(i)) {
			// No case in onActivityResult matches REQUEST_DEFAULT.
			startActivityForResult(i, REQUEST_DEFAULT);
		} else {
			showDialog(InsyncAndroidActivity.DIALOG_CANNOT_OPEN_FILE);
		}
	}
	
	/**
	 * True when at least one activity can handle the intent with the default category.
	 */
	public boolean amazingIntentExists(Intent i) {
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}
	
	private static final int REQUEST_DEFAULT = 99;
	private static final int RESULT_CLOSE_ALL = 99;

	/**
	 * The account the screen was opened for, used in history queries and adapters, while document
	 * lookups and downloads use the application's current account.
	 */
	private Account account;
	
}
