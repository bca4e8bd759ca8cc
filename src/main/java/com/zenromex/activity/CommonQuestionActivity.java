/*
 * Loads the common-question list from the server and shows it in a ListView, and opens
 * AnswerActivity with the tapped item's map. onCreate shows the progress bar and starts an async
 * request. The Handler receives the reply, parses the JSON into a list of maps and builds the
 * adapter from it.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.adapter.QuestionAdapter;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.unit.UserData;

import java.util.List;
import java.util.Map;

/**
 * 常见问题
 *
 */
public class CommonQuestionActivity extends BaseActivity {

	//标题
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	//进度条
	@ViewInject(R.id.item_progressBar)
	private LinearLayout progress;
	//常见问题列表
	@ViewInject(R.id.my_question_list)
	private ListView listView;
	//列表适配器
	private QuestionAdapter adapter;

	/**
	 * Same list given to the adapter; the item-click listener reads the tapped entry from it by
	 * position.
	 */
	private List<Map<String,Object>> datas;
	private final int SUC = 0;
	private final int ERR = 99;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.question_activity);
		ViewUtils.inject(this);
		setViewAttribute();
		loadQuestionData();
	}

	private void setViewAttribute(){
		title.setText("常见问题");
		back_text.setBackgroundResource(R.drawable.btn_back);
	}
	//返回
	@OnClick(R.id.back_text)
	public void back(View v){
		finish();
	}

	//控制进度条
	private void showProgress(boolean isShow){
		if(isShow){
			progress.setVisibility(View.VISIBLE);
		}else{
			progress.setVisibility(View.GONE);
		}
	}

	private Handler handler = new Handler() {
		// SUC carries the response body in msg.obj; ERR shows only a load-error toast.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUC:
				parseResult(msg.obj + "");
				break;
			case ERR:
				showToast(R.string.load_err);
				break;
			}
		};
	};
	/**
	 * 解析json串并填充列表
	 * @param json
	 */
	private void parseResult(String json){
		// The progress bar is hidden first. A null parse result leaves the list without an
		// adapter, and any exception is swallowed silently.
		try{
			showProgress(false);
			datas = JsonUtils.jsonToListMap(json);
			if(datas!=null){
				adapter = new QuestionAdapter(this,datas);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Map<String,Object> map = datas.get(position);
						IntentUtil.start_activity(CommonQuestionActivity.this, AnswerActivity.class, map);
					}
				});
			}
		}catch(Exception e){}
	}

	/**
	 * 从服务器下载常见问题列表
	 */
	private void loadQuestionData(){
		showProgress(true);
		// The URL is built as server address + the common-question path.
		String url = UserData.getIp(this)+HttpUrlUnit.getInstance(this).common_QUESTION;
		AsyncTaskUnit.getStringFormService(handler, url, SUC, ERR);
	}
}
