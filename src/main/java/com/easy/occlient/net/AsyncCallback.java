package com.easy.occlient.net;

/**
 * Outcome of an asynchronous load; it may be called on a worker thread.
 */
public interface AsyncCallback<T> {
    void onSuccess(T result);

    void onFail(Throwable t);

    void onProgress(String taskName, float progress);
}
