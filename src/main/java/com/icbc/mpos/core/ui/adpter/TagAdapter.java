/*
 * Shows two parallel string lists as rows, with a name on the left and a value on the right. Row i
 * pairs names[i] with values[i].
 */
package com.icbc.mpos.core.ui.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.icbc.mpos.R;

import java.util.List;

/**
 * 名称/值两列的列表
 */
public class TagAdapter extends BaseAdapter {
	private final Context context;
	private final List<String> names;
	private final List<String> values;

	public TagAdapter(Context context, List<String> names, List<String> values) {
		this.context = context;
		this.names = names;
		this.values = values;
	}

	@Override
	public int getCount() {
		// The row count comes only from names, so values must be at least as long or getView
		// throws for the extra rows.
		return names.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the value for a position, not the name.
		return values.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.tag_item, parent, false);
		((TextView) view.findViewById(R.id.left_tv)).setText(names.get(position));
		String value = values.get(position);
		((TextView) view.findViewById(R.id.right_tv)).setText(value == null ? "" : value);
		return view;
	}
}
