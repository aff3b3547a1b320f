/*
 * Fetches a URL and hands its body to the callback parsed as a JSON object, using one shared
 * OkHttp client. A URL that cannot be built fails at once on the caller's thread. Every later
 * outcome reaches the callback on OkHttp's callback thread, exactly once: onSuccess or onFail.
 */
package com.easy.occlient.net;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class JsonLoader {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * GETs the URL on OkHttp's worker thread. A network error, a non-2xx answer or a body that is
     * not a JSON object goes to onFail.
     */
    public static void loadFromURL(String url, final AsyncCallback<JSONObject> asyncCallback) {
        Request request;
        try {
            // The builder throws for a malformed URL, so onFail runs before loadFromURL returns.
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            asyncCallback.onFail(e);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                asyncCallback.onFail(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject result;
                try {
                    // The body is read before the status check so that the server's error text
                    // goes into the exception message.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + body);
                    }
                    result = new JSONObject(body);
                } catch (Exception e) {
                    asyncCallback.onFail(e);
                    return;
                } finally {
                    response.close();
                }
                // onSuccess is called outside the try, so an exception thrown by the callback
                // itself is not reported back as onFail.
                asyncCallback.onSuccess(result);
            }
        });
    }
}
