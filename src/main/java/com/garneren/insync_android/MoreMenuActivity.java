/*
 * Contract MenuBuilder uses to read and change sort, filter and settings.
 */
package com.garneren.insync_android;

interface MoreMenuActivity {
	void onFilterMethodChanged(int newFilter);
	void onSortMethodChanged(int newSort);
	void onSettingsItemClicked();
	int getFilterMethod();
	int getSortMethod();
}
