/*
 * Lists the DeviceInfo entries found by a device search, one row each, showing the device name and
 * its identifier in the layout resource given to the constructor.
 */
package com.icbc.mpos.core.ui.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.icbc.mpos.R;
import com.landicorp.robert.comm.api.DeviceInfo;

/**
 * 搜到的蓝牙设备列表：名称与地址
 */
public class DeviceInfoListAdapter extends ArrayAdapter<DeviceInfo> {
	private final int resource;

	public DeviceInfoListAdapter(Context context, int resource) {
		super(context, resource);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list supplies one and otherwise inflates the
		// constructor's resource. That layout must contain device_name and device_address
		// TextViews, or the casts and setText calls below fail.
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		DeviceInfo info = getItem(position);
		((TextView) view.findViewById(R.id.device_name)).setText(info.getName());
		((TextView) view.findViewById(R.id.device_address)).setText(info.getIdentifier());
		return view;
	}
}
