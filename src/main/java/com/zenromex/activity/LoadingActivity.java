/*
 * Runs a four-page swipeable intro. Each page is inflated from one shared layout and given scaled
 * text and middle images, and only the last page shows a start button that opens the main menu and
 * closes this screen. The pages are built once into a list, and a PagerAdapter serves them by
 * position. A page-change listener updates the row of dots and hides it on the last page. The page
 * count comes from middleImageRes, so textImageRes must be at least as long.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.viewpager.ZoomOutPageTransformer;

import java.util.ArrayList;
import java.util.List;

public class LoadingActivity extends BaseActivity {

	/** 图片缩放倍数 */
	private final float IMAGE_BS = 1.2f;
	/**
	 * IMAGE_BS and IMAGE_MIN are passed together as the second and third arguments of the
	 * inherited getBitmap for most page images.
	 */
	private final int IMAGE_MIN = 10;

	private ViewPager viewPager;
	private LayoutInflater inflater;
	/** view的集合 */
	private List<View> views;

	/** 图片资源id */
	
	private final int[] middleImageRes = new int[] { R.drawable.load_1_middle,
			R.drawable.load_2_middle, R.drawable.load_3_middle,
			R.drawable.load_4_middle };

	/**
	 * This array is indexed in step with middleImageRes, so both arrays need the same order and at
	 * least its length.
	 */
	private final int[] textImageRes = new int[] { R.drawable.load_1_text,
			R.drawable.load_2_text, R.drawable.load_3_text,
			R.drawable.load_4_text

	};

	/** 下方选中的圆点 */
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_activity);
		findViewById();
	}

	private void findViewById() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		inflater = LayoutInflater.from(this);
		layout = (LinearLayout) findViewById(R.id.loading_layout);
		addView();
	}

	private void addView() {
		views = new ArrayList<View>();

		// The loop bound is middleImageRes.length. With four entries, i runs from 0 to 3, and only
		// the page at i == 3 gets the start button and its listener.
		for (int i = 0; i < middleImageRes.length; i++) {
			// Every page inflates the same layout with no parent. The ids below therefore resolve
			// inside each page's own view tree.
			View view = inflater.inflate(R.layout.loading_1, null);
			ImageView iamge_middle = (ImageView) view
					.findViewById(R.id.load_1_middle);

			ImageView image_text = (ImageView) view
					.findViewById(R.id.load_1_text);
			image_text.setImageBitmap(getBitmap(textImageRes[i], IMAGE_BS,
					IMAGE_MIN));
			Button btn = (Button) view.findViewById(R.id.loading_start);

			if (i == middleImageRes.length - 1) {
				image_text.setImageBitmap(getBitmap(textImageRes[i], IMAGE_BS,
						IMAGE_MIN));
				btn.setVisibility(View.VISIBLE);
				// 设置中间图片
				iamge_middle.setImageBitmap(getBitmap(middleImageRes[i], 1.1f,
						20));
				btn.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Finishing right after the start removes this intro from the back stack,
						// so Back from the main menu does not return here.
						IntentUtil.start_activity(LoadingActivity.this, MainMenuActivity.class);
						LoadingActivity.this.finish();
					}
				});

			} else {
				image_text
						.setImageBitmap(getBitmap(textImageRes[i], 1.1f, 10));
				// 设置中间图片
				iamge_middle.setImageBitmap(getBitmap(middleImageRes[i],
						IMAGE_BS, IMAGE_MIN));
				// The dot row is made visible while the earlier pages are built. changeSelecedIcon
				// later hides it again when the last page is selected.
				layout.setVisibility(View.VISIBLE);
				btn.setVisibility(View.GONE);
			}
			views.add(view);
		}

		// The adapter hands out the prebuilt views by position instead of creating pages. This
		// lets isViewFromObject match a page to its key by identity.
		PagerAdapter mPagerAdapter = new PagerAdapter() {

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(View container, int position,
					Object object) {
				((ViewPager) container).removeView(views.get(position));
			}

			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView((views.get(position)));
				return views.get(position);
			}
		};
		
		
		viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
		viewPager.setAdapter(mPagerAdapter);
		// Only onPageSelected acts. The dots are not styled until the first page change, so their
		// first look comes from the layout.
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	/** 选择当前所选中的那个圆点 */
	private void changeSelecedIcon(int index) {
		// With four pages, index 3 hides the dots. For index 1, child 1 gets loading_true and
		// every other child gets loading_false. The number of children comes from the layout, not
		// from the image arrays.
		if (index == middleImageRes.length-1) {
			layout.setVisibility(View.GONE);
		} else {
			layout.setVisibility(View.VISIBLE);
			for (int i = 0; i < layout.getChildCount(); i++) {
				if (index == i) {
					layout.getChildAt(i).setBackgroundResource(R.drawable.loading_true);
				} else {
					layout.getChildAt(i).setBackgroundResource(R.drawable.loading_false);
				}
			}
		}
	}
	
	private void starAnim(Button btn ,int pos){
		if (pos == middleImageRes.length-1) {
			btn.bringToFront();
			TranslateAnimation animation = new TranslateAnimation(width, width / 2F, height - 200f, height - 200f);
			animation.setRepeatCount(Animation.RESTART);
			
			animation.setDuration(1000);
			btn.startAnimation(animation);
		}

	}

	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// 选中的圆点
			changeSelecedIcon(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

}
