/*
 * Lets the user pick a directory under external storage by walking down through folders and back
 * up, then returns the chosen path. directoryHistory mirrors the navigation: its bottom is the
 * root and its top is the folder on screen. Each click pushes after browsing, and each back press
 * pops and re-browses the new top. browseToFolder lists the folder through fill, sorts it, swaps
 * in a new adapter and toggles the empty-folder overlay; only subdirectories are ever listed.
 */
package com.garneren.insync_android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Stack;

/**
 * The Activity for selecting a folder.  The user can go up one level if desired
 * (if the current folder is not the root folder of this activity).  Folders 
 * that are shown have their names sorted alphabetically.
 */
public class FolderSelectorActivity extends ListActivity {

	//Placeholder entry for going back one directory
	public static File SCOURGE_UP_ONE_FOLDER = new File("");

	//Stack containing the folders that we have expanded to this point
	public Stack<File> directoryHistory;

	//Path of the current directory
	public File currentDirectory;

	//Current set of documents being shown to the user
	public File[] m_currentDocuments;

	//The Root Folder for this activity
	public File rootFolder;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		directoryHistory = new Stack<File>();
		// The starting directory doubles as rootFolder, the lowest level the user can reach.
		currentDirectory = Environment.getExternalStoragePublicDirectory("");
		rootFolder = currentDirectory;

		setContentView(R.layout.folder_selector_view);

		// Browsing before the push leaves the root as the first history entry, so a back press
		// with only the root on the stack leaves the activity.
		browseToFolder(rootFolder);
		directoryHistory.push(rootFolder);
		
		//Display "Select" button bar
		findViewById(R.id.upload_button_bar).setVisibility(View.VISIBLE);
		findViewById(R.id.select_folder_label).setVisibility(View.VISIBLE);

		Button selectButton = (Button) findViewById(R.id.btn_upload_ok);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Return the currentDirectory once select is pressed
				Intent returnIntent = new Intent();	
				// The returned path is the folder on screen, not any clicked row, and it goes back
				// as an absolute path under this extra.
				returnIntent.putExtra("com.garneren.insync_android.EXPORT_FOLDER", currentDirectory.getAbsolutePath());
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.btn_upload_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * Fills in the file list for the screen.
	 */
	private void fill(File[] files)
	{
		// listFiles gives null when the folder can't be read, and the list then becomes empty with
		// no up entry.
		if(files != null) {
			ArrayList<File> fileList = new ArrayList<File>();

			//Don't show up one entry at the root folder
			if(!rootFolder.equals(currentDirectory)) {
				fileList.add(SCOURGE_UP_ONE_FOLDER);
			}

			for(File f : files) {
				//Don't add the Insync folder if this is the root folder
				if(f.getName().equals("Insync") && currentDirectory.equals(rootFolder)) {
					continue;
				}
				// Plain files are never listed, at any level.
				if(f.isDirectory())
					fileList.add(f);
			}

			m_currentDocuments = new File[]{};
			m_currentDocuments = fileList.toArray(m_currentDocuments);
		} else {
			m_currentDocuments = new File[]{};
		}
	}

	public void browseToFolder(final File currentFolderURI) {
		if(currentFolderURI.isDirectory()) {
			currentDirectory = currentFolderURI;

			File[] newly_grabbed_documents = currentFolderURI.listFiles();
			fill(newly_grabbed_documents);

			// Puts the up entry first, then directories before files, each ordered by name
			// ignoring case. Since fill keeps only directories, the result is the up entry
			// followed by folders A to Z, for example up, "docs", "Music", "photos".
			Comparator<File> alphabeticalComparator = new Comparator<File>() {
				public int compare(File arg0, File arg1) {
					if (arg1 == null) {
						return 1;
					} else if (arg0 == null) {
						return -1;
					} else if(arg0.equals(SCOURGE_UP_ONE_FOLDER)){
						return -1;
					} else if(arg1.equals(SCOURGE_UP_ONE_FOLDER)){
						return 1;
					} else if(arg0.isDirectory()) {
						if(arg1.isDirectory())
							return arg0.getName().compareToIgnoreCase(arg1.getName());
						else
							return -1;
					} else if(arg1.isDirectory()) {
						return 1;
					} else {
						return arg0.getName().compareToIgnoreCase(arg1.getName());
					}
				}
			};
			Arrays.sort(m_currentDocuments, alphabeticalComparator);

			setListAdapter(new FSFileArrayAdapter(getApplicationContext(), m_currentDocuments));

			// The overlay shows when nothing is listed or when the up entry is the only row.
			if(m_currentDocuments.length == 0 || (m_currentDocuments[0].equals(SCOURGE_UP_ONE_FOLDER) && m_currentDocuments.length == 1)) {
				findViewById(R.id.emptyfolder_overlay).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.emptyfolder_overlay).setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void onBackPressed() {
		// Trace from the root into A and then B: the stack is root, A, B. Back pops B and shows A,
		// the next back pops A and shows the root, and a third back empties the stack and finishes
		// the activity.
		if(directoryHistory.isEmpty()) {
			super.onBackPressed();
		} else {
			if(!directoryHistory.isEmpty()) {
				directoryHistory.pop();
			}
			if(directoryHistory.isEmpty()) {
				super.onBackPressed();
			} else {
				File prevPath = directoryHistory.peek();
				browseToFolder(prevPath);
			}
		}
	}

	@Override
	protected void onListItemClick(ListView lv, View v, int position, long id) {
		// Positions match m_currentDocuments because the adapter was built from that same sorted
		// array.
		File curFile = m_currentDocuments[position];
		// The up row takes the same path as the back key, popping the current folder and showing
		// its parent.
		if(curFile.equals(SCOURGE_UP_ONE_FOLDER)) {
			onBackPressed();
		} else {
			browseToFolder(curFile);
			directoryHistory.push(curFile);
		}
	}

	/**
	 * File Array Adapter
	 *
	 */
	private static class FSFileArrayAdapter extends ArrayAdapter<File> {
		private final Context context;
		/**
		 * Same array the activity sorted, so row positions line up with list clicks.
		 */
		private final File[] values;

		public FSFileArrayAdapter(Context context, File[] values) {
			super(context, R.layout.file_list_item, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = null;
			// Rows are recycled, so the views touched below are reset for each position rather
			// than left as a previous row set them.
			if(convertView == null) {
				rowView = inflater.inflate(R.layout.file_list_item, parent, false);
			} else {
				rowView = convertView;
			}
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			TextView textView_subname = (TextView) rowView.findViewById(R.id.label_subname);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			RelativeLayout loadingPanel = (RelativeLayout) rowView.findViewById(R.id.loadingPanel);
			loadingPanel.setVisibility(View.INVISIBLE);

			File file = values[position];

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			// Clears the centering rule first, and both branches then set it again.
			params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			textView.setLayoutParams(params);

			if(file.equals(SCOURGE_UP_ONE_FOLDER)) {
				textView_subname.setText("");
				textView.setText("Up one folder");
				Drawable myIcon = InsyncApp.getDrawableFromId(R.drawable.up_one_level);
				imageView.setImageDrawable(myIcon);
				textView_subname.setVisibility(View.GONE);
				//Hide Offline tag
				View offlineStatus = rowView.findViewById(R.id.offline_tag);
				offlineStatus.setVisibility(View.INVISIBLE);

				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				textView.setLayoutParams(params);
			} else {
				String fname = file.getName();
				textView.setText(fname);
				textView_subname.setText("");
				params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				textView.setLayoutParams(params);

				imageView.setImageResource(R.drawable.generic_folder);
				textView_subname.setVisibility(View.VISIBLE);
				// Folder rows hide the download progress bar and the cancel button from the shared
				// row layout.
				View downloadProgressBar = rowView.findViewById(R.id.download_progressBar);
				downloadProgressBar.setVisibility(View.GONE);

				ImageView cancelDownload = (ImageView) rowView.findViewById(R.id.cancel_download_button);
				cancelDownload.setVisibility(View.GONE);
				cancelDownload.setImageResource(R.drawable.icon_delete);
			}

			return rowView;
		}
	}
}
