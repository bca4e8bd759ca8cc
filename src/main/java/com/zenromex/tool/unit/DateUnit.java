/*
 * Date helpers built on SimpleDateFormat and Calendar: they format the current time, reformat a
 * date string, shift it by months, and turn a date into a Chinese weekday or relative-day label.
 * Each call makes its own formatter, so no state is shared, and a string that doesn't match its
 * pattern raises ParseException.
 */
package com.zenromex.tool.unit;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 
 * Title: DateUnit.java
 * 
 * Description:时间工具类
 */
@SuppressLint("SimpleDateFormat")
public class DateUnit {

	/**
	 * 获取指定格式当前时间
	 * 
	 * @param formot
	 *            时间格式
	 * @return 按指定格式的当前时间
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getCurrentTime(String formot) {
		Date date = new Date();
		DateFormat df = new SimpleDateFormat(formot);
		return df.format(date);
	}

	/**
	 * 
	 * @param dateFormot
	 *            日期格式
	 * @param date
	 *            需要获取周的实践
	 * @return
	 * @throws ParseException
	 */
	@SuppressLint("SimpleDateFormat")
	public static String getWeekFromDate(String dateFormot, String date)
			throws ParseException {
		DateFormat df = new SimpleDateFormat(dateFormot);
		Calendar c = Calendar.getInstance();
		c.setTime(df.parse(date));

		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the seven cases cover every value.
		int week = c.get(Calendar.DAY_OF_WEEK);
		String str = "";
		switch (week) {
		case Calendar.SUNDAY:
			str = "星期日";
			break;
		case Calendar.MONDAY:
			str = "星期一";
			break;
		case Calendar.TUESDAY:
			str = "星期二";
			break;
		case Calendar.WEDNESDAY:
			str = "星期三";
			break;
		case Calendar.THURSDAY:
			str = "星期四";
			break;
		case Calendar.FRIDAY:
			str = "星期五";
			break;
		case Calendar.SATURDAY:
			str = "星期六";
			break;
		}
		return str;
	}

	public static String addMonth(int count, String format, String date)
			throws ParseException {
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Calendar c = Calendar.getInstance();
		c.setTime(formatter.parse(date));
		// The lenient Calendar rolls overflow: month index 10 plus 3 becomes index 1 of the next
		// year, and day 31 moved into a shorter month spills into the following one. A negative
		// count moves backwards.
		c.set(Calendar.MONTH, c.get(Calendar.MONTH) + count);
		return formatter.format(c.getTime());
	}

	/**
	 * 
	 * @param sFormot
	 *            源时间格式
	 * @param eFormot
	 *            需要转换成的时间格式
	 * @param sDate
	 *            按源时间格式书写的时间
	 * @return
	 * @throws ParseException
	 */
	@SuppressLint("SimpleDateFormat")
	public static String changeDateFormot(String sFormot,
			String eFormot, String sDate) throws ParseException {
		DateFormat sdf = new SimpleDateFormat(sFormot);
		DateFormat edf = new SimpleDateFormat(eFormot);
		Date date = sdf.parse(sDate);
		return edf.format(date);
	}

	/**
	 * 时间换算成 今天、明天、后天或周几
	 * 
	 * @param pos
	 * @param dateFormot
	 * @param date
	 * @return
	 * @throws ParseException
	 */
	public static String fromTimeToDay(int pos, String dateFormot, String date)
			throws ParseException {
		String str = "";
		// Positions 0 to 2 become today, tomorrow and the day after; 3 or more use the weekday of
		// date, and a negative pos throws ArrayIndexOutOfBoundsException.
		if (pos < 3) {
			String[] days = { "今天", "明天", "后天" };
			str = days[pos];
		} else {
			str = DateUnit.getWeekFromDate(dateFormot, date);
		}
		return str;
	}

}
