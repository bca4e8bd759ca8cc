/*
 * Shows one column of storage periods, where row i stands for i+1 months with its total fee, and
 * reports the last finished row through getSelectMonth. getDate builds the rows from the MonthNums
 * count and the StorageFee rate in the given map, and it must run before any other use.
 */
package com.zenromex.view.pickerView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.zenromex.activity.R;

import java.util.ArrayList;
import java.util.Map;

public class SelectMonthPicker extends LinearLayout {
    private ScrollerNumberPicker monthPicker;
    private OnSelectingListener onSelectingListener;
    private static final int REFRESH_VIEW = 0x001;
    /**
     * Row of the last finished scroll, starting at 0; row r means r+1 months.
     */
    private int pos;

    private Context context;

    public SelectMonthPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SelectMonthPicker(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A negative index falls back to row 0; any other index is passed to setDefault unchanged.
     */
    public void getDate(Map<String, Object> datas, int index) {
        LayoutInflater.from(getContext()).inflate(R.layout.select_save_month_item, this);
        monthPicker = (ScrollerNumberPicker) findViewById(R.id.province);
        monthPicker.setData(changeDataToString(datas));
        monthPicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {

            @Override
            public void selecting(int id, String text) {

            }

            @Override
            public void endSelect(int id, String text) {
                pos = id;
            }
        });
        if (index < 0)
            monthPicker.setDefault(0);
        else
            monthPicker.setDefault(index);
    }


    /**
     * Both values are read through their text, so a missing key gives "null" and a parse
     * exception. Example: MonthNums 3 with StorageFee 12.5 gives fees 12.50, 25.00 and 37.50 for
     * 1, 2 and 3 months. A count of 0 or less gives no rows. String.format uses the default
     * locale's decimal mark.
     */
    private ArrayList<String> changeDataToString(Map<String, Object> datas) {
        int size = Integer.parseInt(datas.get("MonthNums") + "");
        double money = Double.parseDouble(datas.get("StorageFee") + "");
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            String fee = String.format("%.2f", (i + 1) * money);
            list.add((i + 1) + "个月 " + "(" + "￥" + fee + ")");
        }
        return list;
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    public void setOnSelectingListener(OnSelectingListener onSelectingListener) {
        this.onSelectingListener = onSelectingListener;
    }

    public interface OnSelectingListener {

        public void selected(boolean selected);
    }

    /**
     * Only REFRESH_VIEW is handled, passing true to the listener when one is set.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REFRESH_VIEW:
                    if (onSelectingListener != null) {
                        onSelectingListener.selected(true);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    public int getSelectMonth() {
        return pos;
    }


}
