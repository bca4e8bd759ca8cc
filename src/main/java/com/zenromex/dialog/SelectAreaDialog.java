package com.zenromex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.zenromex.activity.BaseActivity;
import com.zenromex.activity.R;
import com.zenromex.unit.SelectArea;

/**
 * 选择城市/区域：AreaPicker 由 BaseActivity.showselectAreaDialog 填数据。
 */
public class SelectAreaDialog extends Dialog {

	public interface GetSelectAreaLister {
		public void selectResult(SelectArea area);
	}

	public SelectAreaDialog(Context context) {
		super(context);
		// 窗口出現在下方，寬度為屏幕寬度（同 SelectDateDialog）
		Window window = getWindow();
		window.setWindowAnimations(R.style.dialogWindowAnim);
		window.setBackgroundDrawableResource(R.color.qq_white);
		window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = (int) BaseActivity.width;
		window.setAttributes(wl);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// show() runs onCreate, so callers can look the views up right after show().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_area_dialog);
	}
}
