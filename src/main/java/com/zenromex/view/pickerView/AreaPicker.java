/*
 * Shows a city column and an area column and keeps the current choice in a SelectArea that callers
 * read through getSelectedArea. getDate must run first, because it inflates the layout, fills both
 * columns and attaches the scroll listeners. Picking a city whose parent code differs from the
 * first area's parent code posts SHOW_PD. The handler then shows the progress dialog and requests
 * that city's areas. The reply comes back to the same handler as AREA_SUC or ERR, where it is
 * parsed and the area column refilled.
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
import com.zenromex.dialog.PdDialog;
import com.zenromex.http.AsyncTaskUnit;
import com.zenromex.http.HttpUrlUnit;
import com.zenromex.tool.encryption.AES;
import com.zenromex.tool.unit.MyToast;
import com.zenromex.unit.Area;
import com.zenromex.unit.SelectArea;
import com.zenromex.unit.UserData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AreaPicker extends LinearLayout {
    private ScrollerNumberPicker cityPicker, areaPicker;
    /**
     * Message codes for the handler below; AREA_SUC and ERR are also given to the request as its
     * reply codes, so all four must stay distinct.
     */
    private final int AREA_SUC = 3, SHOW_PD = 5, ERR = 99;
    private static final int REFRESH_VIEW = 0x001;
    private OnSelectingListener onSelectingListener;
    /**
     * Supplied by getDate; the handler shows it on SHOW_PD and dismisses it on AREA_SUC or ERR.
     */
    private PdDialog pd;

    private SelectArea selectArea;
    private List<Area> areas = new ArrayList<Area>();
    private Context context;

    public AreaPicker(Context context) {
        super(context);
        this.context = context;
    }

    public AreaPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Must be called once before any other method, since the pickers are found here. cityIndex and
     * areaIndex must be valid rows of their lists. The city listener keeps reading the cities and
     * areas passed here for its reload check.
     */
    public void getDate(final List<Area> cities,
                        final List<Area> areas, final int cityIndex, final int areaIndex,
                        PdDialog pd) {
        this.pd = pd;
        selectArea = new SelectArea();
        // The layout must be attached to this view before findViewById can find the pickers.
        LayoutInflater.from(getContext()).inflate(R.layout.area_picker_dialog, this);

        cityPicker = (ScrollerNumberPicker) findViewById(R.id.city);
        areaPicker = (ScrollerNumberPicker) findViewById(R.id.area);


        // Each call shows the names and selects row 0, and the defaults below then move to the
        // requested rows. A null or empty list leaves the column's rows as they were, toasts and
        // sets selectArea to null.
        checkListAreaData(cities, cityPicker);
        checkListAreaData(areas, areaPicker);

        if (cities != null && cities.size() > 0) {
            cityPicker.setDefault(cityIndex);

            selectArea.setCityIndex(cityIndex);
            selectArea.setCity(cities.get(cityIndex).getAreaName());
            selectArea.setPrviceCode(cities.get(cityIndex).getParentCode());
            selectArea.setCityCode(cities.get(cityIndex).getAreaId());

            cityPicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {

                public void endSelect(int id, String text) {
                    // a reload that failed left no selection; the new city starts one
                    if (selectArea == null)
                        selectArea = new SelectArea();
                    selectArea.setCityIndex(id);
                    selectArea.setCity(cities.get(id).getAreaName());
                    selectArea.setPrviceCode(cities.get(id).getParentCode());
                    selectArea.setCityCode(cities.get(id).getAreaId());

                    // reload the areas when the chosen city differs from the areas' parent
                    if (checkAreaData(areas, cities.get(id).getParentCode()))
                        handler.obtainMessage(SHOW_PD).sendToTarget();

                }

                public void selecting(int id, String text) {


                }
            });

        }

        //显示地区
        if (areas != null && areas.size() > 0) {
            // the area column's list, which a reload replaces; a copy, so a reload leaves the caller's
            this.areas = new ArrayList<Area>(areas);
            areaPicker.setDefault(areaIndex);

            selectArea.setArea(areas.get(areaIndex).getAreaName());
            selectArea.setAreaIndex(areaIndex);
            selectArea.setAreaCode(areas.get(areaIndex).getAreaId());

            areaPicker.setOnSelectListener(new ScrollerNumberPicker.OnSelectListener() {
                public void selecting(int id, String text) {
                }

                @Override
                public void endSelect(int id, String text) {
                    // rows of a reload that failed or is still running have no area behind them
                    if (AreaPicker.this.areas == null || id >= AreaPicker.this.areas.size())
                        return;
                    selectArea.setArea(text);
                    selectArea.setAreaIndex(id);
                    selectArea.setAreaCode(AreaPicker.this.areas.get(id).getAreaId());
                }
            });
        }
    }

    public void setCityDefaultValue(int cityIndex) {
        cityPicker.setDefault(cityIndex);
    }

    public void setAreaDefaultValue(int areaIndex) {
        areaPicker.setDefault(areaIndex);
    }

    /**
     * Returns true when a reload is needed. Example: if areas.get(0).getParentCode() is "110100",
     * an id of "110100" gives false and any other id gives true. areas must be non-empty.
     */
    private boolean checkAreaData(List<Area> areas, String id) {
        if (id.equals(areas.get(0).getParentCode()))
            return false;
        return true;
    }

    private void checkListAreaData(List<Area> lists, ScrollerNumberPicker picker) {
        if (lists != null && lists.size() > 0) {
            picker.setData(changeAreaToString(lists));
            picker.setDefault(0);
        } else {
            selectArea = null;
            MyToast.showToast(context, "获取地区数据失败");
        }
    }

    /**
     * Keeps list order, so row i of a column is element i of the list it came from, which the
     * listeners rely on when they index by id.
     */
    private ArrayList<String> changeAreaToString(List<Area> areaList) {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < areaList.size(); i++) {
            list.add(areaList.get(i).getAreaName());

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
     * The no-argument constructor binds it to the looper of the thread that builds the view, so
     * every case runs there and may touch the dialog and the pickers.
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
                case AREA_SUC:
                    pd.dismiss();
                    // A null reply becomes the text "null", which is not a JSON object, so the
                    // parse gives null and checkListAreaData toasts and clears selectArea.
                    areas = jsonParseProvince(msg.obj + "");
                    checkListAreaData(areas, areaPicker);
                    break;
                case ERR:
                    pd.dismiss();
                    MyToast.showToast(context, R.string.load_err);
                    break;
                case SHOW_PD:
                    pd.show();
                    // The city listener wrote the new city code before posting SHOW_PD, so this
                    // request is for the city just picked; with code C1 the path ends in "/3/C1".
                    loadAreaData("/" + selectArea.getCityCode(), "/3", AREA_SUC, ERR, handler);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The current list is cleared first, so while the request runs the area listener ignores the
     * rows still shown. The URL is the server address, then address_PCA, then type, then ID. The
     * reply is posted to handler under suc or err.
     */
    private void loadAreaData(String ID, String type, int suc, int err, Handler handler) {
        if (areas != null)
            areas.clear();
        String url = UserData.getIp(context)
                + HttpUrlUnit.getInstance(context).address_PCA + type + ID;
        AsyncTaskUnit.getStringFormService(handler, url, suc, err);
    }

    /**
     * Unwraps the reply, then builds one Area per array entry from its Code, ParentCode and Name,
     * each passed through AES.Decrypt. A failed reply gives an empty list. Any exception, such as
     * malformed JSON, a missing key or a decryption error, gives null.
     */
    private List<Area> jsonParseProvince(String jsonSt) {
        List<Area> list = null;
        try {
            String json = jsonObjectParse(jsonSt);

            list = new ArrayList<Area>();
            if (json != null && json.length() > 0) {
                JSONArray ja = new JSONArray(json);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jb = (JSONObject) ja.get(i);
                    Area area = new Area();
                    area.setAreaId(AES.Decrypt(jb.getString("Code")));
                    area.setParentCode(AES.Decrypt(jb.getString("ParentCode")));
                    area.setAreaName(AES.Decrypt(jb.getString("Name")));
                    list.add(area);
                }
            }

        } catch (Exception e) {
            list = null;
        }

        return list;
    }

    /**
     * Returns ReturnObject only when IsSuccess reads "true"; otherwise it toasts ReturnString and
     * returns null. A missing key throws to the caller.
     */
    private String jsonObjectParse(String result)
            throws JSONException {
        String returnObject = null;
        JSONObject jb = new JSONObject(result);
        String isSuccse = jb.getString("IsSuccess");

        if ("true".equals(isSuccse)) {
            returnObject = jb.getString("ReturnObject");
        } else {
            MyToast.showToast(context, jb
                    .getString("ReturnString"));
        }
        return returnObject;
    }

    /**
     * Null after either list came in null or empty, until another city is picked.
     */
    public SelectArea getSelectedArea() {
        return selectArea;
    }
}
