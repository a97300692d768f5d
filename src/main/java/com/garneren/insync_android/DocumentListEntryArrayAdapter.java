/*
 * Binds DocumentListEntry values to file_list_item rows inside an InsyncAndroidActivity. Three
 * shared sentinel entries, matched by identity, render as "Empty folder", "Up one folder" and
 * "Loading..." rows. Every other entry shows a shortened name, author, type icon, offline tag and
 * size. Download state is read from the activity. Each bind detaches the row's ProgressBar and
 * reattaches it only when this entry is downloading, so progress updates reach the row that is now
 * showing that resource.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garneren.insync_android.db.DocumentsDatabaseSource;
import com.garneren.insync_android.docs.DocumentListEntry;
import com.garneren.insync_android.utils.RUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class DocumentListEntryArrayAdapter extends ArrayAdapter<DocumentListEntry> {
  private final Context context;
  private final DocumentListEntry[] values;
  private Account account;
  private DocumentsDatabaseSource documentsDb;
  
  /**
   * Names longer than 30 characters become their first 30 characters plus "...". A 42-character
   * name is shown as 33 characters.
   */
  private static final int FNAME_MAX_LEN = 30;
  
  //cached activity reference, resolved lazily from the context
  private InsyncAndroidActivity iactivity;
  
  public DocumentListEntryArrayAdapter(Context context, DocumentListEntry[] values, Account account, DocumentsDatabaseSource db) {
    super(context, R.layout.file_list_item, values);
    this.context = context;
    this.values = values;
    this.account = account;
    
    documentsDb = db;
}

  @Override
  public View getView(final int position, View rowView, ViewGroup parent) {
	LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
      
    if (rowView == null) {
      rowView = inflater.inflate(R.layout.file_list_item, parent, false);
    }

    TextView textView = (TextView) rowView.findViewById(R.id.label);
    TextView textView_subname = (TextView) rowView.findViewById(R.id.label_subname);
    TextView textView_subname_right = (TextView) rowView.findViewById(R.id.label_subname_right);
    // Recycled rows may hold text, visibility or layout rules from another kind of entry, so these
    // defaults are reset on every bind.
    textView_subname_right.setText("");
    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
    RelativeLayout loadingPanel = (RelativeLayout) rowView.findViewById(R.id.loadingPanel);
    loadingPanel.setVisibility(View.INVISIBLE);
    
    textView_subname.setVisibility(View.VISIBLE);
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textView.getLayoutParams();
    
    // A value of 0 removes the centering rule that an "Up one folder" row may have left on this
    // recycled view.
    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
    textView.setLayoutParams(params);
    
    ProgressBar download = (ProgressBar) rowView.findViewById(R.id.download_progressBar);
    download.setVisibility(View.GONE);

    ImageView cancelDownload = (ImageView) rowView.findViewById(R.id.cancel_download_button);
    cancelDownload.setVisibility(View.GONE);
    
    
    // The sentinels are compared with ==, so only the shared DocumentListEntry constants match,
    // not equal-looking copies.
    if(values[position] == DocumentListEntry.SCOURGE_EMPTY_FOLDER){	    	
    	textView_subname.setText("");
    	textView.setText("Empty folder");	    	    	
    	imageView.setVisibility(View.INVISIBLE);
    	ImageView iv = (ImageView) rowView.findViewById(R.id.action_button);
    	iv.setVisibility(View.INVISIBLE);
    	textView_subname.setVisibility(View.GONE);
    	rowView.findViewById(R.id.offline_tag).setVisibility(View.INVISIBLE);
    }else if(values[position] == DocumentListEntry.SCOURGE_UP_ONE_FOLDER){
    	textView_subname.setText("");
    	textView.setText("Up one folder");
    	Drawable myIcon = InsyncApp.getDrawableFromId(R.drawable.up_one_level);
	    imageView.setImageDrawable(myIcon);
	    imageView.setVisibility(View.VISIBLE);
	    
	    ImageView iv = (ImageView) rowView.findViewById(R.id.action_button);
    	iv.setVisibility(View.GONE);
    	
    	textView_subname.setVisibility(View.GONE);
    	rowView.findViewById(R.id.offline_tag).setVisibility(View.INVISIBLE);
	    
	    // The subname is gone for this row, so the title is centered in the row instead of sitting
	    // above an empty line.
	    params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	    
	    textView.setLayoutParams(params);
    }else if(values[position] == DocumentListEntry.SCOURGE_LOADING_FILE){
    	textView_subname.setText("");
    	textView.setText("Loading...");
	    imageView.setVisibility(View.INVISIBLE);
	    ImageView iv = (ImageView) rowView.findViewById(R.id.action_button);
    	iv.setVisibility(View.INVISIBLE);
	    
    	loadingPanel.setVisibility(View.VISIBLE);
    	rowView.findViewById(R.id.offline_tag).setVisibility(View.INVISIBLE);
	    
    }else{
	    String fname = values[position].getFilename();
	    
	    //truncate if file name is too large
	    if(fname.length() > FNAME_MAX_LEN){
	    	fname = fname.substring(0, FNAME_MAX_LEN) + "...";
	    }
	    
	    textView.setText(fname);		    
	    textView_subname.setText(values[position].getAuthorEmailString());
	    // Choose the icon for the entry
	    DocumentListEntry entry = values[position];
	    // Native Google docs pick an icon by resourceId. Other entries pick by folder kind or
	    // content type, and both fall back to generic_document.
	    if (entry.isNativeGoogleDoc()) {    
	    	Drawable myIcon = InsyncApp.getIconDrawableFromResourceId(entry.resourceId);
	    	
	    	if(myIcon == null){
	    		myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_document);
	    	}
	    	
	    	imageView.setImageDrawable(myIcon);
	    } else {
	    	String contentType = entry.getContentType();
	    	Drawable myIcon;
	    	if(entry.isFolder()){
	    		if(entry.isSharedFolder()){
	    			myIcon = InsyncApp.getDrawableFromId(R.drawable.shared_folder);
	    		}else{
	    			myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_folder);
	    		}
	    	}else{
	    		myIcon = InsyncApp.getIconDrawableFromType(contentType);	    		
	    	}
	    		    	
	    	if(myIcon == null){	    		
		    	myIcon = InsyncApp.getDrawableFromId(R.drawable.generic_document);
	    	}	    	
	    	
	    	imageView.setImageDrawable(myIcon);
		} 
	 
	    // Mark entries that have been downloaded for offline use
	    String downloadPath = entry.downloadPath;
	    // A non-null downloadPath marks an entry as downloaded, which shows the offline tag.
	    if(downloadPath  != null){
	    	rowView.findViewById(R.id.offline_tag).setVisibility(View.VISIBLE);
	    }else{
	    	rowView.findViewById(R.id.offline_tag).setVisibility(View.INVISIBLE);
	    }
	    
	    //show file size as subtext
	    boolean isFolder = values[position].isFolder();
	    boolean isGoogleDoc = entry.isNativeGoogleDoc();
	    // Sizes appear only for plain files. Folders and native Google docs keep the empty right
	    // subtext set at the top.
	    if(!isGoogleDoc && !isFolder){
	    	String fSize = RUtils.formatByteSizeString(entry.fsize);
		    	textView_subname_right.setText(fSize);
	    }
		
	    ImageView iv = (ImageView) rowView.findViewById(R.id.action_button);
	    // The listener reads values[position] when tapped, so it acts on whatever entry sits at
	    // this position in the array.
	    iv.setOnClickListener(new View.OnClickListener() {
	    	@Override
				public void onClick(View v) {
	    		Log.i("DEBUG","hey, i caught your tap!");
	    		getActivity().doTapSetting(values[position]);
	    	}
	    });
	    
	    imageView.setVisibility(View.VISIBLE);
	    ImageView action = (ImageView) rowView.findViewById(R.id.action_button);
    	action.setVisibility(View.VISIBLE);
	    
	    // Detaching first keeps a recycled ProgressBar from going on receiving updates for the
	    // entry it showed before.
	    getActivity().detachProgressBar(download);
    	
    	// isDownloading is true for queued downloads as well as running ones. The running case is
    	// separated below.
    	if(getActivity().isDownloading(entry.resourceId)){
			download.setVisibility(View.VISIBLE);
			// The percentage is truncated to an int. For example, 57.9 gives a progress of 57.
			download.setProgress((int)getActivity().getDownloadPercentage(entry.resourceId));
			
    		getActivity().attachProgressBar(entry.resourceId, download);
    		
    		//show the cancel button
    		cancelDownload.setVisibility(View.VISIBLE);
    		
    		//hide the action button while downloading
    		iv.setVisibility(View.INVISIBLE);
    		// The resourceId is captured so the cancel button targets this entry even if the row
    		// is rebound later.
    		String mresourceId = entry.resourceId;
    		cancelDownload.setOnClickListener(new View.OnClickListener() {
                @Override
				public void onClick(View view) {
    				//cancel and remove the download from the queue if it exists
    				getActivity().cancelDownloadTask(mresourceId);
    		    }
    		});
    		
    		//the download is queued but not running yet
    		if(!getActivity().isDownloadCurrentlyRunning(entry.resourceId)){
    			// A queued download hides the bar and size and shows "Download queued", while the
    			// cancel button stays visible.
    			download.setVisibility(View.GONE);
    			textView_subname_right.setText("");
    			textView_subname.setText("Download queued");
    		}
    	}else{
    		// Progress is cleared so a recycled bar does not show another file's progress if it
    		// becomes visible.
    		download.setProgress(0);
    	}
	    }

	    return rowView;
	  }

  
  /**
   * The context is cast on first use, so the adapter must be built with an InsyncAndroidActivity
   * or this throws ClassCastException.
   */
  private InsyncAndroidActivity getActivity(){
	  if(iactivity == null){
		  iactivity = (InsyncAndroidActivity)context;
	  }
	  return iactivity;
  }

  /**
   * Returns the text after the last '/'. Without a slash, lastIndexOf gives -1 and the whole
   * string is returned, so "a/b/icon.png" gives "icon.png".
   */
  private String getFileName(String url) {
      int ind = url.lastIndexOf('/');
      return url.substring(ind + 1);
  }

  /**
   * Fetches the content at url into a 10000-byte buffer and writes that buffer to Insync/icons/
   * plus the URL's last path segment, under the external public storage root. It returns the
   * file's absolute path, or null if any step throws.
   */
  private String LoadImageFromWebOperations(String url) {
	  String toReturn = null;
	  
      try {
      	InputStream is = (InputStream) new URL(url).getContent();
          	
      	InputStream in = new BufferedInputStream( is );
          byte[] buffer = new byte[10000];
          in.read( buffer ); 
          in.close();
          
          String filename = getFileName(url);
          String currentDirectory = "Insync/icons/";
          File directoryOut = Environment.getExternalStoragePublicDirectory("");
          File trueDir = new File(directoryOut, currentDirectory);
          File file = new File(trueDir, filename);
          // The directories are created before the FileOutputStream is opened, since opening a
          // file in a missing directory fails.
          directoryOut.mkdirs();
          trueDir.mkdirs(); 
          
          	OutputStream os = new FileOutputStream(file);
          	os.write(buffer);	
          	os.close();
          
        toReturn = file.getAbsolutePath();
      } catch (Exception e) {
          Log.e("Resources", "Error in fetching document icon", e);
      }
      
      return toReturn;
  }
}
