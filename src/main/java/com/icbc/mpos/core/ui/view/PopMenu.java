/*
 * Drop-down menu shown in a focusable PopupWindow. addItems appends names and refreshes the
 * adapter, showAsDropDown opens the menu below an anchor view offset by popmenu_yoff, and tapping
 * a row closes the window and then hands the row's position to the listener.
 */
package com.icbc.mpos.core.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.icbc.mpos.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉菜单，点击项回调其在列表中的位置
 */
public class PopMenu {

	public interface OnItemClickListener {
		void onItemClick(int index);
	}

	/**
	 * The adapter shares this list, so addItems grows it in place. Positions passed to the
	 * listener follow the order in which names were added.
	 */
	private final List<String> items = new ArrayList<String>();
	private final ArrayAdapter<String> adapter;
	private final PopupWindow popupWindow;
	private OnItemClickListener listener;

	public PopMenu(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		ListView listView = (ListView) view.findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(context, R.layout.pomenu_item, items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// popupWindow is read only when a row is tapped, which happens after the
				// constructor has assigned it.
				popupWindow.dismiss();
				// Without a listener, a tap only closes the menu.
				if (listener != null) {
					listener.onItemClick(position);
				}
			}
		});
		// The width comes from the popmenu_width dimension, and the height wraps the list. The
		// final true makes the window focusable.
		popupWindow = new PopupWindow(view, context.getResources().getDimensionPixelSize(R.dimen.popmenu_width),
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.popmenu_bg));
	}

	public void addItems(String[] names) {
		for (String name : names) {
			items.add(name);
		}
		adapter.notifyDataSetChanged();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void showAsDropDown(View anchor) {
		popupWindow.showAsDropDown(anchor, 0, anchor.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff));
	}
}
