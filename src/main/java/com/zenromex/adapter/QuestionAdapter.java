package com.zenromex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenromex.activity.R;

import java.util.List;
import java.util.Map;

/**
 * 常见问题列表，每行显示 Question。点击由 CommonQuestionActivity 处理。
 */
public class QuestionAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<Map<String, Object>> datas;

	public QuestionAdapter(Context context, List<Map<String, Object>> datas) {
		this.inflater = LayoutInflater.from(context);
		this.datas = datas;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.question_item, null);
		}
		TextView text = (TextView) convertView.findViewById(R.id.question_text);
		text.setText("" + datas.get(position).get("Question"));
		return convertView;
	}
}
