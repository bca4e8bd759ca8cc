/*
 * Shows three car-mat cleaning items fetched from the server for one category, lets the user pick
 * quantities, and passes the totals to an order-submission screen. loadProductData starts an async
 * request. The reply reaches the Handler, which parses the JSON array, fills the three item panels
 * and seeds the static selectedProducts list with zero-count entries for codes "005", "006" and
 * "007". Plus and minus clicks change counts in that list, and caulueCountAndMoney rebuilds the
 * totals from it. Additions also play a badge animation toward the total. The count for "007" can
 * never exceed the summed counts of the other codes.
 */
package com.zenromex.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.LogUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.PieceProduct;
import com.zenromex.unit.UserData;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarLinerActivity extends BaseActivity{
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title_text;
	
	@ViewInject(R.id.iv_1)
	private ImageView product_imge_1;
	@ViewInject(R.id.iv_2)
	private ImageView product_imge_2;
	@ViewInject(R.id.iv_3)
	private ImageView product_imge_3;
	@ViewInject(R.id.title_1)
	private TextView produvt_name_1;
	@ViewInject(R.id.title_2)
	private TextView produvt_name_2;
	@ViewInject(R.id.dismounting_title)
	private TextView dismounting_title;
	@ViewInject(R.id.activity_price_1)
	private TextView activity_price_1;
	@ViewInject(R.id.activity_price_2)
	private TextView activity_price_2;
	@ViewInject(R.id.activity_price_3)
	private TextView activity_price_3;
	@ViewInject(R.id.old_price_1)
	private TextView old_price_1;
	@ViewInject(R.id.old_price_2)
	private TextView old_price_2;
	@ViewInject(R.id.context_1)
	private TextView context_1;
	@ViewInject(R.id.context_2)
	private TextView context_2;
	@ViewInject(R.id.context_3)
	private TextView context_3;
	//产品数量
	@ViewInject(R.id.select_count_1)
	private TextView select_count_1;
	@ViewInject(R.id.select_count_2)
	private TextView select_count_2;
	@ViewInject(R.id.select_count_3)
	private TextView select_count_3;
	//增减按钮
	@ViewInject(R.id.seasons_add)
	private TextView seasons_add;
	@ViewInject(R.id.flix_add)
	private TextView flix_add;
	@ViewInject(R.id.dismounting_add)
	private TextView dismounting_add;
	@ViewInject(R.id.seasons_min)
	private TextView seasons_min;
	@ViewInject(R.id.flix_min)
	private TextView flix_min;
	@ViewInject(R.id.dismounting_min)
	private TextView dismounting_min;

	@ViewInject(R.id.washing_count)
	private TextView total_count;
	@ViewInject(R.id.washing_price_toatal)
	private TextView total_money;
	@ViewInject(R.id.washing_clear)
	private TextView sumbit_order;
	@ViewInject(R.id.wash_car_liner_season)
	private LinearLayout seasons_layout;
	@ViewInject(R.id.wash_car_liner_flix)
	private LinearLayout flix_layout;
	@ViewInject(R.id.dismounting_layout)
	private LinearLayout dismounting_layout;
	
	// 购物车动画效果
	private ImageView add_one;
	private ViewGroup anim_mask_layout;
	
	private List<Map<String,Object>> products;
	private int totalCount;
	private double totalMoney;
	/**
	 * Public and static, and replaced by a new empty list in setViewAttbritue, so each new screen
	 * starts from nothing while the last selection stays reachable after finish(); it holds one
	 * PieceProduct per item code.
	 */
	public static List<PieceProduct> selectedProducts;
	private final int GET_DATA_SUC=0;
	private final int GET_DATA_ERR=99;
	/**
	 * Ceiling for codes "005" and "006"; it also decides the greyed add-button look for every
	 * code, including "007".
	 */
	private final int MAX_NUMBER=99;//最大数量
	/**
	 * Overwritten in setViewAttbritue by the "category_id" intent extra, which is null when the
	 * extra is absent.
	 */
	private String categoryId="3";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wash_car_liner);
		ViewUtils.inject(this);
		setViewAttbritue();
	}
	private void setViewAttbritue() {
		title_text.setText("洗车垫");
		back_text.setVisibility(View.VISIBLE);
		back_text.setBackgroundResource(R.drawable.btn_back);

		categoryId=this.getIntent().getStringExtra("category_id");
		seasons_layout.getBackground().setAlpha(180);
		flix_layout.getBackground().setAlpha(180);
		dismounting_layout.getBackground().setAlpha(180);
		// Must come before loadProductData, because parsing the reply adds the item entries to
		// this list.
		selectedProducts=new ArrayList<PieceProduct>();
		loadProductData();
	}

	@OnClick(R.id.back_text)
	private void back(View v){
		finish();
	}
	@OnClick(R.id.flix_add)
	private void flixAdd(View v){
		addProduvt(select_count_2,flix_min, flix_add,"006");
		// Totals are also rebuilt when the add animation ends; seasonsAdd and dismountingAdd rely
		// on that alone.
		caulueCountAndMoney();
	}

	@OnClick(R.id.seasons_add)
	private void seasonsAdd(View v){
		addProduvt(select_count_1,seasons_min,seasons_add,"005");
	}
	@OnClick(R.id.dismounting_add)
	private void dismountingAdd(View v){
		addProduvt(select_count_3,dismounting_min, dismounting_add,"007");
	}

	@OnClick(R.id.flix_min)
	private void flixMin(View v){
		checkDismountingMin(select_count_2,flix_min, flix_add, "006");
		caulueCountAndMoney();
	}

	@OnClick(R.id.seasons_min)
	private void seasonsMin(View v){
		checkDismountingMin(select_count_1, seasons_min,seasons_add,"005");
		caulueCountAndMoney();
	}
	@OnClick(R.id.dismounting_min)
	private void dismountingMin(View v){
		checkDismountingMin(select_count_3, dismounting_min, dismounting_add,"007");
		caulueCountAndMoney();
	}
	@OnClick(R.id.washing_clear)//去结算
	private void goToComfiirming(View v){
		// totalCount is the value from the last caulueCountAndMoney run, so it matches the counts
		// shown on screen.
		if(totalCount<=0){
			MyToast.showToast(this, "亲，您暂时还未选择任何产品哦");
		}else if(checkLogin()){
			HashMap<String,Object> map=new HashMap<String,Object>();
			map.put("order_type", "3");
			map.put("order_count", totalCount);
			map.put("order_money", totalMoney);
			IntentUtil.start_activity(this,SumbitCarLinerActivity.class, map);
			finish();
		}
	}
	/**
	 * Finds the entry for code and raises its count by one. If parsing never registered that code,
	 * nothing happens. For "007", the cap is selectCarLinerCount(): with "005"=2 and "006"=1,
	 * "007" can reach 3, and a fourth press shows the toast. Other codes stop silently at 99.
	 */
	private void addProduvt(TextView count_v, TextView min, TextView add,String code){
		for(int i=0;i<selectedProducts.size();i++){
			if(TextUtils.equals(code, selectedProducts.get(i).getCategoryID())){
				int count=selectedProducts.get(i).getCount();
				if("007".equals(selectedProducts.get(i).getCategoryID())){
					if(count<selectCarLinerCount()){
						selectedProducts.get(i).setCount(count+1);
						starAnimation(add);
					}else{
						MyToast.showToast(this, "所选的拆装服务不可以多于您洗涤的车垫");
					}
				}else{
					if(count<MAX_NUMBER){
						selectedProducts.get(i).setCount(count+1);
						starAnimation(add);
					}
				}
			
				count_v.setText(selectedProducts.get(i).getCount()+"");
				// Button backgrounds follow the new count: add is greyed at 99 and minus at 0.
				changgeAddBtnBg(add,selectedProducts.get(i).getCount());
				changgeMinBtnBg(min,selectedProducts.get(i).getCount());
				break;
			}
		}
	}
	/**
	 * Lowers the entry for code by one but never below zero, then refreshes its label and both
	 * button backgrounds.
	 */
	private void minProduvt(TextView count_v, TextView min, TextView add,String code){
		for(int i=0;i<selectedProducts.size();i++){
			if(TextUtils.equals(code, selectedProducts.get(i).getCategoryID())){
				int count=selectedProducts.get(i).getCount();
				if(count>0){
					selectedProducts.get(i).setCount(count-1);
				}
			
				count_v.setText(selectedProducts.get(i).getCount()+"");
				changgeAddBtnBg(add,selectedProducts.get(i).getCount());
				changgeMinBtnBg(min,selectedProducts.get(i).getCount());
				break;
			}
		}
	}
	/**
	 * Lowering a mat code also lowers that code's own count, then pulls "007" back under the new
	 * mat total. Example: "005"=1 and "007"=1; a minus press on "005" gives "005"=0 and a cap of
	 * 0, so "007" becomes 0. One step is enough because each call lowers the cap by at most one.
	 */
	private void checkDismountingMin(TextView count_v, TextView min, TextView add,String code){
		if(!"007".equals(code)){
			minProduvt(count_v,min, add,code);
			for(int i=0;i<selectedProducts.size();i++){
				if("007".equals(selectedProducts.get(i).getCategoryID())){
					int tempCount=selectedProducts.get(i).getCount();
					if(tempCount>selectCarLinerCount()){
						selectedProducts.get(i).setCount(tempCount-1);
					}
	
					select_count_3.setText(selectedProducts.get(i).getCount()+"");
					break;
				}
			}
		}else{
			minProduvt(count_v,min, add,code);
		}
	}
	/**
	 * Rebuilds both totals from scratch as the sum of counts and of count × price. Example: 2 ×
	 * 35.0 plus 1 × 20.0 gives a count of 3 and "￥90.00".
	 */
	private void caulueCountAndMoney() {
		totalCount=0;
		totalMoney=0;
		for(int i=0;i<selectedProducts.size();i++){
			totalCount=totalCount+selectedProducts.get(i).getCount();
			totalMoney=totalMoney+(selectedProducts.get(i).getCount()*selectedProducts.get(i).getPrice());
		}
		total_count.setText(totalCount+"");
		total_money.setText("￥"+String.format("%.2f", totalMoney));
	}
	private void changgeAddBtnBg(TextView btn, int count){
		if(count<MAX_NUMBER){
			btn.setBackgroundResource(R.drawable.add_number);
		}else{
			btn.setBackgroundResource(R.drawable.add_number_false);
		}
	}
	private void changgeMinBtnBg(TextView btn, int count){
		if(count<=0){
			btn.setBackgroundResource(R.drawable.min_number_false);
		}else{
			btn.setBackgroundResource(R.drawable.min_number_true);
		}
	}
	/**
	 * Sums the counts of every entry whose code is not "007"; this sum is the ceiling for the
	 * "007" service.
	 */
	private int selectCarLinerCount(){
		int carLinerCount=0;
		for(int i=0;i<selectedProducts.size();i++){
			if(!"007".equals(selectedProducts.get(i).getCategoryID())){
				carLinerCount=carLinerCount+selectedProducts.get(i).getCount();
			}
		}
		return carLinerCount;
	}
	/**
	 * 请求网络返回码
	 */
	private Handler handler=new Handler(){
		// On GET_DATA_SUC, msg.obj holds the response body, and the progress dialog is closed
		// inside paseProductData. On GET_DATA_ERR, the dialog is closed and a load error is shown.
		// Any other what value is ignored.
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case GET_DATA_SUC:
				// String concatenation turns a null obj into "null", which then fails in parsing
				// and is only logged.
				paseProductData(msg.obj+"");
				break;
			case GET_DATA_ERR:
				pdDismiss();
				MyToast.showToast(CarLinerActivity.this, R.string.load_err);
				break;
			}
		};
	};
	/**
	 * 解析返回的产品数据
	 * @param result
	 */
	private void paseProductData(String result){
		// Each item is routed by ProOrderCategoryCode: "007" goes to the third panel, "005" to the
		// first, and any other code to the second panel, where it is registered as "006". Any
		// exception, such as a non-numeric Price, ends the loop and is only logged, so later items
		// stay unfilled.
		try{
			pdDismiss();
			products=JsonUtils.jsonArrayToList(result);
			for(int i=0;i<products.size();i++){
				if(TextUtils.equals(products.get(i).get("ProOrderCategoryCode")+"", "007")){
					setTextViewText(activity_price_3,i,"Price","￥");
					setTextViewText(context_3,i,"Remark","");
					setTextViewText(dismounting_title,i,"ProOrderCategoryName","");
					loadImage(product_imge_3,products.get(i).get("ImgUrl")+"",2,R.drawable.home_product_default);
					// Items register with count 0. isAddproduct skips codes already present, so a
					// repeated code refreshes the panel text but keeps the first price.
					isAddproduct("007", 0,products.get(i).get("Price")+"",products.get(i).get("ProOrderCategoryName")+"");			
				}else if(TextUtils.equals(products.get(i).get("ProOrderCategoryCode")+"", "005")){
					setTextViewText(activity_price_1,i,"Price","￥");
					setTextViewText(old_price_1,i,"OldPrice","");
					setTextViewText(context_1,i,"Remark","");
					setTextViewText(produvt_name_1,i,"ProOrderCategoryName","");
					loadImage(product_imge_1,products.get(i).get("ImgUrl")+"",0,R.drawable.car_longing_pic);
					isAddproduct("005",0,products.get(i).get("Price")+"",products.get(i).get("ProOrderCategoryName")+"");
				}else{
					setTextViewText(activity_price_2,i,"Price","￥");
					setTextViewText(old_price_2,i,"OldPrice","");
					setTextViewText(context_2,i,"Remark","");
					setTextViewText(produvt_name_2,i,"ProOrderCategoryName","");
					loadImage(product_imge_2,products.get(i).get("ImgUrl")+"",1,R.drawable.car_longing_pic);
					isAddproduct("006",0,products.get(i).get("Price")+"",products.get(i).get("ProOrderCategoryName")+"");
				}
			}
		}catch(Exception e){
			LogUtil.e(this, e.getMessage());
		}
	}
	/**
	 * A cached copy of url is used first, if DataService returns a path that exists. Otherwise the
	 * image is downloaded, and a null bitmap falls back to the placeholder res. index selects the
	 * name label that setVisibility hides once a real image is shown.
	 */
	private void loadImage(ImageView imageView, String url, int index, int res){
		String imagePath = null;
		try {
			imagePath = DataService.getInstance().loadCacheFile(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (imagePath != null && new File(imagePath).exists()) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
			setVisibility(index);
		} else {
			DataService.getInstance().getHttpBitmapByThread(url,new BitmapCompleteListener() {
				@Override
				public void complete(Bitmap bitmap) {
					if (bitmap != null) {
						setVisibility(index);
						imageView.setImageBitmap(bitmap);
					} else {
						imageView.setImageResource(res);
					}
				}
			}, true);
		}
	}
	/**
	 * Index 0 and 1 hide the first and second name labels; index 2, used by the "007" panel, hides
	 * nothing.
	 */
	private void setVisibility(int index){
		switch(index){
		case 0:
			produvt_name_1.setVisibility(View.GONE);
			break;
		case 1:
			produvt_name_2.setVisibility(View.GONE);
			break;
		}
	}
	/**
	 * Adds an entry only when no entry with this code exists. Double.parseDouble throws on a
	 * non-numeric price such as "null", and paseProductData catches that.
	 */
	private void isAddproduct(String code,int count,String price,String name){
		boolean isNew=true;
		for(int i=0;i<selectedProducts.size();i++){
			if(code.equals(selectedProducts.get(i).getCategoryID())){
				isNew=false;
				break;
			}
		}
		if(isNew){
			selectedProducts.add(new PieceProduct(code, count, Double.parseDouble(price), name));
		}
	}
	/**
	 * The value is prefixed with moneyIcon; a missing key prints as "null".
	 */
	private void setTextViewText(TextView textView, int index, String key, String moneyIcon){
		textView.setText(moneyIcon+products.get(index).get(key));
	}
	/**
	 * UI加载最新的产品数据信息
	 */
	private void loadProductData(){
		// On success the dialog is closed by paseProductData, and on failure by the Handler's
		// error branch.
		pdShowing();
		try {
			// The URL is built as server address + product-info path + "/" + categoryId.
			String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).ProductInfo_url+"/"+categoryId;
			AsyncTaskUnit.getStringFormService(handler, url, GET_DATA_SUC,GET_DATA_ERR);
		} catch (Exception e) {
			LogUtil.e(this,e.getMessage());
		}
	}
	/**
	 *=================================================================================
	 *以下是添加数量的动画效果(用View动态加载图片的原理实现)
	 *=================================================================================
	 */
	// 添加数量的动画效果
	private void starAnimation(View v) {
		// The add button's position in the window becomes the badge's starting point; each call
		// creates a new badge view.
		int[] start_location = new int[2];
		v.getLocationInWindow(start_location);
		add_one = new ImageView(this);// 动画的图片
		add_one.setImageResource(R.drawable.add_one);
		loadAnimation(add_one,start_location);
	}
	private void loadAnimation(final View v, int[] start_location){
		AnimationSet set = new AnimationSet(false);
		// Each call adds a fresh full-window transparent layer to the decor view and places the
		// badge in it, at the button's coordinates, through margins.
		anim_mask_layout = null;
		anim_mask_layout = createAnimLayout();
		anim_mask_layout.addView(v);// 把动画图片添加到动画层
		addViewToAnimLayout(anim_mask_layout, v,start_location);
		int[] end_location = new int[2];// 这是用来存储动画结束位置的X、Y坐标
		total_count.getLocationInWindow(end_location);
		// X travels left by the start x and then 70 px right, so the badge ends near x = 70. For a
		// start x of 600, endX is -530. Y travels down to the row of the total-count label.
		int endX=0-start_location[0] + 70;// 动画位移的X坐标
		int endY=end_location[1] - start_location[1];// 动画位移的y坐标
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0,0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);
		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0,endY);
		// A linear X motion combined with an accelerating Y motion gives the badge a curved,
		// falling path.
		translateAnimationY.setInterpolator(new AccelerateInterpolator());
		translateAnimationY.setRepeatCount(0);// 动画重复执行的次数
		translateAnimationX.setFillAfter(true);
		// Grows the badge from 1.0 to 1.6 times its size around its top-left corner, the default
		// pivot for this constructor.
		ScaleAnimation s_animation = new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f);
		AlphaAnimation a_animation = new AlphaAnimation(1.0f, 0.5f);
		set.addAnimation(s_animation);
		set.addAnimation(translateAnimationX);
		set.addAnimation(translateAnimationY);
		set.addAnimation(a_animation);
		// Duration set on the set applies to all four child animations.
		set.setDuration(350);// 动画的执行时间
		add_one.setVisibility(View.VISIBLE);
		add_one.startAnimation(set);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {// 动画开始时显示动画图片
				v.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {// 动画结束后隐藏动画图片并刷新合计
				// Hides the badge and rebuilds the totals; for the season and dismounting buttons,
				// this is where the totals change.
				v.setVisibility(View.GONE);
				caulueCountAndMoney();
			}
		});
	}
	// 创建动画层
	private ViewGroup createAnimLayout() {
		// The layer is added straight to the window's decor view, so it covers the whole screen
		// above the layout and draws no background of its own.
		ViewGroup rootView = (ViewGroup)getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setId(Integer.MAX_VALUE);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}
	// 设置动画图片在动画层中的位置
	private View addViewToAnimLayout(final ViewGroup vg, final View view,int[] location) {
		int x = location[0];
		int y = location[1];
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = x;
		lp.topMargin = y;
		view.setLayoutParams(lp);
		return view;
	}

	/**
	 * 检查是否有登录
	 * @return
	 */
	private boolean checkLogin(){
		// UserData returns "NO" as the user code when nobody is logged in.
		boolean isLoggedIn=true;
		if("NO".equals(UserData.getUserCode(this))){
			IntentUtil.start_activity(this, LoginActivity.class);
			isLoggedIn=false;
		}
		return isLoggedIn;
	}
}
