/*
 * Form for adding a delivery address. onCreate starts an AMap location request, shows a progress
 * dialog and posts this Runnable to the handler with a 12-second delay as a timeout.
 * onLocationChanged fills the area code, address, coordinates and POI name, and run() stops
 * locating if no fix has arrived by then. A picked POI can arrive instead through the public
 * static fields isRershAddress and locationSeacrh, which refreshAddress reads in onResume.
 * Submitting checks the fields with checkChar, AES-encrypts every value into a JSON body and posts
 * it; the shared handler then finishes on success or toasts the server message. The handler also
 * chains city and area list loads through CITY_SUC and AREA_SUC.
 */
package com.zenromex.activity;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.StringUtil;
import com.zenromex.unit.Area;
import com.zenromex.unit.LocationSeacrh;
import com.zenromex.unit.SelectArea;
import com.zenromex.unit.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 添加地址
 *
 */
public class AddAddressActivity extends BaseActivity implements AMapLocationListener, Runnable{
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.delete_text)
	private TextView delete_text;
	@ViewInject(R.id.add_name)
	private EditText name;
	@ViewInject(R.id.add_moilbe)
	private EditText moilbe;
	@ViewInject(R.id.add_city)
	private TextView select_eara;
	@ViewInject(R.id.add_is_default_layou)
	private LinearLayout is_default;
	@ViewInject(R.id.add_is_default)
	private CheckBox checkBox;
	@ViewInject(R.id.add_mansion)
	private TextView select_mansion;
	@ViewInject(R.id.sumbit_add)
	private Button save_add;
	@ViewInject(R.id.detail_address)
	private EditText detail_address; 
	
	/**定位到的区域*/
	private String AdCode;
	/** 当前的地址信息*/
	private String lAddress;
	/** 当前所处经度 */
	private String longitudeX;
	/** 当前所处纬度 */
	private String latitudeY;
	/**隶属于哪一个用户*/
	private String userCode;
	/**poi 名称*/
	private String poiName; 
	
	/**解析省份的得到的数据*/
	private List<Area> cities;
	/**
	 * Filled on AREA_SUC with the decrypted area list; set to null if parsing fails.
	 */
	private List<Area>areas;
	
	 
 	/**
 	 * Message codes for loadData and the submit post; the shared handler switches on them.
 	 */
 	private final int CITY_SUC=1;
 	private final int AREA_SUC=2;
 	private final int SUMBIT_SUC=3;
 	private final int ERR=99; 
 	
 	
	public final String TAG = "AddAddressActivity";
	/**
	 * Public and static so another screen can set them. refreshAddress applies locationSeacrh only
	 * while the flag is true and clears the flag afterwards, so a later resume doesn't overwrite
	 * the fields again.
	 */
	public static boolean isRershAddress=false;
	public static LocationSeacrh locationSeacrh=null;
	private SelectArea selectedArea=null;
	/**当前选中的省会城市索引*/
	private int prviceIndex=0;
	/**当前选中的市索引*/
	private int cityIndex=0;
	/**当前选中的区域索引*/
	private int areaIndex=0;

	/**
	 * Stays null until a fix is delivered; run() uses null to detect the timeout.
	 */
	private  AMapLocation aMapLocation;
    private LocationManagerProxy aMapLocManager = null; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userCode=UserData.getUserCode(this);  
		setContentView(R.layout.add_address);
		ViewUtils.inject(this);  
		setViewAttribute();
	}
	@Override
	protected void onResume() { 
		super.onResume();
		refreshAddress();
	}
	/** 
	 * 刷新选择的地址 
	 */
	private void refreshAddress(){
		// The flag is cleared only inside the non-null check, so with a null locationSeacrh it
		// stays true for the next resume.
		if(isRershAddress){
			if(locationSeacrh!=null){
				select_eara.setText(locationSeacrh.getDistrict());
				select_mansion.setText(locationSeacrh.getName());
				AdCode=locationSeacrh.getAdCode();
				lAddress=locationSeacrh.getName();
				// A picked POI sets lAddress, the field sent as LocateAddress, to the POI name,
				// replacing the geocoded address from the location callback.
				poiName=locationSeacrh.getName();
				longitudeX=locationSeacrh.getLongitudeX();
				latitudeY=locationSeacrh.getLatitudeY();
				isRershAddress=false;
			}
		}
	}
	
	 
	/**
	 * 设置属性
	 */
	private void setViewAttribute() {
		back_text.setVisibility(View.VISIBLE); 
		back_text.setBackgroundResource(R.drawable.btn_back); 
		title.setText("新增地址"); 
		// Prefills the mobile field with the stored user mobile; delete_text clears it.
		moilbe.setText(UserData.getUserMobile(this));
		
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// The dialog is closed either by onLocationChanged or by run() when the timeout fires.
		pdShowing();
        aMapLocManager.requestLocationData(
                "lbs", -1, 10,
                this);
        // The timeout runs on the main thread through the handler 12000 ms after the request; it
        // does nothing if a fix has arrived by then.
        handler.postDelayed(this, 12000);
	}
	
	@OnClick(R.id.back_text)
	private void back(View v){
		finish();
	}
	/**提交地址*/
	@OnClick(R.id.sumbit_add)
	private void saveAddress(View v){
		sumbitAddress();
	}
	/**清空手机号码*/
	@OnClick(R.id.delete_text)
	private void deleteText(View v){
		moilbe.setText("");
	}
	@OnClick(R.id.add_is_default_layou)
	private void setDefault(View v){
		// Tapping anywhere on the row flips the checkbox; isDeafult later turns its state into "1"
		// or "0".
		if(checkBox.isChecked()){
			checkBox.setChecked(false); 
		}else{
			checkBox.setChecked(true);
		}
	} 
	@OnClick(R.id.add_city)
	private void selectArea(View v){
		
	}
	
	@OnClick(R.id.add_mansion)
	private void selectMansion(View v){
		// Passes the current POI name as the "pio_name" extra.
		IntentUtil.start_activity(this, PoiKeywordSearchActivity.class, "pio_name",poiName);
	}
	
	
	/**
	 * 解析省份json
	 * @param jsonSt
	 */
	private List<Area> jsonParseProvince(String jsonSt) {
		// Returns null if any step throws, including a JSON error or a decryption failure. Returns
		// an empty list when jsonObjectParse yields null or an empty string. Code, ParentCode and
		// Name are each decrypted before being stored.
		List<Area>list=null;
		try {
			String json=jsonObjectParse(jsonSt);
			list=new ArrayList<Area>();
			if (json != null && json.length() > 0) {
				JSONArray ja = new JSONArray(json);
				for (int i=0;i<ja.length();i++) {
				 	JSONObject jb = (JSONObject) ja.get(i);
				 	Area area=new Area();
				 	area.setAreaId(AES.Decrypt(jb.getString("Code")));
				 	area.setParentCode(AES.Decrypt(jb.getString("ParentCode")));
				 	area.setAreaName(AES.Decrypt(jb.getString("Name")));
				 	list.add(area);
				}
			}
		} catch (Exception e) {
			list=null;
		} 
		return list;
	}
	
	
	
	
	
	   /**
     * 对象解析
     * @param result
     * @return
     */
    private String jsonObjectParse(String result) throws JSONException{
    	// Throws JSONException on malformed text. On success it returns the ReturnObject string;
    	// otherwise it toasts ReturnString and returns null.
    	JSONObject jb=new JSONObject(result);
 		String isSuccse=jb.getString("IsSuccess");
 		String reutnS=null;
 		if("true".equals(isSuccse)){
 			reutnS=jb.getString("ReturnObject"); 
 		}else{
 			MyToast.showToast(this, jb.getString("ReturnString")); 
 		}
    	return reutnS;
     }
    
	/**
	 * 加载数据  type
	 * @param ID
	 * @param type
	 * @param suc
	 * @param err
	 */
	private void loadData(String ID,String type,int suc,int err,Handler handler){
		// The dialog stays open until the handler receives AREA_SUC or ERR.
		pdShowing();
		// Type and ID are appended after the path in that order; with type "/3" and ID "/" + code
		// the URL ends in address_PCA + "/3/" + code.
		String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).address_PCA+type+ID; 
		AsyncTaskUnit.getStringFormService(handler, url, suc, err);
	}

	
	/**
	 * 提交地址到服务器上
	 */
	private void sumbitAddress(){
		try {
			/**
			 * 1.检测数据是否正确
			 */
			boolean boo=checkChar();
			// Nothing is sent, and no dialog is shown, unless every check passes.
			if(boo){
				pdShowing();
				String url=UserData.getIp(this)+HttpUrlUnit.getInstance(this).add_ADDR;
				 // Builds {"m_UserAddr":{...}} with every value AES-encrypted, including the fixed
				 // AddressId "0" and IsDefault "1" or "0".
				 JSONStringer addressJson=new JSONStringer().object()
						 .key("m_UserAddr").object()
						 .key("AddressId").value(AES.Encrypt("0"))
						 .key("UserCode").value(AES.Encrypt(userCode)) 
						 .key("ReceiveName").value(AES.Encrypt(name.getText().toString())) 
						 .key("Mobile").value(AES.Encrypt(moilbe.getText().toString())) 
						 .key("AreaCode").value(AES.Encrypt(AdCode)) 
						 .key("LocateAddress").value(AES.Encrypt(lAddress)) 
						 .key("Address").value(AES.Encrypt(detail_address.getText().toString())) 
						 .key("Longitude").value(AES.Encrypt(longitudeX)) 
						 .key("Latitude").value(AES.Encrypt(latitudeY))
						 .key("IsDefault").value(AES.Encrypt(isDeafult()))
						 .endObject().endObject();
				 // The response comes back to the handler as SUMBIT_SUC or ERR.
				 HttpUtils.doPostByJs(url, SUMBIT_SUC, ERR, handler,addressJson);   
			}
			 
		} catch (Exception e) {
		} 
	}
	
	/**
	 * 是否设为默认地址
	 * @return
	 */
	private String isDeafult(){
		return checkBox.isChecked()?"1":"0";
	}
	
	/**
	 * 检查数据
	 */
	private boolean checkChar(){
		// Checks run in order: name, mobile present, mobile format, detail address, then located
		// address. Only the first failure is toasted. lAddress is filled only by a location fix or
		// a picked POI, so typing alone cannot pass the last check.
		boolean boo=false;
		if(name.getText().toString()==null||name.getText().toString().length()<1){
			MyToast.showToast(this, "请输入姓名");
		}else{
			if(moilbe.getText().toString()==null||moilbe.getText().toString().length()<1){
				MyToast.showToast(this, "请输入手机号码");
			}else{
				if(!StringUtil.isCellphone(moilbe.getText().toString())){
					MyToast.showToast(this, "输入手机号码格式有误");
				}else{
					if(detail_address.getText().toString()==null||detail_address.getText().toString().length()<1){
						MyToast.showToast(this, "请输入详细的地址信息");
					}else{
						if(lAddress==null||lAddress.length()<1){
							MyToast.showToast(this, "请输入详细的地址信息");
						}else{
							boo=true;
						}
					}
				}
				
			}
		}
		
		return boo;
	}
	
	/**
	 * handler
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CITY_SUC:
				cities=jsonParseProvince(msg.obj+"");
				// After the city list arrives, the areas of the first city are requested at once
				// with type "/3"; that result returns as AREA_SUC.
				loadData("/"+cities.get(0).getAreaId(), "/3", AREA_SUC, ERR,handler); 
				break;
			case AREA_SUC: 
				pdDismiss();
				areas=jsonParseProvince(msg.obj+""); 
				break;
			case SUMBIT_SUC: 
				pdDismiss();
				try {
					// Success is judged by IsSuccess equal to "true"; the activity then closes and
					// returns to the previous screen.
					Map<String, String>map=JsonUtils.parseJson(msg.obj.toString());
					if("true".equals(map.get("IsSuccess"))){
						MyToast.showToast(AddAddressActivity.this, "添加成功");
						finish();
					}else{
						MyToast.showToast(AddAddressActivity.this, map.get("ReturnString"));
					}
				} catch (JSONException e) { 
					e.printStackTrace();
				} 
				break;
			case ERR: 
				pdDismiss();
				MyToast.showToast(AddAddressActivity.this, R.string.load_err);
				break; 
			default:
				break;
			}
		};
	};



	@Override
	public void onLocationChanged(Location location) {
		
	}
	@Override
	public void onProviderDisabled(String provider) {
		
		
	}
	@Override
	public void onProviderEnabled(String provider) {
		 
	} 
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		 
	}
	/**
	 * 超时仍未定位到时停止定位
	 */
	@Override
	public void run() {
		// Reached 12 s after the request; a null aMapLocation means no fix arrived, so the dialog
		// is closed and locating stops.
		if(aMapLocation == null){
            pdDismiss();
            MyToast.showToast(this, "定位失败，停止定位");
            stopLocation();
        }
	}
	@Override
	public void onLocationChanged(AMapLocation location) { 
		// The dialog is closed whether or not a location arrived; the posted timeout still runs
		// later but finds aMapLocation set.
		pdDismiss(); 
		if(location!=null){
			aMapLocation=location; 
			AdCode=location.getAdCode();
			lAddress=location.getAddress();  
			
			// The area text joins city and district with no separator.
			select_eara.setText(location.getCity()+location.getDistrict());
			select_mansion.setText(location.getPoiName());
			// Coordinates are kept as strings because sumbitAddress encrypts them as text.
			longitudeX=location.getLongitude()+"";
			latitudeY=location.getLatitude()+"";
			poiName=location.getPoiName();
		}else{
			MyToast.showToast(AddAddressActivity.this, "获取位置失败");
		} 
	}
	 
	@Override
	protected void onPause() {
		 super.onPause();
		// Locating stops whenever the screen is paused.
		stopLocation();
	}
	
	public void stopLocation(){
        // 停止定位
        if (aMapLocManager != null) {
            // The listener is removed before the manager is destroyed; nulling it afterwards makes
            // repeat calls skip this block.
            aMapLocManager.removeUpdates(this);
            aMapLocManager.destroy();
        }
        aMapLocManager = null;
    }
}
