/*
 * Wraps one preload record from the server: the constructor keeps the raw JSONObject and
 * immediately parses each known field into typed members, which the getters then return. Parsing
 * goes field by field, so a missing or malformed field is logged and left at its default (null, 0
 * or false) without stopping the rest. toString gives back the raw JSON rather than the parsed
 * values.
 */
package com.easy.occlient;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *  从服务器获取的 preload 对象
 */
public class OCPreload {
    /**
     * Kept unchanged alongside the parsed fields so that toString and getJsonObject return the
     * server's exact data.
     */
    private JSONObject jsonObject = null;
    private static final String TAG = "OCPreload";

    /**
     * @return json 对象
     */
    public JSONObject getJsonObject() {
        return jsonObject;
    }

    private OCPreload(JSONObject jso) {
        jsonObject = jso;
        parseJSONObject(jso);
    }

    /**
     * @return 开启的 schema ID
     */
    public String getStartSchemaId() {
        return startSchemaId;
    }

    /**
     * @return 名字
     */
    public String getName() {
        return name;
    }

    /**
     * @return 创建时间
     */
    public String getCreated() {
        // created is a long, so string concatenation turns it into digits; if the field was
        // missing or could not be parsed, it stays 0 and this returns "0".
        return "" + created;
    }

    /**
     * @return 修改时间
     */
    public String getModified() {
        // Converted the same way as getCreated; an unread modified field gives "0".
        return "" + modified;
    }

    /**
     * @return 是否活跃
     */
    public boolean isActive() {
        return active;
    }

    /**
     * @return 是否加载 targets
     */
    public String isLoadTargets() {
        // Returns the field's raw text, not a parsed boolean; it is null if the key was absent.
        return loadTargets;
    }

    /**
     * @return 是否加载 arbindings
     */
    public String isLoadARBindings() {
        return loadARBindings;
    }

    /**
     * @return 需要加载 CRS 的 key 数组
     */
    public ArrayList<String> getCrsKeyToStart() {
        // Returns the internal list itself, filled from the crsIdToStart key; it is null if that
        // key was absent or failed to parse.
        return crsIdToStart;
    }

    /**
     * @return 需要加载的 arbinding 数组
     */
    public ArrayList<String> getArbindingArray() {
        return arbindingArray;
    }

    /**
     * Null when targets was missing or any element failed, because the whole list is built inside
     * one try.
     */
    public ArrayList<OCARTarget> getTargets() {
        return targets;
    }

    private String startSchemaId;
    private String name;
    private long created;
    private long modified;
    private boolean active;
    private String loadTargets;
    private String loadARBindings;

    private ArrayList<String> crsIdToStart;
    private ArrayList<OCARTarget> targets;
    private ArrayList<String> arbindingArray;

    /**
     * 返回 json 格式的 string
     * @return json
     */
    public String toString() {
        return jsonObject.toString();
    }

    /**
     * 解析 json，返回 ocpreload 对象
     */
    public static OCPreload fromJSONObject(JSONObject jso) {
        return new OCPreload(jso);
    }

    /**
     * The field is read as text and re-parsed here, so the value may be a string holding array
     * JSON: ["a","b"] yields [a, b]. Text that is not array JSON throws JSONException, which the
     * caller catches.
     */
    private ArrayList<String> parseStringOfArrayListFromJSONArrayString(String jsonArrayStr) throws JSONException {
        JSONArray jso = new JSONArray(jsonArrayStr);
        ArrayList<String> theArrayList = new ArrayList<String>();
        for (int i = 0; i < jso.length(); i++) {
            theArrayList.add(jso.getString(i));
        }

        return theArrayList;
    }

    /**
     * Every element must be an object; one bad element throws and discards the whole list. The
     * true passed in from parseJSONObject is forwarded to each OCARTarget.fromJSONObject.
     */
    private ArrayList<OCARTarget> parseOCARTargetOfArrayListFromJSONArray(JSONArray jso, boolean isImageURL) throws JSONException {
        ArrayList<OCARTarget> theArrayList = new ArrayList<OCARTarget>();
        for (int i = 0; i < jso.length(); i++) {
            theArrayList.add(OCARTarget.fromJSONObject(jso.getJSONObject(i), isImageURL));
        }

        return theArrayList;
    }
    /**
     * 解析 json
     */
    private void parseJSONObject (JSONObject jso) {
        // These asserts run only when Java assertions are enabled; otherwise a missing key just
        // reaches its Log.d branch below, and the field keeps its default.
        assert jso.has("startSchemaId");
        assert jso.has("name");
        assert jso.has("created");
        assert jso.has("loadTargets");
        assert jso.has("crsIdToStart");
        assert jso.has("targets");
        assert jso.has("modified");
        assert jso.has("active");
        assert jso.has("loadARBindings");
        assert jso.has("arbindingArray");

        // Each key has its own try, so a bad value leaves only that field unset; the catch logs
        // the whole JSON for diagnosis.
        if (jso.has("startSchemaId")) {
            try{
                startSchemaId = jso.getString("startSchemaId");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "startSchemaId 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 startSchemaId 字段");
        }

        if (jso.has("name")) {
            try{
                name = jso.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "name 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 name 字段");
        }

        if (jso.has("created")) {
            try{
                created = jso.getLong("created");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "created 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 created 字段");
        }

        if (jso.has("modified")) {
            try{
                modified = jso.getLong("modified");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "modified 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 modified 字段");
        }

        if (jso.has("active")) {
            try{
                // Read with getString rather than getBoolean and handed to OCUtil, so the rule for
                // converting the text lives there.
                active = OCUtil.getInstent().convertToBooleanFromString(jso.getString("active"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "active 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 active 字段");
        }

        if (jso.has("loadTargets")) {
            try{
                loadTargets = jso.getString("loadTargets");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "loadTargets 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 loadTargets 字段");
        }

        if (jso.has("loadARBindings")) {
            try{
                loadARBindings = jso.getString("loadARBindings");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "loadARBindings 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 loadARBindings 字段");
        }

        if (jso.has("crsIdToStart")) {
            try{
                // crsIdToStart and arbindingArray go through the text-reparse helper, while
                // targets below is read directly as a JSONArray.
                crsIdToStart = parseStringOfArrayListFromJSONArrayString(jso.getString("crsIdToStart"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "crsIdToStart 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 crsIdToStart 字段");
        }

        if (jso.has("arbindingArray")) {
            try{
                arbindingArray = parseStringOfArrayListFromJSONArrayString(jso.getString("arbindingArray"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "arbindingArray 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 arbindingArray 字段");
        }

        if (jso.has("targets")) {
            try{
                targets = parseOCARTargetOfArrayListFromJSONArray(jso.getJSONArray("targets"), true);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCPreload:", "targets 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCPreload","json没有 targets 字段");
        }
    }
}
