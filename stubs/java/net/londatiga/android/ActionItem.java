// Stand-in for the QuickAction library's ActionItem: one row of a QuickAction popup menu, with an
// action id, a title and an optional icon.
package net.londatiga.android;

import android.graphics.drawable.Drawable;

public class ActionItem {
    int actionId = -1;
    String title;
    Drawable icon;

    public ActionItem() {
    }

    public ActionItem(int actionId, String title) {
        this.actionId = actionId;
        this.title = title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public int getActionId() {
        return actionId;
    }
}
