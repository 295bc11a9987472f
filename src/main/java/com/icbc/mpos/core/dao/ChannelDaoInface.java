package com.icbc.mpos.core.dao;

import android.content.ContentValues;

import com.icbc.mpos.core.model.ChannelItem;

import java.util.List;
import java.util.Map;

/**
 * Channel rows are split by parentType: 0 for the 收银 channels and 1 for the 功能 channels, as
 * ChannelManage queries them.
 */
public interface ChannelDaoInface {
	
	/**
	 * 功能：查看内容
	 * @param whereSql	where子句
	 * @param selectionArgs	对应where子句中的条件
	 */
	public Map<String, String> viewCache (String whereSql, String[] selectionArgs);

	
	/**
	 * 功能：查看符合条件的内容列表
	 */
	public List<Map<String, String>> listCache(String whereSql, String[] selectionArgs);
	
	
	/**
	 * 功能：新增
	 * @return 成功返回true 失败返回false
	 */
	public boolean addCache(ChannelItem channelItem);
	
	/**
	 * 功能：更新内容
	 * @param contentValues	数据库操作对象
	 * @param whereSql 条件 where 语句，否则将更新所有行数据
	 * @param selectionArgs 对应where子句中的条件
	 * @return	成功true  失败 false
	 */
	public boolean updateCache(ContentValues contentValues, String whereSql, String[] selectionArgs);

	/**
	 * 功能：删除符合条件的内容
	 * @return 成功true 失败false
	 */
	public boolean deleteCache(String whereSql, String[] selectionArgs);


	void clearFeedTable(int parentType);

    
}
