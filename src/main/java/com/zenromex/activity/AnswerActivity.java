/*
 * Shows the answer to one FAQ entry. The question id and text come from the intent extras "Id" and
 * "Question"; the text is shown at once and the answer is fetched from the server address + answer
 * path + id. The handler sends SUC responses to parseResult and shows a toast on ERR.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.unit.UserData;

import org.json.JSONObject;

/**
 * 问题答案
 *
 */
public class AnswerActivity extends BaseActivity{
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.answer_question)
	private TextView question;
	@ViewInject(R.id.answer_text)
	private TextView answer;
	
	private final int SUC=0,ERR=99;
	 
	
	private String id;
	private String text;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.answer_activity);
		ViewUtils.inject(this); 
		setViewAttribute();
	}

	

	private void setViewAttribute() {
		title.setText("常见问题");
		back_text.setBackgroundResource(R.drawable.btn_back);
		id=getIntent().getStringExtra("Id");
		text=getIntent().getStringExtra("Question");
		question.setText(text);
		loadQuestionData();
	}
	@OnClick(R.id.back_text)
	public void back(View v){
		finish();
	}
	
	private void parseResult(String json){
		try {
			JSONObject jb=new JSONObject(json);
			if("true".equals(jb.getString("IsSuccess"))){
				// The server text holds literal backslash-n pairs; the regex matches a backslash
				// followed by n and turns each pair into a real line break.
				answer.setText(jb.getString("ReturnObject").replaceAll("\\\\n","\n"));
			}else{
				// On failure the server's ReturnString is shown in the answer area instead of a
				// toast.
				answer.setText(jb.getString("ReturnString"));
			}
			
		} catch (Exception e) { 
		} 
	} 
	
	private void loadQuestionData(){
		String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).common_ANSWER+id;
		AsyncTaskUnit.getStringFormService(handler, url, SUC, ERR);
	}
	
	
	private Handler handler=new Handler(){public void handleMessage(Message msg) {
		switch (msg.what) {
		case SUC: 
			parseResult(msg.obj+"");
			break;
		case ERR:
			showToast(R.string.load_err);
			break;

		default:
			break;
		}
		
	};};
}
