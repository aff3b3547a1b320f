package com.easy.occlient;

import android.util.Log;

import com.easy.occlient.net.AsyncCallback;
import com.easy.occlient.net.Downloader;

import org.json.JSONObject;

/**
 * One AR asset record parsed from JSON: its content id, modified time and the URL of its content.
 * A missing or badly typed field keeps its default and is logged.
 */
public class OCARAsset {
    private static final String TAG = "OCARAsset";
    private String contentId;
    private long modified;
    private String url;

    private JSONObject jsonObject = null;

    private OCARAsset(JSONObject jso) {
        jsonObject = jso;
        parseJSONObject(jso);
    }

    static public OCARAsset fromJSONObject(JSONObject jso) {
        return new OCARAsset(jso);
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getContentId() {
        return contentId;
    }

    /**
     * A decimal string, as OCCache compares these values with equals.
     */
    public String getModified() {
        return modified + "";
    }

    private void parseJSONObject(JSONObject jso) {
        if (jso.has("contentId")) {
            try {
                contentId = jso.getString("contentId");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "contentId 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 contentId 字段");
        }

        if (jso.has("modified")) {
            try {
                modified = jso.getLong("modified");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "modified 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 modified 字段");
        }

        if (jso.has("url")) {
            try {
                url = jso.getString("url");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "url 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 url 字段");
        }
    }

    /**
     * The file name is the contentId, in the assets folder.
     */
    public String getLocalAbsolutePath() {
        return Downloader.assetsFullPath() + "/" + contentId;
    }

    public void downloadContentToLocalPath(final String theARAssetLocalAbsolutePath, final boolean force,
                                           final AsyncCallback<String> asyncCallback) {
        Downloader.download(url, theARAssetLocalAbsolutePath, force, asyncCallback);
    }
}
