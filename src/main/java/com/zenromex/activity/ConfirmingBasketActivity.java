/*
 * Lets the user request delivery of a storage basket for an order. It loads delivery dates, then
 * time slots for the first date, and the user's default address, and then posts an AES-encrypted
 * request and offers to move on to the order screen. Network calls go through AsyncTaskUnit and
 * HttpUtils, which report back to the listeners and to the Handler using the message codes below.
 * The chosen date and slot live in selecetDate, dates and times. The address lives in static
 * fields on SumbitPieceOrderActivity, which are reset during setup and re-read on resume.
 */
package com.zenromex.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.zenromex.dialog.SelectDateDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.http.HttpUtils;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.listener.MyDialogOnClickLister;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.IntentUtil;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.SelecetDate;
import com.zenromex.unit.UserData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 领取收纳篮
 * 
 */
public class ConfirmingBasketActivity extends BaseActivity {

    /**
     * Message codes passed to AsyncTaskUnit and HttpUtils. The date, time and address loads all
     * report failure as DATE_ERR, so they share one toast.
     */
    private final int DATE_SUC = 0;
    private final int TIME_SUC = 1;
    private final int DATE_ERR = 98;
    private final int SUMBIT_SUC = 2;
    private final int SUMBIT_ERR = 99;
    /**
     * ADD_SUC has no case in the handler, so it falls to default and does nothing there;
     * addressLister does the display work instead.
     */
    private final int ADD_SUC = 3;
    @ViewInject(R.id.title_text)
    private TextView title;
    @ViewInject(R.id.back_text)
    private TextView back_text;
    @ViewInject(R.id.right_text)
    private TextView right_btn;
    @ViewInject(R.id.config_basket_date_time)
    private LinearLayout select_date_time;
    @ViewInject(R.id.confirming_order_basket_slot) // TextView
    private TextView basket_select_time;
    @ViewInject(R.id.confirming_get)
    private Button sumbit_order;
    @ViewInject(R.id.confirming_order_basket_date)
    private TextView basket_select_date;
    @ViewInject(R.id.confirming_order_basket_action)
    private TextView basket_time_action;
    @ViewInject(R.id.confirming_order_basket_day)
    private TextView select_date_day;

    //save address information
    @ViewInject(R.id.sumbit_order_name)
    private TextView name;
    @ViewInject(R.id.sumbit_order_mobile)
    private TextView moible;
    @ViewInject(R.id.address_detail)
    private TextView address_tv;
    @ViewInject(R.id.confirming_select_address)
    private RelativeLayout select_address;
    @ViewInject(R.id.confirming_add_address)
    private RelativeLayout add_address;

    //对象和变量对象
    private String mOrderId;
    private String userCode;
    private SelecetDate selecetDate = null;
    private List<Map<String, Object>> dates;
    private List<Map<String, Object>> times;
    /**
     * loadCount counts the non-empty slot lists received. While it is 0, setSelectDate requests
     * slots and the slot listener shows the first slot. emptyCount allows at most one retry after
     * an empty list.
     */
    private int loadCount = 0;
    private int emptyCount = 0;
    /**
     * Indices of the current date and slot. They are handed to the dialog so it opens on the last
     * choice, and they are updated from its result.
     */
    private int dateIndex = 0;
    private int timeIndex = 0;
    /**
     * The handler is created in a field initializer during construction, so it binds to the main
     * thread's looper, and background requests reach it by message code.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Only the submit cases do more than hide progress. For the date and slot cases the
            // listeners have already filled the views.
            switch (msg.what) {

                case DATE_SUC:
                    //加载配送日期成功
                    pdDismiss();

                    break;

                case DATE_ERR:
                    //加载配送日期失败
                    pdDismiss();
                    MyToast.showToast(ConfirmingBasketActivity.this, R.string.load_err);
                    break;

                case TIME_SUC:
                    //加载配送时段成功
                    pdDismiss();

                    break;

                case SUMBIT_SUC:
                    //提交成功
                    pdDismiss();
                    // Concatenating with "" turns msg.obj into a String; a null obj becomes
                    // "null", which fails to parse and is only printed.
                    sumbitBasketResult(msg.obj + "");

                    break;
                case SUMBIT_ERR:
                    //提交失败
                    pdDismiss();
                    MyToast.showToast(ConfirmingBasketActivity.this, R.string.load_err);
                    break;

                default:
                    break;
            }
        }

    };
    /**
     * Only the array callback does work in these listeners.
     */
    private AsyncTaskListener loadDateLister = new AsyncTaskListener() {

        @Override
        public void disposeToString(String result) {

        }

        @Override
        public void disposeToAarray(List<Map<String, Object>> result) {

            // The date list is replaced wholesale. A null or empty result leaves the date views
            // untouched, and no slot request follows.
            dates = result;

            if (selecetDate == null)
                selecetDate = new SelecetDate();

            if (dates != null && dates.size() > 0) {
                // The first date becomes the default. setSelectDate shows it and, while loadCount
                // is 0, requests its slots; for example, first CollDate D leads to
                // loadTimeData(D).
                selecetDate.setDate(dates.get(0).get("CollDate") + "");
                setSelectDate(selecetDate);
            }

        }
    };
    private AsyncTaskListener loadTimeLister = new AsyncTaskListener() {

        @Override
        public void disposeToString(String result) {

        }

        @Override
        public void disposeToAarray(List<Map<String, Object>> result) {

            if (selecetDate == null)
                selecetDate = new SelecetDate();

            times = result;
            if (times != null && times.size() > 0) {
                // The first slot becomes the default. Its name is displayed, and its ID is what
                // submission sends as DeliTimeGroupID.
                selecetDate.setTime(times.get(0).get("TimeGroupName") + "");
                selecetDate.setTimeId(times.get(0).get("TimeGroupID") + "");

                // The slot text is set only on the first non-empty list. Raising loadCount
                // afterwards stops setSelectDate from requesting slots again, so later slot
                // changes come from the dialog.
                if (loadCount == 0) {
                    setSelectTime(selecetDate);
                }

                loadCount++;

            } else if (emptyCount++ < 1) {
                // The first empty time list triggers one more request for the first date's slots,
                // and loadCount stays unchanged.
                if (dates != null && dates.size() > 0) {//当某天没时间段的时候
                    // The retry asks for the same first date again. If the second reply is also
                    // empty, no slot is ever set.
                    loadTimeData(dates.get(0).get("CollDate").toString());
                }
            }
        }
    };
    private AsyncTaskListener addressLister = new AsyncTaskListener() {

        @Override
        public void disposeToString(String result) {

        }

        @Override
        public void disposeToAarray(List<Map<String, Object>> result) {

            // Only a non-empty reply replaces the shared address. Otherwise the map emptied during
            // setup stays empty, and setAddressInformation shows the add-address row.
            if (result != null && result.size() > 0)
                SumbitPieceOrderActivity.addressInfo = result.get(0);
            setAddressInformation(SumbitPieceOrderActivity.addressInfo);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.confirming_get_basket);
        // Injection has to follow setContentView so that the @ViewInject fields and @OnClick
        // methods bind to this layout's views.
        ViewUtils.inject(this);

        userCode = UserData.getUserCode(this);
        // This order id is sent with the request and later passed on to ConfirmingOrderctivity.
        mOrderId = getIntent().getStringExtra("m_order_id");

        setViewAttribule();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // This also runs on the first resume, but setup has just cleared the flag. The address is
        // redrawn only if isRefreshAdd has become true since the last check.
        refreshAddressInfo();
    }

    private void setViewAttribule() {

        title.setText("领取收纳篮");
        back_text.setBackgroundResource(R.drawable.btn_back);

        // The shared address map and its flag are cleared before loading. This way only the
        // default-address reply, or a later refresh, fills what submission checks.
        SumbitPieceOrderActivity.addressInfo = new HashMap<String, Object>();
        SumbitPieceOrderActivity.isRefreshAdd = false;

        // The date and address loads start together, and each calls pdShowing. The date reply then
        // triggers the slot request through its listener.
        loadDateData();
        loadAddressData();
    }

    private void refreshAddressInfo() {
        //刷新地址信息
        if (SumbitPieceOrderActivity.isRefreshAdd == true) {
            setAddressInformation(SumbitPieceOrderActivity.addressInfo);
        }
        // The flag is cleared on every resume so the same address is not redrawn on later resumes.
        SumbitPieceOrderActivity.isRefreshAdd = false;
    }

    /**
     * 返回
     *
     */
    @OnClick(R.id.back_text)
    private void back(View view) {

        finish();
    }

    /**
     * 选择时段
     *
     * @param view
     */
    @OnClick(R.id.config_basket_date_time)
    private void selectDateTime(View view) {
        // The arrow is set up once the dialog is shown, and it is set back down only when the
        // dialog delivers a result.
        showselectDateDialog(dates, times, false, true, dateIndex, timeIndex,
                new SelectDateDialog.GetSelectDateLister() {

                    @Override
                    public void selectResult(SelecetDate selecetDate) {

                        ConfirmingBasketActivity.this.selecetDate = selecetDate;

                        dateIndex = selecetDate.getDateIndex();
                        timeIndex = selecetDate.getTimeIndex();
                        // The result's slot list is adopted so that the next dialog opens with it.
                        times = selecetDate.getTimes();

                        // If loadCount is still 0, this also requests slots for the new date. That
                        // reply would then overwrite the chosen slot with its first entry.
                        setSelectDate(ConfirmingBasketActivity.this.selecetDate);
                        setSelectTime(ConfirmingBasketActivity.this.selecetDate);
                        basket_time_action.setBackgroundResource(R.drawable.action_down);
                    }
                });
        basket_time_action.setBackgroundResource(R.drawable.action_up);
    }

    /**
     * 选择地址
     *
     * @param view
     */
    @OnClick(R.id.confirming_select_address)
    private void selectAddress(View view) {

        Map<String, Object> map = new HashMap<String, Object>();
        // These extras are handed to MyAddressActivity through IntentUtil, and that activity
        // decides how to use them.
        map.put("select_add", "by_order");
        map.put("order_type", "2");
        IntentUtil.start_activity(this, MyAddressActivity.class, map);
    }

    /**
     * 添加地址
     *
     * @param view
     */
    @OnClick(R.id.confirming_add_address)
    private void addAddress(View view) {

        IntentUtil.start_activity(this, AddAddressActivity.class);
    }

    /**
     * 领取收纳篮
     *
     * @param view
     */
    @OnClick(R.id.confirming_get)
    private void getBasket(View view) {

        sumbitGetbasket();
    }

    /**
     * 提交结果
     *
     * @param result
     */
    private void sumbitBasketResult(String result) {

        pdDismiss();
        try {
            JSONObject jsonObject = new JSONObject(result);
            // IsSuccess is compared as text. org.json's getString converts a boolean true to
            // "true", so a boolean also passes.
            if ("true".equals(jsonObject.getString("IsSuccess"))) {

                // Both buttons finish this screen; only the right one first opens
                // ConfirmingOrderctivity for the same order.
                showMyDialog("提示", "您的收纳篮配送申请已提交", "知道了", "立即召唤", true,
                        new MyDialogOnClickLister() {

                            @Override
                            public void rightOnclick() {

                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("m_order_id", mOrderId);
                                IntentUtil.start_activity(ConfirmingBasketActivity.this, ConfirmingOrderctivity.class, map);
                                myDialog.dismiss();
                                finish();
                            }

                            @Override
                            public void leftOnclick() {
                                myDialog.dismiss();
                                finish();
                            }
                        });
            } else {
                // The server's ReturnString is shown on failure. A missing key throws
                // JSONException, which is only printed.
                MyToast.showToast(ConfirmingBasketActivity.this, jsonObject.getString("ReturnString"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交领取申请
     *
     */
    private void sumbitGetbasket() {

        String url = UserData.getIp(this) + HttpUrlUnit.getInstance(this).get_BASKET;
        // A request is sent only when the shared address map is non-empty; otherwise the user just
        // gets a toast.
        if (SumbitPieceOrderActivity.addressInfo != null && SumbitPieceOrderActivity.addressInfo.size() > 0) {
            pdShowing();
            try {
                // The body is built before the post starts. Any exception from building,
                // encrypting or starting the post reaches the catch, which hides progress and
                // shows the load error.
                HttpUtils.doPostByThread(url, SUMBIT_SUC, SUMBIT_ERR,
                        handler, getJsonFromMOnthOrderInfo());
            } catch (Exception e) {
                e.printStackTrace();
                pdDismiss();
                MyToast.showToast(ConfirmingBasketActivity.this, R.string.load_err);
            }
        } else {
            showToast("您还没有没有地址信息哦");
        }
    }

    /**
     * The result has the shape
     * {"m_SubmitBasket":{"MOrderID":…,"UserCode":…,"AddressId":…,"DeliDate":…,"DeliTimeGroupID":…,"DeliTimeGroup":…}},
     * with each value AES-encrypted separately. DeliDate is read from the displayed date text,
     * while the slot comes from selecetDate.
     */
    private JSONObject getJsonFromMOnthOrderInfo() throws JSONException {

        JSONObject jsonObject = new JSONObject();
        JSONObject jb = new JSONObject();
        jb.put("MOrderID", AES.Encrypt(mOrderId));
        jb.put("UserCode", AES.Encrypt(userCode));
        // Because of the "" concatenation, a missing AddressId is sent as the encrypted text
        // "null".
        jb.put("AddressId", AES.Encrypt(SumbitPieceOrderActivity.addressInfo.get("AddressId") + ""));
        jb.put("DeliDate",
                AES.Encrypt(basket_select_date.getText().toString()));
        jb.put("DeliTimeGroupID", AES.Encrypt(selecetDate.getTimeId()));
        jb.put("DeliTimeGroup", AES.Encrypt(selecetDate.getTime()));
        jsonObject.put("m_SubmitBasket", jb);
        return jsonObject;
    }

    /**
     * 加载时间段信息
     *
     */
    private void loadTimeData(String date) {
        pdShowing();
        // The URL is ip + time_SPAN + "/" + date + "/" + city code. The date is inserted exactly
        // as it arrived in CollDate.
        String url = UserData.getIp(this)
                + HttpUrlUnit.getInstance(this).time_SPAN + "/" + date + "/"
                + UserData.getCityCode(this);
        AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, TIME_SUC,
                DATE_ERR, loadTimeLister);
    }

    /**
     * 加载日期信息
     *
     */
    private void loadDateData() {
        pdShowing();
        // The date list URL ends with the fixed segment "/1/" followed by the city code.
        String url = UserData.getIp(this)
                + HttpUrlUnit.getInstance(this).pick_DATA + "/1/" + UserData.getCityCode(this);
        AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, DATE_SUC,
                DATE_ERR, loadDateLister);
    }

    /**
     * 加载地址信息
     *
     */
    private void loadAddressData() {
        pdShowing();
        // my_ADDR is followed directly by the user code, with no separator, and then "DEFAULT/"
        // and the city code.
        String url = UserData.getIp(this)
                + HttpUrlUnit.getInstance(this).my_ADDR + userCode + "/"
                + "DEFAULT/" + UserData.getCityCode(this);
        AsyncTaskUnit.getJsonDataPaseToArray(this, handler, url, ADD_SUC,
                DATE_ERR, addressLister);
    }

    private void setSelectDate(SelecetDate selecetDate) {
        basket_select_date.setText(selecetDate.getDate());

        // Once a non-empty slot list has arrived, changing the date no longer requests slots here.
        if (loadCount < 1) {
            loadTimeData(selecetDate.getDate());
        }
        // The day name is read from the dates row at the selection's date index, so dates must be
        // loaded and that index must be in range.
        select_date_day.setText(dates.get(selecetDate.getDateIndex()).get("DayName") + "");
    }

    private void setSelectTime(SelecetDate selecetDate) {
        // Only the slot name is displayed; its ID stays in selecetDate until submission.
        basket_select_time.setText(selecetDate.getTime());

    }

    /**
     * 设置地址信息
     *
     * @param addressInformation
     */
    private void setAddressInformation(
            Map<String, Object> addressInformation) {
        try {
            // Since the handler ignores ADD_SUC, this is the only dismiss tied to the address
            // load, and it is skipped when the address is empty.
            if (addressInformation != null && addressInformation.size() > 0) {
                pdDismiss();
                select_address.setVisibility(View.VISIBLE);
                add_address.setVisibility(View.GONE);
                name.setText(AES.Decrypt(addressInformation.get("ReceiveName").toString()));
                moible.setText(AES.Decrypt(addressInformation.get("Mobile").toString()));
                // The displayed address is the decrypted PCAAddress followed directly by the
                // decrypted Address, with no separator.
                String fullAddress = AES.Decrypt(addressInformation.get("PCAAddress").toString());
                fullAddress += AES.Decrypt(addressInformation.get("Address").toString());
                address_tv.setText(fullAddress);
            } else {
                select_address.setVisibility(View.GONE);
                add_address.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
