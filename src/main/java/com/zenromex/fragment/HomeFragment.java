/*
 * Runs the home screen inside MainMenuActivity: a banner of activities and a list of product
 * categories, both loaded from the server for the saved city, with pull-down refresh. The first
 * time it is created (while MainMenuActivity's loactionCount is 0) it asks the AMap proxy for a
 * location and posts itself as a 12-second timeout. A fix gives a city name, which is sent to the
 * server; the decrypted reply decides whether to store that city, offer a switch, or open the city
 * picker. Every request goes through AsyncTaskUnit and returns to the one handler, whose what code
 * picks the parser that rebuilds views. State is shared through the static fields and through
 * UserData, where a city of "NO" means none is chosen.
 */
package com.zenromex.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.zenromex.activity.BookMonthActivity;
import com.zenromex.activity.BookMonthBNoOrderWashing;
import com.zenromex.activity.LoginActivity;
import com.zenromex.activity.MainMenuActivity;
import com.zenromex.activity.MessageActivity;
import com.zenromex.activity.R;
import com.zenromex.activity.locationActivty;
import com.zenromex.adapter.ImageAdapter;
import com.zenromex.dialog.MyDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.listener.BitmapCompleteListener;
import com.zenromex.service.DataService;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.JsonUtils;
import com.zenromex.tool.unit.LogUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.UserData;
import com.zenromex.view.CircleFlowIndicator;
import com.zenromex.view.PullDownElasticImp;
import com.zenromex.view.PullDownScrollView;
import com.zenromex.view.ViewFlow;
import com.zenromex.view.progress.ProgressImage;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class HomeFragment extends Fragment implements OnClickListener, PullDownScrollView.RefreshListener, AMapLocationListener, Runnable {

    /**
     * Static, so it outlives this instance; set by onLocationChanged (to null on a null fix) and
     * read by submitCityName and the prompts in parseJsonToAddress.
     */
    public static String CityName = "";
    /**
     * Decrypted IsOpening value from the last successful address lookup; "NO" marks a city that is
     * not yet served.
     */
    public static String isOpen = "";


    private ImageView anim_iv;

    private LinearLayout progress;

    /**
     * Message what codes passed to AsyncTaskUnit and matched in handler; each must differ from the
     * others for the switch to route replies correctly.
     */
    private final int MONTH_SERVICE_SUC = 0;

    private final int ACT_SUC = 1;

    private final int ERR = 99;

    private final int GPS_SUC = 2;

    private final int GPS_ERR = 98;

    private final int GET_PRODUCT_SUC = 3;

	/**
	 * Chooses the message icon drawable in onResume and onRefresh; this class only reads it.
	 */
	public static boolean isHasMsg=false;

    private ViewFlow viewFlow;

    /**
     * 指示器.
     */
    private CircleFlowIndicator indic;

    private List<Map<String, Object>> acts;

    /**
     * Kept as a field because row click listeners look up their row by index when clicked, so they
     * read whatever list the latest load stored.
     */
    private List<Map<String, Object>> produvts;

    private ImageView act_pro;

    private RelativeLayout act_layout;

    private PullDownScrollView mPullDownScrollView;

    private TextView back_text;

    private TextView right_text;

    /**
     * Time of the last successful activity load; it is updated after finishRefresh, so the label
     * shown on finishing gives the time of the load before.
     */
    private String refreshDate;

    private LocationManager mLocationManager;

    /**
     * Once onRefresh sets it, nothing here sets it back, so every later activity reply or error
     * also calls finishRefresh.
     */
    private boolean isRefresh = false;

    private LinearLayout product_layout;

    /**
     * ReturnObject of the last successful address lookup; its fields are kept encrypted and
     * decrypted with AES each time they are read.
     */
    private JSONObject cityInfo;

    /**
     * Only the latest dialog from showDialog; openGps, changeCityLister and the cancel button
     * close whichever one is stored here.
     */
    private MyDialog dialog;

    private String userCode;

    private LocationManagerProxy aMapLocManager = null;

    private AMapLocation aMapLocation;// 用于判断定位超时

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.home_activity, null);
        // Seeds the refresh label before findViewById uses it.
        refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        findViewById(view);
        //第一次进来的时候要自动定位
        if (((MainMenuActivity) getActivity()).loactionCount == 0) {//只启用一次
            ((MainMenuActivity) getActivity()).pdShowing();
            // Location results arrive in onLocationChanged(AMapLocation) below.
            aMapLocManager = LocationManagerProxy.getInstance(getActivity());
            aMapLocManager.requestLocationData("lbs", -1, 10, this);
            // The handler field is built with the instance, so it exists here; after 12000 ms
            // run() checks whether a fix arrived.
            handler.postDelayed(this, 12000);
        }
        return view;
    }

    /**
     * Binds the views and listeners, sets the title to the saved city or a placeholder, and starts
     * both loads only when a city is already saved.
     */
    private void findViewById(View view) {
        userCode = UserData.getUserCode(getActivity());
        viewFlow = (ViewFlow) view.findViewById(R.id.home_viewflow);
        indic = (CircleFlowIndicator) view.findViewById(R.id.home_viewflowindic);
        act_layout = (RelativeLayout) view.findViewById(R.id.home_act_layout);
        act_pro = (ImageView) view.findViewById(R.id.home_image_pro);
        product_layout = (LinearLayout) view.findViewById(R.id.home_products);
        progress = (LinearLayout) view.findViewById(R.id.progress);
        anim_iv = (ImageView) view.findViewById(R.id.iv);
        back_text = (TextView) view.findViewById(R.id.back_text);
        right_text = (TextView) view.findViewById(R.id.right_text);
        mPullDownScrollView = (PullDownScrollView) view.findViewById(R.id.refresh_root);
        mPullDownScrollView.setRefreshListener(this);
        mPullDownScrollView.setPullDownElastic(new PullDownElasticImp(getActivity()));
        mPullDownScrollView.setLastRefreshTime("上次刷新时间: " + refreshDate);
        if (checkHaseCity()) {
            back_text.setText(UserData.getUserCity(getActivity()));
        } else {
            back_text.setText("定位...");
        }
        back_text.setOnClickListener(this);
        right_text.setOnClickListener(this);

        // With no saved city nothing loads here; the location reply or a city picked later in
        // onResume starts the loads.
        if (checkHaseCity()) {
            checkProgress(true);
            loadActvityData();
            loadProductData();
        }



    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_text://查看未读消息
                IntentUtil.start_activity(getActivity(), MessageActivity.class);
                break;
            case R.id.back_text://切换城市
                IntentUtil.start_activity(getActivity(), locationActivty.class);
                break;
        }
    }


    /**
     * 检查登录
     *
     * @return
     */
    private boolean checkLogin() {
        // Read again on each call, since the user may have logged in after the view was made;
        // getMonthServiceData builds its URL from this field.
        userCode = UserData.getUserCode(getActivity());
        if ("NO".equals(userCode)) {//未登录
            IntentUtil.start_activity(getActivity(), LoginActivity.class);
            return false;
        } else {
            return true;
        }
    }

    /**
     * 检查进度条
     *
     * @param state
     */
    private void checkProgress(boolean state) {
        // true hides the product list behind the spinner; GET_PRODUCT_SUC or ERR switches it back.
        if (state) {
            progress.setVisibility(View.VISIBLE);
            product_layout.setVisibility(View.GONE);
            // Starts the spinner animation on anim_iv; hiding progress later is what takes it off
            // screen.
            ProgressImage.StarProgress(anim_iv);
        } else {
            progress.setVisibility(View.GONE);
            product_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 月套餐预约
     */
    private void getMonthServiceData() {
        ((MainMenuActivity) getActivity()).pdShowing();
        // The user code is the last path segment, so a user code of U1 gives a URL ending in
        // order_SERVICE followed by /U1.
        String url = UserData.getIp(getActivity()) + HttpUrlUnit.getInstance(getActivity()).order_SERVICE
                + "/" + userCode;
        AsyncTaskUnit.getStringFormService(handler, url, MONTH_SERVICE_SUC, ERR);
    }

    /**
     * Chooses the booking screen: IsSuccess "true" with OrderCount "-1" opens
     * BookMonthBNoOrderWashing with ReturnObject, any other count opens BookMonthActivity, and a
     * failure opens BookMonthBNoOrderWashing with the string "NULL". For
     * {"IsSuccess":true,"ReturnObject":{"OrderCount":3}}, getString gives "true" and "3", so
     * BookMonthActivity opens. A missing key or malformed reply is caught and opens nothing.
     */
    private void paserMonthData(String result) {
        ((MainMenuActivity) getActivity()).pdDismiss();
        try {
            JSONObject jsonObject = new JSONObject(result);
            if ("true".equals(jsonObject.getString("IsSuccess"))) {
                // ReturnObject must be a JSON object; anything else throws a ClassCastException,
                // which the catch below takes.
                JSONObject jb = (JSONObject) jsonObject.get("ReturnObject");
                if ("-1".equals(jb.getString("OrderCount"))) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("order_data", jb);
                    IntentUtil.start_activity(getActivity(), BookMonthBNoOrderWashing.class, map);
                } else {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("order_data", jb);
                    IntentUtil.start_activity(getActivity(), BookMonthActivity.class, map);
                }
            } else {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("order_data", "NULL");
                IntentUtil.start_activity(getActivity(), BookMonthBNoOrderWashing.class, map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh(PullDownScrollView view) {
        // Both requests run at once; only the activity reply or an error ends the pull-down, and
        // the product reply does not.
        loadActvityData();
        loadProductData();//加载底下的品牌数据
        // Set after the requests start; their replies come back later through the handler on this
        // thread, so the flag is already true when they are handled.
        isRefresh = true;

		
		if(isHasMsg){
            right_text.setBackgroundResource(R.drawable.mesage_true);
        }else{
            right_text.setBackgroundResource(R.drawable.mesage_false);
        }
		
		
    }

    private void loadActvityData() {
        // Path is version code, city code and a fixed 2; version 5 and city code 110 give
        // home_ACTIVTY/5/110/2.
        String url = UserData.getIp(getActivity()) + HttpUrlUnit.getInstance(getActivity()).home_ACTIVTY
                + "/" + getVersionCode() + "/" + UserData.getCityCode(getActivity()) + "/" + 2;
        AsyncTaskUnit.getStringFormService(handler, url, ACT_SUC, ERR);
    }

    /**
     * Bound to the looper of the thread that builds the fragment, so handleMessage runs there and
     * may touch views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            // The what codes passed to AsyncTaskUnit select the branch here. ERR is shared by the
            // month, activity and product requests; GPS_ERR is only for the address lookup.
            // A reply that comes after the tab was left has no screen to go to.
            if (getActivity() == null) return;
            switch (msg.what) {
                case MONTH_SERVICE_SUC:
                    ((MainMenuActivity) getActivity()).pdDismiss();
                    // Concatenation turns a null obj into "null", which fails JSON parsing and is
                    // caught in the parser.
                    paserMonthData("" + msg.obj);
                    break;
                case ACT_SUC:
                    parseActivityData("" + msg.obj);
                    if (isRefresh) {
                        mPullDownScrollView.finishRefresh("上次刷新时间: " + refreshDate);
                    }
                    refreshDate = DateUnit.getCurrentTime("yyyy-MM-dd HH:mm");
                    break;
                case GPS_SUC:
                    parseJsonToAddress("" + msg.obj);
                    break;
                case GET_PRODUCT_SUC:
                    // The spinner goes first, so the list area shows again even if parsing then
                    // fails.
                    checkProgress(false);
                    paserProductData("" + msg.obj);
                    break;
                case ERR:
                    MyToast.showToast(getActivity(), R.string.load_err);
                    ((MainMenuActivity) getActivity()).pdDismiss();
                    // A failed load also ends the pull-down and the spinner, as a successful one does.
                    checkProgress(false);
                    if (isRefresh) {
                        mPullDownScrollView.finishRefresh("上次刷新时间: " + refreshDate);
                    }
                    break;
                case GPS_ERR:
                    ((MainMenuActivity) getActivity()).pdDismiss();
                    MyToast.showToast(getActivity(), R.string.load_err);
                    break;
            }
        }
    };

    /**
     * A non-empty list fills the banner, wires the indicator and starts its auto-flow timer; a
     * null or empty list hides the banner and shows the act_pro image instead.
     */
    private void parseActivityData(String json) {
        try {
            acts = JsonUtils.jsonToListMap(json);
            if (acts != null && acts.size() > 0) {
                act_layout.setVisibility(View.VISIBLE);
                act_pro.setVisibility(View.GONE);
                viewFlow.setAdapter(new ImageAdapter(getActivity(), acts));
                viewFlow.setmSideBuffer(acts.size());
                viewFlow.setFlowIndicator(indic);
                viewFlow.setTimeSpan(3000);
                viewFlow.setSelection(3000);
                viewFlow.startAutoFlowTimer();
            } else {
                act_layout.setVisibility(View.GONE);
                act_pro.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the product rows from scratch: a null list leaves the old rows, an empty list
     * clears them, and a parse error stops silently with the rows built so far left in place.
     */
    private void paserProductData(String reslut) {
        try {
            produvts = JsonUtils.jsonToListMap(reslut);
            if (produvts != null) {
                product_layout.removeAllViews();
                for (int i = 0; i < produvts.size(); i++) {
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_produvt_item, null);
                    RelativeLayout car_liner = (RelativeLayout) view.findViewById(R.id.home_car_layout);
                    // Sets the row background to 180 of 255 alpha, so it shows partly transparent.
                    car_liner.getBackground().setAlpha(180);
                    ImageView iv = (ImageView) view.findViewById(R.id.product_iv);
                    TextView title_name = (TextView) view.findViewById(R.id.title_name);
                    TextView content = (TextView) view.findViewById(R.id.content);
                    TextView is_new = (TextView) view.findViewById(R.id.is_new);
                    // Values are concatenated with "", so a missing key shows the text "null".
                    title_name.setText(produvts.get(i).get("CategoryName") + "");
                    content.setText(produvts.get(i).get("Remark") + "");
                    // The badge shows only when IsNew reads "1", whether the server sent a number
                    // or a string.
                    if ("1".equals("" + produvts.get(i).get("IsNew"))) {
                        is_new.setVisibility(View.VISIBLE);
                    } else {
                        is_new.setVisibility(View.GONE);
                    }
                    loadImage(iv, produvts.get(i).get("IndexUrl") + "");
                    GoToNextActivty(i, car_liner);
                    product_layout.addView(view);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * CategoryID "2" opens month booking once login is confirmed; any other row loads NextPageUrl
     * by reflection as a fully qualified class name and starts it with a category_id extra. An
     * unknown class name is logged and nothing opens.
     */
    private void GoToNextActivty(final int index, RelativeLayout car_liner) {
        car_liner.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if ("2".equals("" + produvts.get(index).get("CategoryID"))) {//月套餐预定
                        if (checkLogin()) {
                            getMonthServiceData();
                        }
                    } else {
                        Class<?> calss = Class.forName("" + produvts.get(index).get("NextPageUrl"));
                        IntentUtil.start_activity(getActivity(), calss, "category_id", "" + produvts.get(index).get("CategoryID"));
                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Uses the cached file when DataService gives a path that exists; otherwise it downloads in
     * the background and shows the default product image if no bitmap comes back.
     */
    private void loadImage(final ImageView imageView, String url) {
        String imagePath = null;
        try {
            imagePath = DataService.getInstance().loadCacheFile(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (imagePath != null && new File(imagePath).exists()) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath));
        } else {
            DataService.getInstance().getHttpBitmapByThread(url, new BitmapCompleteListener() {
                @Override
                public void complete(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    } else {
                        imageView.setImageResource(R.drawable.home_product_default);
                    }
                }
            }, true);
        }
    }

    private void loadProductData() {
        try {
            // Unlike the activity URL, no slash is added between product_CALSEE_LIST and the
            // version code here.
            String url = UserData.getIp(getActivity()) + HttpUrlUnit.getInstance(getActivity()).product_CALSEE_LIST
                    + getVersionCode() + "/" + UserData.getCityCode(getActivity()) + "/" + 2;
            AsyncTaskUnit.getStringFormService(handler, url, GET_PRODUCT_SUC, ERR);
        } catch (Exception e) {
            LogUtil.e(getActivity(), e.getMessage());
        }
    }

    /**
     * Returns 0 when the package lookup fails, and that 0 then goes into the request URLs.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            PackageManager manager = getActivity().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }


    /**
     * 定位跳转标题管理
     */
    private void parseJsonToAddress(String result) {
        try {
            ((MainMenuActivity) getActivity()).pdDismiss();
            JSONObject jb = new JSONObject(result);
            if ("true".equals(jb.getString("IsSuccess"))) {
                cityInfo = new JSONObject(jb.getString("ReturnObject"));
                // Stored before the branch, so isOpen is updated even when the city is not served.
                isOpen = AES.Decrypt(cityInfo.getString("IsOpening"));
                if ("NO".equals(AES.Decrypt(cityInfo.getString("IsOpening")))) {//暂未开通
                    if (!checkHaseCity()) {
                        MyToast.showToast(getActivity(), "系统定位您在" + CityName + "城市暂未开通，请您选择已开通城市");
                        IntentUtil.start_activity(getActivity(), locationActivty.class);
                    } else {
                        MyToast.showToast(getActivity(), "系统定位您在" + CityName + ",目前城市暂未开通");
                    }
                } else {//已开通

                    // The name from the location provider is compared with the title text; equal
                    // names mean the user is already on that city, so the stored values are only
                    // refreshed.
                    if (checkHaseCity() && !TextUtils.equals(CityName, back_text.getText().toString())) {
                        // The dialog text uses CityName from the location provider, while
                        // changeCityLister stores the decrypted values kept in cityInfo.
                        showDialog("系统定位您在" + CityName + "是否切换到" + CityName, "切换", changeCityLister);
                    } else {
                        back_text.setText(AES.Decrypt(cityInfo.getString("CityName")));
                        // UserData now holds the decrypted name, code and opening flag; the two
                        // loads below build their URLs from this new city code.
                        UserData.updateCity(getActivity(), AES.Decrypt(cityInfo.getString("CityName")), AES.Decrypt(cityInfo.getString("CityCode")), AES.Decrypt(cityInfo.getString("IsOpening")));
                        loadActvityData();
                        loadProductData();
                    }
                }
            } else {
                MyToast.showToast(getActivity(), "获取当前地址信息失败失败");
                if (!checkHaseCity()) {
                    IntentUtil.start_activity(getActivity(), locationActivty.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Relies on cityInfo from the last successful parseJsonToAddress; it must not be reached before
     * that has run.
     */
    private View.OnClickListener changeCityLister = new OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // The dialog closes first, so a decrypt or JSON error below leaves no dialog open.
                dialog.cancel();
                back_text.setText(AES.Decrypt(cityInfo.getString("CityName")));
                UserData.updateCity(getActivity(), AES.Decrypt(cityInfo.getString("CityName")), AES.Decrypt(cityInfo.getString("CityCode")), AES.Decrypt(cityInfo.getString("IsOpening")));
                checkProgress(true);
                loadActvityData();
                loadProductData();
            } catch (Exception e) {
                LogUtil.e(getActivity(), e.getMessage());
            }
        }
    };


    /**
     * Needs a name of at least two characters; null, empty or one-character names count as a
     * failed location and open the picker if no city is saved. The reply returns as GPS_SUC or
     * GPS_ERR.
     */
    private void submitCityName() {
        if (CityName != null && CityName.length() > 1) {
            try {
                ((MainMenuActivity) getActivity()).pdShowing();
                String url = UserData.getIp(getActivity()) + HttpUrlUnit.getInstance(getActivity()).get_ADDRESS + "" + CityName;
                AsyncTaskUnit.getStringFormService(handler, url, GPS_SUC, GPS_ERR);
            } catch (Exception e) {
                ((MainMenuActivity) getActivity()).pdDismiss();
            }
        } else {
            ((MainMenuActivity) getActivity()).pdDismiss();
            MyToast.showToast(getActivity(), "定位失败，请选择城市");
            if (!checkHaseCity()) {
                IntentUtil.start_activity(getActivity(), locationActivty.class);
            }
        }

    }

    /**
     * UserData gives "NO" when no city has been chosen; any other value counts as a city.
     */
    private boolean checkHaseCity() {
        return !TextUtils.equals("NO", UserData.getUserCity(getActivity()));
    }


    private View.OnClickListener openGps = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent();
            // Opens the system settings screen where location (GPS) is switched on.
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(intent);
            dialog.dismiss();
        }
    };

    /**
     * 创建dialog
     */
    private void showDialog(String msg, String right, OnClickListener rightLister) {
        // Each call replaces the stored dialog; cancel only dismisses, while the right button runs
        // the given listener, which has to close the dialog itself.
        dialog = new MyDialog(getActivity());
        dialog.show();
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText("提示");
        TextView messgae = (TextView) dialog.findViewById(R.id.messgae);
        messgae.setText(msg);
        TextView left_btn = (TextView) dialog.findViewById(R.id.left_btn);
        TextView line = (TextView) dialog.findViewById(R.id.my_dialog_line);
        TextView right_btn = (TextView) dialog.findViewById(R.id.right_btn);
        left_btn.setText("取消");
        left_btn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        line.setVisibility(View.VISIBLE);
        right_btn.setText(right);
        right_btn.setOnClickListener(rightLister);
    }

    /**
     * 判断GPS是否打开
     *
     * @return
     */
    private boolean isOpenGps() {
        // Checks only the GPS provider, so network location being on still counts as off here.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    @Override
    public void onResume() {
        super.onResume();
        changeCity();
		if (isHasMsg) {
            right_text.setBackgroundResource(R.drawable.mesage_true);
        } else {
            right_text.setBackgroundResource(R.drawable.mesage_false);
        }
    }

    private void changeCity() {
        // Loads only when the saved city differs from the title; on the first resume after
        // onCreateView they match, so the loads from findViewById are not repeated.
        if (checkHaseCity() && !TextUtils.equals(UserData.getUserCity(getActivity()), back_text.getText().toString())) {
            back_text.setText(UserData.getUserCity(getActivity()));
            checkProgress(true);
            loadActvityData();
            loadProductData();
        }
    }


    /**
     * Both onStop and onPause stop location; stopLocation nulls the proxy, so the second call does
     * nothing. Leaving the screen during the first location cancels it, though the timeout still
     * runs.
     */
    public void onStop() {
        super.onStop();
        stopLocation();//停止定位
    }

    public void onPause() {
        super.onPause();
        stopLocation();//停止定位
    }

    /**
     * Required by the listener interface; only the AMapLocation overload below is used.
     */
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


    @Override
    public void run() {
        // aMapLocation is set only by a non-null fix, so this branch runs only when no usable
        // location came within the 12 seconds. stopLocation() tolerates being called after
        // onPause/onStop has already stopped location. After the tab was left there is no screen to tell.
        if (getActivity() == null) return;
        if (aMapLocation == null) {
            try {
                ((MainMenuActivity) getActivity()).pdDismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            MyToast.showToast(getActivity(), "定位失败，停止定位");
            // Stops updates so a late fix after the timeout message does not trigger a lookup.
            stopLocation();//销毁掉定位
        }
    }//这个runnable的执行表示定位超时了

    @Override
    public void onLocationChanged(AMapLocation location) {//获取到定位信息，就说明定位成功了
        if (location != null) {
            aMapLocation = location;
            CityName = location.getCity();
            submitCityName();
            ((MainMenuActivity) getActivity()).loactionCount++;
        } else {
            CityName = null;
            ((MainMenuActivity) getActivity()).pdDismiss();
            // The GPS prompt appears only when GPS is off; otherwise a null fix ends silently with
            // the spinner dismissed.
            if (!isOpenGps()) {
                showDialog("定位失败!检测GPS未打开，是否打开定位权限", "打开", openGps);
            }
        }
    }

    /**
     * 销毁定位
     */
    public void stopLocation() {
        if (aMapLocManager != null) {
            aMapLocManager.removeUpdates(this);
            aMapLocManager.destroy();
        }
        aMapLocManager = null;
    }

}
