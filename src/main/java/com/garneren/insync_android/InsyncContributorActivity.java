/*
 * Shows and edits the sharing list of the document held in the application object, which onCreate
 * reads to fill the header before starting a background load of the access control feed. The load
 * filters the entries, decides whether the signed-in account may edit them, and installs a list
 * adapter. Role changes and removals chosen in the rows are only staged on each entry's
 * temp_currentRole and temp_deleteFlag, and CommitChangesAsyncTask sends them to the server when
 * OK is pressed. Adding a user goes to the server at once and then reloads the list. The changed
 * flag records any successful server edit and is reported back through the result intent.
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
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garneren.insync_android.docs.AccessControlListEntry;
import com.garneren.insync_android.docs.AccessControlListFeed;
import com.garneren.insync_android.docs.DocsClient;
import com.garneren.insync_android.docs.DocsUrl;
import com.garneren.insync_android.docs.DocumentListEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity passes itself as the receiver of each icon-download task it starts.
 */
public class InsyncContributorActivity extends ListActivity implements RefreshIconReceiver {
	public boolean hasUncommittedChanges;
	/**
	 * Written by the list-loading task on its background thread and read on the UI thread; it
	 * controls the add-user button and is handed to the row adapter.
	 */
	public boolean canEditPermissions;
	
	// Other variables
	private DocsClient client;
	/**
	 * Set together with currentChosenRow by doChangeRole before the role dialog is built; the
	 * dialog and its click handler act on these two.
	 */
	private AccessControlListEntry currentChosenUser;
	private TextView currentChosenRow;
	/**
	 * Starts as an empty array so that the loops in refreshListAdapter, checkForPendingChanges and
	 * the commit task run safely before the first load finishes. A successful load replaces it,
	 * and its entries carry the staged edits.
	 */
	private AccessControlListEntry[] acl_entries;
	/**
	 * Email of the document's author, passed to the row adapter.
	 */
	private String owner;
	/**
	 * Set to true after any server add, delete or role change succeeds; it decides whether the
	 * result intent asks the caller to pull the change feed.
	 */
	public boolean changed;

	// Constants
	private static final int FNAME_MAX_LEN = 20;	

	/**
	 * Ids for the managed dialogs that onCreateDialog builds.
	 */
	private static final int DIALOG_COMMITTING_CHANGES = 0;
	private static final int DIALOG_ADDING_USER = 1;
	private static final int DIALOG_DELETING_USER = 2;
	private static final int DIALOG_CHANGE_ROLE = 3;
	
	public static final String TAG = InsyncContributorActivity.class.toString();
	
	// Other things
	private UpdateACLListAsyncTask task_download;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		changed = false;
		
		// Pan mode moves the window up so the inline email field stays visible when the keyboard
		// opens.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		canEditPermissions = false;
		// Editing stays off until the loaded feed shows the account as owner or writer.
		acl_entries = new AccessControlListEntry[0];	

		setContentView(R.layout.contributor_view);
		
		// Get the application context so we get global parameters
		InsyncApp app = getApp();		

		// Obtain the current Docs Client
		client = app.client;
		
		// Obtain the current document entry
		DocumentListEntry doc = getCurrentDocumentListEntry();
		owner = doc.getAuthorEmail();

		// Setup the filename
		String fname = doc.getFilename();
		// Long names are cut for the header; for example, a 25-character name keeps its first 20
		// characters plus "...", which gives 23.
		if (fname.length() > FNAME_MAX_LEN) {
			fname = fname.substring(0, FNAME_MAX_LEN) + "...";
		}
		TextView fileName = (TextView)findViewById(R.id.file_name);
		fileName.setText(fname);
	
		// Setup the file icon
		ImageView fileIcon = (ImageView) findViewById(R.id.file_icon);
		fileIcon.setImageDrawable(InsyncApp.getIconDrawableFromEntry(doc));

		// Setup the listeners
		Button btn_addUser = (Button) findViewById(R.id.add_user_button);
		Button btn_ok = (Button) findViewById(R.id.btn_contrib_ok);
		Button btn_cancel = (Button) findViewById(R.id.btn_contrib_cancel);
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				commitChanges();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				discardChanges();
			}
		});
		
		btn_addUser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				addNewUser();
			}
		});
		
		// The list appears only when the asynchronous load completes; until then the loading
		// overlay in the layout stays visible.
		updateView();
	}
	
	/**
	 * Managed dialogs are cached by id. The three progress dialogs cannot be cancelled, so they
	 * stay up until their task's onPostExecute removes them. The role dialog depends on
	 * currentChosenUser, so doChangeRole removes it first to force a rebuild.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {

		case DIALOG_COMMITTING_CHANGES:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("Saving changes...");
			((ProgressDialog) dialog).setCancelable(false);
			break;

		case DIALOG_ADDING_USER:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("Adding user...");
			((ProgressDialog) dialog).setCancelable(false);
			break;

		case DIALOG_DELETING_USER:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage("Deleting user...");
			((ProgressDialog) dialog).setCancelable(false);
			break;

		case DIALOG_CHANGE_ROLE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);	
			builder.setTitle(currentChosenUser.getName());
			String[] names;
			final String[] roles;

			DocumentListEntry doc = getCurrentDocumentListEntry();
			// names and roles are parallel arrays: the index the user picks selects the role
			// string stored on the entry.
			if (!doc.hasCommenterRole()){
				names = new String[]{"Can edit", "Can view"};
				roles = new String[]{"writer", "reader"};
			} else {
				names = new String[]{"Can edit", "Can comment", "Can view"};
				roles = new String[]{"writer", "reader;commenter", "reader"};
			}

			// Pre-selects the current role: "reader;commenter" gives 1 and "writer" gives 0. Any
			// other role, such as "reader", gives the last item: 1 in the two-item list and 2 in
			// the three-item list.
			int currSelectedRole;
			String curRole = currentChosenUser.getCurrentRole();
			if (curRole.equals("reader;commenter"))
				currSelectedRole = 1;
			else if (curRole.equals("writer"))
				currSelectedRole = 0;
			else if (!doc.hasCommenterRole())
				currSelectedRole = 1;
			else
				currSelectedRole = 2;

			// A choice only stages the role on the entry and updates the row; nothing reaches the
			// server until commit.
			builder.setSingleChoiceItems(names, currSelectedRole, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface roleDialog, int which) {
					currentChosenUser.temp_currentRole = roles[which];

					currentChosenRow.setText(roles[which]);

					// The row for the signed-in account keeps its ", logged in" suffix after the
					// text is replaced.
					if (currentChosenUser.getName().equals(getCurrentAccount().name))
						currentChosenRow.append(", logged in");

					// Relies on the row layout nesting the role TextView two levels below the row
					// view.
					View rowView =  (View)currentChosenRow.getParent().getParent();
					// The choice is compared with the role loaded from the server. A different
					// role highlights the row and switches to save/cancel mode. Choosing the
					// loaded role again clears the highlight, and the add button comes back only
					// if no other entry still has a pending change.
					if (!currentChosenUser.getRole().equals(roles[which])) {
						rowView.setBackgroundColor(Color.YELLOW);
						showSaveCancelChangesButtons();
						hideAddUserButton();
						hideNewAclItem();
					}
					else {
						rowView.setBackgroundColor(Color.WHITE);
						checkForPendingChanges();
					}

					roleDialog.dismiss();
				}});
			
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;		
	}
	
	
	/**
	 * The document, account and client are shared with other screens through fields on the
	 * application object.
	 */
	public InsyncApp getApp() {
		return (InsyncApp) this.getApplicationContext();
	}
	public Account getCurrentAccount() {
		InsyncApp currentApp = getApp();
		return currentApp.currentAccount;
	}
	public void setCurrentAccount(Account account) {
		InsyncApp currentApp = getApp();
		currentApp.currentAccount = account;
	}
	public DocsClient getDocsClient(){
		return getApp().client;
	}
	public void setDocsClient(DocsClient client){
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
	 * The task's onPostExecute removes this dialog and finishes the activity.
	 */
	public void commitChanges() {
		showDialog(DIALOG_COMMITTING_CHANGES);
		CommitChangesAsyncTask task = new CommitChangesAsyncTask();
		task.execute();		
	}
	
	/**
	 * refreshListAdapter clears every staged role and delete flag and rebuilds the adapter, so
	 * highlighted rows return to their loaded state.
	 */
	public void discardChanges() {
		refreshListAdapter();
		hideSaveCancelChangesButtons();
		showAddUserButton();
	}	
	
	/**
	 * An empty address is ignored; any other text is sent to the server unchanged.
	 */
	public void doAddNewUser(String email){
		if (!email.equals("")) {
			showDialog(DIALOG_ADDING_USER);
			AddNewUserAsyncTask task = new AddNewUserAsyncTask();		
			task.execute(email);
		}
	}
	
	/**
	 * Unlike doDeleteUser, this removes the user on the server at once and then reloads the list.
	 */
	public void deleteUser(AccessControlListEntry user) {
		showDialog(DIALOG_DELETING_USER);
		DeleteUserAsyncTask task = new DeleteUserAsyncTask();
		task.execute(user);
	}	
	
	/**
	 * Each call installs a new key listener on the same field, which replaces the previous one.
	 */
	public void addNewUser() {
		((LinearLayout)findViewById(R.id.new_acl_item)).setVisibility(View.VISIBLE);
		final EditText newAclEmail = (EditText)findViewById(R.id.new_acl_email);
		newAclEmail.requestFocus();
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);	
		
		newAclEmail.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Acts on key-down of Enter only and returns true so the Enter key is consumed: it
				// hides the keyboard, starts the add, then hides and clears the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						imm.hideSoftInputFromWindow(newAclEmail.getWindowToken(), 0);
						doAddNewUser(newAclEmail.getText().toString());
						hideNewAclItem();
						newAclEmail.setText("");
						return true;
					} 
				}
				return false;
			}
		});
		
		imm.showSoftInput(newAclEmail, InputMethodManager.SHOW_FORCED);
	}	
	
	/**
	 * Each call starts a fresh load; the add and delete tasks call it so the list shows the
	 * server's state after their edit.
	 */
	public void updateView() {
		UpdateACLListAsyncTask task = new UpdateACLListAsyncTask();
		task.execute();
		task_download = task;
	}
	
	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		Log.i("RDEBUG","Clicked me! " + position);
	}	
	
	/**
	 * RefreshListView is always set, and DoPullChangefeed only when a server edit succeeded.
	 */
	public void returnToPreviousActivity(){
		Intent intent = new Intent();
		if (changed) {
			intent.putExtra("com.garneren.insync_android.DoPullChangefeed", true);
		}
		
		DocumentListEntry doc = getCurrentDocumentListEntry();
		// For a folder, the shared flag is set again from the last loaded list. For example, 3
		// entries mark it shared. A single entry clears the flag only when the account can edit;
		// otherwise the flag is left as it was.
		if (doc.isFolder()){
			if (acl_entries != null) {
				if (acl_entries.length > 1){
					// There is more than one entry in the ACL feed - set it as a shared folder
					doc.isSharedFolder = true;
				} else if (canEditPermissions) {
					// The user has permission to edit ACLs and there is only one ACL scope, which is the user
					doc.isSharedFolder = false;
				}
			}
		}	

		intent.putExtra("com.garneren.insync_android.RefreshListView", true);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Resetting the staged fields before building the adapter makes this method serve as the
	 * discard step as well as the initial fill.
	 */
	private void refreshListAdapter(){
		for (int i = 0; i < acl_entries.length; i++) {
			acl_entries[i].temp_currentRole = null;
			acl_entries[i].temp_deleteFlag = false;
		}		
		
		setListAdapter(new AccessControlListEntryArrayAdapter(this, acl_entries, this.canEditPermissions, getCurrentDocumentListEntry().hasCommenterRole(), owner, getCurrentAccount()));			
	}	
	
	/**
	 * Removing the dialog first makes onCreateDialog rebuild it for this entry instead of reusing
	 * the cached one.
	 */
	public void doChangeRole(AccessControlListEntry acl, TextView role) {
		currentChosenUser = acl;
		currentChosenRow = role;
		removeDialog(DIALOG_CHANGE_ROLE);
		showDialog(DIALOG_CHANGE_ROLE);			
	}
	
	/**
	 * The row's action button: lets the user change this user's role or remove the user.
	 */
	public void doTapSetting(final AccessControlListEntry acl, final TextView role) {
		// Item 0 opens the role dialog; any other item stages a removal.
		new AlertDialog.Builder(this)
				.setTitle(acl.getName())
				.setItems(new String[]{"Change role", "Remove user"}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							doChangeRole(acl, role);
						else
							doDeleteUser(acl, role);
					}
				})
				.show();
	}

	/**
	 * A staged delete takes precedence in the commit task, and the staged role is cleared as well.
	 */
	public void doDeleteUser(AccessControlListEntry acl, TextView role){
		acl.temp_deleteFlag = true;
		acl.temp_currentRole = null;
		showSaveCancelChangesButtons();
		hideAddUserButton();
		hideNewAclItem();		
	}
	

	/**
	 * Only hides the save/cancel buttons when nothing is pending; it never shows them.
	 */
	private void checkForPendingChanges(){
		// Go through all the AccessControlListEntry objects and see if we need to hide or show changes
		boolean pendingChangeExists = false;
		for (int i = 0; i < acl_entries.length; i++) {
			if (acl_entries[i].hasPendingChange())
				pendingChangeExists = true;
		}	

		if (!pendingChangeExists) {
			hideSaveCancelChangesButtons();
			showAddUserButton();
		}
	}
	
	private void showSaveCancelChangesButtons(){
		findViewById(R.id.linearLayout2).setVisibility(View.VISIBLE);	
	}
	
	private void hideSaveCancelChangesButtons(){
		findViewById(R.id.linearLayout2).setVisibility(View.GONE);	
	}	
	
	public void hideAddUserButton() {
		findViewById(R.id.add_user_grp).setVisibility(View.GONE);
	}
	
	public void showAddUserButton() {
		// The button is never shown to an account that cannot edit permissions.
		if (canEditPermissions)
			findViewById(R.id.add_user_grp).setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Also hides the keyboard that addNewUser opened for the field.
	 */
	public void hideNewAclItem() {
		LinearLayout newAclItem = (LinearLayout)findViewById(R.id.new_acl_item);
		newAclItem.setVisibility(View.GONE);
		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);			
		imm.hideSoftInputFromWindow(newAclItem.getWindowToken(), 0);
	}	
	
	/**
	 * The email, link, application and client are packed into one parameter object for the task.
	 */
	public void attemptIconDownload(String email, String link) {
		DownloadUserIconAsyncTask task = new DownloadUserIconAsyncTask();
		StringStringAppDocsClientTrio data = new StringStringAppDocsClientTrio(email, link, getApp(), getDocsClient());
		task.receiver = this;
		task.execute(data);
	}			
	
	/**
	 * Redrawing the rows through the adapter lets them show icons that have finished downloading;
	 * it expects the adapter to be set already.
	 */
	public void refreshCurrentIcon(){
		AccessControlListEntryArrayAdapter adapter = (AccessControlListEntryArrayAdapter)getListAdapter();
		adapter.notifyDataSetChanged();
	
		Log.i("RDEBUG","Refresing icons!");
	}	
	
	/**
	 * A failure is only logged, so the dialog is removed and the list reloaded whether or not the
	 * add worked.
	 */
	private class AddNewUserAsyncTask extends AsyncTask<String, Void, Void> {
	    protected Void doInBackground(String... params) {
	    	
	    	DocsClient client = getDocsClient();
	        try{
	        	client.executeAddUserToDocument(getCurrentDocumentListEntry(), params[0]);
	        	changed = true;
	        } catch (IOException e) {
	        	Log.e("RDEBUG",e.getMessage(),e);
	        }
	    	
	        return null;
	    }

	    /**
	     * The list is reloaded from the server after an add, so the new user appears with their
	     * actual role. Only an add that worked sets changed.
	     */
	    protected void onPostExecute(Void result) {
			removeDialog(DIALOG_ADDING_USER);
			updateView();
	    }
	}
	
	/**
	 * Same pattern as the add task: a failure is only logged, the dialog is removed and the list
	 * is reloaded.
	 */
	private class DeleteUserAsyncTask extends AsyncTask<AccessControlListEntry, Void, Void> {
	    protected Void doInBackground(AccessControlListEntry... params) {
			
			DocsClient client = getDocsClient();

			try {
				client.executeDeleteUserToDocument(getCurrentDocumentListEntry(), params[0]);
				changed = true;
			} catch (IOException e) {
				Log.e("RDEBUG",e.getMessage(),e);
			}
			return null;
	    }

	    protected void onPostExecute(Void result) {
	    	removeDialog(DIALOG_DELETING_USER);	    	
	    	updateView();
	    }
	}
	private class UpdateACLListAsyncTask extends AsyncTask<Void, Void, AccessControlListEntry[]> {
		// Back handling touches views, so it runs on the UI thread.
		private final Runnable backPress = new Runnable() {
			public void run() {
				onBackPressed();
			}
		};

		protected AccessControlListEntry[] doInBackground(Void... arg0) {
			AccessControlListEntry[] entrys = null;
			try{
			DocumentListEntry entry = getCurrentDocumentListEntry();
			// With no document or no ACL link, the task leaves through back handling and returns
			// null, so onPostExecute only hides the overlay.
			if (entry == null) {
				//This entry document does not exist anymore
				runOnUiThread(backPress);
				Log.i("InsyncContributorActivity","NULL DOCUMENTLISTENTRY!");
				return null;
			}
			if (entry.getACLLink() == null) {
				runOnUiThread(backPress);
				Log.i("InsyncContributorActivity","NULL ACLLINK!");		
				return null;
			}
			
			// Cancellation is checked between steps so a cancelled load stops before it writes
			// canEditPermissions.
			if (isCancelled()) {
				return null;
	        }
		
			AccessControlListFeed feed = client.executeGetAccessControlListFeed(new DocsUrl(entry.getACLLink()));
			
			if (isCancelled()) {
				return null;
	        }
		
			List<AccessControlListEntry> entries = feed.getEntries();
			
			// Step 1: Filter out any Access Control List Entries that has scope set to null or an empty role
			
			List<AccessControlListEntry> newEntries = new ArrayList<AccessControlListEntry>();
			Log.i("RDEBUG","BEGINNING OF ENTRIES");
			
			for (AccessControlListEntry mentry : entries){
				// Entries are kept only if the scope value is non-null and the role is non-empty;
				// the log line is written for every entry either way.
				if ((mentry.scope.value != null) && (!mentry.getRole().equals(""))){
					newEntries.add(mentry);
				}
				
				String logEntry = "LOGENTRY: ";
				if (mentry.scope.value != null){
					logEntry += " > SCOPE = " + mentry.scope.value;
				}
				if (mentry.getRole().length() > 0){
					logEntry += " > ROLE = " + mentry.getRole();
				}
				Log.i("RDEBUG", logEntry);
			}
			Log.i("RDEBUG","END OF ENTRIES");
			
			entries = newEntries;
			// END: Step 1
			
	        if (isCancelled()) {
	            return null;
	        }
			
			// The flag is reset before the scan. A role counts as editable when it contains
			// "owner" or "writer" anywhere, and only the entry whose name matches the signed-in
			// account is checked.
			canEditPermissions = false;
			
			if (isCancelled()) {
				return null;
	        }
			
			// Check whether the current account may edit the permissions
			Account currentAccount = getCurrentAccount();
			for (int i = 0; i < entries.size(); i++) {
				AccessControlListEntry aclentry = entries.get(i);
				String myName = aclentry.getName();
				if (myName.equals(currentAccount.name)) {
					String myRole = aclentry.getRole();
					if (myRole.contains("owner") || myRole.contains("writer")) {
						canEditPermissions = true;						
					}
				}
			}

			AccessControlListEntry[] arrEntries = new AccessControlListEntry[0];
			entrys = entries.toArray(arrEntries);
			}
			catch (Exception e) {
				Log.e("RDEBUG",e.getMessage(),e);
			}
			return entrys;
		}

		/**
		 * The overlay is hidden even when the load failed.
		 */
		protected void onPostExecute(AccessControlListEntry[] result) {
			// Remove the "loading user list" overlay
			findViewById(R.id.acl_loading_overlay).setVisibility(View.GONE);
			getListView().setVisibility(View.VISIBLE);
			
			if (result == null){
				return;
			}
			
			DocumentListEntry doc = getCurrentDocumentListEntry();
			
			acl_entries = result;	

			// Show the "Add a user" button only if the user can edit permissions
			if (canEditPermissions) {
				findViewById(R.id.add_user_grp).setVisibility(View.VISIBLE);
			} else {		
				findViewById(R.id.add_user_grp).setVisibility(View.GONE);
			}			
			
			// Rebuilds the rows from the new array and clears any staged edits from before.
			refreshListAdapter(); 
			
			// Check if the current document is a shared folder or a single folder
			if (doc.isFolder()){
				if (acl_entries.length > 1){
					// There is more than one entry in the ACL feed - set it as a shared folder
					doc.isSharedFolder = true;
				} else if (canEditPermissions) {
					// The user has permission to edit ACLs and there is only one ACL scope, which is the user
					doc.isSharedFolder = false;
				}
			}			
			
			// Setup icon download background tasks
			for (AccessControlListEntry entry : acl_entries){
				String email = entry.getName();
				String thumbnail = entry.getThumbnailLink();
				if (thumbnail != null){
					attemptIconDownload(email, thumbnail);
				}
			}
			
			// Set the number in the header
			TextView numberOfUsers = (TextView) findViewById(R.id.number_of_users);
			numberOfUsers.setText(acl_entries.length + "");
		}
	}	
	
	// Applies the pending deletions and role changes to the server
	private class CommitChangesAsyncTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... arg0) {
			boolean doRefresh = false;
			if (acl_entries != null) {
				for (int i = 0; i < acl_entries.length; i++){

					if (acl_entries[i].temp_deleteFlag){
						try {
							client.executeDeleteUserToDocument(getCurrentDocumentListEntry(), acl_entries[i]);
							doRefresh = true;
						} catch (IOException e) {
							Log.e("RDEBUG",e.getMessage(),e);
						}
						
					} else if (acl_entries[i].temp_currentRole != null){
						if (!acl_entries[i].temp_currentRole.equals(acl_entries[i].getRole())){
							try {
								String result = client.executeChangeUserPermissionToDocument(getCurrentDocumentListEntry(), acl_entries[i], acl_entries[i].temp_currentRole);
								Log.i("RDEBUG","RESULT OF CHANGE ROLE: " + result);
								doRefresh = true;
							} catch (IOException e) {
								Log.e("RDEBUG",e.getMessage(),e);
							}
						}
					}
				}
				
			}	
			// A successful delete or role change sets changed here.
			if (doRefresh){
				changed = true;
			}
			return null;
		}
		
		/**
		 * The activity always returns to the previous screen, even when every request failed.
		 */
		protected void onPostExecute(Void result) {
			removeDialog(DIALOG_COMMITTING_CHANGES);
			returnToPreviousActivity();
		}	
	}
	
	/**
	 * Back first closes the add-user field, then discards staged edits, and only then leaves the
	 * activity.
	 */
	@Override
	public void onBackPressed() {
		LinearLayout newAclItem = (LinearLayout)findViewById(R.id.new_acl_item);
		if (newAclItem.getVisibility() == View.VISIBLE){
			newAclItem.setVisibility(View.GONE);
		} else if (findViewById(R.id.linearLayout2).getVisibility() == View.VISIBLE) {
			discardChanges();
		} else {	
			super.onBackPressed();
		}

	}	
}
