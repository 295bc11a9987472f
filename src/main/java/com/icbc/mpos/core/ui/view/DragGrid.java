/*
 * GridView in which a long press picks a cell and lifting the finger over another cell swaps the
 * two through DragAdapter.exchange. While a drag is active, every touch event is consumed here, so
 * the grid itself does not handle it.
 */
package com.icbc.mpos.core.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.icbc.mpos.core.ui.adpter.DragAdapter;

/**
 * 可拖动排序的九宫格：长按一项后拖到另一项处松开，两项交换位置
 */
public class DragGrid extends GridView {
	/**
	 * Index of the picked cell, or INVALID_POSITION when no drag is in progress.
	 */
	private int dragPosition = INVALID_POSITION;

	public DragGrid(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DragGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				dragPosition = position;
				view.setAlpha(0.5f);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragPosition != INVALID_POSITION) {
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				int drop = pointToPosition((int) ev.getX(), (int) ev.getY());
				// A cancel ends the drag without swapping. A release outside every cell, or on the
				// picked cell itself, also swaps nothing.
				if (action == MotionEvent.ACTION_UP && drop != INVALID_POSITION && drop != dragPosition) {
					((DragAdapter) getAdapter()).exchange(dragPosition, drop);
				}
				dragPosition = INVALID_POSITION;
				// Redraws the cells so the half-transparent picked cell is rebuilt.
				invalidateViews();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
