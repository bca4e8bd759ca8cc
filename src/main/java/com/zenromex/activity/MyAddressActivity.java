/*
 * Lists the user's saved addresses and lets them add, edit, delete or, when opened for an order,
 * pick one. Each onResume shows the progress view and fetches the list through AsyncTaskUnit. The
 * rows arrive in the loadData listener, which stores them in datas and rebuilds AddressAdapter,
 * while the handler's SUC branch closes the pull header and dismisses the dialog. The adapter gets
 * the same handler and asks for an edit or delete by posting the row position, which pos keeps
 * until the delete reply arrives. A picked address, or the lack of any address, reaches
 * SumbitPieceOrderActivity through its static fields.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.zenromex.adapter.AddressAdapter;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.tool.ScreenManager;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.NetworkUtils;
import com.zenromex.unit.UserData;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;
import com.zenromex.view.progress.ProgressImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MyAddressActivity extends BaseActivity implements PullDownScrollView.RefreshListener{
	/**
	 * Public so they can be posted from outside this class; the handler is given to AddressAdapter
	 * in initData, and both cases expect msg.obj to hold the row position as an Integer.
	 */
	public static final int DELETE_ADDRESS=11,UPDATE_ADDRESS=12;
	@ViewInject(R.id.back_text)private TextView back_text;
	@ViewInject(R.id.right_text)private TextView right_text;
	@ViewInject(R.id.title_text)private TextView title;
	@ViewInject(R.id.address_listView)private ListView listView;
	@ViewInject(R.id.no_data)private LinearLayout no_data;
	@ViewInject(R.id.add_new_address)private LinearLayout add_new_address;	//添加新地址
	@ViewInject(R.id.refresh_root)private PullDownScrollView mPullDownScrollView;
	@ViewInject(R.id.progressBar)private LinearLayout progress;
    @ViewInject(R.id.iv)private ImageView progress_iv;
    @ViewInject(R.id.address_has_data)private LinearLayout has_data;
	private String userCode,refreshDate;
	
	/**
	 * Private message codes, used as the success and failure codes passed with each request; none
	 * of them equals DELETE_ADDRESS or UPDATE_ADDRESS, so the one handler can serve both.
	 */
	private final int SUC = 0,ERR=99,DEL_SUC=1,DEL_ERR=2,CHECK_ADDRESS=3;
	private final int CHECK_ERR=4;
	/**
	 * Screen mode: only the value "by_order" makes a row tap pick an address; it and CategoryID
	 * are replaced from the intent in setViewAttribule.
	 */
	private String selectAddress = "my_address";
	private String CategoryID = "1";
	private List<Map<String,Object>> datas;
	private AddressAdapter adapter;
	/**
	 * Set by the first pull refresh and never cleared, so from then on list rebuilds skip the
	 * entry animation and replies also close the pull header.
	 */
	private boolean isRefresh = false;
	/**
	 * Row index of the last edit or delete request; DEL_SUC removes the row at whatever index this
	 * holds when the reply arrives.
	 */
	private int pos=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userCode = UserData.getUserCode(MyAddressActivity.this);
		setContentView(R.layout.my_address);
		ScreenManager.getScreenManager().pushActivity(this);
		ViewUtils.inject(this);
		
		// Shown as the last refresh time in the pull header until a successful load replaces it.
		refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
		
		setViewAttribule();
	}

	private void setViewAttribule(){		
		back_text.setBackgroundResource(R.drawable.btn_back);
		title.setText("我的地址");
		right_text.setVisibility(View.VISIBLE);
		right_text.setText("编辑");
		mPullDownScrollView.setRefreshListener(this);
		mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(this));
		mPullDownScrollView.setLastRefreshTime("上次刷新时间: "+refreshDate);
		try {
			// getStringExtra returns null when an extra is absent, so a missing select_add leaves
			// selectAddress null, which itemClick treats like any mode other than by_order; the
			// catch defaults apply only if reading the intent throws.
			selectAddress = getIntent().getStringExtra("select_add");
			CategoryID = getIntent().getStringExtra("order_type");
		} catch (Exception e) {
			selectAddress = "my_address";
			CategoryID = "1";
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onResume() {
		// Runs on every return to the screen, so the list is fetched again after the add and edit
		// screens close.
		showPrgress(true);
		loadData();
		super.onResume();
	}

	private void initData(List<Map<String,Object>> result){
		// A null result takes the else branch, the same as an empty one.
		if(result!=null && result.size() >0 ){
			no_data.setVisibility(View.GONE);
			// A new adapter is built on every load and receives the handler used for edit and
			// delete messages.
			adapter = new AddressAdapter(this, result, handler);
			listView.setAdapter(adapter);
			if(!isRefresh){
				LayoutAnimationController lac = new LayoutAnimationController(AnimationUtils.loadAnimation(MyAddressActivity.this, R.anim.alpha_translate));
		        lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
		        listView.setLayoutAnimation(lac);
		        listView.startLayoutAnimation();
			}
			right_text.setEnabled(true);
		}else{
			no_data.setVisibility(View.VISIBLE);
			right_text.setEnabled(false);
			// With no addresses the edit button is disabled and its label blanked, and the order
			// screen is flagged to refresh with no staged address.
			right_text.setText("  ");
			SumbitPieceOrderActivity.isRefreshAdd = true;
			SumbitPieceOrderActivity.addressInfo = null;
		}
	}
	
	@OnItemClick(R.id.address_listView)
	private void itemClick(AdapterView<?> parent, View view, int position, long id){
		HashMap<String,Object> map = (HashMap<String, Object>) datas.get(position);
		// Outside by_order mode a tap does nothing. The Available field is stored encrypted and
		// must decrypt to "1"; the row is staged on the order screen before the server check, and
		// a failed or refused check clears it again.
		if("by_order".equals(selectAddress)){
			try {
				if("1".equals(AES.Decrypt(map.get("Available")+""))){
					SumbitPieceOrderActivity.isRefreshAdd = true;
					SumbitPieceOrderActivity.addressInfo = map;
					checkAddress(map.get("AddressId")+"");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@OnClick(R.id.back_text)
	private void back(View v){
		this.finish();
	}
	@OnClick(R.id.right_text)
	private void updateAddress(View v){
		updateAddress();
	}
	@OnClick(R.id.add_new_address)
	private void addAddress(View v){
		addAddress();
	}
	
	private Handler handler= new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case ERR:
					// ERR serves only the list load; the toast is skipped when the device is
					// offline.
					pdDismiss();
					showPrgress(false);
					if(isRefresh){
						mPullDownScrollView.finishRefresh("上次刷新时间: "+ refreshDate);
					}
					if(NetworkUtils.isNetworkAvailable(MyAddressActivity.this)){
						MyToast.showToast(MyAddressActivity.this, R.string.load_err);
					}
					break;
				case DEL_SUC:
					pdDismiss();
					// Removes the row locally instead of reloading the list.
					datas.remove(pos);
					adapter.notifyDataSetChanged();
					break;
				case CHECK_ERR:
					// The staged address was not checked, so it is cleared as a refused one is.
					pdDismiss();
					SumbitPieceOrderActivity.isRefreshAdd = false;
					SumbitPieceOrderActivity.addressInfo = null;
					MyToast.showToast(MyAddressActivity.this, R.string.load_err);
					break;
				case DEL_ERR:
					pdDismiss();
					
					break;
				case CHECK_ADDRESS:
					pdDismiss();
					try {
						JSONObject jb = new JSONObject(msg.obj+"");
						// Only the string "true" in IsSuccess closes the screen, leaving the
						// staged address for the order screen; a JSON error leaves the staged
						// address in place without closing.
						if("true".equals(jb.getString("IsSuccess"))){
							finish();
						}else{
							SumbitPieceOrderActivity.isRefreshAdd = false;
							SumbitPieceOrderActivity.addressInfo = null;
							MyToast.showToast(MyAddressActivity.this, jb.getString("ReturnString"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case SUC:
					if(isRefresh){
						mPullDownScrollView.finishRefresh("上次刷新时间: "+ refreshDate);
					}
					// Rows are handled by the listener in loadData; this branch only closes the
					// header and dismisses the dialog, recording the time for the next header
					// label.
					refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
					pdDismiss();
					break;
				case DELETE_ADDRESS:
					// pos is saved before the request so DEL_SUC can remove the same index.
					pos=(Integer) msg.obj;
					deleteAddress(pos);
					break;
				case UPDATE_ADDRESS:
					pos=(Integer) msg.obj;
					// Opens the edit screen with the row's map passed through IntentUtil; changes
					// appear when onResume reloads.
					HashMap<String, Object> map =(HashMap<String, Object>) datas.get(pos);
					IntentUtil.start_activity(MyAddressActivity.this, UpdateAddressActivity.class,map);
					break;
				}
			}
	};
	
	private void checkAddress(String addressId){
		pdShowing();
		// Every field is AES-encrypted. The reply arrives as CHECK_ADDRESS, or as CHECK_ERR on failure.
		String url = UserData.getIp(MyAddressActivity.this)+HttpUrlUnit.getInstance(MyAddressActivity.this).check_ADDRESS;
		try {
			JSONObject jb = new JSONObject();
			jb.put("CityCode",AES.Encrypt(UserData.getCityCode(MyAddressActivity.this)));
			jb.put("AddressId",AES.Encrypt(addressId));
			jb.put("CategoryID",AES.Encrypt(CategoryID));
			HttpUtils.doPostByThread(url, CHECK_ADDRESS, CHECK_ERR, handler, jb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/****************************************
	 * 功能：显示进度图标
	 * @param state
	 ****************************************/
	private void showPrgress(boolean state){
		if(state){
			no_data.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			ProgressImage.StarProgress(progress_iv);
		}else{
			progress.setVisibility(View.GONE);
		}
	}
	
	//编辑
	private void updateAddress(){
		if(datas!=null && datas.size()>0){
			// adapter is non-null here because a non-empty datas only comes through initData,
			// which builds it; the flag toggles the button between its two labels and the adapter
			// redraws.
			if(adapter.isUpdate){
				right_text.setText("编辑");
				adapter.isUpdate=false;
			}else{
				right_text.setText("完成");
				adapter.isUpdate=true;
			}
			adapter.notifyDataSetChanged();
		}
	}
	//添加地址
	private void addAddress(){
		IntentUtil.start_activity(MyAddressActivity.this, AddAddressActivity.class);
	}
	//删除地址
	private void deleteAddress(int pos){
		pdShowing();
		try {
			String url = UserData.getIp(MyAddressActivity.this)+HttpUrlUnit.getInstance(MyAddressActivity.this).del_ADDR;
			JSONObject jb = new JSONObject();
			jb.put("UserCode", userCode);
			// UserCode and AddressId are sent as held, without the AES wrapping that checkAddress
			// applies.
			jb.put("AddressId", datas.get(pos).get("AddressId"));
			HttpUtils.doPostByThread(url, DEL_SUC, DEL_ERR, handler, jb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void loadData(){
		// Example: with userCode U1 and city code C2, the URL ends in the my_ADDR path followed by
		// U1/MORE/C2.
		String url = UserData.getIp(MyAddressActivity.this)+HttpUrlUnit.getInstance(MyAddressActivity.this).my_ADDR+userCode+"/MORE/"+UserData.getCityCode(this);
		AsyncTaskUnit.getJsonDataPaseToArray(MyAddressActivity.this, handler,url, SUC,ERR, new AsyncTaskListener() {
			@Override
			public void disposeToString(String result) {
				
			}
			@Override
			public void disposeToAarray(List<Map<String, Object>> result) {
				// The progress view is hidden here because the SUC handler branch never hides it.
				showPrgress(false);
				datas = result;
				initData(datas);
			}
		});
	}
	@Override
	public void onRefresh(PullDownScrollView view) {
		// Only the pull gesture sets isRefresh; loads started from onResume leave it as it is.
		isRefresh = true;
		loadData();
	}
}
