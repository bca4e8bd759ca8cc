/*
 * Shows the per-piece washing screen: it loads product categories from the server, renders one
 * expandable row per category, and keeps a cart of chosen counts that is handed to the order
 * screen. Startup runs onCreate, then findViewById, then setViewAtt, which shows the spinner and
 * starts the request; the handler then builds rows with getView. Each row's add, minus and unfold
 * listeners change the shared totals list and states array, and calculatTotal turns totals into
 * the count and money labels. The right button checks login, then requests monthly-service data,
 * whose listener picks the next activity from the reply.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenromex.adapter.PieceProuctAdapter;
import com.zenromex.dialog.HurryWashDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.ViewUtil;
import com.zenromex.unit.PieceProduct;
import com.zenromex.unit.UserData;
import com.zenromex.view.BounceScrollView;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;
import com.zenromex.view.progress.ProgressImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 按件清洗 界面
 * **/
public class PieceActivity extends BaseActivity implements View.OnClickListener,
		PullDownScrollView.RefreshListener {
	/** 标题栏和返回按钮 **/
	private TextView title, back_text, right_btn;
	/**商品总件数**/
	private TextView count_tv,piece_order;
	/** 价格总额 **/
	private TextView money_tv;
	/**是否达到起送价**/
	private LinearLayout whetherFullMoney;
	private LinearLayout listView, progress;
	/**
	 * Message codes: SUC and ERR are passed to the product request, MONTH_SERVICE_SUC and ERR to
	 * the monthly-service request. The handler also accepts a literal code 11, which only
	 * recomputes totals.
	 */
	private static final int SUC = 0, ERR = 99,MONTH_SERVICE_SUC = 1;
	private LayoutInflater inflater;
	/** 商品的种类 **/
	private String categoryId;
	/** 用户的code-判断用户是否登入 **/
	private String userCode;
	/** 三种商品总件数 **/
	public List<PieceProduct> totals;
	/**
	 * The category list from the last successful load; it is replaced on every SUC message.
	 */
	private List<Map<String, Object>> categorys;
	/** 商品的总件数 **/
	private int totalsCount = 0;
	/** 商品的总额 **/
	private double totalMoney = 0;
	/** 是否展开产品列表 **/
	private boolean[] states = { true, true, true };
	/**下拉刷新**/
	private PullDownScrollView mPullDownScrollView;
	/**
	 * Set only by onRefresh and never cleared, so after the first pull-down every later load also
	 * calls finishRefresh.
	 */
	private boolean isRefresh = false;
	/**
	 * Shown as the last refresh time; on success the old value is shown first, then it is reset to
	 * now for the next refresh.
	 */
	private String refreshDate;
	private ImageView add_one;
	private ImageView progress_iv;
	/**
	 * A new full-window overlay is created for each add click and holds the "+1" image while it
	 * animates.
	 */
	private ViewGroup anim_mask_layout;
	private BounceScrollView scrollView;
	/**图片**/
	private int[] pics = { R.drawable.home_month_2, R.drawable.dress_2,
			R.drawable.coat_2 };
	/**加急提示框**/
	private HurryWashDialog hurryWashDialog;
	/**
	 * Used by the hurry-wash dialog helpers: the pager lives inside that dialog.
	 */
	private ViewPager viewPager;
	private List<View> views;
	/** 加急的图片资源--数组形式 **/
	private final int[] middleImageRes = { R.drawable.hurry_washing_loading_1,
			R.drawable.hurry_washing_loading_1,
			R.drawable.hurry_washing_loading_1,
			R.drawable.hurry_washing_loading_1 };
    /**
     * Indicator container inside the hurry-wash dialog; its children are recolored by
     * changeSelecedIcon.
     */
    private LinearLayout bootom_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any view lookup in findViewById below.
		setContentView(R.layout.wash_product);
		// Initial value for the "last refresh" label, formatted to the minute.
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		findViewById();
	}

	/**
	 * Takes no arguments, so it overloads rather than replaces Activity.findViewById(int). It
	 * reads the category_id extra, binds the views and ends in setViewAtt, which starts the
	 * network load.
	 */
	private void findViewById() {
		categoryId = getIntent().getStringExtra("category_id");
		title = (TextView) findViewById(R.id.title_text);
		right_btn = (TextView) findViewById(R.id.right_text);
		// Created before the first load, because checkCount, getView and calculatTotal all read
		// this list.
		totals = new ArrayList<PieceProduct>();
		inflater = LayoutInflater.from(this);
		listView = (LinearLayout) findViewById(R.id.piece_product_list);
		count_tv = (TextView) findViewById(R.id.piece_count);
		money_tv = (TextView) findViewById(R.id.piece_price_toatal);
		piece_order = (TextView) findViewById(R.id.piece_clear);
		back_text = (TextView) findViewById(R.id.back_text);
		progress = (LinearLayout) findViewById(R.id.progressBar);
		whetherFullMoney = (LinearLayout) findViewById(R.id.piece_montey_hint);
		mPullDownScrollView = (PullDownScrollView) findViewById(R.id.refresh_root);
		// This activity's onRefresh is called when the user pulls down.
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: " + refreshDate);
		scrollView = (BounceScrollView) findViewById(R.id.piece_scroll);
		progress_iv = (ImageView) findViewById(R.id.iv);
		// Must run last: setViewAtt starts the request, and the handler needs every view above to
		// be bound.
		setViewAtt();

	}

	/**
	 * 是否进度条显示
	 * **/
	private void showProgress(boolean state) {
		// true swaps the list for the spinner; false restores the list. Both SUC and ERR call it
		// with false.
		if (state) {
			listView.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			ProgressImage.StarProgress(progress_iv);
		} else {
			listView.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
		}
	}

	private void setViewAtt() {

		piece_order.setOnClickListener(this);
		back_text.setBackgroundResource(R.drawable.btn_back);
		back_text.setOnClickListener(this);
		right_btn.setOnClickListener(this);
		title.setText("按件洗");
		// The spinner stays up until the handler receives SUC or ERR from loadProductData.
		showProgress(true);
		loadProductData();
	}
	/**
	 * 显示加急洗的提示页面
	 * **/
	private void showHurryLoading(){
		// The lookups come after show(), so they search the dialog's own content view rather than
		// the activity's.
		hurryWashDialog = new HurryWashDialog(PieceActivity.this);
		hurryWashDialog.show();
		viewPager = (ViewPager)hurryWashDialog.findViewById(R.id.viewpager);
		bootom_layout = (LinearLayout)hurryWashDialog.findViewById(R.id.hurry_loading_layout);
	}
	/**
	 * 动态加载View
	 * **/
	private void addLoadingView(){
		// Rebuilds the page list from scratch: one inflated page per middleImageRes entry, so four
		// pages.
		views = new ArrayList<View>();
		for (int i = 0; i < middleImageRes.length; i++) {
		    View view = inflater.inflate(R.layout.home_act_item, null);
		    ImageView iamge_middle = (ImageView)view.findViewById(R.id.hurry_image_);
			iamge_middle.setImageResource(middleImageRes[i]);
			views.add(view);
		}
	}
	private void changeSelecedIcon(int index){
		// With four images, index 3 hides the indicator. Index 1 shows it, gives child 1 the
		// loading_true background and every other child loading_false.
		if (index == middleImageRes.length - 1) {
			bootom_layout.setVisibility(View.GONE);
		} else {
			bootom_layout.setVisibility(View.VISIBLE);
			for (int i = 0; i < bootom_layout.getChildCount(); i++) {
				if (index==i) {
					bootom_layout.getChildAt(i).setBackgroundResource(R.drawable.loading_true);
				}else{
					bootom_layout.getChildAt(i).setBackgroundResource(R.drawable.loading_false);
				}
			}
		
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.right_text:
			// The right button works only for logged-in users; otherwise checkLogin opens the
			// login screen.
			if (checkLogin()) {
				getMonthServiceData();
			}
			break;
		case R.id.piece_clear:
			// An empty cart never reaches the order screen; a toast explains why.
			if (totalsCount <= 0) {
				MyToast.showToast(this, "亲，您暂时还未选择任何产品哦");
				return;
			}
			if (checkLogin()) {
				// The order screen receives the category id, the cart as JSON from getProductList,
				// and the piece count and money computed by the last calculatTotal.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("order_type", categoryId);
				map.put("product", getProductList());
				map.put("order_count", totalsCount);
				map.put("order_money", totalMoney);
				IntentUtil.start_activity(this, SumbitPieceOrderActivity.class,
						map);
				// This screen closes once the cart has been handed to the order screen.
				finish();
			}
			break;
		case R.id.back_text:
			finish();
			break;
		}
	}

	/** 及时更新商品总额和总数 **/
	@SuppressLint("DefaultLocale")
	private void calculatTotal(List<PieceProduct> totals) {
		// Both totals are reset and rebuilt from the list, so repeated calls never double-count.
		// Example: entries 12.5×2 and 8×1 give 33.0 money and count 3.
		totalMoney = 0;
		totalsCount = 0;
		for (int i = 0; i < totals.size(); i++) {
			double tempMoney = totals.get(i).getPrice()
					* totals.get(i).getCount();
			totalMoney = totalMoney + tempMoney;
			totalsCount = totalsCount + totals.get(i).getCount();
		}
		count_tv.setText(totalsCount + "");
		// Two decimals, so 33.0 is shown as ￥33.00.
		money_tv.setText("￥" + String.format("%.2f", totalMoney));
		checkTotalMoney(totalMoney);
	}

	/**
	 * 看总额是否达到门槛
	 * **/
	private void checkTotalMoney(double money){
		// The threshold is inclusive: exactly 33 shows the hint view, 32.99 hides it.
		if (money >= 33) {
			whetherFullMoney.setVisibility(View.VISIBLE);
		}else {
			whetherFullMoney.setVisibility(View.GONE);
		}
	}
	/** 获取产品的类型 **/
	private void loadProductData() {
		// Fetches the categories from the server address plus ProductInfo_url plus "/1"; the reply
		// reaches the handler as SUC with the body in msg.obj, or as ERR.
		AsyncTaskUnit.getStringFormService(handler, UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).ProductInfo_url + "/1", SUC,
				ERR);
	}

	/** Json解析 **/
	private List<Map<String, Object>> JsonToArray(String result) {
		// A parse failure returns an empty list, so callers simply build zero rows.
		List<Map<String, Object>> categorys = new ArrayList<Map<String, Object>>();
		try {
			categorys = JsonUtils.jsonArrayToList(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return categorys;
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUC:
				// Only after a pull-down does the header get closed, showing the previous time;
				// then the new time is stored.
				if (isRefresh) {
					mPullDownScrollView.finishRefresh("上次刷新时间: "
							+ refreshDate);
					refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
				}
				categorys = JsonToArray(msg.obj.toString());
				// Rows are rebuilt on every load, but totals survive, so getView restores each
				// row's count through checkCount.
				listView.removeAllViews();
				for (int i = 0; i < categorys.size(); i++) {
					View view = getView(i, inflater, categorys);
					listView.addView(view);
				}
				showProgress(false);
				// Recomputes the labels so the cart kept across a refresh still shows its totals.
				calculatTotal(totals);
				break;
			case MONTH_SERVICE_SUC:
				pdDismiss();
				break;
			case 11:
				calculatTotal(totals);
				break;
			// ERR is shared by both requests, so it both dismisses the dialog and hides the
			// spinner.
			case ERR:
				pdDismiss();
				showProgress(false);
				if (isRefresh) {
					mPullDownScrollView.finishRefresh("上次刷新时间: "
							+ refreshDate);
				}
				MyToast.showToast(PieceActivity.this, "数据加载失败，请重试！");
				break;
			}
		}
	};

	/** listView每一项的视图 **/
	public View getView(int pos, LayoutInflater inflater,
			List<Map<String, Object>> categorys) {
		// Inflates one row per category; pos indexes both categorys and pics.
		View view = inflater.inflate(R.layout.piece_item_2, null);
		// Sets the background alpha to 180 out of 255 so the row is partly transparent.
		view.getBackground().setAlpha(180);
		// 获得布局对象
		TextView price = (TextView) view.findViewById(R.id.piece_price);
		TextView min = (TextView) view.findViewById(R.id.piece_min_9);
		TextView Type_name = (TextView) view.findViewById(R.id.piece_name);
		TextView add = (TextView) view.findViewById(R.id.piece_add_9);
		TextView count = (TextView) view.findViewById(R.id.picec_num_9);
		TextView action = (TextView) view
				.findViewById(R.id.piece_unfold_action);
		LinearLayout products = (LinearLayout) view
				.findViewById(R.id.piece_product_29);
		RelativeLayout unfold = (RelativeLayout) view
				.findViewById(R.id.piece_unfold_pro_9);
		ImageView pro_image = (ImageView) view
				.findViewById(R.id.product_image);
		// pics holds three images, matched to rows by position.
		pro_image.setImageResource(pics[pos]);
		GridView gridView = (GridView) view
				.findViewById(R.id.piece_product_list_29);
		// 赋值操作
		Type_name.setText(categorys.get(pos).get("ProOrderCategoryName") + "");
		price.setText("￥" + categorys.get(pos).get("Price"));
		// The category code keys the cart entry; Price is turned into a double through its string
		// form.
		setAddOnClick(add, categorys.get(pos).get("ProOrderCategoryCode") + "",
				Double.parseDouble(categorys.get(pos).get("Price").toString()),
				min, count);
		// Restores the minus button and count label from totals when rows are rebuilt.
		checkCount(categorys.get(pos).get("ProOrderCategoryCode") + "", min,
				count);
		setMinOnClick(min, add,
				categorys.get(pos).get("ProOrderCategoryCode") + "", count);
		// The nested ProList value is turned back into a string and parsed into the grid's product
		// list.
		unfrodSetOnClick(unfold, gridView, products,
				JsonToArray(categorys.get(pos).get("ProList") + ""), pos,
				action);
		return view;
	}
    /**
     * 加载图片
     * **/
	private void loadImage(int pos,final ImageView imageView,List<Map<String, Object>> categorys){
		// Uses the cached file when it exists; otherwise downloads on a thread, and a null bitmap
		// falls back to the piece_new image.
		String imagePath = null;
		try {
			imagePath = DataService.getInstance().loadCacheFile(
					categorys.get(pos).get("ImgUrl") + "");
		} catch (Exception e) {

			e.printStackTrace();
		}

		if (imagePath != null && new File(imagePath).exists()) {

			imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
		} else {
			DataService.getInstance().getHttpBitmapByThread(
					categorys.get(pos).get("ImgUrl") + "",
					new BitmapCompleteListener() {
						@Override
						public void complete(Bitmap bitmap) {
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							} else {
								imageView
								.setImageResource(R.drawable.piece_new);
							}
						}
					}, true);
		}
	}

	/** 检测当前添加的产品的数量，以及是否已经添加了该产品进入购物车中 **/
	private void checkCount(String categroyId, TextView min, TextView count) {
		// Scans the whole list and keeps the last entry whose category matches.
		PieceProduct pp = null;
		if (totals != null) {
			for (int i = 0; i < totals.size(); i++) {
				if (categroyId.equals(totals.get(i).getCategoryID())) {
					pp = totals.get(i);
				}
			}
		}
		// A count above zero shows the minus button and "N/件"; zero or no entry hides both.
		if (pp != null && pp.getCount() > 0) {
			min.setVisibility(View.VISIBLE);
			count.setVisibility(View.VISIBLE);
			count.setText(pp.getCount() + "/件");
		} else {
			min.setVisibility(View.GONE);
			count.setVisibility(View.GONE);
			count.setText("0");
		}
	}

	/** 为每个产品的添加按钮添加监听器 **/
	private void setAddOnClick(final TextView add, final String categroyId,
			final double price, final TextView min, final TextView count) {
		add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PieceProduct pp = findProduct(categroyId, price, min, count);
				if (pp != null) {
					// Count is capped at 99: reaching it disables add, and minProduct re-enables
					// it.
					if (pp.getCount() >= 99) {
						add.setClickable(false);
						MyToast.showToast(PieceActivity.this, "亲，数量最多为99哦");
						return;
					} else {
						pp.setCount(pp.getCount() + 1);
					}
				} else {
					// The first click for a category adds an entry with count 1 at this price.
					totals.add(new PieceProduct(categroyId, 1, price));
				}
				// The row updates at once, but the footer totals update only when the animation
				// ends.
				checkCount(categroyId, min, count);
				int start_location[] = new int[2];
				// Window coordinates of the clicked button, used as the animation's start point.
				v.getLocationInWindow(start_location);
				add_one = new ImageView(PieceActivity.this);
				// 设置buyImg的图片
				add_one.setImageResource(R.drawable.add_one);
				// 加载动画
				loadAnimation(add_one, start_location);
			}
		});
	}

	/** 为每个产品的删除按钮添加监听器 **/
	private void setMinOnClick(final TextView min, final TextView add,
			final String categroyId, final TextView count) {
		min.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				minProduct(min, categroyId, add, count);
			}
		});
	}

	/**
	 * Returns the first entry with this category code, or null when there is none.
	 */
	private PieceProduct findProduct(String categroyId, double price,
			TextView min, TextView count) {
		PieceProduct pp = null;
		if (totals != null) {
			for (int i = 0; i < totals.size(); i++) {
				if (categroyId.equals(totals.get(i).getCategoryID())) {
					pp = totals.get(i);
					return pp;
				}
			}
		}
		return pp;
	}

	/** 删除产品操作 **/
	private void minProduct(TextView min, String categroyId, TextView add,
			TextView count) {
		if (totals != null) {
			PieceProduct pp = null;
			// Decrements the first matching entry; an entry already at zero is removed from totals
			// instead.
			for (int i = 0; i < totals.size(); i++) {
				if (categroyId.equals(totals.get(i).getCategoryID())) {
					pp = totals.get(i);
					if (pp.getCount() > 0) {
						pp.setCount(pp.getCount() - 1);
					} else {
						totals.remove(i);
					}
					// Undoes the cap set in setAddOnClick once the count is below 99.
					if (pp.getCount() < 99) {
						add.setClickable(true);
					}
					break;
				}
			}
		}
		// Unlike add, removal updates the row and footer right away, with no animation.
		checkCount(categroyId, min, count);
		calculatTotal(totals);
	}

	/** 产品列表展开收缩操作 **/
	private void unfrodSetOnClick(final RelativeLayout unfrod,
			final GridView gv, final LinearLayout pro_layout,
			final List<Map<String, Object>> products, final int pos,
			final TextView action) {
		unfrod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int[] start_location = new int[2];
				// 一次获取事件源view在屏幕上的坐标
				v.getLocationInWindow(start_location);
				// true means the next click expands. The flag is flipped after each call, so
				// clicks alternate expand and collapse.
				if (states[pos]) {
					showProduct(gv, pro_layout, products, states[pos], action,
							start_location[1], pos);
					states[pos] = false;
				} else {
					showProduct(gv, pro_layout, products, states[pos], action,
							start_location[1], pos);
					states[pos] = true;
				}
			}
		});
	}

	private void showProduct(GridView gv, LinearLayout pro_layout,
			List<Map<String, Object>> products, boolean isUnfrod,
			TextView action, final int y, final int pos) {
		// Expanding builds a fresh adapter and sizes the grid at 40dp per row of four items.
		// Example: 10 products give 10 % 4 = 2 > 0, so 3 rows and a height of 3 × 40dp.
		if (isUnfrod) {
			pro_layout.setVisibility(View.VISIBLE);
			PieceProuctAdapter adapter = new PieceProuctAdapter(this, products);
			int line = 0;
			if (products.size() % 4 > 0) {
				line = products.size() / 4 + 1;
			} else {
				line = products.size() / 4;
			}
			final int px = ViewUtil.Dp2Px(this, 40);
			gv.getLayoutParams().height = px * line;
			gv.setAdapter(adapter);
			action.setBackgroundResource(R.drawable.blue_up_action);
			// Posted so the scroll runs after the new grid height is laid out. Row 1 scrolls 9
			// grid rows down when row 0 is expanded (states[0] false), otherwise 3; any later row
			// scrolls to the content height plus 100.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					if (pos == 0) {
						scrollView.scrollTo(0, 0);
					} else if (pos == 1) {
						int sy = 0;
						if (!states[0]) {
							sy = px * 9 ;
						} else {
							sy = px * 3 ;
						}
						scrollView.scrollTo(0, sy);
					} else {
						scrollView.scrollTo(0, scrollView.getChildAt(0).getHeight() + 100);
					}
				}
			});

		} else {
			action.setBackgroundResource(R.drawable.blue_down_action);
			pro_layout.setVisibility(View.GONE);
		}
	}

	/** 手动计算GridView的高度 **/
	public void setListViewHeightBasedOnChildren(GridView gv) {
		// Sums the measured height of every adapter item into the grid height; measure(0, 0)
		// measures each item with no size limit.
		ListAdapter listAdapter = gv.getAdapter();
		if (listAdapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++) {
			View listItem = listAdapter.getView(i, null, gv);
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = gv.getLayoutParams();
		params.height = totalHeight;
		gv.setLayoutParams(params);
	}

	/** 添加是的动画特效 **/
	@SuppressLint("NewApi")
	private void loadAnimation(final View v, int start_location[]) {
		// false keeps each child animation's own interpolator: linear for X and accelerating for
		// Y.
		AnimationSet set = new AnimationSet(false);
		anim_mask_layout = null;
		// A new overlay is attached to the decor view for each click.
		anim_mask_layout = createAnimLayout();
		// 将“+1”添加到动画容器
		anim_mask_layout.addView(v);
		// 为加入购物车的+1设置默认位置并改变
		addViewToAnimLayout(anim_mask_layout, v, start_location);

		// 通过開始和结束的位置设置移动距离
		int endLocation[] = new int[2];
		count_tv.getLocationInWindow(endLocation);
		// The X offset brings the view to 60px from the window's left edge. The Y offset brings it
		// to count_tv's window y.
		int endX = 0 - start_location[0] + 60;// 动画位移的X坐标
		int endY = endLocation[1] - start_location[1];// 动画位移的y坐标
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX,
				0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);
		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0,
				endY);
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);
		// Grows the view to 1.6 times its size, scaling from its top-left corner.
		ScaleAnimation s_animation = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f);
		AlphaAnimation a_animation = new AlphaAnimation(1.0f, 0.5f);
		set.addAnimation(s_animation);
		set.addAnimation(translateAnimationX);
		set.addAnimation(translateAnimationY);
		set.addAnimation(a_animation);
		// The set's duration applies to all four child animations.
		set.setDuration(300);// 动画的执行时间
		add_one.setVisibility(View.VISIBLE);
		add_one.startAnimation(set);
		// 动画监听事件
		set.setAnimationListener(new Animation.AnimationListener() {
			// 动画的开始
			@Override
			public void onAnimationStart(Animation animation) {
				v.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			// 动画的结束
			@Override
			public void onAnimationEnd(Animation animation) {
				// Hides the "+1" image and recomputes totals, so the footer changes 300ms after
				// the click.
				v.setVisibility(View.GONE);
				// 更新购物车的总数
				calculatTotal(totals);
			}
		});
	}

	/** 创建动画 Layout **/
	private ViewGroup createAnimLayout() {
		// The decor view is the window root, so the overlay covers the whole window above the
		// content.
		ViewGroup rootView = (ViewGroup) this.getWindow().getDecorView();// 这是是activity的根视图
		LinearLayout animLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}

	/** 将用动画的View添加到Layout中 **/
	// 制定动画的开始位置
	private View addViewToAnimLayout(final ViewGroup vg, final View view,
			int[] location) {
		// The start location in window coordinates becomes margins, placing the view at the
		// clicked button.
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	private boolean checkLogin() {
		userCode = UserData.getUserCode(this);
		// "NO" marks a logged-out user: the login screen opens and the caller stops.
		if ("NO".equals(userCode)) {
			IntentUtil.start_activity(this, LoginActivity.class);
			return false;
		}
		return true;
	}

	@Override
	public void onRefresh(PullDownScrollView view) {
		// Reloads the categories; the handler then rebuilds the rows and closes the refresh
		// header.
		isRefresh = true;
		loadProductData();
	}

	/**获取洗衣月度服务的数据判断是否显示 办理量和时间**/
	private void getMonthServiceData() {
		// The progress dialog is closed either by this listener or by the handler's
		// MONTH_SERVICE_SUC or ERR case.
		pdShowing();
		String url = UserData.getIp(this)
				+ HttpUrlUnit.getInstance(this).order_SERVICE
				+ "/" + userCode;
		AsyncTaskUnit.getStringFormServiceDoLister(handler, url, MONTH_SERVICE_SUC,
				ERR,getMonthServiceLister);
	}
	private AsyncTaskListener getMonthServiceLister = new AsyncTaskListener() {

		@Override
		public void disposeToString(String result) {
			pdDismiss();
			try {
				JSONObject jsonObject = new JSONObject(result);
				// IsSuccess is compared as a string. An OrderCount of "-1" opens
				// BookMonthBNoOrderWashing, any other value opens BookMonthActivity, and a failed
				// reply sends "NULL" to the first.
				if ("true".equals(jsonObject.getString("IsSuccess"))) {
					JSONObject jb = (JSONObject) jsonObject.get("ReturnObject");
					if ("-1".equals(jb.getString("OrderCount"))) {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("order_data", jb);
						IntentUtil.start_activity(PieceActivity.this,
								BookMonthBNoOrderWashing.class, map);
					} else {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("order_data", jb);
						IntentUtil.start_activity(PieceActivity.this,
								BookMonthActivity.class, map);
					}
				} else {
					Map<String,Object> map = new HashMap<String,Object>();
					map.put("order_data", "NULL");
					IntentUtil.start_activity(PieceActivity.this,
							BookMonthBNoOrderWashing.class,map);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void disposeToAarray(List<Map<String, Object>> result) {
		}
	};
	/**获取产品Json数据**/
	private JSONArray getProductList(){
		// Builds one object per totals entry holding its category code and count. JSON errors are
		// caught, so whatever was built before the error is returned.
		JSONArray ja = new JSONArray();
		try {
			for (int i = 0; i < totals.size(); i++) {
				JSONObject jb = new JSONObject();
				jb.put("ProOrderCategoryCode", totals.get(i).getCategoryID());
				jb.put("ItemCount", totals.get(i).getCount());
				ja.put(jb);
			}
		} catch (Exception e) {
		}
		return ja;
	}
}
