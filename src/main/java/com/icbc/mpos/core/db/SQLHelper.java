/*
 * Opens the SQLite file channel.db through SQLiteOpenHelper and, when the file is first created,
 * builds a single channel table whose columns match the ChannelItem fields, plus an autoincrement
 * _id row key.
 */
package com.icbc.mpos.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 栏目数据库
 */
public class SQLHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "channel.db";
	public static final String TABLE_CHANNEL = "channel";
	private static final int VERSION = 1;

	private final Context context;

	public SQLHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets this statement run without error when the table is already there.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_CHANNEL
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, name TEXT, orderId INTEGER, parentType INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
