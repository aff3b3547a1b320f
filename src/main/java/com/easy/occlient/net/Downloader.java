/*
 * Builds the folder paths that other classes keep files in and fetches URLs into those folders
 * with one shared OkHttp client. When the file already exists and force is off, download answers
 * at once on the caller's thread. Otherwise it starts a thread that streams the body through copy
 * into a sibling ".part" file and then renames that file onto the requested path. The callback can
 * therefore run on the caller's thread or on the worker thread.
 */
package com.easy.occlient.net;

import com.easy.occlient.OCUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads files into the "assets" and "targets" folders under OCUtil's support directory.
 */
public class Downloader {
    private static final OkHttpClient client = new OkHttpClient();

    public static String assetsFullPath() {
        return OCUtil.getInstent().getSupportDirectory() + "/assets";
    }

    public static String targetsFullPath() {
        return OCUtil.getInstent().getSupportDirectory() + "/targets";
    }

    public static String fullPathForTargetFile(String fileName) {
        return targetsFullPath() + "/" + fileName;
    }

    /**
     * A file already there is taken as it is unless force is set. Otherwise the URL is fetched on
     * a worker thread, reporting "download" progress as a fraction; on an error no partial file
     * is left. The callback may be null.
     */
    public static void download(final String url, final String localPath, boolean force,
                                final AsyncCallback<String> asyncCallback) {
        // In this case onSuccess runs before download returns, on the calling thread.
        if (!force && new File(localPath).exists()) {
            if (asyncCallback != null)
                asyncCallback.onSuccess(localPath);
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = new File(localPath);
                // Writing to "x.png.part" rather than "x.png" means the final path only ever holds
                // a complete body.
                File part = new File(localPath + ".part");
                try {
                    // The folder is created on first use. A failure here is not checked and only
                    // shows up when the part file cannot be opened.
                    target.getParentFile().mkdirs();
                    Response response = client.newCall(new Request.Builder().url(url).build()).execute();
                    try {
                        // A non-2xx answer throws, so an error page is never written into the
                        // file.
                        if (!response.isSuccessful()) {
                            throw new IOException("HTTP " + response.code() + " for " + url);
                        }
                        copy(response.body(), part, asyncCallback);
                    } finally {
                        // The response is closed whether copy finished or threw, which frees the
                        // connection.
                        response.close();
                    }
                    // With force, an older file may still be at the path. It is removed so that
                    // the rename can take its place.
                    target.delete();
                    if (!part.renameTo(target)) {
                        throw new IOException("cannot write " + localPath);
                    }
                } catch (Exception e) {
                    // Any failure, including a failed rename, removes the part file before onFail
                    // runs.
                    part.delete();
                    if (asyncCallback != null)
                        asyncCallback.onFail(e);
                    return;
                }
                if (asyncCallback != null)
                    asyncCallback.onSuccess(localPath);
            }
        }).start();
    }

    private static void copy(ResponseBody body, File file, AsyncCallback<String> asyncCallback) throws IOException {
        // OkHttp gives -1 when the length is unknown, and then no progress is reported. For
        // example, 8192 bytes done of 32768 reports 0.25.
        long total = body.contentLength();
        long done = 0;
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
                done += length;
                if (asyncCallback != null && total > 0)
                    asyncCallback.onProgress("download", (float) done / total);
            }
        } finally {
            // Only the file stream is closed here; the body's stream goes away when download
            // closes the response.
            out.close();
        }
    }
}
