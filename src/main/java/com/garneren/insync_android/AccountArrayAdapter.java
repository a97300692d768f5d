/*
 * Binds an Account array to account_list_item rows with a name, a status line and a profile icon.
 * A null element is rendered as the "sign into another account" row. The icon comes from
 * InsyncApp's per-name cache, with a default drawable as fallback. The app's currentAccount
 * decides which row reads "Logged in".
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AccountArrayAdapter extends ArrayAdapter<Account> {
  private final Context context;
  private final Account[] values;
  private InsyncApp app;
  
  private boolean canEditPermissions;
  private boolean hasCommenterRole;
  
  public AccountArrayAdapter(Context context, Account[] values, InsyncApp app) {
    super(context, R.layout.account_list_item, values);
    this.context = context;
    this.values = values;
    
    this.app = app;
  }

  @Override
  public View getView(int position, View rowView, ViewGroup parent) {
	LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    
      
    if (rowView == null) {
      rowView = inflater.inflate(R.layout.account_list_item, parent, false);
    }

    TextView textView_name = (TextView) rowView.findViewById(R.id.label);
    TextView textView_subname = (TextView) rowView.findViewById(R.id.label_subname);

    ImageView image_icon = (ImageView) rowView.findViewById(R.id.icon);    

		// Null elements take the else branch, so callers may include null to offer the add-account
		// option.
		if(values[position] != null){
			image_icon.setVisibility(View.VISIBLE);
			textView_name.setText(values[position].name);
			// The subname is cleared before the match test so a recycled row cannot keep an
			// earlier "Logged in".
			textView_subname.setText("");
			
			if(app.currentAccount != null){
				// Accounts are matched by name, not by reference, so an equal account from another
				// lookup still counts as logged in.
				if(app.currentAccount.name.equals(values[position].name)){
					textView_subname.setText("Logged in");
				}
			}
			
			// Change the icon for user account
    	    Drawable d = app.getUserProfileIcon(values[position].name);  
    		  
    	    // With no cached profile drawable for this name, the default_user image is shown
    	    // instead.
    	    if(d != null){
  	            image_icon.setImageDrawable(d);
  	        }else{
  	        	image_icon.setImageDrawable(InsyncApp.getDrawableFromId(R.drawable.default_user));
  	        }
    		
        }else{
        	//a null entry stands for the option to add another account
        	textView_name.setText("sign into another account");
        	// INVISIBLE rather than GONE keeps the icon's space, so the text stays aligned with
        	// the account rows.
        	image_icon.setVisibility(View.INVISIBLE);
        	textView_subname.setText(""); 
        }

    return rowView;
  }
}
