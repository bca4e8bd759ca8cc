/*
 * Builds a drop-down PopupWindow that lists date choices through DateChooseAdapter, which receives
 * the caller's Handler and what code. The popup is built once, in the constructor. isShowing shows
 * it under a TextView, or asks the LoadDataLister for data while the list is empty, and closePPw
 * hides it.
 */
package com.zenromex.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenromex.activity.R;
import com.zenromex.adapter.DateChooseAdapter;

import java.util.List;
import java.util.Map;

public class DatePopupWindow {
	private Context context;
	public PopupWindow date_pp = null;
	private List<Map<String, Object>> dates;
	private LoadDataLister loadDataLister;
	private Handler handler;

	public DatePopupWindow(Context context, List<Map<String, Object>> dates,
			Handler handler, LoadDataLister loadDataLister,int what) {
		this.context = context;
		this.dates = dates;
		this.handler = handler;
		this.loadDataLister = loadDataLister;
		// The popup is created here, so date_pp is non-null by the time isShowing and closePPw
		// run.
		initDatePopupWindow(what);
	}

	@SuppressLint("InlinedApi")
	public void initDatePopupWindow(int what) {
		View view = LayoutInflater.from(context).inflate(R.layout.pw_chongzhi,
				null);
		// The true passed here makes the popup focusable, but setFocusable(false) below overrides
		// it.
		date_pp = new PopupWindow(view, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,true);
		ListView lv = (ListView) view.findViewById(R.id.chongzhi_lv);
		DateChooseAdapter adapter = new DateChooseAdapter(context, dates,
				handler,what);
		lv.setAdapter(adapter);
		date_pp.setTouchable(true);
		// 设置碧面不显示焦点,使得popwindow获取不了焦点,键盘限制在仅仅只能输入指定的输入框内
		date_pp.setFocusable(false);
		date_pp.setOutsideTouchable(true);
	}

	/**
	 * 有数据时在date下方显示date_pp，否则加载数据
	 * 
	 * @param date
	 */
	public void isShowing(TextView date) {
		// The size check reads the list reference given to the constructor, so a caller that fills
		// that same list later gets the popup on the next call.
		if (dates != null && dates.size() > 0) {
			if (!date_pp.isShowing()) {
				date_pp.showAsDropDown(date, 0, 0);
			}
		} else {
			loadDataLister.loadDataLister();
		}
	}

	/**
	 * 关闭PopupWindow对象
	 */
	public void closePPw() {
		if (date_pp.isShowing()) {
			date_pp.dismiss();
		}
	}

	public interface LoadDataLister {
		public void loadDataLister();
	}
}
