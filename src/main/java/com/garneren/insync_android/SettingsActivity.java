/*
 * Builds a settings screen out of hand-made rows in a sectioned list rather than inflated
 * Preference objects, and every row reads from and writes to the default SharedPreferences.
 * buildSettings creates each row as an RPref, groups rows into RPrefArrayAdapter sections inside
 * one UploadDocumentSectionListAdapter, and attaches click or change listeners. onListItemClick
 * sends a tap either to RPref.toggle, which flips the boolean preference and then fires the change
 * listener, or to the row's click listener. Turning the passcode row on opens a managed dialog.
 * Its OK button stores the passcode, and a cancel turns the lock back off and redraws the list
 * from prefs.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garneren.insync_android.utils.InsyncUtils;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Id of the managed passcode dialog, passed to showDialog and removeDialog and matched in
	 * onCreateDialog.
	 */
	private final static int DIALOG_ENTER_PASSCODE = 50;
	private Account account;        // the google account
	
	/**
	 * Default shared preferences, assigned in onCreate before buildSettings because row labels,
	 * RPref and the adapters all read it.
	 */
	SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Pan the window instead of resizing it when the soft keyboard opens.
		getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With readAgain false the defaults from settings_pref are applied only the first time, so
		// later runs keep the user's stored values.
		PreferenceManager.setDefaultValues(this, R.xml.settings_pref, false);
		buildSettings();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		
		account = (Account) bundle.get("account");
	}

	/**
	 * if user turns passcode on, show them a dialog where they can type it in
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    
	    // The framework calls this once per id and then reuses the dialog; the passcode change
	    // listener calls removeDialog first, so each opening builds a new dialog with an empty
	    // input.
	    switch(id) {
	        case DIALOG_ENTER_PASSCODE:
	            AlertDialog.Builder builder = new AlertDialog.Builder(this);
	            final EditText input = new EditText(this);
	            // The phone input type brings up a numeric-style keypad, and the length filter
	            // caps the passcode at 4 characters, so typing 12345 stops at 1234.
	            input.setInputType(InputType.TYPE_CLASS_PHONE);
	            
			    InputFilter[] filters = new InputFilter[1];
			    filters[0] = new InputFilter.LengthFilter(4);
			    input.setFilters(filters);
	            
	            
	            builder.setTitle("Passcode");
	            builder.setMessage("Please input new passcode");
	            builder.setView(input);
	            
	            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    /* User clicked OK: store the new passcode and turn the lock on */
	                	Editable value = input.getText();
	                			   		
	                	// passcodeLock is written true again together with the passcode, so both
	                	// are saved in the same synchronous commit.
	                	SharedPreferences.Editor editor = prefs.edit();
            			editor.putString("passcode", value.toString());
            			editor.putBoolean("passcodeLock", true);
            			editor.commit();			            	
	                }
	            });
	            
	            final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// if user cancel, switch "passcodeLock" pref back to false
		                SharedPreferences.Editor editor = prefs.edit();
            			editor.putBoolean("passcodeLock", false);
            			editor.commit();
            			
            			// Redraw so the Passcode checkbox, which toggle checked before the dialog
            			// opened, shows unchecked again.
            			refreshList();
	                }
	            };
	            builder.setNegativeButton("Cancel", cancelListener);
	            // Back or a tap outside the dialog cancels it the same way.
	            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                @Override
	                public void onCancel(DialogInterface dialog) {
	                	cancelListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
	                }
	            });
	            
	            dialog = builder.create();
	            // The builder returns an AlertDialog; the final reference lets the focus listener
	            // reach its window.
	            final AlertDialog passcodeDialog = (AlertDialog)dialog;
	            
	            input.setOnFocusChangeListener( new View.OnFocusChangeListener() {
					
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							// Force the keyboard open once the text field takes focus, so the user
							// can type without tapping the field first.
							passcodeDialog.getWindow().setSoftInputMode(
								      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
						}
					}
				});	
	            
	            break;
	        default:
	            // Unknown ids produce no dialog.
	            dialog = null;
	    }

	    return dialog;
	}

	/**
	 * Redraws every row; getView rereads each checkbox state from prefs, so call this after any
	 * preference write that a row displays.
	 */
	void refreshList() {
		((UploadDocumentSectionListAdapter)getListAdapter()).notifyDataSetChanged();
	}
	
	void buildSettings() {
		// The layout is set first, and setListAdapter at the end fills its list.
		setContentView(R.layout.settings_page);
		
		// Create a new adapter and fill the view with it
		UploadDocumentSectionListAdapter sectionList = new UploadDocumentSectionListAdapter(getApplicationContext());
	    
	    // RPref arguments are the key, title, subtitle, whether the row is a checkbox toggle, and
	    // whether taps are handled. The account row shows the stored userName, or "-" if none is
	    // stored.
	    RPref p_userName = new RPref("userName", "Google account", prefs.getString("userName", "-"), false, true);
	    
	    p_userName.clickListener = new Preference.OnPreferenceClickListener() {	    	
	    	public boolean onPreferenceClick(Preference arg0) {
	    		// Tapping the account row only logs.
	    		Log.i("RDEBUG", "p_userName clicked");	    		
	    		
	    		return true;
	    	}
	    };
	    
	    // The storage row is disabled, so onListItemClick ignores taps on it; its subtitle joins
	    // stored usage and maximum, both defaulting to 0.
	    RPref p_storage = new RPref("storageUse", "Storage", 
    			InsyncUtils.formatByteSizeString(prefs.getLong("storageUse", 0) + "") + " of " +
    		InsyncUtils.bytesToGBString(prefs.getLong("storageMax", 0)) + " used", false, false);
	    // The passcode row is a toggle with an empty subtitle, so getView centers its title; its
	    // change listener is attached below.
	    RPref p_passcode = new RPref("passcodeLock", "Passcode", "", true, true);

		RPrefArrayAdapter accountSettings = new RPrefArrayAdapter(this,
				new RPref[]
				{p_userName, p_storage, p_passcode},
				account);
		sectionList.addSection("Account Settings", accountSettings);
	    
	    // The auto_refresh toggle only flips its boolean preference; no change listener is
	    // attached to it here.
	    RPref p_sync = new RPref("auto_refresh", "Enable auto-update", "Automatically synchronize " +
	    		"your file metadata with the servers. May increase battery consumption.", true, true);
		RPrefArrayAdapter autoSettings = new RPrefArrayAdapter(this,
				new RPref[]
				{p_sync},
				account);
		sectionList.addSection("Automatic Settings", autoSettings);
	    
	    RPref p_defaultApp = new RPref("default_app", "Unset Default Apps", 
	    		"Unset the default applications this device uses when opening" +
	    		" files.", false, true);
	    
		RPrefArrayAdapter defAppSettings = new RPrefArrayAdapter(this,
				new RPref[]
		        {p_defaultApp},
				account);
	    sectionList.addSection("Default App Settings", defAppSettings);
	    
	    // Falls back to 1.0 if the package lookup throws.
	    String versionString = "1.0";
	    try {
	        PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
	        versionString = packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        e.printStackTrace();
	    }
	    
	    RPref p_about = new RPref("abt", "Version " + versionString, "", false, true);
	    
	    RPrefArrayAdapter aboutSettings = new RPrefArrayAdapter(this, new RPref[]
		          {p_about},
				account);
		sectionList.addSection("About", aboutSettings);
	    
		
		
		
		/***********
		 * CALLBACKS
		 */
		
	    p_passcode.changeListener = new Preference.OnPreferenceChangeListener() {	    	
	    	@Override
	    	public boolean onPreferenceChange(Preference arg0, Object arg1) {
	    		// arg1 is the new boolean that toggle just committed. On true, the old dialog is
	    		// discarded and a new one shown; on false, the stored passcode is cleared to an
	    		// empty string, and toggle has already stored passcodeLock as false.
	    		Boolean curState = (Boolean)arg1;
	    		
	    		if (curState) {
	    			removeDialog(DIALOG_ENTER_PASSCODE);
					showDialog(DIALOG_ENTER_PASSCODE);
	    		}
	    		else {
                	SharedPreferences.Editor editor = prefs.edit();
        			editor.putString("passcode", "");
        			editor.commit();
	    		}
	    		
	    		return true;
	    	}
	    };	    
	    
	    p_defaultApp.clickListener = new Preference.OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference arg0) {
	    		// Opens the screen for unsetting default apps.
	    		Intent toEditDefaultApp = new Intent(getApplicationContext(), EditDefaultAppActivity.class);
	    		startActivity(toEditDefaultApp);
	    		
	    		return true;
	    	}
	    };
	    
	    p_about.clickListener = new Preference.OnPreferenceClickListener() {
	    	public boolean onPreferenceClick(Preference arg0) {
	    		// Tapping the version row opens the about screen.
	    		Intent toAbout = new Intent(getApplicationContext(), InsyncAboutActivity.class);
	    		startActivity(toAbout);
	    		
	    		return true;
	    	}
	    };
		
		// Set the adapter
		setListAdapter(sectionList);
	}
	
	@Override
	protected void onListItemClick(ListView lv, View v, int position, long index) {
		// Positions count across all sections, so the item may be a section header or another
		// non-RPref object; only RPref rows act on taps.
		UploadDocumentSectionListAdapter adapter = (UploadDocumentSectionListAdapter)getListAdapter();
		Object itemClicked = adapter.getItem(position);
		
		// toggle the clicked setting, or run its tap action
		if (itemClicked instanceof RPref) {
			RPref sel = (RPref)itemClicked;
			
			if (sel != null) {
				Log.i("RDEBUG", "TAPPED " + sel.title);
				
				// Disabled rows such as Storage ignore taps; toggle rows flip their preference,
				// and the others run their click listener.
				if (sel.isEnabled) {
					if (sel.isToggle) {
						sel.toggle();
					} else {
						sel.doOnTapEvent();
					}
				}
			}
		}
	}
	
	/**
	 * One list row: a SharedPreferences key, display text and optional listeners. Rows with
	 * isToggle must use a boolean key, because toggle reads and writes the key as a boolean.
	 */
	private class RPref {
		public boolean isToggle;
		public boolean isEnabled;
		
		public String prefId;
		public String title;
		public String subtitle;
		
		public Preference.OnPreferenceClickListener clickListener;
		public Preference.OnPreferenceChangeListener changeListener;
		
		public RPref(String id, String t, String st, boolean tog, boolean enabled) {
			prefId = id;
			title = t;
			subtitle = st;
			isToggle = tog;
			isEnabled = enabled;
		}
		
		public void toggle(){
			if (isToggle && prefs != null) {
				// Example: passcodeLock stored false or absent is written as true, then the change
				// listener receives true and opens the passcode dialog.
				boolean curState = prefs.getBoolean(prefId, false);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean(prefId, !curState);
				editor.commit();
				
				this.doOnChangeListener();
			}
		}
		
		public void doOnChangeListener() {
			if (changeListener != null) {
				// The Preference argument is null because no real Preference exists; the value
				// passed is the one just committed.
				changeListener.onPreferenceChange(null, prefs.getBoolean(prefId, false));
			}		
			
			// Redraw even when there is no listener, so the checkbox shows the new value.
			refreshList();
		}
		
		public void doOnTapEvent() {
			if (clickListener != null) {
				// The Preference argument is null here as well, and the returned flag is ignored.
				clickListener.onPreferenceClick(null);
			}
		}
	}
	
	
	/**
	 * Adapter for one section of RPref rows, each laid out with settings_item.
	 */
	private class RPrefArrayAdapter extends ArrayAdapter<RPref> {
		private final Context context;
		private RPref values[];
		
		public RPrefArrayAdapter(Context context, RPref[] rowPrefItems, Account account) {
			super(context, R.layout.settings_item, rowPrefItems);
			this.context = context;
			this.values = rowPrefItems;
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Reuse a recycled row when one is given; inflate a new settings_item row only
			// otherwise.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.settings_item,
										   parent, false);
			}

			RPref sel = values[position];
			
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			TextView textView_subname = (TextView) rowView.findViewById(R.id.label_subname);
			
			
			textView.setText(sel.title);
			textView_subname.setText(sel.subtitle);
			
			CheckBox cb = (CheckBox) rowView.findViewById(R.id.action_button);
			
	    	if (sel.isToggle) {
	    		cb.setVisibility(View.VISIBLE);
	    		
				// The checkbox mirrors the stored boolean, defaulting to false; a tap changes the
				// preference and the redraw updates this box.
				if (prefs.getBoolean(sel.prefId, false)) {		        	
					cb.setChecked(true);
				}
				else {		        	
					cb.setChecked(false);
				}
				
	    	}
	    	else {
	    		// INVISIBLE keeps the checkbox's space in the row layout while hiding it.
	    		cb.setVisibility(View.INVISIBLE);
	    	}
	    	
	    	RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
	    	// Clear any centering first. A recycled row may come from a row with no subtitle and
	    	// would otherwise stay centered when it shows one.
	    	params.addRule(RelativeLayout.CENTER_VERTICAL, 0);
			textView.setLayoutParams(params);
	    	
	    	// If there is no subtitle, center the title text
			if (sel.subtitle == null || sel.subtitle.length() == 0) {
				params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
				textView.setLayoutParams(params); 
			}

			return rowView;
		}

	}

}
