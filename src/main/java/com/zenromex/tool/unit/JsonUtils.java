package com.zenromex.tool.unit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class JsonUtils {
    public static List<Object> jsonToArray(JSONArray arr) throws Exception {
        List<Object> ret = new ArrayList<Object>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            Object elem = arr.get(i);
            if(elem instanceof JSONObject){
                ret.add(jsonToMap((JSONObject) elem));
            }else if(elem instanceof JSONArray){
                ret.add(jsonToArray((JSONArray) elem));
            }else if(elem instanceof String){
                ret.add(elem);
            }else if(elem instanceof Number){
                ret.add(elem);
            }

        }
        return ret;
    }

    /**
     * Deserialize a map of elements from a given JSONObject. For each a key/value pair is found in the object, the key is
     * taken as a local name and the value as its value. Returns a map representing them.
     *
     * @param json The JSONObject to extract all attributes from
     * @return  A map containing the extracted data
     * @see org.json.JSONObject#keys()
     */
    public static Map<String, Object> jsonToMap(JSONObject json)
            throws Exception {
        Map<String, Object> ret = new HashMap<String, Object>();
        for (Iterator<?> keys = json.keys(); keys.hasNext(); ) {
            String key = (String) keys.next();
            Object value = json.get(key);
            ret.put(key, value);
        }
        return ret;

    }

    /**
     * 把成功json轉換成List<Map>
     * @param str
     * @return
     * @throws Exception
     */
    public static List<Map<String, Object>> jsonToListMap(String str) throws Exception {
        Map<String, String> envelope = JsonUtils.parseJson(str);
        if ("true".equals(envelope.get("IsSuccess"))){
            return jsonArrayToList(envelope.get("ReturnObject"));
        }else {
            return null;
        }

    }

    /**
     * 把成功json轉換成MAP
     * @param str
     * @return
     * @throws Exception
     */
    public static Map<String, Object> jsonToNextMap(String str) throws Exception {
        Map<String, String> envelope = JsonUtils.parseJson(str);
        if ("true".equals(envelope.get("IsSuccess"))){
            return getDataMap(envelope.get("ReturnObject"));
        }else {
            return null;
        }

    }

    /**
     * json為json的數組
     * @param josnArray
     * @return
     * @throws Exception
     */
    public static List<Map<String, Object>> jsonArrayToList(String josnArray) throws Exception {
        JSONArray ja = new JSONArray(josnArray);
        List<Map<String, Object>> datas = new ArrayList<Map<String,Object>>();
        for (int i = 0; i < ja.length(); i++) {
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject jb = (JSONObject) ja.get(i);
            map = jsonToMap(jb);
            datas.add(map);
        }
        return datas;
    }

    /**
     * Json串轉換成MAP
     * @param data
     * @return
     */
    public static Map<String,Object> getDataMap(String data){
        if(data != null){
            try {
                JSONObject json = new JSONObject(data);
                Map<String,Object> map=JsonUtils. jsonToMap(json);
                if(map!=null){
                    return map;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 解析成功json串
     * @param json
     * @return
     * @throws JSONException
     */
    public static Map<String, String> parseJson(String json) throws JSONException{
        Map<String, String> map=new HashMap<String, String>();
        JSONObject jb=new JSONObject(json);
        map.put("IsSuccess", jb.getString("IsSuccess"));
        map.put("ReturnObject", jb.getString("ReturnObject"));
        map.put("ReturnString", jb.getString("ReturnString"));
        return map;
    }

    /**
     * json封装
     * @param key
     * @param value
     * @throws JSONException
     */
    public static String jsonTools(String key,Object value) throws JSONException{
        JSONObject jb=new JSONObject();
        jb.put(key, value.toString());
        return jb.toString();
    }


}
