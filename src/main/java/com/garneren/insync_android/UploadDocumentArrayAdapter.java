/*
 * Fills each row of an upload history list from three parallel arrays indexed by row position.
 * entries backs the adapter, filenames supplies the title and the icon type, and uploadDates
 * supplies the subtitle. A placeholder filename turns a row into an empty-history message with its
 * icon hidden.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneren.insync_android.docs.DocumentListEntry;
import com.garneren.insync_android.utils.InsyncUtils;

/**
 * Display the list of uploaded Documents
 */
public class UploadDocumentArrayAdapter extends ArrayAdapter<DocumentListEntry> {
    private final Context context;
    /**
     * filenames and uploadDates must be at least as long as entries, since the row count comes
     * from entries and getView indexes all three arrays by position.
     */
    private final String[] filenames;
    private final String[] uploadDates;
    private final DocumentListEntry[] entries;

    public UploadDocumentArrayAdapter(Context context, DocumentListEntry[] entries, String[] filenames,
			String[] uploadDates, Account account) {
        super(context, R.layout.upload_history_list_item, entries);
        this.context = context;
        this.entries = entries;
        this.uploadDates = uploadDates;
        this.filenames = filenames;
    }


    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Recycled rows are reused; otherwise a new upload_history_list_item is inflated.
        if (rowView == null) {
        	rowView = inflater.inflate(R.layout.upload_history_list_item,
                    parent, false);
        }
        
        
        
        TextView textView = (TextView) rowView.findViewById(R.id.label);
        TextView textView_subname = (TextView) rowView.findViewById(R.id.label_subname);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);

	    // Placeholder filename marks an empty upload history
	    if (UploadActivity.SCOURGE_UPLOAD_FILE.equals(filenames[position])) {
	    	Log.d("DEBUG", "Found empty upload history");
		    textView.setText("You have not uploaded files during this time");
		    textView_subname.setText("");

		    imageView.setVisibility(View.INVISIBLE);
	    } else {
	    	String fname = filenames[position];
		    textView.setText(fname);
		    textView_subname.setText("" + uploadDates[position]);

		    // The icon follows the MIME type derived from the filename.
		    String mimetype = InsyncUtils.getMimeType(fname);		    
		    imageView.setImageDrawable(InsyncApp.getIconDrawableFromType(mimetype));
			// Make the icon visible again, because a recycled row may have been an empty-history
			// row with its icon hidden.
			imageView.setVisibility(View.VISIBLE);
	    }

        return rowView;

    }

}
