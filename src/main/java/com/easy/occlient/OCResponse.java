/*
 * Wraps the common reply envelope that every endpoint returns. The constructor stores the
 * JSONObject and parses msg, result, error, timestamp, path and statusCode, each in its own
 * guarded block, so a bad field is only logged. OCClient checks isStatusCodeOK, then reads
 * getResult, or reads getError and getMsg to build a failure.
 */
package com.easy.occlient;

import android.util.Log;

import org.json.JSONObject;

/**
 * 服务器返回的各种接口数据，会封装成 OCResponse 对象
 */
public class OCResponse {
    private String TAG = "OCResponse";
    private JSONObject jsonObject = null;

    private OCResponse(JSONObject jso) {
        jsonObject = jso;
        parseJSONObject(jso);
    }

    private String msg;
    private JSONObject result;
    private String error;
    private long timestamp;
    private String path;
    /**
     * Defaults to 0 when the key is missing or not an int, and isStatusCodeOK treats 0 as success,
     * so an envelope without a status code reads as OK.
     */
    private int statusCode;

    /**
     * @return msg 返回的消息
     */
    public String getMsg() {
        return this.msg;
    }

    /**
     * @return result json 对象
     */
    public JSONObject getResult() {
        return this.result;
    }

    /**
     * @return error 在返回错误时，系统会有 error message
     */
    public String getError() {
        return this.error;
    }

    /**
     * @return 接口返回数据时的时戳
     */
    public String getDate() {
        return "" + this.timestamp;
    }

    /**
     * @return 请求路径
     */
    public String getPath() {
        return this.path;
    }

    /**
     * @return status code
     */
    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * parses json object
     * @return OCResponse
     */
    public static OCResponse fromJSONObject(JSONObject jso) {
        // Never returns null; parsing problems show up only as null or zero fields.
        return new OCResponse(jso);
    }

    private void parseJSONObject (JSONObject jso) {
        assert jso.has("msg");
        assert jso.has("result");
        assert jso.has("error");
        assert jso.has("timestamp");
        assert jso.has("path");
        assert jso.has("statusCode");

        if (jso.has("msg")) {
            try {
                msg = jso.getString("msg");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "msg 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCResponse","json msg 字段没有");
        }

        if (jso.has("result")) {
            try {
                // getJSONObject throws if result is an array, a string or JSON null, which leaves
                // result null and only logs the problem.
                result = jso.getJSONObject("result");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "result 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCResponse","json result 字段没有");
        }

        if (jso.has("error")) {
            try {
                // optString with a null fallback returns rather than throws, so unlike most fields
                // this one does not reach the catch below; path is read the same way.
                error = jso.optString("error", null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "error 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCResponse","json error 字段没有");
        }

        if (jso.has("timestamp")) {
            try {
                // A missing or non-numeric timestamp stays 0, which getDate returns as "0".
                timestamp = jso.getLong("timestamp");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "timestamp 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCResponse","json timestamp 字段没有");
        }

        if (jso.has("path")) {
            try {
                path = jso.optString("path", null);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "path 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCResponse","json path 字段没有");
        }

        if (jso.has("statusCode")) {
            try {
                statusCode = jso.getInt("statusCode");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("OCResponse:", "statusCode 字段解析出错" + jso.toString());
            }
        } else {
            Log.d("OCResponse","json statusCode 字段没有");
        }
    }

    /**
     * @return status code == 0 is OK, or error
     */
    public boolean isStatusCodeOK() {
        // Compares only the status code; msg and error are not consulted.
        return this.getStatusCode() == 0;
    }

    /**
     * Includes the full raw JSON, which OCClient writes to the log when it falls back to a cached
     * object.
     */
    public String toString() {
        return "OCResponse{" +
                "TAG='" + TAG + '\'' +
                ", jsonObject=" + jsonObject +
                ", msg='" + msg + '\'' +
                ", result=" + result +
                ", error='" + error + '\'' +
                ", date='" + timestamp + '\'' +
                ", path='" + path + '\'' +
                ", statusCode=" + statusCode +
                '}';
    }
}
