/*
 * Tests of the OC model and auth classes with no server involved. They check how OCAuth signs a
 * parameter map, and how fromJSONObject on the response, preload, schema and target types keeps
 * defaults for fields of the wrong type while reading the rest. They also check how OCCache stores
 * schema, preload, target and asset entries so that a new OCCache reads them back until clearCache
 * empties it.
 */
package com.easy.occlient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcModelTest {

    @Test
    public void signParamSignsTheSortedPairsWithTheSecret() throws Exception {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put("b", "2");
        params.put("a", "1");
        // signParam adds ocKey and a millisecond timestamp, then a signature over the pairs in key
        // order.
        new OCAuth("k", "s").signParam(params);
        assertEquals("k", params.get("ocKey"));
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(params.get("timestamp"))) < 60000);
        // The expected input is the sorted pairs a, b, ocKey and timestamp, each written as key
        // then value, followed by the secret s. The TreeMap fixes that order whatever order the
        // pairs were put in.
        String content = "a1b2ocKeyktimestamp" + params.get("timestamp") + "s";
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8));
        assertEquals(OCAuth.bytes2Hex(digest), params.get("signature"));
        // A SHA-256 digest is 32 bytes, hence 64 hex characters.
        assertEquals(64, params.get("signature").length());
    }

    @Test
    public void malformedFieldsKeepTheirDefaultsWhileTheRestParse() throws Exception {
        // A statusCode that is not a number stays 0, a result that is not an object stays null,
        // and a numeric timestamp comes back from getDate as the string "5".
        OCResponse response = OCResponse.fromJSONObject(new JSONObject()
                .put("statusCode", "x").put("msg", "ok").put("result", "not an object").put("timestamp", 5));
        assertEquals(0, response.getStatusCode());
        assertEquals("ok", response.getMsg());
        assertNull(response.getResult());
        assertEquals("5", response.getDate());

        // In a preload, a modified value that is not a number reads as "0", and crsIdToStart feeds
        // getCrsKeyToStart. A target's image string is kept as its URL with no image bytes, a
        // non-numeric grade stays 0, a numeric modified reads as "7", and an active of "1" means
        // true.
        OCPreload preload = OCPreload.fromJSONObject(new JSONObject("{\"startSchemaId\":\"s1\",\"modified\":\"bad\","
                + "\"crsIdToStart\":[\"c1\"],\"targets\":[{\"targetId\":\"t1\",\"image\":\"http://h/t1\",\"grade\":\"x\","
                + "\"modified\":7,\"active\":\"1\"}]}"));
        assertEquals("s1", preload.getStartSchemaId());
        assertEquals("0", preload.getModified());
        assertEquals(List.of("c1"), preload.getCrsKeyToStart());
        OCARTarget target = preload.getTargets().get(0);
        assertEquals("http://h/t1", target.getImageUrl());
        assertNull(target.getImage());
        assertEquals(0, target.getGrade());
        assertEquals("7", target.getModified());
        assertTrue(target.isActive());
    }

    @Test
    public void schemaReadsCrsIdsFromTheirOwnKey() throws Exception {
        // The schema takes its crs ids from crsIdToStart and its binding list from arbindingArray,
        // separately from the arBindings objects; a bad created value reads as "0", and active "0"
        // as false.
        OCSchema schema = OCSchema.fromJSONObject(new JSONObject("{\"startSchemaId\":\"s1\",\"crsIdToStart\":[\"c1\",\"c2\"],"
                + "\"arbindingArray\":[\"b1\"],\"arBindings\":[{\"id\":\"x\"}],\"created\":\"bad\",\"active\":\"0\"}"));
        assertEquals(List.of("c1", "c2"), schema.getCrsKeyToStart());
        assertEquals(List.of("b1"), schema.getArbindingArray());
        assertEquals(1, schema.getArBindings().size());
        assertEquals("0", schema.getCreated());
        assertFalse(schema.isActive());
    }

    @Test
    public void targetImageIsDecodedFromBase64() throws Exception {
        // Here the image string is decoded as Base64 bytes and no URL is set. A lone "A" cannot be
        // valid Base64, so that image stays null while the id still parses.
        OCARTarget target = OCARTarget.fromJSONObject(new JSONObject().put("targetId", "t1").put("image", "AQID"), false);
        assertArrayEquals(new byte[]{1, 2, 3}, target.getImage());
        assertNull(target.getImageUrl());
        OCARTarget broken = OCARTarget.fromJSONObject(new JSONObject().put("targetId", "t2").put("image", "A"), false);
        assertNull(broken.getImage());
        assertEquals("t2", broken.getTargetId());
    }

    @Test
    public void cacheIsReadBackByANewCacheAndClearEmptiesIt() throws Exception {
        // A server is made and stopped at once only for its constructor's effect of pointing
        // OCUtil's support folder at a new temporary directory, so this cache starts from a fresh
        // folder.
        new OcServer().server.stop();
        OCCache cache = new OCCache();
        cache.updateSchema(OCSchema.fromJSONObject(new JSONObject().put("startSchemaId", "s1").put("modified", 3)));
        cache.updatePreload(OCPreload.fromJSONObject(new JSONObject("{\"startSchemaId\":\"s1\",\"modified\":4,"
                + "\"targets\":[{\"targetId\":\"t1\",\"modified\":9}]}")));
        cache.updateAsset(OCARAsset.fromJSONObject(new JSONObject().put("contentId", "a1").put("modified", 5)));

        OCCache reloaded = new OCCache();
        assertEquals("3", reloaded.getSchemaBySchemaID("s1").getModified());
        assertEquals("4", reloaded.getPreloadBySchemaID("s1").getModified());
        // The target entry comes from the preload's targets list and is found by its own id.
        assertEquals("9", reloaded.getTargetByTargetID("t1").getModified());
        assertEquals("5", reloaded.getAssetByContentID("a1").getModified());

        // clearCache deletes the index file, and an OCCache made afterwards has no entries.
        reloaded.clearCache();
        assertFalse(new File(reloaded.getCacheIndexPath()).exists());
        OCCache empty = new OCCache();
        assertNull(empty.getSchemaBySchemaID("s1"));
        assertNull(empty.getAssetByContentID("a1"));
    }
}
