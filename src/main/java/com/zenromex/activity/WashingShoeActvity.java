/*
 * Loads the washing products of one category from the server, lets the user pick a quantity of
 * each, and keeps a running total count and price. loadProductData requests the list. The
 * handler's GET_DATA_SUC case then hands it to paseProductData and initData, which build a
 * ShoeAdapter sharing datas, products and the handler. ADD_SHOE and MIN_SHOE messages carry the
 * tapped button and use the static pos as the row index. Adding plays a fly-to-total animation
 * whose end recomputes the totals. Paying sends the selection to SumbitPieceOrderActivity.
 * Pull-down refresh reloads the list.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.adapter.ShoeAdapter;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.PieceProduct;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;
import com.zenromex.view.progress.ProgressImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 选择洗鞋界面
 * 
 * **/
public class WashingShoeActvity extends BaseActivity implements PullDownScrollView.RefreshListener
{
	@ViewInject(R.id.refresh_root)
	private PullDownScrollView mPullDownScrollView;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.title_text)
	private TextView title_text;
	@ViewInject(R.id.washing_count)
	private TextView total_count;
	@ViewInject(R.id.washing_price_toatal)
	private TextView total_money;
	@ViewInject(R.id.product_listView)
	private ListView listView;
	@ViewInject(R.id.progressBar)
	private LinearLayout progress;
	@ViewInject(R.id.iv)
	private ImageView progress_iv;
	
	private ShoeAdapter adapter;
	
	/**
	 * datas holds the server rows as maps, keyed by ProOrderCategoryCode, Price and so on;
	 * products holds the chosen items, one per category code, and is shared with the adapter.
	 */
	private List<Map<String,Object>> datas;
	private List<PieceProduct> products;
	private ImageView add_one;
	private ViewGroup anim_mask_layout;
	
	/**
	 * Handled in the handler with the tapped button as msg.obj.
	 */
	public static final int ADD_SHOE=101;
	public static final int MIN_SHOE=102;
	
	private final int GET_DATA_SUC=0;
	private final int GET_DATA_ERR=99;
	
	/**
	 * Replaced by the "category_id" intent extra before the first load.
	 */
	private String categoryId="4";
	
	/**
	 * Recomputed from products by caulueCountAndMoney.
	 */
	private int totalCount;
	private double totalMoney;
	
	/**
	 * Set by onRefresh so the handler knows to close the pull-down indicator.
	 */
	private boolean isRefresh=false;
	/**
	 * Updated after each successful load, so finishRefresh shows the time of the load before it.
	 */
	private String refreshDate="";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.washing_shoe);
		ViewUtils.inject(this);
		setViewAttbritue();
		
	}
	
	private void setViewAttbritue()
	{
		title_text.setText("洗鞋");
		back_text.setVisibility(View.VISIBLE);
		back_text.setBackgroundResource(R.drawable.btn_back);
		categoryId=getIntent().getStringExtra("category_id");
		refreshDate=DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: "+refreshDate);
		// Stays visible until initData or the error case hides it.
		showProgress(true);
		loadProductData();
	}
	
	private void showProgress(boolean state)
	{
		if(state)
		{
			progress.setVisibility(View.VISIBLE);
			ProgressImage.StarProgress(progress_iv);
		}else
		{
			progress.setVisibility(View.GONE);
		}
	}
	
	
	@OnClick(R.id.back_text)
	private void back(View v)
	{
		finish();
	}
	
	@OnClick(R.id.pay)
	private void goToComfiirming(View v)
	{
		// An empty selection is rejected first. checkLogin then opens LoginActivity and returns
		// false when the stored user code is "NO".
		if(totalCount<=0)
		{
			MyToast.showToast(WashingShoeActvity.this, "亲，您暂时还未选择任何产品哦");
		}else if(checkLogin())
		{
			HashMap<String,Object> map=new HashMap<String, Object>();
			map.put("order_type", categoryId);
			// Sent as a JSONArray of {ProOrderCategoryCode, ItemCount}.
			map.put("product", getProductList());
			map.put("order_count", totalCount);
			map.put("order_money", totalMoney);
			IntentUtil.start_activity(this, SumbitPieceOrderActivity.class,map);
			// This screen closes once the order screen starts.
			finish();
		}
	}
	/**
	 * 初始化列表数据
	 * **/
	private void initData()
	{
		showProgress(false);
		// Every successful load, refresh included, starts with an empty selection and a new
		// adapter.
		products=new ArrayList<PieceProduct>();
		adapter=new ShoeAdapter(WashingShoeActvity.this, datas, products, handler);
		listView.setAdapter(adapter);
	}
	
	/**
	 * 添加产品
	 * **/
	private void addProduct(TextView add,int pos)
	{
		// Linear search for the row's category code among the chosen products; -1 means it has not
		// been added yet.
		int index=-1;
		for (int i = 0; i < products.size(); i++)
		{
			if((""+datas.get(pos).get("ProOrderCategoryCode")).equals(products.get(i).getCategoryID()))
			{
				index=i;
				break;
			}
		}
		if(index==-1)
		{
			// A new entry starts at count 1, with the price parsed from the row's Price value.
			PieceProduct pp=new PieceProduct(""+datas.get(pos).get("ProOrderCategoryCode"), 1, Double.parseDouble(""+datas.get(pos).get("Price")));
			changgeAddBtnBg(add, pp.getCount());
			products.add(pp);
		}else
		{
			int count=products.get(index).getCount();
			// Counts stop at 99; at 99 a further tap changes nothing but still plays the
			// animation.
			if(count<99)
			{
				products.get(index).setCount(count+1);
				changgeAddBtnBg(add, products.get(index).getCount());
			}
		}
		adapter.notifyDataSetChanged();
		// The totals are refreshed when this animation ends, not here.
		starAnimation(add);
	}
	/**
	 * 减少产品
	 * **/
	private void minProduct(TextView min,int pos)
	{
		int index=-1;
		for (int i = 0; i < products.size(); i++)
		{
			if((""+datas.get(pos).get("ProOrderCategoryCode")).equals(products.get(i).getCategoryID()))
			{
				index=i;
				break;
			}
		}
		// A row that was never added is ignored. Counts stop at 0, and entries at 0 stay in
		// products.
		if(index!=-1)
		{
			int count=products.get(index).getCount();
			if(count>0)
			{
				products.get(index).setCount(count-1);
				changgeMinBtnBg(min, products.get(index).getCount());
			}
			adapter.notifyDataSetChanged();
			caulueCountAndMoney();
		}
	}
	/**
	 * 计算产品总数量和总金额
	 * **/
	private void caulueCountAndMoney()
	{
		// Example: counts 2 at 15.0 and 1 at 20.0 give a count of 3 and money of 50.0, shown as
		// "￥50.00".
		totalCount=0;
		totalMoney=0.00;
		for (int i = 0; i < products.size(); i++)
		{
			totalCount=totalCount+products.get(i).getCount();
			totalMoney=totalMoney+(products.get(i).getCount()*products.get(i).getPrice());
		}
		total_count.setText(""+totalCount);
		total_money.setText("￥"+String.format("%.2f", totalMoney));
	}
	/**
	 * 改变添加按钮背景
	 * **/
	private void changgeAddBtnBg(TextView btn,int count)
	{
			// At 99 the add button switches to its disabled image.
			if(count<99)
			{
				btn.setBackgroundResource(R.drawable.add_number);
			}else
			{
				btn.setBackgroundResource(R.drawable.add_number_false);
			}
	}
	/**
	 * 改变减少按钮
	 * **/
	private void changgeMinBtnBg(TextView btn,int count)
	{
		if(count<=0)
		{
			btn.setBackgroundResource(R.drawable.min_number_false);
		}else
		{
			btn.setBackgroundResource(R.drawable.min_number_true);
		}
	}
	/**
	 * 解析列表数据
	 * */
	private void paseProductData(String result)
	{
		try
		{
			// If the conversion throws, initData is skipped and the previous list stays in place.
			datas=JsonUtils.jsonArrayToList(result);
			initData();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * 加载列表数据
	 * **/
	private void loadProductData()
	{
		try {
			// URL is the base IP, then ProductInfo_url, then "/" and the category id.
			String url=UserData.getIp(WashingShoeActvity.this)+HttpUrlUnit.getInstance(WashingShoeActvity.this).ProductInfo_url+"/"+categoryId;
			AsyncTaskUnit.getStringFormService(handler, url, GET_DATA_SUC, GET_DATA_ERR);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * 添加购物车特效
	 * **/
	private void starAnimation(View v)
	{
		// Window coordinates of the tapped button, used as the animation's start point.
		int[] start_location = new int[2];
		v.getLocationInWindow(start_location);
		add_one=new ImageView(WashingShoeActvity.this);
		add_one.setImageResource(R.drawable.add_one);
		loadAnimation(add_one, start_location);
	}
	/**
	 * 加载购物车特效
	 * **/
	private void loadAnimation(final View v,int[] start_location)
	{
		AnimationSet set = new AnimationSet(false);
		// Each tap adds a new full-screen transparent layer to the decor view to hold the flying
		// image.
		anim_mask_layout = null;
        anim_mask_layout = createAnimLayout();
        anim_mask_layout.addView(v);
        addViewToAnimLayout(anim_mask_layout, v, start_location);
        int[] end_location = new int[2];
        total_count.getLocationInWindow(end_location);

        // endX moves the image from the button's x to x = 70. endY reaches the count label's y.
        // Example: start (500, 800) and label y 1200 give endX -430 and endY 400.
        int endX = 0- start_location[0] + 70;
        int endY = end_location[1] - start_location[1];
        TranslateAnimation translateAnimationX = new TranslateAnimation(0, endX, 0, 0);
        translateAnimationX.setInterpolator(new LinearInterpolator());
        translateAnimationX.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);

        // Y accelerates while X is linear, so the image follows a curve.
        TranslateAnimation translateAnimationY  = new TranslateAnimation(0, 0, 0, endY);
        translateAnimationY.setInterpolator(new AccelerateInterpolator());
        translateAnimationY.setRepeatCount(0);
        translateAnimationX.setFillAfter(true);
        // Over 350 ms the image grows to 1.6 times its size and fades to half opacity.
        ScaleAnimation s_animation=new ScaleAnimation(1.0f, 1.6f, 1.0f, 1.6f);
        AlphaAnimation a_animation=new AlphaAnimation(1.0f, 0.5f);
        set.addAnimation(s_animation);
        set.addAnimation(translateAnimationX);
        set.addAnimation(translateAnimationY);
        set.addAnimation(a_animation);
        set.setDuration(350);
        add_one.setVisibility(View.VISIBLE);
        add_one.startAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() 
        {
            @Override
            public void onAnimationStart(Animation animation) {
                v.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                 // Hide the flying image and refresh the displayed totals.
                 v.setVisibility(View.GONE);
                 caulueCountAndMoney();
            }
        });
	}
	/**
	 * 创建特效图层
	 * **/
	private ViewGroup createAnimLayout() {
	        ViewGroup rootView = (ViewGroup) getWindow().getDecorView();
	        LinearLayout animLayout = new LinearLayout(this);
	        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
	                LinearLayout.LayoutParams.MATCH_PARENT,
	                LinearLayout.LayoutParams.MATCH_PARENT);
	        animLayout.setLayoutParams(lp);
	        // Uses Integer.MAX_VALUE as the layer's view id.
	        animLayout.setId(Integer.MAX_VALUE);
	        animLayout.setBackgroundResource(android.R.color.transparent);
	        rootView.addView(animLayout);
	        return animLayout;
	 }
	/**
	 * 添加特效到view上
	 * **/
	private View addViewToAnimLayout(final ViewGroup vg, final View view, int[] location) {
        int x = location[0];
        int y = location[1];
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        		LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins place the image at the button's window position inside the full-screen layer.
        lp.leftMargin = x;
        lp.topMargin = y;
        view.setLayoutParams(lp);
        return view;
	}
	
	/**
	 * Row index read when ADD_SHOE or MIN_SHOE is handled.
	 */
	public static int pos=0;

	private Handler handler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch (msg.what)
			{
			case GET_DATA_SUC:
				if(isRefresh)
				{
					// Closes the indicator using the time of the previous load, before refreshDate
					// is updated below.
					mPullDownScrollView.finishRefresh("上次刷新时间: "+refreshDate);
				}
				refreshDate=DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
				paseProductData(""+msg.obj);
				break;
			case GET_DATA_ERR:
				// Hides the loading indicator so the screen is usable after a failed request.
				showProgress(false);
				if(isRefresh)
				{
					mPullDownScrollView.finishRefresh("上次刷新时间: "+refreshDate);
				}
				MyToast.showToast(WashingShoeActvity.this, R.string.load_err);
				break;
			case ADD_SHOE:
				addProduct((TextView) msg.obj,pos);
				break;
			case MIN_SHOE:
				minProduct((TextView) msg.obj, pos);
				break;

			default:
				break;
			}

		};
	};
	
	/**
	 * 检验是否登陆
	 * **/
	private boolean checkLogin()
	{
		boolean flag=true;
		String code=UserData.getUserCode(WashingShoeActvity.this);
		if("NO".equals(code))
		{
			IntentUtil.start_activity(this, LoginActivity.class);
			flag=false;
		}
		
		return flag;
	}
	/**
	 * 获取产品列表
	 * **/
	private JSONArray getProductList()
	{
		// A JSONException is swallowed, and the entries added up to that point are returned.
		JSONArray ja=new JSONArray();
		try {
			for (int i = 0; i < products.size(); i++)
			{
				PieceProduct pp=products.get(i);
				JSONObject jb=new JSONObject();
				jb.put("ProOrderCategoryCode",pp.getCategoryID() );
				jb.put("ItemCount",pp.getCount() );
				ja.put(jb);
			}
		} catch (Exception e) {
		}
		return ja;
	}


	@Override
	public void onRefresh(PullDownScrollView view)
	{
		// Marks the load as a refresh so the handler closes the pull-down indicator.
		isRefresh=true;
		loadProductData();
	}

}
