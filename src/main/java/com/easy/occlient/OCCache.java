/*
 * Keeps the last known preloads, start schemas and AR assets in memory, indexed by ID, and mirrors
 * them to one JSON index file in the support directory. The constructor reads that file, and each
 * update method replaces an entry and rewrites the whole file. Targets are never written on their
 * own; they are collected from the preloads each time the index is loaded. The shouldUpdate
 * methods decide freshness by comparing an object's modified string with the cached one, using ""
 * for an unknown ID.
 */
package com.easy.occlient;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OCCache {
    private final String TAG = "GarreTix";
    private final String kCacheIndex = "cache_index";
    private final String kCacheInfo_OCARPreloads = "OCARPreloads";
    private final String kCacheInfo_OCStartSchemas = "OCStartSchemas";
    private final String kCacheInfo_OCARAssets = "OCARAssets";
    private HashMap<String, OCPreload> preloadsBySchemaID = new HashMap<>();
    private HashMap<String, OCSchema> schemasBySchemaID = new HashMap<>();
    private HashMap<String, OCARAsset> assetsByContentID = new HashMap<>();
    /**
     * Filled only when the index is loaded, from the targets inside each cached preload.
     * updatePreload and clearCache's save do not add to it.
     */
    private HashMap<String, OCARTarget> targetsByTargetID = new HashMap<>();

    /**
     * Anything thrown while loading that loadCacheInfo does not catch is logged here. The maps
     * filled before the failure keep their data, so construction still completes.
     */
    public OCCache() {
        try {
            loadCacheInfo();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * Creates the support directory if needed on every call, so callers can write to the returned
     * path directly.
     */
    String getCacheIndexPath() {
        String supportDir = OCUtil.getInstent().getSupportDirectory();
        OCUtil.getInstent().ensureDirectory(supportDir);
        return supportDir + "/" + kCacheIndex;
    }

    /* Loading Cache */

    private void loadCacheInfo() {
        try {
            // When the read returns null, all maps keep their empty initial state.
            String jsonStr = OCUtil.getInstent().readFileContentAsString(getCacheIndexPath());
            if (jsonStr != null) {
                JSONObject saveDict = new JSONObject(jsonStr);
                // Sections load in this order. If one is missing, getJSONObject throws; the
                // sections after it stay empty while those before keep their data.
                loadCacheInfo_OCARPreloads(saveDict.getJSONObject(kCacheInfo_OCARPreloads));
                loadCacheInfo_OCStartSchemas(saveDict.getJSONObject(kCacheInfo_OCStartSchemas));
                loadCacheInfo_OCARAssets(saveDict.getJSONObject(kCacheInfo_OCARAssets));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadCacheInfo_OCARPreloads(JSONObject jso) throws JSONException {
        // Both maps are replaced, not merged. Map keys come from each preload's start schema ID
        // rather than the saved JSON key, and when two preloads hold the same target ID the one
        // read later wins.
        preloadsBySchemaID = new HashMap<>();
        targetsByTargetID = new HashMap<>();
        Iterator<String> it = jso.keys();
        while (it.hasNext()) {
            String key = it.next();
            OCPreload preload = OCPreload.fromJSONObject(jso.getJSONObject(key));
            for (OCARTarget theARTarget : preload.getTargets()) {
                targetsByTargetID.put(theARTarget.getTargetId(), theARTarget);
            }
            preloadsBySchemaID.put(preload.getStartSchemaId(), preload);
        }
    }

    private void loadCacheInfo_OCStartSchemas(JSONObject jso) throws JSONException {
        schemasBySchemaID = new HashMap<>();
        Iterator<String> it = jso.keys();
        while (it.hasNext()) {
            String key = it.next();
            OCSchema schema = OCSchema.fromJSONObject(jso.getJSONObject(key));
            schemasBySchemaID.put(schema.getStartSchemaId(), schema);
        }
    }

    private void loadCacheInfo_OCARAssets(JSONObject jso) throws JSONException {
        assetsByContentID = new HashMap<>();
        Iterator<String> it = jso.keys();
        while (it.hasNext()) {
            String key = it.next();
            OCARAsset asset = OCARAsset.fromJSONObject(jso.getJSONObject(key));
            assetsByContentID.put(asset.getContentId(), asset);
        }
    }

    /* Saving Cache */

    private void saveCacheInfo() {
        // Writes all three sections in one object, each keyed by the object's own ID, over the
        // previous file. A JSONException drops the write and is only printed.
        try {
            JSONObject saveDict = new JSONObject();
            saveDict.put(kCacheInfo_OCARAssets, saveCacheInfo_OCARAssets());
            saveDict.put(kCacheInfo_OCARPreloads, saveCacheInfo_OCARPreloads());
            saveDict.put(kCacheInfo_OCStartSchemas, saveCacheInfo_OCStartSchemas());
            OCUtil.getInstent().saveJSONObjectToFile(saveDict, getCacheIndexPath());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject saveCacheInfo_OCARAssets() throws JSONException {
        JSONObject saveDict = new JSONObject();
        for (OCARAsset asset : assetsByContentID.values()) {
            saveDict.put(asset.getContentId(), asset.getJsonObject());
        }
        return saveDict;
    }

    private JSONObject saveCacheInfo_OCARPreloads() throws JSONException {
        JSONObject saveDict = new JSONObject();
        for (OCPreload preload : preloadsBySchemaID.values()) {
            saveDict.put(preload.getStartSchemaId(), preload.getJsonObject());
        }
        return saveDict;
    }

    private JSONObject saveCacheInfo_OCStartSchemas() throws JSONException {
        JSONObject saveDict = new JSONObject();
        for (OCSchema schema : schemasBySchemaID.values()) {
            saveDict.put(schema.getStartSchemaId(), schema.getJsonObject());
        }
        return saveDict;
    }

    /* Clear Cache */

    public void clearCache() {
        // Empties every map, writes the now empty index, then deletes the index file, so the next
        // load has no index file to read.
        assetsByContentID.clear();
        targetsByTargetID.clear();
        preloadsBySchemaID.clear();
        schemasBySchemaID.clear();
        saveCacheInfo();
        OCUtil.getInstent().deleteQuietly(getCacheIndexPath());
    }

    /* Schema & Preload */

    public OCPreload getPreloadBySchemaID(String schemaID) {
        return preloadsBySchemaID.get(schemaID);
    }

    private String getPreloadLastModifiedFromSchemaID(String schemaID) {
        OCPreload preload = getPreloadBySchemaID(schemaID);
        // Returns "" for an unknown schema ID, so shouldUpdateCacheForPreload is true for any
        // preload not cached yet.
        return (preload == null) ? "" : preload.getModified();
    }

    /**
     * For example, an incoming modified "200" against a cached "150" gives true, and a matching
     * "200" gives false. Any difference counts, not only a newer value.
     */
    public boolean shouldUpdateCacheForPreload(OCPreload preload) {
        return !preload.getModified().equals(getPreloadLastModifiedFromSchemaID(preload.getStartSchemaId()));
    }

    /**
     * Replaces any preload with the same start schema ID and rewrites the whole index file.
     */
    public void updatePreload(OCPreload preload) {
        preloadsBySchemaID.put(preload.getStartSchemaId(), preload);
        saveCacheInfo();
    }

    public OCSchema getSchemaBySchemaID(String schemaID) {
        return schemasBySchemaID.get(schemaID);
    }

    private String getSchemaLastModifiedFromSchemaID(String schemaID) {
        OCSchema schema = getSchemaBySchemaID(schemaID);
        return schema == null ? "" : schema.getModified();
    }

    public boolean shouldUpdateCacheForSchema(OCSchema schema) {
        return !schema.getModified().equals(getSchemaLastModifiedFromSchemaID(schema.getStartSchemaId()));
    }

    public void updateSchema(OCSchema schema) {
        schemasBySchemaID.put(schema.getStartSchemaId(), schema);
        saveCacheInfo();
    }

    /* Target */

    public OCARTarget getTargetByTargetID(String targetID) {
        return targetsByTargetID.get(targetID);
    }

    private String getTargetLastModifiedFromTargetID(String targetID) {
        OCARTarget target = getTargetByTargetID(targetID);
        return target == null ? "" : target.getModified();
    }

    /**
     * Compares against the target held by a cached preload. A target with the same ID and the same
     * modified string needs no new image.
     */
    public boolean shouldUpdateImageOfTarget(OCARTarget target) {
        return !target.getModified().equals(getTargetLastModifiedFromTargetID(target.getTargetId()));
    }

    /* Asset */

    public OCARAsset getAssetByContentID(String contentID) {
        return assetsByContentID.get(contentID);
    }

    private String getAssetLastModifiedFromContentID(String contentID) {
        OCARAsset asset = getAssetByContentID(contentID);
        return asset == null ? "" : asset.getModified();
    }

    /**
     * Exact opposite of shouldUpdateCacheForAsset.
     */
    public boolean isStillValidForAsset(OCARAsset asset) {
        return asset.getModified().equals(getAssetLastModifiedFromContentID(asset.getContentId()));
    }

    public boolean shouldUpdateCacheForAsset(OCARAsset asset) {
        return !asset.getModified().equals(getAssetLastModifiedFromContentID(asset.getContentId()));
    }

    /**
     * Records the asset under its content ID. If shouldUpdateCacheForAsset then returns true, it
     * starts a forced download to the asset's local path with no callback. Finally it rewrites the
     * index.
     */
    public void updateAsset(OCARAsset asset) {
        assetsByContentID.put(asset.getContentId(), asset);
        if (shouldUpdateCacheForAsset(asset)) {
            String theLocalAbsolutePath = asset.getLocalAbsolutePath();
            asset.downloadContentToLocalPath(theLocalAbsolutePath, true, null);
        }
        saveCacheInfo();
    }
}
