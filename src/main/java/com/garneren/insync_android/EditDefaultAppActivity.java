/*
 * Lists the apps set as preferred handlers, one row per package with all of its data types joined,
 * and opens the system app-details screen when a row is tapped. updateView reads the preferred
 * activities from the PackageManager, builds the rows into values and installs a fresh adapter. It
 * runs at creation and again whenever the settings screen returns, so cleared defaults drop out of
 * the list. When no preferred activity exists, a single placeholder row is shown, and tapping it
 * does nothing.
 */
package com.garneren.insync_android;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ListActivity for editing the default applications for file types
 *
 */
public class EditDefaultAppActivity extends ListActivity {

	public static final String TAG = EditDefaultAppActivity.class.toString();
	private static final int OPEN_APP_SETTINGS = 0;
	
	PackageManager pm;
	DefaultAppFile[] values;

	/**
	 * One row: the app's label, its data types as a comma-separated string, the package used to
	 * open settings, and an icon that may be null.
	 */
	private static class DefaultAppFile {
		public String appname;
		public String mimetype;
		public String packagename;
		public Drawable appicon;
		
		public DefaultAppFile() {
			
		}
				
		public DefaultAppFile(String appname, String mimetype, String packagename, Drawable d) {
			this.appname = appname;
			this.mimetype = mimetype;
			this.packagename = packagename;
			this.appicon = d;
		}
		
		/**
		 * Keeps the first file's name, package and icon and appends the second's type, so types
		 * "image/png" and "image/jpeg" become "image/png, image/jpeg".
		 */
		public static DefaultAppFile mergeMimetypes(DefaultAppFile inFile, DefaultAppFile inFile2) {
			return new DefaultAppFile(inFile.appname, inFile.mimetype + ", " + inFile2.mimetype, inFile.packagename, inFile.appicon);
		}
		
		/**
		 * onListItemClick compares rows against this instance by reference to tell the empty-list
		 * row apart from real ones.
		 */
		public final static DefaultAppFile SCOURGE_EMPTY = new DefaultAppFile("No default apps", "", "", null);
	}

	private class DefaultAppFileArrayAdapater extends ArrayAdapter<DefaultAppFile> {
		private final DefaultAppFile[] values;

		public DefaultAppFileArrayAdapater(Context context, DefaultAppFile[] values) {
			super(context, R.layout.file_list_item, values);
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.file_list_item, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			TextView textView_subname = (TextView) rowView.findViewById(R.id.label_subname);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			RelativeLayout loadingPanel = (RelativeLayout) rowView.findViewById(R.id.loadingPanel);
			loadingPanel.setVisibility(View.INVISIBLE);

			// Rows come from the array given at construction, which is the values array built by
			// updateView.
			DefaultAppFile f = values[position];

			textView.setText(f.appname);      
			textView_subname.setText(f.mimetype);
			
			
			// Leaves the layout's default image when the package info could not be loaded.
			if(f.appicon != null) {
				imageView.setImageDrawable(f.appicon);
			}

			return rowView;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

		setContentView(R.layout.default_app_view);
		// pm must be set before updateView, which uses it for every lookup.
		pm = getPackageManager();
		updateView();
	}
	
	protected Dialog onCreateDialog(int id) {
		return null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case OPEN_APP_SETTINGS:
			updateView();
			break;
		}
		Log.i(TAG, "REQUEST CODE = " + requestCode);
		return;
	}
	
	public void updateView() {
		List<IntentFilter> outFilters = new ArrayList<IntentFilter>();
		List<ComponentName> outActivities = new ArrayList<ComponentName>();
		// A null package name asks for the preferred activities of every package.
		pm.getPreferredActivities(outFilters, outActivities, null);
		if (outActivities.size() > 0) {
			DefaultAppFile[] appFiles = new DefaultAppFile[outActivities.size()];
			int curIdx = 0;
			for (ComponentName name : outActivities) {
				String cnPkg = name.getPackageName();
				ApplicationInfo info = null;
				try {
					info = pm.getApplicationInfo(cnPkg, 0);
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}
				// Falls back to the raw package name when the package can't be found, and in that
				// case no icon is set either.
				String myAppName = cnPkg;
				if(info != null) {
					myAppName = pm.getApplicationLabel(info).toString();
				}
				
				// The filter and component lists are filled in step, so the filter at curIdx
				// belongs to the component being read.
				IntentFilter filter = outFilters.get(curIdx);

				DefaultAppFile newFile = new DefaultAppFile();
				
				newFile.appname = myAppName;
				newFile.packagename = cnPkg;
				try {
					// Only the filter's first data type is taken, and a NullPointerException while
					// reading it leaves the type empty.
					newFile.mimetype = filter.getDataType(0);
				} catch(NullPointerException npe) {
					newFile.mimetype = "";
				}
				if(info!=null) {
					newFile.appicon = pm.getApplicationIcon(info);
				}
				

				appFiles[curIdx++] = newFile;
			}
			
			//Merge mime types with identical package names
			List<DefaultAppFile> mergedFiles = new ArrayList<DefaultAppFile>();
			// Linear search over the rows merged so far. Each package ends up in one row, at the
			// position of its first occurrence, with its types in encounter order.
			for(int i = 0; i < appFiles.length; i++) {
				boolean foundSimilar = false;
				for(int j = 0; j < mergedFiles.size(); j++) {
					DefaultAppFile f = mergedFiles.get(j);
					if(f.packagename.equals(appFiles[i].packagename)) {
						mergedFiles.set(j, DefaultAppFile.mergeMimetypes(f, appFiles[i]));
						foundSimilar = true;
						break;
					}
				}
				if(!foundSimilar)
					mergedFiles.add(appFiles[i]);
			}
			
			Log.i(TAG, "RSIZE = " + mergedFiles.size());
			values = mergedFiles.toArray(new DefaultAppFile[0]);
		} else {
			values = new DefaultAppFile[1];
			values[0] = DefaultAppFile.SCOURGE_EMPTY; 
		}
		
		

		setListAdapter(new DefaultAppFileArrayAdapater(this, values));
	}
	
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		Log.i("RDEBUG", "Clicked me! " + position);
		// The placeholder row has no package, so it opens nothing.
		if(values != null && values[position] != DefaultAppFile.SCOURGE_EMPTY) {
			openApplicationSettings(values[position].packagename);
		}
	}
	
	/**
	 * Opens the system settings screen for the given package.
	 */
	public void openApplicationSettings(String packageName) {
		int apiLevel = Build.VERSION.SDK_INT;

		Intent intent = new Intent();

		if (apiLevel >= 9) { // above 2.3
			// Returning from the settings screen reruns updateView, which then shows any cleared
			// defaults.
			startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName)), OPEN_APP_SETTINGS);
		} else {
			// Below API 9 the details screen is started by component name, and its package extra
			// key differs between API 8 and earlier levels.
			final String appPkgName = (apiLevel == 8 ? "pkg" : "com.android.settings.ApplicationPkgName");
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
			intent.putExtra(appPkgName, packageName);
			startActivityForResult (intent, OPEN_APP_SETTINGS);
		}
	}
}
