/*
 * Shows a date column beside either a time-slot column or, in month mode, an end-date column one
 * month after each start date. getDate builds the view and attaches the listeners, and the getters
 * report the current choice. With slot loading on, finishing a date scroll posts SHOW_PD, which
 * shows the dialog and requests that date's slots. loadTimeLister stores the parsed slots and
 * refills the slot column, and TIME_SUC or DATE_ERR closes the dialog. selectDate, selectTime and
 * selectTimeId start from row 0 or from placeholder values.
 */
package com.zenromex.view.pickerView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.zenromex.activity.R;
import com.zenromex.dialog.PdDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.listener.AsyncTaskListener;
import com.zenromex.tool.unit.DateUnit;
import com.zenromex.unit.UserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatePicker extends LinearLayout {
    private ScrollerNumberPicker datePicker, timePicker;
    private OnSelectingListener onSelectingListener;
    private static final int REFRESH_VIEW = 0x001;
    /**
     * Handler message codes; TIME_SUC and DATE_ERR are given to the slot request as its reply
     * codes, so these and REFRESH_VIEW must stay distinct.
     */
    private final int TIME_SUC = 2, DATE_ERR = 99, SHOW_PD = 3;
    private String selectTime, selectDate, selectTimeId;
    private Context context;
    private PdDialog pd;
    /**
     * Slots behind the second column, row for row, keyed by TimeGroupName and TimeGroupID. getDate
     * stores the caller's list itself, so the clear in loadTimeData empties that list too.
     */
    private List<Map<String, Object>> timeLists = new ArrayList<Map<String, Object>>();
    /**
     * Raw rows last finished in each column; a placeholder row counts as row 0.
     */
    private int dateIndex = 0;
    private int timeIndex = 0;

    /**
     * Bound to the looper of the thread that builds the view, so the dialog and pickers are
     * touched only there.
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
                case TIME_SUC:
                    pd.dismiss();
                    break;
                case DATE_ERR:
                    pd.dismiss();
                    // the slots were cleared for the reload, so the column shows none either
                    checkListTimeData(timeLists, timePicker);

                    break;
                case SHOW_PD:
                    pd.show();
                    loadTimeData(selectDate);
                    break;
                default:
                    break;
            }
        }
    };

    public DatePicker(Context context) {
        super(context);
        this.context = context;
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * isMonth puts end dates in the second column instead of the slot list, and isloadTime makes
     * each date pick fetch new slots. Both columns are filled before the listeners are attached.
     * timeList may be null.
     */
    public void getDate(final List<Map<String, Object>> dateList, final List<Map<String, Object>> timeList, final boolean isMonth, final boolean isloadTime, PdDialog pd) {
        this.timeLists = timeList;
        this.pd = pd;
        LayoutInflater.from(getContext()).inflate(R.layout.date_picker_dialog, this);
        datePicker = (ScrollerNumberPicker) findViewById(R.id.province);
        timePicker = (ScrollerNumberPicker) findViewById(R.id.city);
        checkListDateData(dateList, datePicker);
        if (isMonth)
            setEndDate(dateList, "CollDate", timePicker);
        else
            checkListTimeData(timeList, timePicker);

        datePicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {

            @Override
            public void selecting(int id, String text) {

            }

            @Override
            public void endSelect(int id, String text) {
                // With slot loading on, this text is the date sent in the request.
                dateIndex = id;
                selectDate = text;

                if (isloadTime)
                    handler.obtainMessage(SHOW_PD).sendToTarget();
                // in month mode the end-date column follows the start-date column
                if (!isloadTime && isMonth)
                    timePicker.setDefault(id);

            }
        });

        // The second column's listener is attached when slots load or timeList is non-empty. In month mode,
        // an empty timeList means moving the end column does not move the start column.
        if (isloadTime || timeLists != null && timeLists.size() > 0) {
            timePicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {

                // timeIndex follows every finished scroll. When isloadTime is false, selectTime
                // and selectTimeId keep the row-0 values that checkListTimeData set.
                public void endSelect(int id, String text) {
                    timeIndex = id;
                    // a placeholder row, or a column not yet reloaded, has no slot behind it
                    if (isloadTime && timeLists != null && id < timeLists.size()) {
                        selectTime = text;
                        selectTimeId = timeLists.get(id).get("TimeGroupID") + "";
                    }
                    if (!isloadTime && isMonth)
                        datePicker.setDefault(id);
                }

                public void selecting(int id, String text) {
                }
            });

        }
    }

    /**
     * Moves the columns only; the stored selection and indexes are not changed here. Without slot
     * loading the second column takes the date row too, which keeps a month-mode end date beside
     * its start date.
     */
    public void setDefaultValue(final int date, final int time, final boolean isloadTime) {
        datePicker.setDefault(date);
        if (isloadTime)
            timePicker.setDefault(time);
        else
            timePicker.setDefault(date);
    }

    /**
     * The size > 1 and size == 1 branches act the same. A null or empty list shows one placeholder
     * row and stores a placeholder date, so selectDate is set on every path.
     */
    private void checkListDateData(List<Map<String, Object>> lists,
                                   ScrollerNumberPicker picker) {
        if (lists != null && lists.size() > 1) {
            picker.setData(changeMapToList(lists, "CollDate"));
            picker.setDefault(0);
            selectDate = lists.get(0).get("CollDate") + "";
        } else if (lists != null && lists.size() == 1) {
            picker.setData(changeMapToList(lists, "CollDate"));
            picker.setDefault(0);
            selectDate = lists.get(0).get("CollDate") + "";
        } else {
            ArrayList<String> list = new ArrayList<String>();
            list.add("暂无");
            picker.setData(list);
            picker.setDefault(0);
            selectDate = "无效日期";
        }
    }

    /**
     * Makes the column visible, then fills it like checkListDateData. No slots gives one
     * placeholder row with slot id "0".
     */
    private void checkListTimeData(List<Map<String, Object>> lists,
                                   ScrollerNumberPicker picker) {
        picker.setVisibility(View.VISIBLE);
        if (lists != null && lists.size() > 1) {
            picker.setData(changeMapToList(lists, "TimeGroupName"));
            picker.setDefault(0);
            selectTime = lists.get(0).get("TimeGroupName") + "";
            selectTimeId = lists.get(0).get("TimeGroupID") + "";
        } else if (lists != null && lists.size() == 1) {
            picker.setData(changeMapToList(lists, "TimeGroupName"));
            picker.setDefault(0);
            selectTime = lists.get(0).get("TimeGroupName") + "";
            selectTimeId = lists.get(0).get("TimeGroupID") + "";
        } else {
            ArrayList<String> list = new ArrayList<String>();
            list.add("暂无");
            picker.setData(list);
            picker.setDefault(0);
            selectTime = "无效时间";
            selectTimeId = "0";
        }
    }

    /**
     * A missing value becomes the text "null" through string concatenation.
     */
    private ArrayList<String> changeMapToList(List<Map<String, Object>> dateList, String key) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < dateList.size(); i++) {
            list.add(dateList.get(i).get(key) + "");
        }
        return list;
    }

    /**
     * Each start date is moved one month ahead by DateUnit.addMonth in yyyy-MM-dd form. If any
     * conversion throws, the exception is printed and setData is skipped, so the column keeps its
     * earlier rows. A null or empty list also leaves the column unchanged.
     */
    private void setEndDate(List<Map<String, Object>> dateList, String key, ScrollerNumberPicker picker) {
        if (dateList != null && dateList.size() > 0) {
            ArrayList<String> endDays = new ArrayList<String>();
            try {
                for (int i = 0; i < dateList.size(); i++) {
                    endDays.add(DateUnit.addMonth(1, "yyyy-MM-dd", dateList.get(i).get(key) + ""));
                }
                picker.setData(endDays);
                picker.setDefault(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setOnSelectingListener(OnSelectingListener onSelectingListener) {
        this.onSelectingListener = onSelectingListener;
    }

    public interface OnSelectingListener {
        void selected(boolean selected);
    }

    public String getSelectDate() {
        return selectDate;
    }

    public String getSelectTime() {
        return selectTime;
    }

    public int getTimeIndex() {
        return timeIndex;
    }

    public int getDateIndex() {
        return dateIndex;
    }

    public String getSelectTimeId() {
        return selectTimeId;
    }

    /**
     * The old slots are cleared first, so slot rows finished during the request are ignored by the
     * time listener. The URL joins the server address, time_SPAN, the date, a slash and the user's
     * city code. loadTimeLister is passed as the callback for the parsed list, and TIME_SUC or
     * DATE_ERR is posted to handler.
     */
    private void loadTimeData(String date) {
        if (timeLists != null)
            timeLists.clear();
        String url = UserData.getIp(context) + HttpUrlUnit.getInstance(context).time_SPAN + date + "/" + UserData.getCityCode(context);
        AsyncTaskUnit.getJsonDataPaseToArray(context, handler, url, TIME_SUC, DATE_ERR, loadTimeLister);
    }

    public interface LoadDateDatalistener {
        void loadTime();
    }

    private AsyncTaskListener loadTimeLister = new AsyncTaskListener() {

        @Override
        public void disposeToString(String result) {

        }

        @Override
        public void disposeToAarray(List<Map<String, Object>> result) {
            setTimeLists(result);
            checkListTimeData(timeLists, timePicker);
        }
    };

    public List<Map<String, Object>> getTimeLists() {
        return timeLists;
    }

    public void setTimeLists(List<Map<String, Object>> timeLists) {
        this.timeLists = timeLists;
    }

}
