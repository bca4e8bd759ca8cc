package com.zenromex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenromex.activity.R;
import com.zenromex.listener.IPullDownElastic;

/**
 * 下拉刷新的头部：箭头、进度条、提示文字和最后刷新时间（pull_down_header）。
 */
public class PullDownElasticImp implements IPullDownElastic {
	private View layout;
	private ImageView arrow;
	private ProgressBar progressBar;
	private TextView tips, lastUpdate;
	private Animation upAnim, downAnim;

	public PullDownElasticImp(Context context) {
		layout = LayoutInflater.from(context).inflate(R.layout.pull_down_header, null);
		arrow = (ImageView) layout.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) layout.findViewById(R.id.head_progressBar);
		tips = (TextView) layout.findViewById(R.id.refresh_hint);
		lastUpdate = (TextView) layout.findViewById(R.id.refresh_time);
		upAnim = rotate(0, -180);
		downAnim = rotate(-180, 0);
	}

	private Animation rotate(float from, float to) {
		Animation a = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(250);
		a.setFillAfter(true);
		return a;
	}

	public void setTips(String text) {
		tips.setText(text);
	}

	public void setLastUpdateText(String text) {
		lastUpdate.setText(text);
	}

	public void changeElasticState(int what, boolean isAnimation) {
		switch (what) {
		case RELEASE_To_REFRESH:
			showProgressBar(View.GONE);
			showArrow(View.VISIBLE);
			clearAnimation();
			startAnimation(upAnim);
			setTips("释放刷新");
			break;
		case PULL_To_REFRESH:
			showProgressBar(View.GONE);
			showArrow(View.VISIBLE);
			clearAnimation();
			// 从“释放刷新”退回时箭头转回向下
			if (isAnimation)
				startAnimation(downAnim);
			setTips("下拉刷新");
			break;
		case REFRESHING:
			clearAnimation();
			showArrow(View.GONE);
			showProgressBar(View.VISIBLE);
			setTips("正在刷新...");
			break;
		case DONE:
			clearAnimation();
			showProgressBar(View.GONE);
			showArrow(View.VISIBLE);
			setTips("下拉刷新");
			break;
		}
	}

	public void showLastUpdate(int val) {
		lastUpdate.setVisibility(val);
	}

	public void showArrow(int val) {
		arrow.setVisibility(val);
	}

	public void showProgressBar(int val) {
		progressBar.setVisibility(val);
	}

	public int getElasticHeight() {
		if (layout.getHeight() > 0)
			return layout.getHeight();
		layout.measure(0, 0);
		return layout.getMeasuredHeight();
	}

	public void clearAnimation() {
		arrow.clearAnimation();
	}

	public void startAnimation(Animation anim) {
		arrow.startAnimation(anim);
	}

	public View getElasticLayout() {
		return layout;
	}
}
