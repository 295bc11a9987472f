/*
 * Plain data holder for one grid entry, with an id, a display name, an ordering position and a
 * parentType value, filled either by the four-argument constructor or field by field through
 * setters.
 */
package com.icbc.mpos.core.model;

/**
 * 栏目项：id为图标的drawable资源id，也是点击时的分支键
 */
public class ChannelItem {
	/**
	 * DragAdapter passes this value straight to ImageView.setImageResource, so it must be a valid
	 * drawable resource id.
	 */
	private int id;
	private String name;
	private int orderId;
	private int parentType;

	public ChannelItem() {
	}

	public ChannelItem(int id, String name, int orderId, int parentType) {
		this.id = id;
		this.name = name;
		this.orderId = orderId;
		this.parentType = parentType;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public int getParentType() {
		return parentType;
	}

	public void setParentType(int parentType) {
		this.parentType = parentType;
	}
}
