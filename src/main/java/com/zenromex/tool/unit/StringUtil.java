/*
 * Cellphone number check and a small number-to-Chinese conversion.
 */
package com.zenromex.tool.unit;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public final class StringUtil {

	private static final String[] CHINA_NUMBERS = { "零", "一", "二", "三", "四", "五", "六", "七", "八", "九" };

	private StringUtil() {
	}

	/** 是否为11位大陆手机号 */
	public static boolean isCellphone(String mobile) {
		// Eleven digits: a 1, then 3 to 9, then nine more digits; null gives false.
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	/** 数字转中文，如"第" + getChinaIndex(3) + "次" 为 "第三次"，支持0到99 */
	public static String getChinaIndex(int index) {
		// Values outside 0 to 99 come back as plain digits.
		if (index < 0 || index > 99) {
			return String.valueOf(index);
		}
		if (index < 10) {
			return CHINA_NUMBERS[index];
		}
		int ten = index / 10;
		int one = index % 10;
		// A tens digit of 1 drops its numeral, so 12 gives 十二, while 30 gives 三十 and 45 gives 四十五.
		String str = (ten == 1 ? "" : CHINA_NUMBERS[ten]) + "十";
		if (one != 0) {
			str += CHINA_NUMBERS[one];
		}
		return str;
	}
}
