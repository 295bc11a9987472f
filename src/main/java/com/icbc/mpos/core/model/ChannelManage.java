/*
 * Keeps two ordered lists of menu channels in a table reached through one shared ChannelDao:
 * cashier channels stored with parentType 0 and function channels with parentType 1. The read
 * methods ask the DAO for the rows of one type and turn each string map into a ChannelItem. When
 * no row comes back, they fall back to copies of the built-in default lists. The save methods
 * renumber the given items from 0 and add them one at a time. They do not remove earlier rows
 * themselves; deleteAllChannel(type) is the call that clears one type.
 */
package com.icbc.mpos.core.model;

import android.database.SQLException;

import com.icbc.mpos.R;
import com.icbc.mpos.core.dao.ChannelDao;
import com.icbc.mpos.core.db.SQLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChannelManage {
	
	/**
	 * Single shared instance, set by the first getManage call; being public and static, any code
	 * can read or replace it.
	 */
	public static ChannelManage channelManage = null;
	/**
	 * DAO used by every read, save and clear; it is created once, in the constructor, from the
	 * helper's context.
	 */
	private ChannelDao channelDao;

	
	/**
	 * 默认的收银频道
	 */
	public static List<ChannelItem> defaultShouyinChannels = new ArrayList<ChannelItem>();
	/**
	 * 默认的功能频道
	 */
	public static List<ChannelItem> defaultGongnengChannels = new ArrayList<ChannelItem>();



	static {
		// Arguments are id (a drawable resource), name, orderId and parentType, the same order in
		// which getShouyinChannel reads them back when it copies; cashier defaults use parentType
		// 0 and orderIds 1 to 7.
		defaultShouyinChannels.add(new ChannelItem(R.drawable.consume,"消费",1,0));
		defaultShouyinChannels.add(new ChannelItem(R.drawable.installment,"分期付款",2,0));
		defaultShouyinChannels.add(new ChannelItem(R.drawable.credit_consume,"积分消费",3,0));
		defaultShouyinChannels.add(new ChannelItem(R.drawable.transfer,"圈存",4,0));
		defaultShouyinChannels.add(new ChannelItem(R.drawable.refund,"隔日退货",5,0));
		defaultShouyinChannels.add(new ChannelItem(R.drawable.cancel,"当日撤销",6,0));
		defaultShouyinChannels.add(new ChannelItem(R.drawable.credit_refund,"积分退货",7,0));

		// Function defaults use parentType 1, and their orderIds run 0 to 9 and then 11 and 12; a
		// save replaces these values by numbering whatever list it gets from 0.
		defaultGongnengChannels.add(new ChannelItem(R.drawable.query_balance,"查余额",0,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.query_cash,"查询电子现金余额", 1,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.query_detail, "查询明细", 2,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.query_sum, "查询汇总", 3,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.confirm_exception, "异常确认", 4,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.upload_qpboc, "脱机上送", 5,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.comsume_credit_query, "消费积分查询", 6,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.tip, "小费消费", 7,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.prize_consume_award, "有奖消费兑奖", 8,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.consume_credit_awarding, "小费积分兑奖", 9,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.query_stop_pay, "查询止付", 11,1));
		defaultGongnengChannels.add(new ChannelItem(R.drawable.prize_consume_award_cancel, "有奖消费兑奖取消", 12,1));
	}
	
	
	/**
	 * Private, so instances come only through getManage; nothing of the helper is kept except the
	 * DAO built from its context.
	 */
	private ChannelManage(SQLHelper dbHelper) throws SQLException {
		if (channelDao == null) {
			channelDao = new ChannelDao(dbHelper.getContext());
		}
	}
	
	/**
	 * 获取栏目管理实例，单例模式
	 */
	public static ChannelManage getManage(SQLHelper dbHelper) throws SQLException {
		// Only the first call uses dbHelper; later calls return the same instance whatever helper
		// they pass.
		if (channelManage == null) 
			channelManage = new ChannelManage(dbHelper);
		return channelManage;
	}

	/**
	 * 清空所有栏目
	 */
	public void deleteAllChannel(int parentType) {
		channelDao.clearFeedTable(parentType);
	}

	/**
	 * 获取收银频道
	 * @return 收银频道
	 */
	public List<ChannelItem> getShouyinChannel(){
		// Fetches stored cashier rows by binding "0" to the parentType placeholder; the result
		// keeps the order in which listCache returns rows, since nothing here sorts them.
		List<Map<String, String>> localColumns = channelDao.listCache("parentType= ?", new String[]{"0"});
		
		List<ChannelItem> columns = new ArrayList<ChannelItem>();
		// When nothing is stored, copies of the default items are returned, so changes to the
		// result leave the defaults as they are.
		if (localColumns == null || localColumns.isEmpty()) {
			for (ChannelItem item : defaultShouyinChannels) {
				columns.add(new ChannelItem(item.getId(), item.getName(), item.getOrderId(), item.getParentType()));
			}
		}else {
			for(int i = 0; i < localColumns.size(); i++){
				ChannelItem navigate = new ChannelItem();
				// The id, orderId and parentType strings of each row go through Integer.valueOf,
				// so a row with a missing or non-numeric value throws NumberFormatException out of
				// this method.
				navigate.setId(Integer.valueOf(localColumns.get(i).get("id")));
				navigate.setName(localColumns.get(i).get("name"));
				navigate.setOrderId(Integer.valueOf(localColumns.get(i).get("orderId")));
				navigate.setParentType(Integer.valueOf(localColumns.get(i).get("parentType")));
				columns.add(navigate);
			}	
		}
		return columns;
	}
	
	/**
	 * 获取功能频道
	 * @return 功能频道
	 */
	public List<ChannelItem> getGongnengChannel(){
		// Same steps as getShouyinChannel, but it binds "1" for the function channels and falls
		// back to defaultGongnengChannels.
		List<Map<String, String>> localColumns = channelDao.listCache("parentType= ?", new String[]{"1"});
		
		List<ChannelItem> columns = new ArrayList<ChannelItem>();
		if (localColumns == null || localColumns.isEmpty()) {
			for (ChannelItem item : defaultGongnengChannels) {
				columns.add(new ChannelItem(item.getId(), item.getName(), item.getOrderId(), item.getParentType()));
			}
		}else {
			for(int i = 0; i < localColumns.size(); i++){
				ChannelItem navigate = new ChannelItem();
				navigate.setId(Integer.valueOf(localColumns.get(i).get("id")));
				navigate.setName(localColumns.get(i).get("name"));
				navigate.setOrderId(Integer.valueOf(localColumns.get(i).get("orderId")));
				navigate.setParentType(Integer.valueOf(localColumns.get(i).get("parentType")));
				columns.add(navigate);
			}	
		}
		return columns;
	}

	/**
	 * 保存栏目 
	 */
	public void saveShouyinChannel(List<ChannelItem> userList) {
		// Each item is changed in place: its orderId becomes its list index and its parentType
		// becomes 0. A list of three items is therefore stored with orderIds 0, 1 and 2, whatever
		// they held before.
		for (int i = 0; i < userList.size(); i++) {
			ChannelItem channelItem = (ChannelItem) userList.get(i);
			channelItem.setOrderId(i);
			channelItem.setParentType(0);
			// The boolean from addCache is ignored, so the loop goes on after an add that fails.
			channelDao.addCache(channelItem);
		}
	}
	
	/**
	 * 保存栏目 
	 */
	public void saveOtherChannel(List<ChannelItem> otherList) {
		// Mirror of saveShouyinChannel for function channels: the index becomes orderId and
		// parentType is set to 1 before each add.
		for (int i = 0; i < otherList.size(); i++) {
			ChannelItem channelItem = (ChannelItem) otherList.get(i);
			channelItem.setOrderId(i);
			channelItem.setParentType(1);
			channelDao.addCache(channelItem);
		}
	}
}
