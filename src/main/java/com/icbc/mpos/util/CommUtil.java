/*
 * Static helpers that flatten trade records into a list grouped by terminal for display, test
 * whether a file path exists, and check for a connected active network.
 */
package com.icbc.mpos.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.icbc.mpos.api.model.TradeRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用工具
 */
public class CommUtil {

	/**
	 * 按终端号分组：每组先放终端号(String)，其后为该终端的交易记录，组按终端号首次出现的顺序
	 */
	public static List<Object> turnRecordsByTermNo(List<TradeRecord> records) {
		// LinkedHashMap keeps the groups in first-seen order. Example: records r1 (T1), r2 (T2)
		// and r3 (T1) become [T1, r1, r3, T2, r2].
		Map<String, List<TradeRecord>> groups = new LinkedHashMap<String, List<TradeRecord>>();
		for (TradeRecord record : records) {
			// Records with no terminal number share one group keyed by an empty string.
			String termNo = record.getTerminalNo() == null ? "" : record.getTerminalNo();
			if (!groups.containsKey(termNo)) {
				groups.put(termNo, new ArrayList<TradeRecord>());
			}
			groups.get(termNo).add(record);
		}
		List<Object> items = new ArrayList<Object>();
		for (Map.Entry<String, List<TradeRecord>> group : groups.entrySet()) {
			items.add(group.getKey());
			items.addAll(group.getValue());
		}
		return items;
	}

	public static boolean isFileExists(String path) {
		return new File(path).exists();
	}

	public static boolean networkIsAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and the lack of an active network both count as
		// unavailable.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
