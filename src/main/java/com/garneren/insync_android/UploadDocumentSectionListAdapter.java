/*
 * Joins several child adapters into one flat list. addSection appends a title and an adapter to
 * two parallel lists, and locate maps each flat position to a section index plus an offset inside
 * it, where offset -1 marks that section's header row. Header rows get view type 0, are disabled,
 * and are inflated here. Child rows are delegated to their section's adapter, with its view types
 * shifted so that no two sections share a type.
 */
package com.garneren.insync_android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list made of titled sections: each section is a header row with its title, followed by the
 * rows of its own adapter. getItem gives the title String on a header row.
 */
public class UploadDocumentSectionListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;

	private final Context context;
	private final List<String> titles = new ArrayList<String>();
	private final List<Adapter> sections = new ArrayList<Adapter>();

	public UploadDocumentSectionListAdapter(Context context) {
		this.context = context;
	}

	public void addSection(String title, Adapter adapter) {
		titles.add(title);
		sections.add(adapter);
	}

	/** The section index of a position, and in pos[0] the position inside it: -1 on its header. */
	private int locate(int[] pos) {
		for (int i = 0; i < sections.size(); i++) {
			// Each section spans its own rows plus one header. For example, with sections of 2 and
			// 3 rows, position 4 is not below 3, so it drops to 1; that is below 4, so the result
			// is section 1 at offset 0, and position 3 becomes its header.
			int size = sections.get(i).getCount() + 1;
			if (pos[0] < size) {
				pos[0]--;
				return i;
			}
			pos[0] -= size;
		}
		return -1;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter section : sections)
			count += section.getCount() + 1;
		return count;
	}

	@Override
	public Object getItem(int position) {
		int[] pos = {position};
		int section = locate(pos);
		if (section < 0)
			return null;
		return pos[0] < 0 ? titles.get(section) : sections.get(section).getItem(pos[0]);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		int count = 1;
		for (Adapter section : sections)
			count += section.getViewTypeCount();
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		int[] pos = {position};
		int section = locate(pos);
		if (pos[0] < 0)
			return TYPE_HEADER;
		// Child types are numbered after the header type, in section order. For example, with
		// counts 2 and 1, section 1's own type 0 becomes 1 + 2 + 0 = 3.
		int type = 1;
		for (int i = 0; i < section; i++)
			type += sections.get(i).getViewTypeCount();
		return type + sections.get(section).getItemViewType(pos[0]);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers are the only disabled rows, which is why areAllItemsEnabled returns false.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int[] pos = {position};
		int section = locate(pos);
		if (pos[0] >= 0)
			return sections.get(section).getView(pos[0], convertView, parent);

		// ListView only passes back a recycled view of the same type, so a recycled header view
		// needs only its title reset.
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.upload_history_list_header, parent, false);
		((TextView) convertView.findViewById(R.id.header)).setText(titles.get(section));
		return convertView;
	}
}
