/*
 * Turns one schema JSON object into typed fields. fromJSONObject calls the private constructor,
 * which keeps the original object for toString and getJsonObject and then runs parseJSONObject
 * once. Each key is read in its own try block, so a missing or malformed key is logged and leaves
 * that field at its Java default while the other keys still parse. Two string lists are decoded
 * from string-valued JSON through the OCUtil singleton, the binding list goes through
 * OCARBinding.fromJSONObject, and the boolean uses OCUtil's "1"/"0" conversion. The getters only
 * return what was stored.
 */
package com.easy.occlient;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * -----------------------------------------------------------------------------------------------
 * @name Schema 数据解析类
 * -----------------------------------------------------------------------------------------------
 */
public class OCSchema {

    private static final String TAG = "OCSchema";

    private String startSchemaId;
    private String name;
    private long created;
    private ArrayList<String> crsIdToStart;
    private long modified;
    private boolean active;
    private String loadTargets;
    private String loadARBindings;
    private ArrayList<OCARBinding> arBindings;
    private ArrayList<String> arbindingArray;
    /**
     * Holds the same reference the caller passed in. Later edits to that object show through
     * toString and getJsonObject but never update the parsed fields.
     */
    private JSONObject jsonObject = null;

    private OCSchema(JSONObject jso) {
        jsonObject = jso;
        parseJSONObject(jso);
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getStartSchemaId() {
        return startSchemaId;
    }

    public String getName() {
        return name;
    }

    /**
     * Converts the long to decimal text, so a missing or unparsable created key gives "0".
     */
    public String getCreated() {
        return "" + created;
    }

    /**
     * Returns the live list, not a copy. It is empty when the key was absent and null when reading
     * or parsing it threw.
     */
    public ArrayList<String> getCrsKeyToStart() {
        return crsIdToStart;
    }

    public String getModified() {
        return "" + modified;
    }

    public boolean isActive() {
        return active;
    }

    public String getLoadTargets() {
        return loadTargets;
    }

    public String getLoadARBindings() {
        return loadARBindings;
    }

    public ArrayList<OCARBinding> getArBindings() {
        return arBindings;
    }

    public ArrayList<String> getArbindingArray() {
        return arbindingArray;
    }


    /**
     * This is the only way instances are made, because the constructor is private.
     */
    public static OCSchema fromJSONObject(JSONObject jso) {
        return new OCSchema(jso);
    }

    //检查解析
    private void parseJSONObject(JSONObject jso) {
        // These checks run only when assertions are enabled. Otherwise the has tests below handle
        // a missing key by logging at debug level and moving on. A null argument fails with
        // NullPointerException at the first has call that runs.
        assert jso.has("startSchemaId");
        assert jso.has("name");
        assert jso.has("crsIdToStart");
        assert jso.has("created");
        assert jso.has("modified");
        assert jso.has("active");
        assert jso.has("loadTargets");
        assert jso.has("loadARBindings");
        assert jso.has("arBindings");
        assert jso.has("arbindingArray");

        if (jso.has("startSchemaId")) {
            try {
                startSchemaId = jso.getString("startSchemaId");
            }
            catch(Exception e) {
                e.printStackTrace(); Log.e(TAG, "startSchemaId 字段解析出错" + jso.toString());
            }
        }
        else{
            Log.d(TAG, "json startSchemaId 字段没有");
        }

        if (jso.has("name")) {
            try {
                name = jso.getString("name");
            }
            catch(Exception e) {
                e.printStackTrace(); Log.e(TAG, "name 字段解析出错" + jso.toString());
            }
        }
        else{
            Log.d(TAG, "json name 字段没有");
        }

        // The value is read with getString and parsed again as a JSON array, so the string
        // ["a","b"] yields a list of a and b. The list is assigned only after the loop finishes,
        // so any exception leaves crsIdToStart null, while an absent key yields an empty list.
        try {
            ArrayList<String> array = new ArrayList<String>();
            if (jso.has("crsIdToStart")) {
                JSONArray jsa = OCUtil.getInstent().jsonArrayOfStringFromString(jso.getString("crsIdToStart"));
                if (jsa != null) {
                    for (int i=0;i<jsa.length();++i) {
                        array.add(jsa.getString(i));
                    }
                }

            }
            else{
                Log.d(TAG, "json crsKeyToStart 字段没有");
            }
            crsIdToStart = array;
        }
        catch(Exception e) {
            e.printStackTrace(); Log.e(TAG, "crsKeyToStart 字段解析出错" + jso.toString());
        }

        // The field stays 0 when getLong cannot turn the value into a number.
        if (jso.has("created")) {
            try {
                created = jso.getLong("created");
            }
            catch(Exception e) {
                e.printStackTrace(); Log.e(TAG, "created 字段解析出错" + jso.toString());

            }
        }
        else{
            Log.d(TAG, "json created 字段没有");
        }

        if (jso.has("modified")) {
            try {
                modified = jso.getLong("modified");
            }
            catch(Exception e) {
                e.printStackTrace(); Log.e(TAG, "modified 字段解析出错" + jso.toString());

            }
        }
        else{
            Log.d(TAG, "json modified 字段没有");
        }

        // Only the text "1" sets true. "0" and any other value leave it false; other values also
        // trip an assertion inside OCUtil when assertions are enabled.
        if (jso.has("active")) {
            try {
                active = OCUtil.getInstent().convertToBooleanFromString(jso.getString("active"));
            }
            catch(Exception e) {
                e.printStackTrace(); Log.e(TAG, "active 字段解析出错" + jso.toString());

            }
        }
        else{
            Log.d(TAG, "json active 字段没有");
        }

        if (jso.has("loadTargets")) {
            try {
                loadTargets = jso.getString("loadTargets");
            }
            catch(Exception e) {
                e.printStackTrace(); Log.e(TAG, "loadTargets 字段解析出错" + jso.toString());

            }
        }
        else{
            Log.d(TAG, "json loadTargets 字段没有");
        }

        if (jso.has("loadARBindings")) {
            try {
                loadARBindings = jso.getString("loadARBindings");
            }
            catch(Exception e) {
                e.printStackTrace(); Log.e(TAG, "loadARBindings 字段解析出错" + jso.toString());

            }
        }
        else{
            Log.d(TAG, "json loadARBindings 字段没有");
        }

        // Unlike the two string lists, this key must hold a real JSON array of objects, and each
        // element is passed to OCARBinding.fromJSONObject in order. A non-array value or a
        // non-object element aborts the block and leaves arBindings null.
        try {
            ArrayList<OCARBinding> array = new ArrayList<OCARBinding>();
            if (jso.has("arBindings")) {
                JSONArray jsa = jso.getJSONArray("arBindings");
                if (jsa != null) {
                    for (int i=0;i<jsa.length();++i) {
                        array.add(OCARBinding.fromJSONObject(jsa.getJSONObject(i)));
                    }
                }
            }
            else{
                Log.d(TAG, "json arBindings 字段没有");
            }
            arBindings = array;
        }
        catch(Exception e) {
            e.printStackTrace(); Log.e(TAG, "arBindings 字段解析出错" + jso.toString());
        }

        // Parsed the same way as crsIdToStart: the list is empty if the key is missing and null if
        // reading or parsing fails.
        try {
            ArrayList<String> array = new ArrayList<String>();
            if (jso.has("arbindingArray")) {
                JSONArray jsa = OCUtil.getInstent().jsonArrayOfStringFromString(jso.getString("arbindingArray"));
                if (jsa != null) {
                    for (int i=0;i<jsa.length();++i) {
                        array.add(jsa.getString(i));
                    }
                }
            }
            else{
                Log.d(TAG, "json arbindingArray 字段没有");
            }
            arbindingArray = array;
        }
        catch(Exception e) {
            e.printStackTrace(); Log.e(TAG, "arbindingArray 字段解析出错" + jso.toString());
        }
    }
}
