/*
 * Builds and shows a QuickAction popup for a MoreMenuActivity, with one settings row, a sort row
 * and a filter row. Before showing, it asks the activity for its current sort and filter ids and
 * puts a checkbox icon on the matching items. Clicks are routed back to the same activity by id:
 * settings first, then even ids as filters and odd ids as sorts. The popup is rebuilt from scratch
 * on every call, so nothing is kept between showings.
 */
package com.garneren.insync_android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import net.londatiga.android.QuickAction;

class MenuBuilder {
	 
    /**
     * 99 is odd, so the click handler must test for SETTINGS before its parity check, or a
     * settings click would be treated as a sort.
     */
    private static final int SETTINGS             = 99;
 
    public static final int SORT_NAME             = 1;  // The 'names' are actually ids used to distinguish the button.
    public static final int SORT_MODIFIED         = 3;  // All odd numbers represent sort.
 
    public static final int FILTER_ALL            = 2;  // All even numbers represent filter.
    public static final int FILTER_DOCUMENTS      = 4;
    public static final int FILTER_SPREADSHEETS   = 6;
    public static final int FILTER_PRESENTATIONS  = 8;
    public static final int FILTER_IMAGES         = 10;
    public static final int FILTER_PDF            = 12;
    public static final int FILTER_VIDEOS         = 14;
    public static final int FILTER_COLLECTIONS    = 16;
    public static final int FILTER_DRAWINGS       = 18;
    public static final int FILTER_AUDIO          = 20;
 
    /**
     * Any view can serve as the anchor. The activity both supplies the current state and receives
     * every click, so it must be ready for its callbacks while the popup is open.
     */
    public void buildMoreMenu(final MoreMenuActivity currActivity, View anchor) {
 
        // The cast means every MoreMenuActivity passed here must also be a Context, such as an
        // Activity, or it throws ClassCastException.
        final QuickAction qAction = new QuickAction((Context) currActivity);
 
        // First (top) row.
        final net.londatiga.android.ActionItem settings = new net.londatiga.android.ActionItem(SETTINGS, "Settings");
 
        // Second row.
        final net.londatiga.android.ActionItem sortHeader = new net.londatiga.android.ActionItem();
        sortHeader.setTitle("Sort");
        final net.londatiga.android.ActionItem sortName = new net.londatiga.android.ActionItem(SORT_NAME, "Name");
        final net.londatiga.android.ActionItem sortDate = new net.londatiga.android.ActionItem(SORT_MODIFIED, "Modified");
 
        // Third row.
        final net.londatiga.android.ActionItem filterHeader = new net.londatiga.android.ActionItem();
        filterHeader.setTitle("Filter");
        final net.londatiga.android.ActionItem filterAll = new net.londatiga.android.ActionItem(FILTER_ALL, "All");
        final net.londatiga.android.ActionItem filterText = new net.londatiga.android.ActionItem(FILTER_DOCUMENTS, "Documents");
        final net.londatiga.android.ActionItem filterSpreadsheets = new net.londatiga.android.ActionItem(FILTER_SPREADSHEETS, "Spreadsheets");
        final net.londatiga.android.ActionItem filterPresentations = new net.londatiga.android.ActionItem(FILTER_PRESENTATIONS, "Presentations");
        final net.londatiga.android.ActionItem filterImages = new net.londatiga.android.ActionItem(FILTER_IMAGES, "Images");
        final net.londatiga.android.ActionItem filterPdfs = new net.londatiga.android.ActionItem(FILTER_PDF, "PDF Files");
        final net.londatiga.android.ActionItem filterVideos = new net.londatiga.android.ActionItem(FILTER_VIDEOS, "Videos");
        final net.londatiga.android.ActionItem filterCollections = new net.londatiga.android.ActionItem(FILTER_COLLECTIONS, "Folders");
        final net.londatiga.android.ActionItem filterDrawings = new net.londatiga.android.ActionItem(FILTER_DRAWINGS, "Drawings");
        final net.londatiga.android.ActionItem filterAudio = new net.londatiga.android.ActionItem(FILTER_AUDIO, "Audio Files");
 
        // Mark selected sort/filter options.
        final Drawable selectedIcon = InsyncApp.getDrawableFromId(R.drawable.menuitem_checkbox_on);
        // Only the item whose id equals the current value gets the icon. For example,
        // getSortMethod() returning 3 marks "Modified". A value matching no case leaves both sort
        // items unmarked.
        switch (currActivity.getSortMethod()) {
            case SORT_MODIFIED:
                sortDate.setIcon(selectedIcon);
                break;
            case SORT_NAME:
                sortName.setIcon(selectedIcon);
                break;
        }
        // This works the same way as the sort switch. For example, a filter of 16 marks "Folders",
        // and 2 marks "All".
        switch (currActivity.getFilterMethod()) {
            case FILTER_ALL:
                filterAll.setIcon(selectedIcon);
                break;
            case FILTER_AUDIO:
                filterAudio.setIcon(selectedIcon);
                break;
            case FILTER_COLLECTIONS:
                filterCollections.setIcon(selectedIcon);
                break;
            case FILTER_DOCUMENTS:
                filterText.setIcon(selectedIcon);
                break;
            case FILTER_DRAWINGS:
                filterDrawings.setIcon(selectedIcon);
                break;
            case FILTER_IMAGES:
                filterImages.setIcon(selectedIcon);
                break;
            case FILTER_PDF:
                filterPdfs.setIcon(selectedIcon);
                break;
            case FILTER_PRESENTATIONS:
                filterPresentations.setIcon(selectedIcon);
                break;
            case FILTER_SPREADSHEETS:
                filterSpreadsheets.setIcon(selectedIcon);
                break;
            case FILTER_VIDEOS:
                filterVideos.setIcon(selectedIcon);
                break;
        }
 
 
        // Add action items.
        qAction.addActionItem(settings, false);
 
        // The order of the addActionItem calls is the order shown in the popup, so sort lists
        // "Modified" before "Name". Filters follow this sequence rather than the order of the
        // constants.
        qAction.addActionItem(sortHeader, true);
        qAction.addActionItem(sortDate, false);
        qAction.addActionItem(sortName, false);
 
        qAction.addActionItem(filterHeader, true);
        qAction.addActionItem(filterAll, false);
        qAction.addActionItem(filterCollections, false);
        qAction.addActionItem(filterDrawings, false);
        qAction.addActionItem(filterImages, false);
        qAction.addActionItem(filterPdfs, false);
        qAction.addActionItem(filterPresentations, false);
        qAction.addActionItem(filterSpreadsheets, false);
        qAction.addActionItem(filterText, false);
        qAction.addActionItem(filterVideos, false);
        qAction.addActionItem(filterAudio, false);
 
        //setup the action item click listener
        qAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
 
                if (actionId == SETTINGS) {
                    currActivity.onSettingsItemClicked();
                } else {
                    // Routing depends only on parity, so any new sort id must be odd and any new
                    // filter id even, and neither may equal 99.
                    if (actionId % 2 == 0) {  // Even numbers are filters.
                        currActivity.onFilterMethodChanged(actionId);
                    } else {  // Odd numbers are sort directions.
                        currActivity.onSortMethodChanged(actionId);
                    }
                }
            }
        });
 
        // The popup is shown only after all items and the listener are in place, so the first tap
        // is already handled.
        qAction.show(anchor);
    }
}
