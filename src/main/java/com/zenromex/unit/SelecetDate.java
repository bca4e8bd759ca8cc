/*
 * Holder for a picked collection date and time slot. The text fields can be changed through
 * setters, while the picker positions and the slot list are fixed at construction. The no-argument
 * constructor leaves the indexes at 0 and the strings and list null.
 */
package com.zenromex.unit;

import java.util.List;
import java.util.Map;

/**
 * 选中的取件日期和时间段：date为CollDate，time为TimeGroupName，timeId为TimeGroupID；
 * dateIndex、timeIndex为选择器中的位置，times为该日期的时间段列表
 */
public class SelecetDate {

	private String date;
	private String time;
	private String timeId;
	private int dateIndex;
	private int timeIndex;
	/**
	 * The slot list reference as passed in; it is not copied.
	 */
	private List<Map<String, Object>> times;

	public SelecetDate() {
	}

	public SelecetDate(String date, String time, String timeId, int dateIndex, int timeIndex,
			List<Map<String, Object>> times) {
		this.date = date;
		this.time = time;
		this.timeId = timeId;
		this.dateIndex = dateIndex;
		this.timeIndex = timeIndex;
		this.times = times;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTimeId() {
		return timeId;
	}

	public void setTimeId(String timeId) {
		this.timeId = timeId;
	}

	public int getDateIndex() {
		return dateIndex;
	}

	public int getTimeIndex() {
		return timeIndex;
	}

	public List<Map<String, Object>> getTimes() {
		return times;
	}
}
