/*
 * Bottom dialog for the select_area_dialog layout, plus a callback interface through which a
 * chosen SelectArea is reported.
 */
package com.zenromex.dialog;

import android.content.Context;

import com.zenromex.activity.R;
import com.zenromex.unit.SelectArea;

/**
 * 选择城市/区域：AreaPicker 由 BaseActivity.showselectAreaDialog 填数据。
 */
public class SelectAreaDialog extends BottomDialog {

	public interface GetSelectAreaLister {
		public void selectResult(SelectArea area);
	}

	public SelectAreaDialog(Context context) {
		super(context, R.layout.select_area_dialog);
	}
}
