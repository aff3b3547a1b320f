/*
 * Holds one AR target read from a JSON object: the private constructor, reached only through
 * fromJSONObject, keeps the raw object for toString and copies each known key into a field,
 * logging and skipping any key that is absent or fails to parse. The image key is read either as a
 * URL string or as Base64 bytes, chosen by the caller's flag. After parsing, the target ID names
 * the local file through Downloader. downloadContentToLocalPath fetches the URL into that file and
 * relays the downloader's callbacks, and loadLocalImageFile reads the file back into the image
 * bytes.
 */
package com.easy.occlient;

import android.util.Base64;
import android.util.Log;

import com.easy.occlient.net.AsyncCallback;
import com.easy.occlient.net.Downloader;

import org.json.JSONObject;

public class OCARTarget {
    private static final String TAG = "OCARTarget";
    private String name;
    private long created;
    private int grade;
    private byte[] image;
    private String imageUrl;
    private String targetId;
    private long modified;
    private String meta;
    private boolean active;
    private String type;
    private String size;

    /**
     * Kept only for toString, which returns the JSON as received rather than rebuilding it from
     * the parsed fields.
     */
    private JSONObject jsonObject = null;

    private OCARTarget(JSONObject jso, boolean isImageURL) {
        jsonObject = jso;
        parseJSONObject(jso, isImageURL);
    }

    public String getName() {
        return name;
    }

    /**
     * Numbers are returned as strings, so a target whose created key was missing or unparsable
     * reports "0".
     */
    public String getCreated() {
        return created + "";
    }

    public int getGrade() {
        return grade;
    }

    public byte[] getImage() {
        return image;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTargetId() {
        return targetId;
    }

    /**
     * OCCache compares this string with the cached target's. A missing key yields "0" while
     * OCCache uses "" for an uncached ID, so an uncached target never compares equal.
     */
    public String getModified() {
        return modified + "";
    }

    public String getMeta() {
        return meta;
    }

    public boolean isActive() {
        return active;
    }

    public String getType() {
        return type;
    }

    public String getSize() {
        return size;
    }

    @Override
    public String toString() {
        return jsonObject.toString();
    }

    /**
     * Sole way to build a target. isImageURL must match how the image key was encoded, since it
     * decides whether the value is kept as text or decoded.
     */
    static public OCARTarget fromJSONObject(JSONObject jso, boolean isImageURL) {
        return new OCARTarget(jso, isImageURL);
    }

    private void parseJSONObject(JSONObject jso, boolean isImageURL) {
        // These asserts only state the expected keys. Each key is checked again with has below, so
        // parsing carries on when one is missing.
        assert (jso.has("name"));
        assert (jso.has("created"));
        assert (jso.has("grade"));
        assert (jso.has("image"));
        assert (jso.has("targetId"));
        assert (jso.has("modified"));
        assert (jso.has("meta"));
        assert (jso.has("active"));
        assert (jso.has("type"));
        assert (jso.has("size"));

        // Every key follows the same pattern. A missing key is logged at debug level, and a value
        // that cannot be read is logged with the full JSON. Either way the field keeps its default
        // (null, 0 or false) and the next key is still read.
        if (jso.has("name")) {
            try {
                name = jso.getString("name");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "name 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 name 字段");
        }

        if (jso.has("created")) {
            try {
                created = jso.getLong("created");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "created 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 created 字段");
        }

        if (jso.has("grade")) {
            try {
                grade = jso.getInt("grade");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "grade 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 grade 字段");
        }

        // At most one of imageUrl and image is filled. With isImageURL true the string is kept as
        // a URL; otherwise it is decoded as Base64 with default flags, so imageIsUrl can tell the
        // modes apart by imageUrl alone.
        if (jso.has("image")) {
            try {
                if (isImageURL) {
                    imageUrl = jso.getString("image");
                    assert (imageUrl.length() > 0);
                    assert (image == null);
                } else {
                    image = Base64.decode(jso.getString("image"), Base64.DEFAULT);
                    assert (image.length > 0);
                    assert (imageUrl == null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "imageUrl 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 imageUrl 字段");
        }

        if (jso.has("targetId")) {
            try {
                targetId = jso.getString("targetId");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "targetId 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 targetId 字段");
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

        if (jso.has("meta")) {
            try {
                meta = jso.getString("meta");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "meta 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 meta 字段");
        }

        if (jso.has("active")) {
            try {
                // The value is fetched as a string and turned into a boolean by OCUtil. If either
                // step throws, active stays false.
                active = OCUtil.getInstent().convertToBooleanFromString(jso.getString("active"));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "active 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 active 字段");
        }

        if (jso.has("type")) {
            try {
                type = jso.getString("type");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "type 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 type 字段");
        }

        if (jso.has("size")) {
            try {
                size = jso.getString("size");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG + ":", "size 字段解析错误-完整json:" + jso.toString());
            }
        } else {
            Log.d(TAG, "json没有 size 字段");
        }
    }

    /**
     * True only when the image key was parsed in URL mode and read without error.
     */
    private boolean imageIsUrl() {
        return (imageUrl != null);
    }

    private boolean isValid() {
        return true;
    }

    /**
     * The file name is the target ID, so targets with the same ID share one local path.
     */
    public String getLocalAbsolutePath() {
        assert (isValid());
        String fileName = this.getTargetId();
        return Downloader.fullPathForTargetFile(fileName);
    }

    /**
     * Expects a URL-mode target and a non-null asyncCallback, since each relayed event calls it
     * directly. force is handed to Downloader unchanged.
     */
    public void downloadContentToLocalPath(final String theARTargetLocalAbsolutePath, final boolean force,
                                           final AsyncCallback<String> asyncCallback) {
        assert (this.imageIsUrl());
        Downloader.download(this.getImageUrl(), theARTargetLocalAbsolutePath, force, new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // The downloader is expected to report the same path it was given, and the result
                // is forwarded as received.
                assert (theARTargetLocalAbsolutePath.equals(result));
                asyncCallback.onSuccess(result);
            }

            @Override
            public void onFail(Throwable t) {
                asyncCallback.onFail(t);
            }

            @Override
            public void onProgress(String taskName, float progress) {
                asyncCallback.onProgress(taskName, progress);
            }
        });
    }

    /**
     * Replaces the image bytes with the contents of the file at getLocalAbsolutePath, whichever
     * mode the image key was parsed in.
     */
    public void loadLocalImageFile() {
        assert (false);
        String theLocalImageFile = this.getLocalAbsolutePath();
        image = OCUtil.getInstent().readFileContentAsBytes(theLocalImageFile);
    }
}
