/*
 * Opens the redbaby.db SQLite database and creates its http_url and pub_cant tables, which
 * HttpUrlSQL reads and writes.
 */
package com.zenromex.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenromex.tool.unit.LogUtil;

/**
 * 数据库操作类 数据库名为redbaby.db
 * 
 */
public class SQLConnection extends SQLiteOpenHelper {

	private static final String TAG = "SQLConnection";
	public static final String DATABASE_NAME = "redbaby.db";
	/**
	 * Raising this number makes the next open call onUpgrade on existing installs.
	 */
	public static final int DATABASE_VERSION = 2;

	public SQLConnection(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// 当数据库第一次建立时调用，创建所有表。请新建一个表后，数据库版本号加一。
	@Override
	public void onCreate(SQLiteDatabase db) {

		String http_url = "create table if not exists http_url(key varchar(100),value varchar(260),del_lable varchar(30))";
		db.execSQL(http_url);
		LogUtil.d(TAG, http_url);
		// 地址表，HttpUrlSQL.addAdress/updateAdress使用
		db.execSQL("create table if not exists pub_cant(cant_code varchar(30),cant_name varchar(100),super_code varchar(30),update_time varchar(30))");
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Re-running the create statements works because each uses if not exists: tables already
		// present keep their rows and columns, and only missing tables are added.
		onCreate(db);
	}

}
