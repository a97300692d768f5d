/*
 * Fetches a user's profile icon off the UI thread and then asks a receiver to redraw it. Only the
 * first argument is read. If the email already has a cached icon, nothing is fetched. Otherwise
 * the given link is used, or, when isSelf is set and there is no link, the picture from the
 * client's profile lookup.
 */
package com.garneren.insync_android;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.garneren.insync_android.docs.DocsClient;
import com.garneren.insync_android.docs.GoogleAccountInfo;

public class DownloadUserIconAsyncTask extends AsyncTask<StringStringAppDocsClientTrio, Void, Void> {
	public RefreshIconReceiver receiver;
	
	private InsyncApp curApp;
	public boolean isSelf;
	@Override
	protected Void doInBackground(StringStringAppDocsClientTrio... arguments) {
		String curEmail = arguments[0].first;
		String link = arguments[0].second;
		curApp = arguments[0].third;
		DocsClient client = arguments[0].fourth;
		
		if(curEmail != null) {
			Drawable icon = curApp.getUserProfileIcon(curEmail);
			if(icon == null) {
				if(link != null) {
					curApp.downloadProfileIcon(curEmail, link);
				} else if(isSelf) {
					GoogleAccountInfo gai = client.getUserProfile();
					if(gai != null)
						curApp.downloadProfileIcon(curEmail, gai.picture);
				}
			}
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread after doInBackground, even when nothing was fetched.
		if(receiver != null)
			receiver.refreshCurrentIcon();
		super.onPostExecute(result);
	}
}
