/*
 * Reads and writes the channel table in the app's database, fetching the writable database again
 * on every call. listCache returns rows as maps from column name to string value, sorted by
 * orderId, and viewCache takes the first of them. Writes report success as a boolean: an insert
 * fails when it returns -1, and an update or delete succeeds only when at least one row changed.
 */
package com.icbc.mpos.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.icbc.mpos.core.MyApplication;
import com.icbc.mpos.core.db.SQLHelper;
import com.icbc.mpos.core.model.ChannelItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 栏目表的读写，行按orderId排序
 */
public class ChannelDao implements ChannelDaoInface {

	/**
	 * The context is not used; the database always comes from MyApplication.
	 */
	public ChannelDao(Context context) {
	}

	/** 始终用当前应用的数据库 */
	private SQLiteDatabase db() {
		return MyApplication.getApp().getSQLHelper().getWritableDatabase();
	}

	@Override
	public Map<String, String> viewCache(String whereSql, String[] selectionArgs) {
		List<Map<String, String>> list = listCache(whereSql, selectionArgs);
		// With no matching row the result is an empty map, never null.
		return list.isEmpty() ? new HashMap<String, String>() : list.get(0);
	}

	@Override
	public List<Map<String, String>> listCache(String whereSql, String[] selectionArgs) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// Only these four columns are read, so every map has exactly these keys; a null whereSql
		// selects every row.
		Cursor cursor = db().query(SQLHelper.TABLE_CHANNEL, new String[] { "id", "name", "orderId", "parentType" },
				whereSql, selectionArgs, null, null, "orderId");
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				map.put(cursor.getColumnName(i), cursor.getString(i));
			}
			list.add(map);
		}
		cursor.close();
		return list;
	}

	@Override
	public boolean addCache(ChannelItem item) {
		ContentValues values = new ContentValues();
		values.put("id", item.getId());
		values.put("name", item.getName());
		values.put("orderId", item.getOrderId());
		values.put("parentType", item.getParentType());
		return db().insert(SQLHelper.TABLE_CHANNEL, null, values) != -1;
	}

	@Override
	public boolean updateCache(ContentValues contentValues, String whereSql, String[] selectionArgs) {
		return db().update(SQLHelper.TABLE_CHANNEL, contentValues, whereSql, selectionArgs) > 0;
	}

	@Override
	public boolean deleteCache(String whereSql, String[] selectionArgs) {
		return db().delete(SQLHelper.TABLE_CHANNEL, whereSql, selectionArgs) > 0;
	}

	@Override
	public void clearFeedTable(int parentType) {
		// Deletes every row with that parentType, so 2 is bound as "2"; the result is false if no
		// such row existed.
		deleteCache("parentType= ?", new String[] { String.valueOf(parentType) });
	}
}
