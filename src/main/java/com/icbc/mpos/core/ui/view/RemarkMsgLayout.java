/*
 * Inflates remark_msg_linearlayout as this layout's own children and sets the remark_name and
 * remark_value text once, in the constructor.
 */
package com.icbc.mpos.core.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.icbc.mpos.R;

/**
 * 明细中的一行备注：名称与值
 */
public class RemarkMsgLayout extends LinearLayout {

	public RemarkMsgLayout(Context context, String name, String value) {
		super(context);
		// With attachToRoot set to true, the inflated views are added directly under this layout,
		// so findViewById below finds them.
		LayoutInflater.from(context).inflate(R.layout.remark_msg_linearlayout, this, true);
		((TextView) findViewById(R.id.remark_name)).setText(name);
		((TextView) findViewById(R.id.remark_value)).setText(value);
	}
}
