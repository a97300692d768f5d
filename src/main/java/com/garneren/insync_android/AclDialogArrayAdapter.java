/*
 * Binds parallel arrays of labels and icon resource ids to acl_dialog_list_item rows. Index i of
 * values pairs with index i of iconIds. Each row's icon is resized in code: the delete_offline
 * icon gets a 28x30 dp box with 5 dp side margins, and every other icon a 20x20 dp box with 10 dp
 * margins.
 */
package com.garneren.insync_android;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AclDialogArrayAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final String[] values;
	  private final int[] iconIds;
	  private InsyncApp app;
	  
	  public AclDialogArrayAdapter(Context context, String[] values, int[] ids, InsyncApp app) {
	    super(context, R.layout.acl_dialog_list_item, values);
	    this.context = context;
	    this.app = app;
	    
	    this.values = values;
	    iconIds = ids;
	  }

	  @Override
	  public View getView(int position, View rowView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    
	    if (rowView == null) {
	      rowView = inflater.inflate(R.layout.acl_dialog_list_item, parent, false);
	    }

	    TextView textView_name = (TextView) rowView.findViewById(R.id.label);
	    ImageView image_icon = (ImageView) rowView.findViewById(R.id.icon);

	    // A null label skips the text and image update, so a recycled row keeps its earlier
	    // content. iconIds[position] is still read below, so iconIds must be at least as long as
	    // values.
	    if(values[position] != null){
        	textView_name.setText(values[position]);
        	image_icon.setImageResource(iconIds[position]);
        }
	    
	    // The icon's current parameters are copied so that fields not set below keep their layout
	    // values.
	    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(image_icon.getLayoutParams());
		Resources r = context.getResources();
	  	DisplayMetrics dm = r.getDisplayMetrics();
	    
	    if(iconIds[position] == R.drawable.delete_offline){
				
			//set the icon's dimensions and margins
	        params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 28, dm);
	        params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, dm);
	        params.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
			params.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, dm);
	    }else{
	    	//set the icon's dimensions
	        params.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
	        params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, dm);
	        
	        //set the icon's margins
			params.leftMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
			params.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, dm);
	    }
		
		// The margin parameters are rewrapped as LinearLayout.LayoutParams, which carries over the
		// width, height and margins set above.
		LinearLayout.LayoutParams paramsToPass = new LinearLayout.LayoutParams(params);
		image_icon.setLayoutParams(paramsToPass);
		
	    return rowView;
	  }
}
