/*
 * Backs the draggable channel grid with a list of ChannelItem supplied by the caller, showing each
 * item's id as the cell image and its name below it. DragGrid calls exchange when a drop lands on
 * a different cell, and getChannelList returns that same list in its new order.
 */
package com.icbc.mpos.core.ui.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.icbc.mpos.core.model.ChannelItem;

import java.util.List;

/**
 * 栏目九宫格的适配器：图标为栏目id对应的图片，下方为名称
 */
public class DragAdapter extends BaseAdapter {
	private final Context context;
	private final List<ChannelItem> channelList;

	public DragAdapter(Context context, List<ChannelItem> channelList) {
		this.context = context;
		// The list is held by reference, so exchange reorders the caller's own list.
		this.channelList = channelList;
	}

	@Override
	public int getCount() {
		return channelList.size();
	}

	@Override
	public ChannelItem getItem(int position) {
		return channelList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call, and convertView is not reused.
		View view = LayoutInflater.from(context).inflate(R.layout.gridview_item, parent, false);
		ChannelItem item = channelList.get(position);
		((ImageView) view.findViewById(R.id.grid_icon)).setImageResource(item.getId());
		((TextView) view.findViewById(R.id.grid_name)).setText(item.getName());
		return view;
	}

	/** 交换两项的位置 */
	public void exchange(int from, int to) {
		// Swaps the two items by holding one aside. For example, from=0 and to=2 on [A,B,C] gives
		// [C,B,A].
		ChannelItem item = channelList.get(from);
		channelList.set(from, channelList.get(to));
		channelList.set(to, item);
		notifyDataSetChanged();
	}

	/** 当前顺序的栏目列表 */
	public List<ChannelItem> getChannelList() {
		return channelList;
	}
}
