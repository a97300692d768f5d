// Stand-in for the QuickAction library: a small popup menu of action items shown under an anchor
// view. Header rows are not clickable; a tap on any other row reports it to the listener and
// closes the menu.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adds one text row per item to a scrolling white popup; tapping a non-header row dismisses it,
 * then reports the row's index, headers included, and its action id.
 */
public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    private final Context context;
    private final LinearLayout rows;
    private final PopupWindow window;
    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private OnActionItemClickListener listener;

    public QuickAction(Context context) {
        this.context = context;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setBackgroundColor(Color.WHITE);
        ScrollView scroller = new ScrollView(context);
        scroller.addView(rows);
        window = new PopupWindow(scroller, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        window.setOutsideTouchable(true);
    }

    public void addActionItem(ActionItem item, boolean header) {
        final int pos = items.size();
        items.add(item);

        TextView row = new TextView(context);
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad * 3, pad);
        row.setText(item.title);
        row.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
        row.setCompoundDrawablePadding(pad);
        if (header) {
            row.setTypeface(Typeface.DEFAULT_BOLD);
            row.setTextColor(Color.WHITE);
            row.setBackgroundColor(Color.GRAY);
        } else {
            row.setTextColor(Color.BLACK);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    window.dismiss();
                    if (listener != null)
                        listener.onItemClick(QuickAction.this, pos, items.get(pos).actionId);
                }
            });
        }
        rows.addView(row);
    }

    public ActionItem getActionItem(int pos) {
        return items.get(pos);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        // This stub only drops the popup down under the anchor, while the library also draws an
        // arrow pointing at the anchor.
        window.showAsDropDown(anchor);
    }
}
