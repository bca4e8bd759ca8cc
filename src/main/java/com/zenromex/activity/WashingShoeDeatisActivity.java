/*
 * Shows the items that can be washed for one price. The price and a category code come from the
 * starting Intent, the title is built from the price, and the list is then fetched from the server
 * into the ListView. AsyncTaskUnit reports back through the handler field: success passes the JSON
 * text to initData, and error hides the progress view and shows a toast.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.adapter.ShoeDeatilsAdapter;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.unit.UserData;
import com.zenromex.view.progress.ProgressImage;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class WashingShoeDeatisActivity extends BaseActivity {
	@ViewInject(R.id.title_text)
	private TextView title_text;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.product_listView)
	private ListView listView;
	@ViewInject(R.id.progressBar)
	private LinearLayout progress;
	@ViewInject(R.id.iv)
	private ImageView progress_iv;
	/**
	 * Both come from the Intent extras "Price" and "ProOrderCategoryCode"; categoryId becomes the
	 * last path segment of the request URL.
	 */
	private String titleText, categoryId;
	/**
	 * These message codes are passed to AsyncTaskUnit and matched in handler's switch, so the two
	 * values must stay distinct.
	 */
	private final int GET_DATA_SUC = 0;
	private final int GET_DATA_ERR = 99;
	private List<Map<String, Object>> datas;
	private ShoeDeatilsAdapter adapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.washing_shoe_deatils);
		ViewUtils.inject(this);
		setViewAttrible();
	}

	private void setViewAttrible() {
		back_text.setBackgroundResource(R.drawable.btn_back);
		titleText = getIntent().getStringExtra("Price");
		categoryId = getIntent().getStringExtra("ProOrderCategoryCode");
		title_text.setText(formatMoney(titleText) + "元可洗范围");
		loadProductData();
	}

	@OnClick(R.id.back_text)
	private void back(View v) {
		this.finish();
	}

	
	/**
	 * 初始化数据
	 * 
	 * @param result
	 */
	private void initData(String result) {
		try {
			// If the JSON can't be parsed, the exception is only printed, so the progress view
			// stays visible and no adapter is set.
			datas = JsonUtils.jsonToListMap(result);
			showProgress(false);
			adapter = new ShoeDeatilsAdapter(this, datas);
			listView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showProgress(boolean state) {
		if (state) {
			progress.setVisibility(View.VISIBLE);
			ProgressImage.StarProgress(progress_iv);
		} else {
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * 将数字所对应的金额 格式化成字符串
	 * 
	 * @param money
	 * @return
	 */
	private String formatMoney(String money) {
		DecimalFormat df = new DecimalFormat(" ");
		// Double.parseDouble throws NumberFormatException for non-numeric text and
		// NullPointerException for null, and setViewAttrible does not catch either.
		return df.format(Double.parseDouble(money)).trim();

	}

	/**
	 * 加载产品数据
	 */
	private void loadProductData() {
		// The progress view is shown before the request and is hidden again on either reply code
		// in handler.
		showProgress(true);
		try {
			String url = UserData.getIp(this)
					+ HttpUrlUnit.getInstance(this).wash_SHOES_DEATILS + "/"
					+ categoryId;
			AsyncTaskUnit
					.getStringFormService(handler, url, GET_DATA_SUC, GET_DATA_ERR);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Field initializers run before onCreate, so handler exists when loadProductData passes it on.
	 * It is created on the main thread, so handleMessage runs there, where touching views is
	 * allowed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GET_DATA_SUC:
				// msg.obj + "" turns the reply into text; a null obj would become the string
				// "null".
				initData(msg.obj + "");
				break;
			case GET_DATA_ERR:
				showProgress(false);
				showToast(R.string.load_err);
				break;

			default:
				break;
			}
		};
	};

}
