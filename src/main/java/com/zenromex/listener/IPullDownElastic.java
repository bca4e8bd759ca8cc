package com.zenromex.listener;

import android.view.View;
import android.view.animation.Animation;

/**
 * Contract for the header view of a pull-down refresh list. The state constants are the values
 * passed as "what" to changeElasticState. The show methods take View.GONE or View.VISIBLE.
 */
public interface IPullDownElastic {
	// 正在刷新
	public static final int REFRESHING = 0x02;
	// 完成刷新
	public static final int DONE = 0x03;
	// 释放刷新
	public static final int RELEASE_To_REFRESH = 0x00;
	// 下拉刷新
	public static final int PULL_To_REFRESH = 0x01;

	/**
	 * 显示文本的内容
	 * 
	 * @param text
	 */
	public void setTips(String text);

	/**
	 * 最后更新文本设置
	 * 
	 * @param text
	 */
	public void setLastUpdateText(String text);

	/**
	 * 改变指示器状态(左侧图片和进度条)
	 * 
	 * @param what
	 */
	public void changeElasticState(int what, boolean isAnimation);

	/**
	 * 显示或隐藏（右侧）最后修改的信息
	 * 
	 * @param val
	 *            GONE 表示隐藏 VISIBLE 表示显示
	 */
	public void showLastUpdate(int val);

	/**
	 * 显示或隐藏左侧指示器图片
	 * 
	 * @param val
	 *            GONE 表示隐藏 VISIBLE 表示显示
	 */
	public void showArrow(int val);

	/**
	 * 显示或隐藏进度条
	 * 
	 * @param val
	 *            GONE 表示隐藏 VISIBLE 表示显示
	 */
	public void showProgressBar(int val);

	/**
	 * 得指示器当前高度
	 * 
	 * @return
	 */
	public int getElasticHeight();

	/**
	 * 清除动画效果
	 */
	public void clearAnimation();

	/**
	 * 指示器附加相应事件
	 * 
	 * @param anim
	 */
	public void startAnimation(Animation anim);

	/**
	 * 返回指标器布局
	 * 
	 * @return
	 */
	public View getElasticLayout();

}
