/*
 * Binds AccessControlListEntry values to acl_list_item rows for an InsyncContributorActivity. Each
 * row shows the entry's name and role, and its action button hands the entry and the role TextView
 * back to the activity's doTapSetting. The row whose name equals owner shows "owner" with no
 * button. The row matching the signed-in account's name gets ", logged in" appended.
 */
package com.garneren.insync_android;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garneren.insync_android.docs.AccessControlListEntry;

public class AccessControlListEntryArrayAdapter extends ArrayAdapter<AccessControlListEntry> {
  private final InsyncContributorActivity context;
  private InsyncApp app;
  private final AccessControlListEntry[] values;
  
  private boolean canEditPermissions;
  private boolean hasCommenterRole;
  private String owner;
  private Account account;
  
  
  public AccessControlListEntryArrayAdapter(InsyncContributorActivity context, AccessControlListEntry[] values,
  		boolean canEditPermissions, boolean hasCommenterRole, String owner, Account account) {
    super(context, R.layout.acl_list_item, values);
    this.context = context;
    this.values = values;

    Log.i("RDEBUG","values_size = " + values.length);
        
    this.canEditPermissions = canEditPermissions;
    this.hasCommenterRole = hasCommenterRole;
    
    this.owner = owner;
    this.account = account;
    
    app = (InsyncApp) context.getApplicationContext();
  }
  
  @Override
  public View getView(final int position, View rowView, ViewGroup parent) {
	LayoutInflater inflater = (LayoutInflater) context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
    // Android passes a recycled row when one is available, so every field below is set again
    // rather than assumed blank.
    if (rowView == null) {
      rowView = inflater.inflate(R.layout.acl_list_item, parent, false);
    }

    final AccessControlListEntry entry = values[position];
    
    TextView textView_name = (TextView) rowView.findViewById(R.id.label_name);
    textView_name.setText(entry.getName());
    
    ImageView profile_icon = (ImageView)rowView.findViewById(R.id.icon_acl);
    
    if(profile_icon != null){
    	profile_icon.setVisibility(View.GONE);
    }
        
    String curRole = entry.getRole();
    final TextView textView_role = (TextView) rowView.findViewById(R.id.label_subname);
    textView_role.setText(curRole);
    
    final ImageButton actionButton = (ImageButton) rowView.findViewById(R.id.acl_action_button);
    // The listener is replaced on every bind, so a recycled row's button always targets this
    // position's entry and TextView.
    actionButton.setOnClickListener(new View.OnClickListener() {
        @Override
			public void onClick(View v) {
        	context.doTapSetting(entry, textView_role);
			}
		});
   
    //the owner's role can't be changed
    if(entry.getName().equals(owner)){
    	textView_role.setText("owner");
    	// Visibility is set in both branches because a recycled row may carry a hidden button from
    	// an owner row.
    	actionButton.setVisibility(View.GONE);
    }else{
    	actionButton.setVisibility(View.VISIBLE); 
    }
    

    // This check runs after the owner check, so an owner who is signed in shows "owner, logged
    // in". Account must be non-null here.
    if(entry.getName().equals(account.name)){
    	textView_role.append(", logged in");
    }

    return rowView;
  }
}
