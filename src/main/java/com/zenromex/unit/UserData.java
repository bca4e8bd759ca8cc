/*
 * Static wrapper over the private user_data preferences file. Each getter reads one key with a
 * default: "NO" for user code, mobile and city, and an empty string for the others. Each writer
 * puts its keys through one editor and commits synchronously. getUserInfo and saveData move all
 * six keys together, so a caller can read them before wiping app data and write them back
 * afterwards.
 */
package com.zenromex.unit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 用户本地数据（SharedPreferences）：登录的用户编码、手机号，当前城市，以及服务器地址
 * "NO"表示未登录、无手机号或尚未选择城市
 */
public final class UserData {

	private static final String FILE_NAME = "user_data";
	private static final String USER_CODE = "user_code";
	private static final String USER_MOBILE = "user_mobile";
	private static final String USER_CITY = "user_city";
	private static final String CITY_CODE = "city_code";
	private static final String IS_OPENING = "is_opening";
	private static final String IP = "ip";

	private UserData() {
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/** 服务器地址（以"/"结尾），接口的相对路径直接拼在后面 */
	public static String getIp(Context context) {
		// An empty string when nothing is saved, so a URL built from it is then just the relative
		// path.
		return getPreferences(context).getString(IP, "");
	}

	public static void saveIp(Context context, String ip) {
		// commit writes synchronously, so the value is on disk when the call returns.
		getPreferences(context).edit().putString(IP, ip).commit();
	}

	/** 未登录时返回"NO" */
	public static String getUserCode(Context context) {
		return getPreferences(context).getString(USER_CODE, "NO");
	}

	/** 没有手机号时返回"NO" */
	public static String getUserMobile(Context context) {
		return getPreferences(context).getString(USER_MOBILE, "NO");
	}

	/** 没有选择城市时返回"NO" */
	public static String getUserCity(Context context) {
		return getPreferences(context).getString(USER_CITY, "NO");
	}

	public static String getCityCode(Context context) {
		return getPreferences(context).getString(CITY_CODE, "");
	}

	/** 登录成功后保存用户编码和手机号 */
	public static void UpdateUserCode(Context context, String userCode, String mobile) {
		getPreferences(context).edit().putString(USER_CODE, userCode)
				.putString(USER_MOBILE, mobile).commit();
	}

	/** 保存当前城市 */
	public static void updateCity(Context context, String cityName, String cityCode, String isOpening) {
		// City name, code and open flag go into one commit, so they are stored together.
		getPreferences(context).edit().putString(USER_CITY, cityName)
				.putString(CITY_CODE, cityCode).putString(IS_OPENING, isOpening).commit();
	}

	/** 退出登录 */
	public static void clearLogin(Context context) {
		// Removed keys read back as "NO" afterwards, which is how a logged-out state shows to
		// callers.
		getPreferences(context).edit().remove(USER_CODE).remove(USER_MOBILE).commit();
	}

	/** 退出登录，城市和服务器地址保留 */
	public static void clearData(Context context) {
		clearLogin(context);
	}

	/** 取出全部用户数据，清除缓存后可用saveData写回 */
	public static UserInfo getUserInfo(Context context) {
		SharedPreferences sp = getPreferences(context);
		UserInfo userInfo = new UserInfo();
		userInfo.setUserCode(sp.getString(USER_CODE, "NO"));
		userInfo.setMobile(sp.getString(USER_MOBILE, "NO"));
		userInfo.setCity(sp.getString(USER_CITY, "NO"));
		userInfo.setCityCode(sp.getString(CITY_CODE, ""));
		userInfo.setIsOpening(sp.getString(IS_OPENING, ""));
		userInfo.setIp(sp.getString(IP, ""));
		return userInfo;
	}

	public static void saveData(Context context, UserInfo userInfo) {
		// putString with a null value removes the key, so a null field reads back as that key's
		// default.
		getPreferences(context).edit().putString(USER_CODE, userInfo.getUserCode())
				.putString(USER_MOBILE, userInfo.getMobile())
				.putString(USER_CITY, userInfo.getCity())
				.putString(CITY_CODE, userInfo.getCityCode())
				.putString(IS_OPENING, userInfo.getIsOpening())
				.putString(IP, userInfo.getIp()).commit();
	}
}
