/*
 * Lets the user choose their service city. On creation it reads the saved user info, asks the
 * server whether the GPS city name held in HomeFragment.CityName is open, and loads the lists of
 * open and not-yet-open cities. Every request reports back through the single handler below, keyed
 * by the message codes in the fields. Tapping an open city saves it locally, posts it to the
 * server and closes the screen. Choosing a not-yet-open city from the popup and entering a valid
 * mobile number posts a subscription instead. Request fields are AES-encrypted, and responses
 * carry IsSuccess and ReturnObject.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.adapter.OpeningCityAdapter;
import com.zenromex.adapter.SubcribedCityAdapter;
import com.zenromex.fragment.HomeFragment;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.listener.MyDialogOnClickLister;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.StringUtil;
import com.zenromex.tool.unit.ViewUtil;
import com.zenromex.unit.UserData;
import com.zenromex.unit.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class locationActivty extends BaseActivity{
	@ViewInject(R.id.loacation_city)
	private TextView location_city;
	@ViewInject(R.id.location_city_sate)
	private TextView city_sate;
	@ViewInject(R.id.opening_city)
	private GridView gridView;
	@ViewInject(R.id.select_careful_city)
	private TextView select_city;
	@ViewInject(R.id.input_mobile)
	private EditText input_moible;
	
	@ViewInject(R.id.sumbit_careful_city)
	private TextView sumbit;
	
	/**
	 * Current city name from the saved user info, passed to OpeningCityAdapter in loadOpenCity.
	 */
	private String locationCityName;
	private String locationCityCode;
	private String locationIsOpening;
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	
	/**
	 * Both lists stay null until the city info response is parsed, which is why subcribeCity
	 * checks for null.
	 */
	private List<Map<String,Object>> openingLists;
	private List<Map<String,Object>> noOpeningLists;
	
	/**
	 * Each request is given one success code and one error code, and the handler switches on
	 * msg.what, so no two of these codes may be equal.
	 */
	private final int SUBSCRIBE_SUC=0;//预约成功
	private final int SUBSCRIBE_ERR=99;//预约城市失败
	
	private final int CITY_INFO_SUC=1;//加载城市信息
	private final int CITY_INFO_ERR=98;
	
	private final int UPDATE_CITY_SUC=2;//切换城市成功
	private final int UPDATE_CITY_ERR=97;
	private final  int GPS_SUC=11;
	private UserInfo userInfo;
	private String userCode;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city_activity);
		ViewUtils.inject(this);
		setViewAttribute();
		getCityInfoData();
	}
	private void setViewAttribute(){
		back_text.setBackgroundResource(R.drawable.btn_back);
		title.setText("选择城市");
		// userCode is read once here and used by both the subscribe and the update-city requests.
		userInfo=UserData.getUserInfo(this);
		userCode=userInfo.getUserCode();
		locationCityName=userInfo.getCity();
		locationCityCode=userInfo.getCityCode();
		setLoactionCityInfo();
	}
	
	/**
	 * 设置定位城市信息
	 * 
	 */
	private void setLoactionCityInfo(){
		// The empty-string test comes first and is null-safe. The length check also sends any
		// single-character name to the failure branch.
		if(!"".equals(HomeFragment.CityName)&&HomeFragment.CityName!=null&&HomeFragment.CityName.length()>1){
			pdShowing();
			String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).get_ADDRESS+HomeFragment.CityName;
			// A failed lookup reuses SUBSCRIBE_ERR, so it shows the same load-error toast as a
			// failed subscription.
			AsyncTaskUnit.getStringFormService(handler, url, GPS_SUC, SUBSCRIBE_ERR);
		}else{
			city_sate.setText("定位失败");
			location_city.setVisibility(View.GONE);
		}
	}
	
	@OnClick(R.id.back_text)
	private void back(View v){
		finish();
	}
	@OnClick(R.id.sumbit_careful_city)
	private void sumbit(View v){
		sumbitSubcribeCity();
	}
	private PopupWindow pw;
	/**
	 * Index into noOpeningLists. It starts at 0 to match the first not-open city shown in
	 * select_city when the list is parsed.
	 */
	private int selectIndex=0;
	@SuppressLint("InlinedApi")
	@OnClick(R.id.select_careful_city)
	private void subcribeCity(View v){
		if(noOpeningLists!=null&&noOpeningLists.size()>0){
			View view = LayoutInflater.from(this).inflate(R.layout.pw_chongzhi,null);
			// The popup is built on the first click only and is reused after that.
			if(pw==null)
				pw = new PopupWindow(view,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT, true);
			ListView lv = (ListView) view.findViewById(R.id.chongzhi_lv);
			SubcribedCityAdapter adapter=new SubcribedCityAdapter(this, noOpeningLists, handler);
			lv.setAdapter(adapter);
			pw.setTouchable(true);  
			pw.setFocusable(false);   
			pw.setOutsideTouchable(true);  
			pw.showAsDropDown(select_city, 0, 0);
		}
	}
	
	/**
	 * The handler is created on the activity's main thread, so every case here can touch views
	 * directly.
	 */
	private Handler handler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case SUBSCRIBE_SUC:
				pdDismiss();
				getSubcribeResult(msg.obj+"");
				break;
			case SUBSCRIBE_ERR:
				pdDismiss();
				showToast(R.string.load_err);
				break;
			case CITY_INFO_SUC:
				pdDismiss();
				parseJsonToCityInfo(msg.obj+"");
				break;
			case CITY_INFO_ERR:
				MyToast.showToast(locationActivty.this, R.string.load_err);
				pdDismiss();
				break;
			case UPDATE_CITY_SUC:
				pdDismiss();
				// The screen finishes whether or not parsing or decryption succeeds.
				try {
					JSONObject jb=new JSONObject(msg.obj+"");
					if("true".equals(jb.getString("IsSuccess"))){
						// On success the decrypted ReturnObject is stored through UserData.saveIp,
						// which changes the base URL that later requests use.
						UserData.saveIp(locationActivty.this, AES.Decrypt(jb.getString("ReturnObject")));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				locationActivty.this.finish();
				break;
			case UPDATE_CITY_ERR:
				pdDismiss();
				locationActivty.this.finish();
				break;
			case 5://popwindow点击后记录选中的城市
				// Case 5 expects an Integer index in msg.obj. The stored index is what
				// sumbitSubcribeCity later submits.
				selectIndex=(Integer) msg.obj;
				select_city.setText(noOpeningLists.get(selectIndex).get("CityName").toString());
				pw.dismiss();
				break;
			case GPS_SUC:
				// The progress dialog is dismissed inside parseJsonToAddress.
				parseJsonToAddress(msg.obj+"");
				break;
			}
		}		
	};
	
	private void parseJsonToAddress(String result){
		try {
			pdDismiss();
			JSONObject jb=new JSONObject(result);
			if("true".equals(jb.getString("IsSuccess"))){
				// ReturnObject is itself a JSON string, and its IsOpening field is encrypted. Only
				// the decrypted value "YES" counts as open; any other value shows the coming-soon
				// text.
				String isOpen=AES.Decrypt(new JSONObject(jb.getString("ReturnObject")).getString("IsOpening"));
				location_city.setVisibility(View.VISIBLE);
				location_city.setText(HomeFragment.CityName);
				if("YES".equals(isOpen)){
					city_sate.setText("此城市服务已开通");
				}else{
					city_sate.setText("此城市加紧开通中");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 预约城市结果
	 * 
	 */ 
	private void getSubcribeResult(String result){
		try {
			JSONObject jb=new JSONObject(result);
			if("true".equals(jb.getString("IsSuccess"))){
				// The dialog appears only on success; a false IsSuccess leaves the screen
				// unchanged. Only the right button acts: it closes the dialog and the screen.
				showMyDialog("提示", "订阅成功，我们正在加急开通中，服务开通后，我们会在第一时间发短信通知您！", "知道了", "知道了", false, new MyDialogOnClickLister() {
					@Override
					public void rightOnclick() {
						myDialog.dismiss();
						finish();
					}
					@Override
					public void leftOnclick() {
						
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 提交订阅数据
	 * 
	 */
	private void sumbitSubcribeCity(){
		try {
			// Nothing is sent and no progress dialog is shown unless the number passes
			// checkMobile.
			if(checkMobile()){
				pdShowing();
				String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).subscribe_CITY;
				JSONObject jb=new JSONObject();
				jb.put("UserCode", AES.Encrypt(userCode));
				// If no not-open cities were loaded, this lookup throws, and the catch below
				// dismisses the progress dialog and shows the load error.
				jb.put("CityCode",AES.Encrypt(noOpeningLists.get(selectIndex).get("CityCode").toString()));
				jb.put("Mobile", AES.Encrypt(input_moible.getText().toString()));
				HttpUtils.doPostByThread(url, SUBSCRIBE_SUC, SUBSCRIBE_ERR, handler, jb);
			}
		} catch (Exception e) {
			e.printStackTrace();
			pdDismiss();
			showToast(R.string.load_err);
		}
	}
	
	private boolean checkMobile(){
		if(input_moible.getText()==null){
			showToast("请输入手机号码");
			return false;
		}
		// StringUtil.isCellphone decides the number format, and each failed check shows its own
		// toast.
		if(!StringUtil.isCellphone(input_moible.getText().toString())){
			showToast("请输入正确的手机号码");
			return false;
		}
		
		return true;
	}
	
	private void parseJsonToCityInfo(String result){
		try {
			JSONObject jb=new JSONObject(result);
			if("true".equals(jb.getString("IsSuccess"))){
				// ReturnObject is parsed from its string form into a map, and the two city lists
				// are read back from that map as strings.
				Map<String,Object> map=JsonUtils.jsonToMap(new JSONObject(jb.getString("ReturnObject")));
				 
				//未开通城市
				noOpeningLists=parseJsonToCityArray(map.get("CityListNotOpening")+"");
				if(!noOpeningLists.isEmpty()){
					// Shows index 0 by default, which is the starting value of selectIndex.
					select_city.setText(noOpeningLists.get(0).get("CityName").toString());
				}
				//开通城市
				 
				openingLists=parseJsonToCityArray(map.get("CityListOpening")+"");
				
				loadOpenCity();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void loadOpenCity(){
		final OpeningCityAdapter adapter=new OpeningCityAdapter(this,openingLists,locationCityName);
		// The row count rounds up with three cities per row. For example, 7 cities give 7 % 3 = 1,
		// so 7 / 3 + 1 = 3 rows, and the grid is set to 3 × 45dp.
		int line=openingLists.size()%3;
		if(line>0){
			line=openingLists.size()/3+1;
		}else{
			line=openingLists.size()/3;
		}
		int px=ViewUtil.Dp2Px(this, 45.0F);
		gridView.getLayoutParams().height=px*line;
		
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {	
				// The choice is saved locally through UserData.updateCity before the server
				// update. The server reply then finishes the screen.
				adapter.selectedCity(openingLists.get(position).get("CityName")+"");
				UserData.updateCity(locationActivty.this, openingLists.get(position).get("CityName")+"", openingLists.get(position).get("CityCode")+"",openingLists.get(position).get("IsOpening")+"");
				//保存到服务器
				updateCity(userCode, openingLists.get(position).get("CityCode")+"");
			}
		});
	}
	/**
	 * 更新用户所在城市
	 * 
	 * @param userCode
	 * @param CityCode
	 */
	private void updateCity(String userCode,String CityCode){
		String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).update_CITY;
		try {
			// The progress dialog is dismissed by either reply code in the handler.
			pdShowing();
			JSONObject jb=new JSONObject();
			jb.put("UserCode", AES.Encrypt(userCode));
			jb.put("CityCode", AES.Encrypt(CityCode));
			HttpUtils.doPostByThread(url, UPDATE_CITY_SUC, UPDATE_CITY_ERR, handler, jb);
		} catch (Exception e) {
			
		}
	}
		
	/**
	 * Turns a JSON array string into one map per element. It throws if the text is not an array.
	 */
	private List<Map<String, Object>> parseJsonToCityArray(String json) throws Exception{
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		JSONArray ja=new JSONArray(json);
		for(int i=0;i<ja.length();i++){
			JSONObject jb=ja.getJSONObject(i);
			Map<String, Object> map=JsonUtils.jsonToMap(jb);
			list.add(map);
		}
		return list;
	}
	
	private void getCityInfoData(){
		pdShowing();
		String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).city_CITY_INFO;
		// The reply arrives as CITY_INFO_SUC or CITY_INFO_ERR. On success parseJsonToCityInfo
		// fills both lists and the grid.
		AsyncTaskUnit.getStringFormService(handler, url, CITY_INFO_SUC, CITY_INFO_ERR);
	}
	
}
