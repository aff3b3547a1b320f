/*
 * Tests OCClient against the StandInServer that OcServer builds for each test. Preloads, start
 * schemas, AR assets and target images are fetched through the client's callbacks, and each answer
 * is awaited through OcServer.Result before asserting. Successful answers are written to an
 * OCCache whose index file sits under the support folder OcServer sets, so a fresh OCCache or
 * another client sees them. Some tests stop the server or use a wrong secret to force the cached
 * path, and clearCache is checked to remove the downloaded files and the index.
 */
package com.easy.occlient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.easy.occlient.net.Downloader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OcClientTest {
    private OcServer oc;

    @Before
    public void setUp() throws Exception {
        oc = new OcServer();
    }

    @After
    public void tearDown() {
        oc.server.stop();
    }

    /**
     * Blocks until the preload callback has answered and returns the Result, so a test can look at
     * either value or error.
     */
    private OcServer.Result<OCPreload> preload(OCClient client, String id) throws Exception {
        OcServer.Result<OCPreload> result = new OcServer.Result<OCPreload>();
        client.preloadForStartSchema(id, result);
        return result.await();
    }

    @Test
    public void preloadComesWithTargetsAndIsCachedOnlyWhenModified() throws Exception {
        OCClient client = oc.client(OcServer.SECRET);
        OCPreload preload = preload(client, "s1").value;
        assertEquals("s1", preload.getStartSchemaId());
        assertEquals("t1", preload.getTargets().get(0).getTargetId());
        // The target's image URL is the server address followed by files/targets/ and the target
        // id.
        assertEquals(oc.url() + "files/targets/t1", preload.getTargets().get(0).getImageUrl());
        File index = new File(client.getCache().getCacheIndexPath());
        // The entry is visible to a separately made OCCache, not only to this client.
        assertEquals(preload.getModified(), new OCCache().getPreloadBySchemaID("s1").getModified());

        // With the index gone, a preload whose modified value is unchanged does not rewrite the
        // cache, so the file stays absent. Moving the schema file's time 5 s ahead is what the
        // test uses to change the modified value, after which the index is written again.
        index.delete();
        preload(client, "s1");
        assertFalse(index.exists());
        new File(oc.data, "schemas/s1.json").setLastModified(System.currentTimeMillis() + 5000);
        preload(client, "s1");
        assertTrue(index.exists());
    }

    @Test
    public void preloadFallsBackToTheCacheElseFails() throws Exception {
        OCClient client = oc.client(OcServer.SECRET);
        preload(client, "s1");

        // An unknown schema fails with the server's not-found text and no value.
        OcServer.Result<OCPreload> unknown = preload(client, "s2");
        assertNull(unknown.value);
        assertEquals("error: not found: /preload/targets/schema/s2 msg: not found", unknown.error.getMessage());

        // With the server stopped, s1 still comes from the cache filled by the first preload,
        // while s2, never cached, fails.
        oc.server.stop();
        assertEquals("s1", preload(client, "s1").value.getStartSchemaId());
        assertNotNull(preload(client, "s2").error);
    }

    @Test
    public void startSchemaLoadsAndFallsBackToTheCache() throws Exception {
        OcServer.Result<OCSchema> loaded = new OcServer.Result<OCSchema>();
        oc.client(OcServer.SECRET).loadStartSchema("s1", loaded);
        assertEquals("start", loaded.await().value.getName());

        OcServer.Result<OCSchema> cached = new OcServer.Result<OCSchema>();
        // The wrong secret gets the request refused, but s1 was cached by the load just above, so
        // its schema is still returned.
        oc.client("wrong secret").loadStartSchema("s1", cached);
        assertEquals("start", cached.await().value.getName());

        OcServer.Result<OCSchema> refused = new OcServer.Result<OCSchema>();
        // s3 has no cache entry, so the refusal's error reaches the callback.
        oc.client("wrong secret").loadStartSchema("s3", refused);
        assertEquals("error: bad signature msg: unauthorized", refused.await().error.getMessage());
    }

    @Test
    public void assetIsDownloadedWhenStaleOnly() throws Exception {
        OCClient client = oc.client(OcServer.SECRET);
        OcServer.Result<OCARAsset> first = new OcServer.Result<OCARAsset>();
        client.loadARAsset("a1", first);
        OCARAsset asset = first.await().value;
        File local = new File(asset.getLocalAbsolutePath());
        assertEquals("scene package", new String(Files.readAllBytes(local.toPath()), "UTF-8"));
        // The last download progress reported is 1, the finished download.
        assertEquals(1f, first.downloads.get(first.downloads.size() - 1), 0f);
        assertEquals(asset.getModified(), client.getCache().getAssetByContentID("a1").getModified());

        // The local file is removed but the cached modified value still matches, so the second
        // load reports no download progress and does not bring the file back. Freshness is judged
        // by modified, not by whether the file exists.
        local.delete();
        OcServer.Result<OCARAsset> second = new OcServer.Result<OCARAsset>();
        client.loadARAsset("a1", second);
        assertEquals("a1", second.await().value.getContentId());
        assertTrue(second.downloads.isEmpty());
        assertFalse(local.exists());
    }

    /**
     * Target path of a /proc/self/fd entry; entries that are not links, or that closed after
     * listing, give an empty string, which never equals a path.
     */
    private static String link(Path descriptor) {
        try {
            return Files.readSymbolicLink(descriptor).toString();
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void targetImageIsDownloadedAndReadAndClearCacheRemovesEverything() throws Exception {
        OCClient client = oc.client(OcServer.SECRET);
        OCARTarget target = preload(client, "s1").value.getTargets().get(0);
        OcServer.Result<OCARTarget> image = new OcServer.Result<OCARTarget>();
        client.downloadImageForARTarget(target, image);
        assertArrayEquals("target image".getBytes("UTF-8"), image.await().value.getImage());
        // No descriptor of this process may still point at the image file after it was read, which
        // shows the file was closed; the check relies on Linux's /proc.
        String imagePath = new File(target.getLocalAbsolutePath()).getCanonicalPath();
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            assertFalse(descriptors.anyMatch(fd -> imagePath.equals(link(fd))));
        }
        OcServer.Result<OCARAsset> asset = new OcServer.Result<OCARAsset>();
        // Loading an asset first makes sure the assets folder exists, so clearCache has both
        // folders and the index to remove.
        client.loadARAsset("a1", asset);
        asset.await();

        client.clearCache();
        assertFalse(new File(Downloader.targetsFullPath()).exists());
        assertFalse(new File(Downloader.assetsFullPath()).exists());
        assertFalse(new File(client.getCache().getCacheIndexPath()).exists());
        assertNull(new OCCache().getAssetByContentID("a1"));
    }
}
