/*
 * Builds a temporary folder for each test holding a key file, schema s1, target t1 and asset a1.
 * It points OCUtil's shared support folder beside that folder and serves the data folder with
 * StandInServer. client makes an OCClient for that server with a chosen secret. Result turns the
 * asynchronous callbacks into a blocking await for the first success or failure, and also collects
 * download progress.
 */
package com.easy.occlient;

import static org.junit.Assert.assertTrue;

import com.easy.occlient.net.AsyncCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/**
 * Test helpers: the stand-in OC server on a data folder of the test's own, and a callback to
 * wait on.
 */
public final class OcServer {
    public static final String KEY = "YOUR_OC_KEY";
    public static final String SECRET = "YOUR_OC_SECRET";
    public final File data;
    public final StandInServer server;

    /**
     * Keys, schema "s1", target "t1" and asset "a1"; OCUtil's support folder moved under the test's
     * own folder.
     */
    public OcServer() throws Exception {
        File root = Files.createTempDirectory("oc").toFile();
        data = new File(root, "data");
        // One key=secret line; a client built with another secret has its signed requests
        // rejected.
        write("keys.properties", KEY + "=" + SECRET);
        write("schemas/s1.json", "{\"name\":\"start\",\"crsIdToStart\":[\"c1\"],\"active\":\"1\"}");
        write("targets/t1", "target image");
        write("assets/a1", "scene package");
        // supportDirectory is a field of a shared instance, so it affects later OCClient and
        // OCCache use until the next OcServer sets it again; it is set here before any client is
        // made.
        OCUtil.getInstent().supportDirectory = new File(root, "support").getPath();
        server = new StandInServer(0, data);
    }

    public String url() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    /**
     * Creates parent folders, so tests can also add files such as new assets while the server is
     * running.
     */
    public File write(String name, String text) throws Exception {
        File file = new File(data, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    public OCClient client(String secret) {
        OCClient client = new OCClient();
        client.setServerAddress(url());
        client.setServerAccessKey(KEY, secret);
        return client;
    }

    public static class Result<T> implements AsyncCallback<T> {
        /**
         * A count of one means the first callback, success or failure, releases await; later calls
         * only overwrite the fields.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Volatile so a value set on a callback thread is seen by the test thread.
         */
        public volatile T value;
        public volatile Throwable error;
        /**
         * Copy-on-write, so a callback can append progress while the test reads the list.
         */
        public final List<Float> downloads = new CopyOnWriteArrayList<Float>();

        @Override
        public void onSuccess(T result) {
            value = result;
            done.countDown();
        }

        @Override
        public void onFail(Throwable t) {
            error = t;
            done.countDown();
        }

        @Override
        public void onProgress(String taskName, float progress) {
            if ("download".equals(taskName)) {
                downloads.add(progress);
            }
        }

        public Result<T> await() throws InterruptedException {
            // Fails with "no answer" after 10 seconds instead of hanging when no callback comes.
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }
}
