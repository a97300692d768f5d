/*
 * Gate screen started before the main activity. It reads the lock flag and stored passcode from
 * default shared preferences, and disables the lock if the stored passcode is not in the accepted
 * format. If no lock applies, it starts InsyncAndroidActivity at once. Otherwise it shows a
 * passcode field and starts that activity only when the typed text matches. It finishes itself
 * when the main activity returns.
 */
package com.garneren.insync_android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class PasscodeLockActivity extends Activity {
	private static final int REQUEST_DEFAULT = 0;
	/**
	 * Because this field is static, the click listener reads whatever value the latest onCreate
	 * stored.
	 */
	private static String passcode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final EditText passcodeEditText;
		SharedPreferences appPreferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean isPasscodeLocked = appPreferences.getBoolean("passcodeLock", false);
		passcode = appPreferences.getString("passcode", "");
		
		// commit writes synchronously, so the lock is cleared in storage before the decision
		// below.
		if(isLegacyPasscode(passcode)) {
    		SharedPreferences.Editor pEditor = appPreferences.edit(); 	
			pEditor.putBoolean("passcodeLock", false);
			pEditor.remove("passcode");
			pEditor.commit();
			isPasscodeLocked = false;
		}	
		
		if(!isPasscodeLocked) {
			launchMainActivity();
		} else {
			setContentView(R.layout.passcode_screen);
			passcodeEditText = (EditText) findViewById(R.id.passcode);
			Button passcodeOKButton = (Button) findViewById(R.id.passcode_ok);
			passcodeOKButton.setOnClickListener(new View.OnClickListener() {
		           public void onClick(View v) {
		               // The check is an exact string comparison. A wrong entry only shows a toast
		               // and leaves the screen open for another try.
		               if(passcodeEditText.getText().toString().equals(passcode)) {
		            	   launchMainActivity();
		               } else {
		            	  Toast.makeText(getApplicationContext(), R.string.toast_wrong_passcode, Toast.LENGTH_LONG).show();
		               }
		           }
		       });
		}
	}

	private void launchMainActivity() {
		Intent intent = new Intent(this, InsyncAndroidActivity.class);
		// It is started for a result so that onActivityResult runs when the main activity ends.
		this.startActivityForResult(intent, REQUEST_DEFAULT);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // This finishes whatever result comes back, so leaving the main activity does not return
	    // the user to this gate.
	    finish();
	}
	/**
	 * The passcode is valid only if it has at most four characters, all digits. For example,
	 * "1234" gives false, "12a" gives true at 'a', and "12345" gives true by length.
	 */
	private boolean isLegacyPasscode(String passcode) {	
		if(passcode.length() <= 4) {
			for (int i=0; i<passcode.length(); i++) {
			    if (!Character.isDigit(passcode.charAt(i))) {
			        return true;
			    }
			}
			return false;
		} else {
			return true;
		}
	}
}
