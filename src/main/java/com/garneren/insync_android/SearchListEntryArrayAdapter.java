/*
 * Binds an array of DocumentListEntry search results to rows of the file_list_item layout, showing
 * a shortened filename, the author email and a type icon. getView reuses rows, shows two sentinel
 * entries as plain labels without icon or action button, and picks the icon for real entries from
 * the resource ID prefix or the MIME type. A tap on a row's action button passes the entry to the
 * SearchResultsActivity given as context. A helper saves a URL's content to a file under public
 * external storage and returns its path.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneren.insync_android.docs.DocumentListEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

public class SearchListEntryArrayAdapter extends ArrayAdapter<DocumentListEntry> {
	/**
	 * Static, so these maps are shared by every adapter instance and outlive any single one.
	 */
	private static HashMap<String, Drawable> iconCache;
	private static HashMap<String, String> iconPath;
	private static final int FNAME_MAX_LEN = 30;

	private final Context context;
	private final DocumentListEntry[] values;
	private Account account;

	public SearchListEntryArrayAdapter(Context context,
			DocumentListEntry[] values, Account account) {
		super(context, R.layout.file_list_item, values);
		this.context = context;
		this.values = values;
		this.account = account;

		// The shared maps are created only by the first construction; later adapters keep the
		// existing maps.
		if (iconCache == null)
			iconCache = new HashMap<String, Drawable>();
		if (iconPath == null)
			iconPath = new HashMap<String, String>();
	}

	@Override
	public View getView(final int position, View rowView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A recycled row is reused as is, so every branch below must reset each view it touches.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.file_list_item, parent, false);
		}
		TextView textView = (TextView) rowView.findViewById(R.id.label);
		TextView textView_subname = (TextView) rowView
				.findViewById(R.id.label_subname);
		
		
		
		
		rowView.findViewById(R.id.loadingPanel).setVisibility(View.GONE);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

		// Sentinels are matched by reference, not by equals, so only the exact shared
		// DocumentListEntry constants count.
		if (values[position] == DocumentListEntry.SCOURGE_EMPTY_FOLDER) {
			Log.i("ARRAYADAPTER", "FOUND SCOURGE INSIDE GETVIEW");
			textView_subname.setText("");
			textView.setText("Empty folder");
			// Both the icon and the action button are hidden, so a sentinel row offers no tap
			// action.
			imageView.setVisibility(View.INVISIBLE);
			((ImageView) rowView.findViewById(R.id.action_button))
					.setVisibility(View.INVISIBLE);

		} else if (values[position] == DocumentListEntry.SCOURGE_UP_ONE_FOLDER) {
			Log.i("ARRAYADAPTER", "FOUND SCOURGE INSIDE GETVIEW");
			textView_subname.setText("");
			textView.setText("Up one folder");
			imageView.setVisibility(View.INVISIBLE);
			((ImageView) rowView.findViewById(R.id.action_button))
					.setVisibility(View.INVISIBLE);
		} else {

			String fname = values[position].getFilename();
			// A 35-character name becomes its first 30 characters plus "...", 33 characters in
			// all; a name of 30 or fewer is shown unchanged.
			if (fname.length() > FNAME_MAX_LEN)
				fname = fname.substring(0, FNAME_MAX_LEN) + "...";
			textView.setText(fname);
			textView_subname.setText(values[position].getAuthorEmailString());

			// Modify the icon here
			DocumentListEntry entry = values[position];
			// For native documents the icon comes from the resourceId prefix, so an ID starting
			// with "spreadsheet" gets the spreadsheet icon and an unknown prefix gets the generic
			// document icon.
			if (entry.isNativeGoogleDoc()) {
				Log.d("DEBUG", entry.getFilename() + " " + entry.resourceId);
				Drawable myIcon;
				if (entry.resourceId.startsWith("document"))
					myIcon = InsyncApp.getDrawableFromId(R.drawable.gdocs_document);
				else if (entry.resourceId.startsWith("spreadsheet"))
					myIcon = InsyncApp.getDrawableFromId(R.drawable.gdocs_spreadsheet);
				else if (entry.resourceId.startsWith("presentation"))
					myIcon = InsyncApp.getDrawableFromId(R.drawable.gdocs_presentation);
				else if (entry.resourceId.startsWith("drawing"))
					myIcon = InsyncApp.getDrawableFromId(R.drawable.gdocs_drawing);
				else if (entry.resourceId.startsWith("pdf"))
					myIcon = InsyncApp.getDrawableFromId(R.drawable.gdocs_pdf);
				else
					myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_document);
				// Falls back to the generic document icon when the drawable lookup returns null.
				if (myIcon == null)
					myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_document);
				imageView.setImageDrawable(myIcon);
			} else {
				Drawable myIcon;
				// Folders are checked before the MIME type; each type test guards against a null
				// content type.
				if (entry.isFolder())
					myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_folder);
				else if (entry.getContentType() != null
						&& entry.getContentType().startsWith("image/"))
					myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_picture);
				else if (entry.getContentType() != null
						&& entry.getContentType().startsWith("audio/"))
					myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_music);
				else if (entry.getContentType() != null
						&& entry.getContentType().equals("application/vnd.ms-powerpoint"))
					myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_presentation);
				else
					myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_document);
				if (myIcon == null)
					myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_document);
				imageView.setImageDrawable(myIcon);
			}

			boolean isFolder = values[position].isFolder();
			if (isFolder)
				Log.d("DEBUG", values[position].getFilename()
						+ " is a folder");

			ImageView iv = (ImageView) rowView.findViewById(R.id.action_button);
			// The listener captures the final position, and the cast needs the adapter to have
			// been built with a SearchResultsActivity, or a tap throws ClassCastException.
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Log.i("DEBUG", "hey, i caught your tap!");
					((SearchResultsActivity) context)
							.doTapSetting(values[position]);
				}
			});

			// Shows the icon and button again, since a reused row may have been hidden by a
			// sentinel branch.
			imageView.setVisibility(View.VISIBLE);
			((ImageView) rowView.findViewById(R.id.action_button))
					.setVisibility(View.VISIBLE);
		}
		return rowView;
	}

	private String getFileName(String url) {
		// Construct the file name from the last path segment of the URL
		int ind = url.lastIndexOf('/');
		// For "a/b/icon.png" the last slash is at index 3, giving "icon.png"; with no slash the
		// index is -1 and the whole string is returned.
		return url.substring(ind + 1);
	}

	private String LoadImageFromWebOperations(String url) {
		String absolutePath = null;
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			InputStream in = new BufferedInputStream(is);
			byte[] buffer = new byte[10 * 1000];
			// A single read call fills at most the 10,000-byte buffer.
			in.read(buffer);
			in.close();

			String filename = getFileName(url);
			String currentDirectory = "Insync/icons/";

			// The empty type string resolves to the root of public external storage, so files land
			// in Insync/icons/ there.
			File directoryOut = Environment.getExternalStoragePublicDirectory("");

			File trueDir = new File(directoryOut, currentDirectory);

			File file = new File(trueDir, filename);
			// Creates the folders before opening the stream, since FileOutputStream fails if the
			// parent folder does not exist.
			directoryOut.mkdirs();
			trueDir.mkdirs();

			// The bytes are written to "file", which is an instance of a File
			// object
			OutputStream os = new FileOutputStream(file);
			os.write(buffer);
			os.close();
			absolutePath = file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("Resources", "Error in fetching document icon", e);
		}

		// Null whenever any step above threw, since the path is only set after the write succeeds.
		return absolutePath;

	}

}
