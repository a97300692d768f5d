package com.garneren.insync_android;

public interface RefreshIconReceiver {
	/**
	 * Tells the class to refresh the currently displaying icon
	 */
	public void refreshCurrentIcon();
}
