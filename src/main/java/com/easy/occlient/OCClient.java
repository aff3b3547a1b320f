/*
 * Fetches preload, start-schema and asset records from a JSON web service, and builds each request
 * the same way. Query parameters go into a sorted map, are passed to OCAuth with the stored key
 * and secret, and are then appended to a URL formed from baseUrl and a path. Replies are parsed
 * into OCResponse. A zero status yields a freshly parsed object, which is also written to the
 * shared OCCache when the cache reports it out of date. An error status or a transport failure
 * falls back to the cached object for the same ID, and fails only when none exists; progress
 * events pass straight through to the caller's callback.
 */
package com.easy.occlient;

import android.util.Log;

import com.easy.occlient.net.AsyncCallback;
import com.easy.occlient.net.Downloader;
import com.easy.occlient.net.JsonLoader;

import java.util.TreeMap;

import org.json.JSONObject;

/**
 * 离线切图管理类
 */
public class OCClient {
    private String TAG = "OCClient";
    /**
     * Prefixed directly to each path with no separator, so it must end with "/": a base of "X/"
     * and schema "42" give "X/preload/targets/schema/42". If setServerAddress is never called,
     * requests carry only the relative path.
     */
    private String baseUrl = "";
    /**
     * Passed with secret to OCAuth on every request; stays empty until setServerAccessKey is
     * called.
     */
    private String key = "";
    private String secret = "";

    /**
     * Created lazily by getCache; every loader and clearCache go through that getter, so they all
     * share one instance.
     */
    private OCCache cache = null;

    /**
     * 返回离线切图客户端缓存对象
     */
    public OCCache getCache() {
        if (cache == null) {
            cache = new OCCache();
        }

        return cache;
    }

    /**
     * 设置服务器地址
     */
    public void setServerAddress(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * 设置离线切图的 key 和 secret
     */
    public void setServerAccessKey(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }

    /**
     * 删除本地缓存的数据，targets 和 assets
     */
    public void clearCache() {
        // Clears the cache object's records, then removes the local asset and target paths
        // reported by Downloader, so stored records and downloaded files are dropped together.
        getCache().clearCache();
        OCUtil.getInstent().deleteQuietly(Downloader.assetsFullPath());
        OCUtil.getInstent().deleteQuietly(Downloader.targetsFullPath());
    }

    /**
     * 返回指定schemaID 的 preload 对象
     * @param asyncCallback <OCPreload> 对象
     */
    public void preloadForStartSchema(final String schemaID, final AsyncCallback<OCPreload> asyncCallback){
        // TreeMap keeps keys sorted, so parameters reach OCAuth and the URL in a fixed order
        // regardless of insertion order.
        TreeMap<String,String> params = new TreeMap<String, String>();
        params.put("activeOnly", "true");
        final OCCache theCache = getCache();
        final OCClient client = this;

        String url = baseUrl + "preload/targets/schema/" + schemaID;
        OCAuth auth = new OCAuth(key, secret);
        // Signing must happen before addQueryParamToUrl because the same map is passed on;
        // whatever OCAuth puts into params ends up in the query string.
        auth.signParam(params);

        url = OCUtil.getInstent().addQueryParamToUrl(params, url);

        JsonLoader.loadFromURL(url, new AsyncCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                OCResponse response = OCResponse.fromJSONObject(result);
                // Status 0 counts as OK; the caller gets the freshly parsed preload even when the
                // cache decides no update is needed.
                if (response.isStatusCodeOK()) {
                    OCPreload preload = OCPreload.fromJSONObject(response.getResult());
                    if (theCache.shouldUpdateCacheForPreload(preload)) {
                        Log.d(client.TAG, "preloadForStartSchema cache is modified, so update cache!");
                        theCache.updatePreload(preload);
                    }
                    asyncCallback.onSuccess(preload);
                } else {
                    // A server-side error is handled like a network failure: a cached preload for
                    // this schemaID is returned as success, and the error is only logged.
                    OCPreload preload = theCache.getPreloadBySchemaID(schemaID);
                    if (preload != null) {
                        Log.d(client.TAG, "preloadForStartSchema failed, use cache instead, error: " + response.toString());
                        asyncCallback.onSuccess(preload);
                    } else {
                        // There is no cache entry either, so the server's error and msg are
                        // wrapped into a Throwable for the caller.
                        asyncCallback.onFail(new Throwable("error: " + response.getError() + " msg: " + response.getMsg()));
                    }
                }
            }

            @Override
            public void onFail(Throwable t) {
                // Transport or parse failure reported by JsonLoader; it gets the same cache
                // fallback as the error-status branch, and otherwise the original Throwable is
                // forwarded.
                OCPreload preload = theCache.getPreloadBySchemaID(schemaID);
                if (preload != null) {
                    Log.d(client.TAG, "preloadForStartSchema failed, use cache instead, error: " + t.toString());
                    asyncCallback.onSuccess(preload);
                } else {
                    asyncCallback.onFail(t);
                }
            }

            @Override
            public void onProgress(String taskName, float progress) {
                asyncCallback.onProgress(taskName, progress);
            }
        });
    }

    /**
     * 返回 startschema 对象
     * @param asyncCallback <OCSchema> 对象
     */
    public void loadStartSchema(final String schemaID, final AsyncCallback<OCSchema> asyncCallback){
        TreeMap<String,String> params = new TreeMap<String, String>();
        params.put("loadARBindings", "true");
        params.put("withDetails", "true");
        // Requests AR bindings and details along with the schema; the flow otherwise mirrors
        // preloadForStartSchema, but uses OCSchema and the schema cache methods.
        String url = baseUrl + "startschema/" + schemaID;
        OCAuth auth = new OCAuth(key, secret);
        auth.signParam(params);
        final OCCache theCache = getCache();

        url = OCUtil.getInstent().addQueryParamToUrl(params, url);

        final OCClient client = this;
        JsonLoader.loadFromURL(url, new AsyncCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                OCResponse response = OCResponse.fromJSONObject(result);
                if (response.isStatusCodeOK()) {
                    OCSchema schema = OCSchema.fromJSONObject(response.getResult());

                    if (theCache.shouldUpdateCacheForSchema(schema)) {
                        Log.d(client.TAG, "loadStartSchema cache is modified, so update cache!");
                        theCache.updateSchema(schema);
                    }
                    asyncCallback.onSuccess(schema);
                } else {
                    OCSchema schema = theCache.getSchemaBySchemaID(schemaID);
                    if (schema != null) {
                        Log.d(client.TAG, "loadStartSchema failed, use cache instead, error: " + response.toString());
                        asyncCallback.onSuccess(schema);
                    } else {
                        asyncCallback.onFail(new Throwable("error: " + response.getError() + " msg: " + response.getMsg()));
                    }
                }

            }

            @Override
            public void onFail(Throwable t) {
                OCSchema schema = theCache.getSchemaBySchemaID(schemaID);
                if (schema != null) {
                    Log.d(client.TAG, "loadStartSchema failed, use cache instead, error: " + t.toString());
                    asyncCallback.onSuccess(schema);
                } else {
                    asyncCallback.onFail(t);
                }
            }

            @Override
            public void onProgress(String taskName, float progress) {
                asyncCallback.onProgress(taskName, progress);
            }
        });
    }

    /**
     * 获取 ARAsset，必要时下载其内容到本地
     * @param asyncCallback <OCARAsset> 对象
     */
    public void loadARAsset(String contentId, AsyncCallback<OCARAsset> asyncCallback) {
        // Delegates using the key and secret currently stored on this client.
        loadARAsset(contentId, key, secret, asyncCallback);
    }

    private void loadARAsset(String contentId, String key, String secret,
                            final AsyncCallback<OCARAsset> asyncCallback) {
        // No extra parameters are added, so the map holds only what OCAuth puts in it.
        TreeMap<String, String> params = new TreeMap<String, String>();
        OCAuth auth = new OCAuth(key, secret);
        auth.signParam(params);
        final OCCache theCache = getCache();

        String url = baseUrl + "assetslibrary/" + contentId;
        url = OCUtil.getInstent().addQueryParamToUrl(params, url);

        final OCClient client = this;
        JsonLoader.loadFromURL(url, new AsyncCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                OCResponse response = OCResponse.fromJSONObject(result);
                if (response.isStatusCodeOK()) {
                    final OCARAsset theARAsset = OCARAsset.fromJSONObject(response.getResult());
                    // When the cache reports the asset still valid, its content is not downloaded
                    // and the freshly parsed asset is returned as-is.
                    if (theCache.isStillValidForAsset(theARAsset)) {
                        Log.d(client.TAG, "loadARAsset cache is still valid, use cache instead!");
                        asyncCallback.onSuccess(theARAsset);
                    } else {
                        String theARAssetLocalAbsolutePath = theARAsset.getLocalAbsolutePath();
                        // The download is forced with true because the cache has already said the
                        // stored copy is not valid. updateAsset runs only after the download
                        // succeeds, so a failed download leaves the cache record unchanged.
                        theARAsset.downloadContentToLocalPath(theARAssetLocalAbsolutePath, true, new AsyncCallback<String>() {
                            @Override
                            public void onSuccess(String result) {
                                theCache.updateAsset(theARAsset);
                                asyncCallback.onSuccess(theARAsset);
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
                } else {
                    // The fallback looks up the cache by the requested contentId, not by any ID in
                    // the reply.
                    OCARAsset asset = theCache.getAssetByContentID(contentId);
                    if (asset != null) {
                        Log.d(client.TAG, "loadARAsset failed, use cache instead, error: " + response.toString());
                        asyncCallback.onSuccess(asset);
                    } else {
                        asyncCallback.onFail(new Throwable("error: " + response.getError() + " msg: " + response.getMsg()));
                    }
                }

            }

            @Override
            public void onFail(Throwable t) {
                OCARAsset asset = theCache.getAssetByContentID(contentId);
                if (asset != null) {
                    Log.d(client.TAG, "loadARAsset failed, use cache instead, error: " + t.toString());
                    asyncCallback.onSuccess(asset);
                } else {
                    asyncCallback.onFail(t);
                }
            }

            @Override
            public void onProgress(String taskName, float progress) {
                asyncCallback.onProgress(taskName, progress);
            }
        });
    }

    /**
     * 从服务器加载 AR target 图片到本地，缓存需要更新时强制重新下载
     * @param asyncCallback <OCARTarget> 对象
     */
    public void downloadImageForARTarget(final OCARTarget target, final AsyncCallback<OCARTarget> asyncCallback) {
        OCCache theCache = getCache();

        // The result is passed as the download's force flag, so the cache alone decides whether
        // the target image is fetched again.
        boolean force = theCache.shouldUpdateImageOfTarget(target);

        target.downloadContentToLocalPath(target.getLocalAbsolutePath(), force, new AsyncCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Runs before onSuccess, so the caller receives the target only after
                // loadLocalImageFile has finished.
                target.loadLocalImageFile();
                asyncCallback.onSuccess(target);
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
}
