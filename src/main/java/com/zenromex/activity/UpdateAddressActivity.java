/*
 * Lets the user edit an existing delivery address and save it to the server. onCreate inflates the
 * layout, injects the views with xUtils and fills the form from AES-encrypted intent extras.
 * Tapping the area row opens PoiKeywordSearchActivity. When the screen restarts, refreshAddress
 * copies the chosen location from the static fields of AddAddressActivity. Submitting validates
 * the form, encrypts every field into a nested JSON body and posts it. The handler then receives
 * SUMBIT_SUC or ERR and closes the screen once the server reports IsSuccess "true".
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.tool.unit.StringUtil;
import com.zenromex.unit.Area;
import com.zenromex.unit.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * 编辑地址
 * **/
public class UpdateAddressActivity extends BaseActivity
{
	@ViewInject(R.id.title_text)
	private TextView title;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.add_name)
	private EditText name;
	@ViewInject(R.id.add_moilbe)
	private EditText moilbe;
	@ViewInject(R.id.add_city)
	private TextView select_eara;
	@ViewInject(R.id.add_mansion)
	private TextView select_mansion;
	@ViewInject(R.id.detail_address)
	private EditText detail_address;
	@ViewInject(R.id.add_is_default)
	private CheckBox checkBox;
	@ViewInject(R.id.sumbit_add)
	private Button save_add;
	@ViewInject(R.id.add_is_default_layou)
	private LinearLayout is_default;
	
	/**
	 * Read from UserData in onCreate and sent, encrypted, as UserCode.
	 */
	private String userCode;
	/**
	 * These location fields start from intent extras, can be replaced by refreshAddress, and are
	 * sent on submit.
	 */
	private String longitudeX;
	private String latitudeY;
	private String lAddress;
	private String addressId;
	private String AdCode;
	
	private List<Area> cities;
	private List<Area> areas;

	/**
	 * Message codes given to HttpUtils.doPostByJs and matched in the handler's switch.
	 */
	private final  int SUMBIT_SUC=3;
	private final int ERR=99;
	public final String TAG="AddAddressActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		userCode=UserData.getUserCode(UpdateAddressActivity.this);	
		setContentView(R.layout.add_address);
		ViewUtils.inject(this);
		userCode=UserData.getUserCode(UpdateAddressActivity.this);
		setViewAttbute();
	}
	/**
	 * 设置控件属性
	 * **/
	private void setViewAttbute()
	{
		title.setText("修改地址");
		back_text.setBackgroundResource(R.drawable.btn_back);
		setDeafultValue();
	}
	
	
	
	private void setDeafultValue()
	{
		try {
			// One catch covers the whole block, so if any decryption throws, every assignment
			// after it is skipped.
			name.setText((AES.Decrypt(getIntent().getStringExtra("ReceiveName"))));
			moilbe.setText(AES.Decrypt(getIntent().getStringExtra("Mobile")));
			select_eara.setText(AES.Decrypt(getIntent().getStringExtra("PCAAddress")));
			select_mansion.setText(AES.Decrypt(getIntent().getStringExtra("LocateAddress")));
			// AddressId is the only extra used without decryption; it is encrypted again when
			// submitting.
			addressId=getIntent().getStringExtra("AddressId");
			detail_address.setText(AES.Decrypt(getIntent().getStringExtra("Address")));
			longitudeX=AES.Decrypt(getIntent().getStringExtra("Longitude"));
			latitudeY=AES.Decrypt(getIntent().getStringExtra("Latitude"));
			// Uses the same LocateAddress extra as the mansion text; it is passed to the search
			// screen and sent as LocateAddress.
			lAddress=AES.Decrypt(getIntent().getStringExtra("LocateAddress"));
			AdCode=AES.Decrypt(getIntent().getStringExtra("AreaCode"));
			// "1" marks the default address, the same value isDeafult sends back.
			if("1".equals(AES.Decrypt(getIntent().getStringExtra("IsDefault"))))
			{
				checkBox.setChecked(true);
			}else
			{
				checkBox.setChecked(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onRestart()
	{
		// Runs on returning from the search screen, before the rest of the restart.
		refreshAddress();
		super.onRestart();
	}
	/**
	 * 刷新地址
	 * */
	private void refreshAddress()
	{
		// The flag is shared static state; it is cleared here only when a search result exists, so
		// each result is applied once.
		if(AddAddressActivity.isRershAddress)
		{
			if(AddAddressActivity.locationSeacrh!=null)
			{
				// The area text becomes the district followed by the place name.
				select_eara.setText(AddAddressActivity.locationSeacrh.getDistrict()+AddAddressActivity.locationSeacrh.getName());
				AdCode=AddAddressActivity.locationSeacrh.getAdCode();
				lAddress=AddAddressActivity.locationSeacrh.getName();
				longitudeX=AddAddressActivity.locationSeacrh.getLongitudeX();
				latitudeY=AddAddressActivity.locationSeacrh.getLatitudeY();
				AddAddressActivity.isRershAddress=false;
			}
		}
	}
	
	
	@OnClick(R.id.back_text)
	private void back(View v)
	{
		finish();
	}
	@OnClick(R.id.sumbit_add)
	private void saveAddress(View v)
	{
		sumbitAddress();
	}
	
	@OnClick(R.id.add_is_default_layou)
	private void setDefault(View v)
	{
		// Tapping anywhere on the row flips the checkbox.
		if(checkBox.isChecked())
		{
			checkBox.setChecked(false);
		}else
		{
			checkBox.setChecked(true);
		}
	}
	@OnClick(R.id.add_area_layout)
	private void selectArea(View v)
	{
		// The current place name is passed as the "pio_name" extra.
		IntentUtil.start_activity(this, PoiKeywordSearchActivity.class, "pio_name", lAddress);
	}
	/**
	 * 获取默认城市下标
	 * **/
	private int getAreaDefualtIndex(String areaId,List<Area> areas)
	{
		// Returns the first matching index, or 0 when nothing matches; for example, "B" in [A, B]
		// gives 1.
		int index=0;
		for (int i = 0; i < areas.size(); i++)
		{
			if(areaId.equals(areas.get(i).getAreaId()))
			{
				index=i;
				break;
			}
		}
		return index;
	}
	/**
	 * 解析城市列表
	 * **/
	private List<Area> jsonParseProvince(String jsonSt)
	{
		// Result is an empty list when the server reports failure, or null when parsing or
		// decryption throws.
		List<Area> list=null;
		try
		{
			String json=jsonObjectParse(jsonSt);
			list=new ArrayList<Area>();
			if(json!=null&&json.length()>0)
			{
				JSONArray ja=new JSONArray(json);
				for(int i=0;i<ja.length();i++)
				{
					JSONObject jb=(JSONObject) ja.get(i);
					Area area=new Area();
					area.setAreaId(AES.Decrypt(jb.getString("Code")));
					area.setParentCode(AES.Decrypt(jb.getString("ParentCode")));
					area.setAreaName(AES.Decrypt(jb.getString("Name")));
					list.add(area);
				}
			}
		}catch(Exception e)
		{
			list=null;
		}
		return list;
	}
	/**
	 * 解析json对象
	 * **/
	private String jsonObjectParse(String result) throws JSONException
	{
		String json=null;
		// Expects the envelope IsSuccess / ReturnObject / ReturnString; on failure the server text
		// is shown as a toast and null is returned.
		JSONObject jb = new JSONObject(result);		
		String isSuccse=jb.getString("IsSuccess");
		if("true".equals(isSuccse))
		{
			json=jb.getString("ReturnObject");
		}else
		{
			MyToast.showToast(this, jb.getString("ReturnString"));
		}
		return json;
	}
	
	
	
	/**
	 * 提交地址
	 * */
	private void sumbitAddress()
	{
		try {
			if(checkChar())
			{
				// The progress dialog is shown only after validation passes; the handler or the
				// catch below dismisses it.
				pdShowing();
				String url=UserData.getIp(UpdateAddressActivity.this)+HttpUrlUnit.getInstance(UpdateAddressActivity.this).update_ADDR;
				// Builds {"m_UserAddr":{...}}, and every value inside is AES-encrypted.
				JSONStringer addressJson=new JSONStringer()
						.object()
						.key("m_UserAddr")
						.object()
						.key("AddressId").value(AES.Encrypt(addressId))
						.key("UserCode").value(AES.Encrypt(userCode))
						.key("ReceiveName").value(AES.Encrypt(name.getText().toString()))
						.key("Mobile").value(AES.Encrypt(moilbe.getText().toString()))
						.key("AreaCode").value(AES.Encrypt(AdCode))
						.key("LocateAddress").value(AES.Encrypt(lAddress))
						.key("Address").value(AES.Encrypt(detail_address.getText().toString()))
						.key("Longitude").value(AES.Encrypt(longitudeX))
						.key("Latitude").value(AES.Encrypt(latitudeY))
						.key("IsDefault").value(AES.Encrypt(isDeafult()))
						.endObject()
						.endObject();
				// The post is asynchronous; the reply arrives in the handler as SUMBIT_SUC or ERR.
				HttpUtils.doPostByJs(url, SUMBIT_SUC, ERR, handler, addressJson);
			}
		} catch (Exception e) {
			pdDismiss();
			MyToast.showToast(UpdateAddressActivity.this, R.string.load_err);
		}

	}
	
	private String isDeafult()
	{
		// Returns "1" when the box is checked and "0" otherwise.
		String defaultFlag="3";
		if(checkBox.isChecked())
		{
			defaultFlag="1";
		}else
		{
			defaultFlag="0";
		}
		return defaultFlag;
	}
	
	
	/**
	 * 检验字符
	 * */
	private boolean checkChar()
	{
		// Checks run in order: name, mobile, mobile format, detail address. The first failure
		// shows its toast and leaves the result false.
		boolean isOk=false;
		if(name.getText().toString()!=null&&name.getText().toString().length()>=1)
		{
			if(moilbe.getText().toString()!=null&&moilbe.getText().toString().length()>=1)
			{
				if(!StringUtil.isCellphone(moilbe.getText().toString()))
				{
					MyToast.showToast(UpdateAddressActivity.this, "输入手机号码格式有误");
				}else if(detail_address.getText().toString()!=null&&detail_address.getText().toString().length()>=1)
				{
					if(detail_address!=null&&detail_address.getText().length()>=1)
					{
						isOk=true;
					}else
					{
						MyToast.showToast(UpdateAddressActivity.this, "请输入详细的地址信息");
					}
					
				}else
				{
					MyToast.showToast(UpdateAddressActivity.this, "请输入详细的地址信息");
				}
			}else
			{
				MyToast.showToast(UpdateAddressActivity.this, "请输入手机号码");
			}
		}else
		{
			MyToast.showToast(UpdateAddressActivity.this, "请输入姓名");
		}
		return isOk;
	}
	
	
	
	private Handler handler=new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case SUMBIT_SUC:
				pdDismiss();
				pdDismiss();
				try {
					// Parses the raw reply and compares IsSuccess with the string "true". A
					// JSONException leaves the screen open with no toast.
					if("true".equals(JsonUtils.parseJson(msg.obj.toString()).get("IsSuccess")))
					{
						MyToast.showToast(UpdateAddressActivity.this, "修改成功");
						finish();
					}else
					{
						MyToast.showToast(UpdateAddressActivity.this, "修改失败");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
				break;
			// Network failure: dismiss the progress dialog and show the generic load error.
			case ERR:
				pdDismiss();
				MyToast.showToast(UpdateAddressActivity.this, R.string.load_err);
				break;
			default:
				break;
			}
		};
		
	}; 
	

	
}
