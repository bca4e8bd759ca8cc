/*
 * Stores and reads two SQLite tables through one SQLConnection helper: http_url holds key/value
 * URL pairs flagged by del_lable, and pub_cant holds address rows linked by super_code. Each
 * method opens a writable database, runs one statement and closes it in a finally block, so no
 * handle outlives a call. The conn and cursor fields are shared by every call instead of being
 * held per call. Failures are printed and swallowed: writers return silently and readers return
 * null.
 */
package com.zenromex.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenromex.db.SQLConnection;
import com.zenromex.tool.unit.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpUrlSQL {
	private SQLiteDatabase conn;
	protected Cursor cursor;
	private final String TAG = "HttpUrlSQL";

	protected SQLConnection sqlConnection;// 数据库实例

	public HttpUrlSQL(Context context) {
		// Creating the helper does not open the database; that happens at the first
		// getWritableDatabase call, where onCreate or onUpgrade runs.
		sqlConnection = new SQLConnection(context);
	}

	/**
	 * 将url数据插入数据库
	 * 
	 * @param key
	 * @param value
	 * @param del_lable
	 */
	public void addUrl(String key, String value, String del_lable) {
		// The table has no unique key, so adding a key that is already stored inserts a second row
		// instead of replacing the first.
		String sql = "insert into http_url(key,value,del_lable)values(?,?,?)";
		try {
			conn = sqlConnection.getWritableDatabase();
			conn.execSQL(sql, new String[] { key, value, del_lable });
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * 将可删除的url数据从数据库中删除
	 */
	public void delete() {
		// Only rows whose del_lable is exactly "yes" are removed; rows with any other label, or
		// null, stay.
		String sql = "delete from http_url where del_lable=?";
		try {
			conn = sqlConnection.getWritableDatabase();
			conn.execSQL(sql, new String[] { "yes" });
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * 获取所有url地址，以关键字为键
	 * 
	 * @return
	 */
	public HashMap<String, String> findUrlByKey() {
		HashMap<String, String> https = new HashMap<String, String>();
		String sql = "select * from http_url";
		try {
			conn = sqlConnection.getWritableDatabase();
			cursor = conn.rawQuery(sql, null);

			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					// Columns are read by position, 0 as key and 1 as value, matching the http_url
					// create statement. When two rows share a key, the row read later overwrites
					// the earlier one. An empty table gives an empty map; null comes only from an
					// exception.
					https.put(cursor.getString(0), cursor.getString(1));
				}
			}
			LogUtil.i(TAG, "https===" + https.size());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null)
				conn.close();
			if (cursor != null)
				cursor.close();
		}
		return https;
	}

	/**
	 * 插入地址信息
	 * 
	 * @param cant_code
	 * @param cant_name
	 * @param super_code
	 * @param update_time
	 */
	public void addAdress(String cant_code, String cant_name,
			String super_code, String update_time) {
		String sql = "insert into pub_cant(cant_code,cant_name,super_code,update_time)values(?,?,?,?)";
		try {
			conn = sqlConnection.getWritableDatabase();
			conn.execSQL(sql, new String[] { cant_code, cant_name, super_code,
					update_time });
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * 跟新地址信息
	 * 
	 * @param cant_code
	 * @param cant_name
	 * @param super_code
	 * @param update_time
	 */
	public void updateAdress(String cant_code, String cant_name,
			String super_code, String update_time) {
		// Values bind in placeholder order, so cant_code, though passed first, is bound last to
		// the where clause. A code with no row updates nothing and raises no error.
		String sql = "update pub_cant set cant_name=?,super_code=?,update_time=? where cant_code=?";
		try {
			conn = sqlConnection.getWritableDatabase();
			conn.execSQL(sql, new String[] { cant_name, super_code, update_time,cant_code });
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} finally {
			if (conn != null)
				conn.close();
		}
	}

	/**
	 * 获取所有地址信息
	 * 
	 * @return
	 */
	private List<Map<String, String>> getAdresses(String super_code) {
		Map<String, String> area = null;
		List<Map<String, String>> areas = new ArrayList<Map<String, String>>();
		// A super_code that is null or shorter than two characters, such as "" or "0", lists every
		// row instead of filtering.
		if (super_code != null && super_code.length() > 1) {
			// Opening and querying happen before the try, so an exception here reaches the caller
			// instead of becoming null.
			conn = sqlConnection.getWritableDatabase();
			cursor = conn.rawQuery("select * from pub_cant where super_code=?",
					new String[] { super_code });
		} else {
			conn = sqlConnection.getWritableDatabase();
			cursor = conn.rawQuery("select * from pub_cant", null);
		}
		try {
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					area = new HashMap<String, String>();
					area.put("cant_code", cursor.getString(cursor
							.getColumnIndex("cant_code")));
					area.put("cant_name", cursor.getString(cursor
							.getColumnIndex("cant_name")));
					area.put("super_code", cursor.getString(cursor
							.getColumnIndex("super_code")));
					area.put("update_time", cursor.getString(cursor
							.getColumnIndex("update_time")));
					areas.add(area);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			conn.close();
			cursor.close();
		}
		return areas;
	}

	/**
	 * 获取一个地址信息
	 * 
	 * @return
	 */
	private Map<String, String> getAdresse(String cant_code) {
		// With no matching row this empty map is returned, not null; null comes only from an
		// exception while reading.
		Map<String, String> area = new HashMap<String, String>();
		conn = sqlConnection.getWritableDatabase();
		cursor = conn.rawQuery("select * from pub_cant where cant_code=?",
				new String[] { cant_code });
		try {
			if (cursor.getCount() > 0) {
				// Only the first match is read; further rows with the same cant_code are ignored.
				if (cursor.moveToFirst()) {
					area = new HashMap<String, String>();
					area.put("cant_code", cursor.getString(cursor
							.getColumnIndex("cant_code")));
					area.put("cant_name", cursor.getString(cursor
							.getColumnIndex("cant_name")));
					area.put("super_code", cursor.getString(cursor
							.getColumnIndex("super_code")));
					area.put("update_time", cursor.getString(cursor
							.getColumnIndex("update_time")));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			conn.close();
			cursor.close();
		}
		return area;
	}
}
