/*
 * Shows the About screen by loading the insync_about layout and setting its version_name view to
 * the installed package's versionName, read through the PackageManager.
 */
package com.garneren.insync_android;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The About screen: the app's version name in the insync_about layout.
 */
public class InsyncAboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.insync_about);

		// If getPackageInfo throws NameNotFoundException, the stack trace is printed and the label
		// shows the prefix with no version after it.
		String versionString = "";
		try {
			versionString = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.version_name)).setText("Version " + versionString);
	}
}
