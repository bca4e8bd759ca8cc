/*
 * Lets the user pick an address by keyword. AMap input tips are requested for the "pio_name" extra
 * and for each later edit, and the results are shown in a list. Tapping a tip stores it in the tip
 * field and geocodes its district plus name. The first geocode hit is written, with the tip's
 * name, district and adcode, into AddAddressActivity's static fields. The encrypted adcode and
 * coordinates are then posted to the service-area check. On success the handler closes the screen;
 * otherwise it clears those static fields and shows the server's message.
 */
package com.zenromex.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.adapter.PioAddressAdapter;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.LocationSeacrh;
import com.zenromex.unit.UserData;

import java.util.List;

import org.json.JSONObject;

public class PoiKeywordSearchActivity extends BaseActivity implements TextWatcher, GeocodeSearch.OnGeocodeSearchListener {

	private Inputtips inputTips;
	@ViewInject(R.id.keyWord)
	private AutoCompleteTextView keyWord;
	@ViewInject(R.id.address_listView)
	private ListView listView;
	@ViewInject(R.id.delete_text)
	private TextView delete;
	@ViewInject(R.id.progressBar)
	private LinearLayout progress_layout;
	@ViewInject(R.id.has_data)
	private LinearLayout has_data;
	/**
	 * Initial keyword from the intent extra "pio_name"; when it is null or empty no tip request is
	 * made at start.
	 */
	private String searchStr;
	@ViewInject(R.id.back_text)
	private TextView back_text;
	@ViewInject(R.id.right_text)
	private TextView loc_map;
	/**
	 * Tip last tapped in the list; onGeocodeSearched and checkArea read its name, district and
	 * adcode, so it must be set before a geocode reply is handled.
	 */
	private Tip tip;
	private GeocodeSearch geocoderSearch;
	/**
	 * Receives the service-area check result: what 0 carries the response body, and 99 is the
	 * failure code passed to doPostByThread in checkArea; both dismiss the dialog opened by
	 * getLatlon.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pdDismiss();

				try {
					JSONObject jb = new JSONObject(msg.obj + "");
					// IsSuccess is compared as the string "true"; a missing key throws before
					// either branch runs, so the static fields set by onGeocodeSearched stay as
					// they are.
					if ("true".equals(jb.getString("IsSuccess"))) {
						finish();
					} else {
						// Undoes what onGeocodeSearched stored, since the area check did not
						// accept it.
						AddAddressActivity.isRershAddress = false;
						AddAddressActivity.locationSeacrh = null;
						MyToast.showToast(PoiKeywordSearchActivity.this, jb.getString("ReturnString"));
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 99:
				pdDismiss();
				MyToast.showToast(PoiKeywordSearchActivity.this, R.string.load_err);
				break;
			default:
				break;
			}

		}

	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poi_keyword_search);
		ViewUtils.inject(this);
		// The geocoder must exist before a tip can be tapped, because getLatlon uses it; its
		// replies come back to onGeocodeSearched.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(this);
		setAttbritue();
	}

	private void setAttbritue() {
		searchStr = getIntent().getStringExtra("pio_name");
		inputTips = new Inputtips(this, new Inputtips.InputtipsListener() {
			public void onGetInputtips(final List<Tip> tipList, int rCode) {
				// rCode 0 is the success code; any other code leaves the progress layout showing
				// and the previous list in place.
				if (rCode == 0) {// 正确返回
					Log.i("-----", "----" + tipList.size());
					isShowProgress(false);
					// A new adapter and click listener are bound on each reply; the listener
					// captures this reply's tipList, so a tapped position indexes the list that
					// built the adapter.
					PioAddressAdapter adapter = new PioAddressAdapter(PoiKeywordSearchActivity.this, tipList);
					listView.setAdapter(adapter);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

							tip = tipList.get(position);
							// Query text is district followed directly by name with no separator,
							// e.g. district "A" and name "B" give "AB".
							getLatlon(tip.getDistrict() + tip.getName());
						}
					});
				}
			}
		});

		try {

			// The text is set below before the watcher is attached, so this call is the only
			// request made for the initial keyword.
			if (searchStr != null && searchStr.length() > 0) {
				inputTips.requestInputtips(searchStr, UserData.getUserCity(this));

			}
		} catch (AMapException e) {
			e.printStackTrace();
		}
		keyWord.setText(searchStr);
		keyWord.addTextChangedListener(this);

	}

	@OnClick(R.id.back_text)
	private void back(View v) {
		finish();
	}

	@OnClick(R.id.right_text)
	private void GoToMap(View v) {

	}

	@OnClick(R.id.delete_text)
	private void delete(View v) {
		// Clearing the text fires onTextChanged, which shows the progress layout and sends nothing
		// for empty text; the two GONE calls after it then hide both layouts.
		keyWord.setText("");
		progress_layout.setVisibility(View.GONE);
		has_data.setVisibility(View.GONE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Progress shows on every edit, even when the trimmed text is empty and no request is
		// sent; only a successful tip reply or delete hides it again.
		isShowProgress(true);
		String newText = s.toString().trim();
		if (newText != null) {
			try {
				if (newText.length() > 0) {
					inputTips.requestInputtips(newText, UserData.getUserCity(this));
				}
			} catch (AMapException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * true shows only the progress layout and false only the result layout, so through this method
	 * the two are never visible together.
	 */
	private void isShowProgress(boolean state) {
		if (state) {
			progress_layout.setVisibility(View.VISIBLE);
			has_data.setVisibility(View.GONE);
		} else {
			progress_layout.setVisibility(View.GONE);
			has_data.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * <地址转换Latlonpoint/>
	 */
	public void getLatlon(final String name) {
		// 显示解析warting弹窗
		pdShowing();
		GeocodeQuery query = new GeocodeQuery(name, " ");// 第一个参数表示地址，第二个参数表示查询城市，中文或者中文全拼，citycode、adcode，
		// The reply arrives in onGeocodeSearched, which dismisses the dialog on failure or hands
		// off to checkArea, leaving the dialog up until the handler runs.
		geocoderSearch.getFromLocationNameAsyn(query);// 设置异步地理编码请求
	}

	@Override
	public void onGeocodeSearched(GeocodeResult result, int rCode) {
		if (rCode == 0) {
			if (result != null && result.getGeocodeAddressList() != null && result.getGeocodeAddressList().size() > 0) {
				// Only the first match is used; any further geocode results are ignored.
				GeocodeAddress address = result.getGeocodeAddressList().get(0);
				LatLonPoint latLonPoint = address.getLatLonPoint();

				// Stored before the area check because checkArea reads the coordinates from
				// locationSeacrh; the handler clears both fields if the check fails.
				AddAddressActivity.isRershAddress = true;
				// Coordinates are kept as strings built by concatenation, longitude before
				// latitude in this constructor call.
				AddAddressActivity.locationSeacrh = new LocationSeacrh(tip.getName(), tip.getDistrict(), tip.getAdcode(), latLonPoint.getLongitude() + "", latLonPoint.getLatitude() + "");
				checkArea();

			} else {
				pdDismiss();
				MyToast.showToast(PoiKeywordSearchActivity.this, "未找到该地址");
			}
		} else {
			pdDismiss();
			MyToast.showToast(PoiKeywordSearchActivity.this, "未找到该地址");
		}
	}

	@Override
	public void onRegeocodeSearched(RegeocodeResult result, int rCode) {

	}

	/*
	 * <判断服务区域> </>
	 */
	private void checkArea() {
		try {

			// Adcode, longitude and latitude are each encrypted separately with AES.Encrypt; the
			// reply reaches handler with what 0, or 99 if the request fails.
			String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).check_AREA;
			JSONObject jb = new JSONObject();
			jb.put("Areacode", AES.Encrypt(tip.getAdcode()));
			jb.put("Longitude", AES.Encrypt(AddAddressActivity.locationSeacrh.getLongitudeX()));
			jb.put("Latitude", AES.Encrypt(AddAddressActivity.locationSeacrh.getLatitudeY()));

			HttpUtils.doPostByThread(url, 0, 99, handler, jb);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
