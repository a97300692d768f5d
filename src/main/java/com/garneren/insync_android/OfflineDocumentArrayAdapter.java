/*
 * Adapter that renders a list of offline files, where each element pairs a local File with its
 * DocumentListEntry. getView reuses or inflates a row, hides the loading panel and clears the
 * label's centring. It then fills the row either as the shared "Up one folder" entry or as a file
 * row with a size subtitle, type icon and delete button. The delete button calls clickedDelete on
 * the context, so the context must be an OfflineActivity.
 */
package com.garneren.insync_android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garneren.insync_android.docs.DocumentListEntry;
import com.garneren.insync_android.utils.InsyncUtils;

import java.io.File;

public class OfflineDocumentArrayAdapter extends ArrayAdapter<OfflineActivity.FileDocumentListEntryPair> {
	  private final Context context;
	  /**
	   * This is the same array given to ArrayAdapter. getView indexes it directly by position.
	   */
	  public final OfflineActivity.FileDocumentListEntryPair[] values;

	  public OfflineDocumentArrayAdapter(Context context, OfflineActivity.FileDocumentListEntryPair[] values) {
	    super(context, R.layout.file_list_item, values);
	    this.context = context;
	    this.values = values;
	  }

	  @Override
	  public View getView(int position, View rowView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	    
	    // Rows are recycled, so each branch below must set every visibility and layout rule the
	    // other branch changes. Otherwise a reused row would keep the previous row's state.
	    if (rowView == null) {
	    	rowView = inflater.inflate(R.layout.file_list_item, parent, false);
	    }
	    
	    TextView textView = (TextView) rowView.findViewById(R.id.label);
	    TextView textView_subname = (TextView) rowView.findViewById(R.id.label_subname);
	    ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
    RelativeLayout loadingPanel = (RelativeLayout) rowView.findViewById(R.id.loadingPanel);
	  loadingPanel.setVisibility(View.INVISIBLE);
	  
	  
	    OfflineActivity.FileDocumentListEntryPair pair = values[position];
	  
	    File file = pair.first;
	    DocumentListEntry entry = pair.second;
	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
	    // A value of 0 removes CENTER_IN_PARENT. A recycled row may still carry the centring added
	    // for an up-folder or folder row.
	    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
	    textView.setLayoutParams(params);
	    // This is an identity check against the shared sentinel entry. That entry has no
	    // meaningful file, so its branch never touches pair.first.
	    if (entry == DocumentListEntry.SCOURGE_UP_ONE_FOLDER) {
	    	textView_subname.setText("");
	    	textView.setText("Up one folder");
	    	Drawable myIcon = InsyncApp.getDrawableFromId(R.drawable.up_one_level);
	        imageView.setImageDrawable(myIcon);
	        textView_subname.setVisibility(View.GONE);
	        rowView.findViewById(R.id.offline_tag).setVisibility(View.INVISIBLE);
	        rowView.findViewById(R.id.cancel_download_button).setVisibility(View.GONE);
	        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		    textView.setLayoutParams(params);
	        
	    } else {
	    

		    String fname = entry.getFilename();
		    textView.setText(fname);
		    // A size appears only when the local file exists, the entry is not a folder and the
		    // path is not a directory. Every other case blanks the subtitle.
		    if (file.exists() && !entry.isFolder()) {
		    	if(file.isDirectory()) {
		        	textView_subname.setText("");
		        } else {
		        	textView_subname.setText(InsyncUtils.formatByteSizeString(""+file.length()));
		        }
		    } else {
		    	textView_subname.setText("");
		    }

		     // Folders get no size, so the label is centred in the row instead of sitting above an
		     // empty subtitle.
		     if(entry.isFolder()) {
			        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				    textView.setLayoutParams(params);
		      }
		    imageView.setImageDrawable(InsyncApp.getIconDrawableFromEntry(entry));
	        
	        
	        rowView.findViewById(R.id.offline_tag).setVisibility(View.VISIBLE);
	        textView_subname.setVisibility(View.VISIBLE);
	        rowView.findViewById(R.id.download_progressBar).setVisibility(View.GONE);
			RelativeLayout.LayoutParams tvParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			// setMargins takes pixels, so this reserves 50 px on the label's right regardless of
			// screen density.
			tvParams.setMargins(0, 0, 50, 0);
			textView.setLayoutParams(tvParams);
			ImageView cancelDownload = (ImageView) rowView.findViewById(R.id.cancel_download_button);
			//Delete button
			cancelDownload.setVisibility(View.VISIBLE);
			cancelDownload.setImageResource(R.drawable.icon_delete);
			// The final copy lets the listener capture this row's entry. When the row is recycled,
			// a new listener replaces it with the new entry.
			final DocumentListEntry finalentry = entry;
			cancelDownload.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View arg0) {
					((OfflineActivity) context).clickedDelete(finalentry);
				}
			});
	    }
	    return rowView;
	  }
	}
