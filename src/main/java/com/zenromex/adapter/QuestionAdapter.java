/*
 * Question list rows from the shared text adapter, each showing the Question value; no handler, so
 * rows set no click listener.
 */
package com.zenromex.adapter;

import android.content.Context;

import com.zenromex.activity.R;

import java.util.List;
import java.util.Map;

/**
 * 常见问题列表，每行显示 Question。点击由 CommonQuestionActivity 处理。
 */
public class QuestionAdapter extends TextItemAdapter {

	public QuestionAdapter(Context context, List<Map<String, Object>> datas) {
		super(context, datas, R.layout.question_item, R.id.question_text, "Question", null, 0);
	}
}
