package com.zenromex.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenromex.activity.R;

/**
 * 下拉刷新、上拉（滚到底部或点击底部）加载更多的ListView。头部xlistview_header，底部xlistview_footer。
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	private View headerContent, headerArrow, headerProgress, footerContent, footerProgress;
	private TextView headerHint, headerTime, footerHint;
	private int headerHeight;
	private boolean pullRefreshEnable, pullLoadEnable, refreshing, loading, ready;
	private String footHint;
	private float lastY = -1;
	private IXListViewListener listener;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerArrow = header.findViewById(R.id.xlistview_header_arrow);
		headerProgress = header.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		headerHeight = headerContent.getLayoutParams().height;
		setHeaderHeight(0);
		addHeaderView(header, null, false);

		View footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		OnClickListener loadMore = new OnClickListener() {
			public void onClick(View v) {
				startLoadMore();
			}
		};
		footer.setOnClickListener(loadMore);
		footerContent.setOnClickListener(loadMore);
		footerContent.setVisibility(View.GONE);
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setHeaderViewUpdateDate(String date) {
		headerTime.setText("最后更新: " + date);
	}

	/**
	 * 底部提示，如“没有更多数据了”，stopLoadMore后一直显示，直到下次加载。
	 */
	public void setFootViewHint(String hint) {
		footHint = hint;
		footerHint.setText(hint);
	}

	public void stopRefresh() {
		if (refreshing) {
			refreshing = false;
			headerArrow.setVisibility(View.VISIBLE);
			headerProgress.setVisibility(View.GONE);
			headerHint.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		loading = false;
		footerProgress.setVisibility(View.GONE);
		footerHint.setText(footHint != null ? footHint : "查看更多");
	}

	private void startLoadMore() {
		if (!pullLoadEnable || loading || refreshing)
			return;
		loading = true;
		footHint = null;
		footerProgress.setVisibility(View.VISIBLE);
		footerHint.setText("正在加载...");
		if (listener != null)
			listener.onLoadMore();
	}

	private void setHeaderHeight(int height) {
		headerContent.getLayoutParams().height = height;
		headerContent.requestLayout();
	}

	private void setReady(boolean r) {
		if (r == ready)
			return;
		ready = r;
		headerHint.setText(r ? "松开刷新数据" : "下拉刷新");
		Animation a = new RotateAnimation(r ? 0 : -180, r ? -180 : 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		a.setDuration(180);
		a.setFillAfter(true);
		headerArrow.startAnimation(a);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pullRefreshEnable || refreshing || loading)
			return super.onTouchEvent(ev);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// 按下可能被行里的子View接走，这时从第一个MOVE算起
			if (lastY == -1)
				lastY = ev.getRawY();
			float dy = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			int h = headerContent.getLayoutParams().height;
			if (getFirstVisiblePosition() == 0 && (dy > 0 || h > 0)) {
				h = Math.max(0, h + (int) (dy / 1.8f));
				setHeaderHeight(h);
				setReady(h > headerHeight);
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (ready) {
				setReady(false);
				refreshing = true;
				footHint = null;
				headerArrow.clearAnimation();
				headerArrow.setVisibility(View.GONE);
				headerProgress.setVisibility(View.VISIBLE);
				headerHint.setText("正在加载...");
				setHeaderHeight(headerHeight);
				if (listener != null)
					listener.onRefresh();
			} else {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 滚到底部停下时加载更多；已提示没有更多数据时只能点击底部加载
		if (scrollState == SCROLL_STATE_IDLE && footHint == null && getLastVisiblePosition() == getCount() - 1)
			startLoadMore();
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
