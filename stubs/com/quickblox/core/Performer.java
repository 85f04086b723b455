// Stand-in for the QuickBlox SDK: a request against the in-process backend (com.quickblox.QBBackend).
package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.core.exception.QBResponseException;

/**
 * perform() runs the request and returns its result or throws; performAsync runs it at once and
 * hands the outcome to the callback on the main looper, as the SDK does.
 */
public class Performer<T> {

    /** The work of one request. */
    public interface Request<T> {
        T run() throws QBResponseException;
    }

    private final Request<T> request;

    public Performer(Request<T> request) {
        this.request = request;
    }

    public T perform() throws QBResponseException {
        return request.run();
    }

    public void performAsync(final QBEntityCallback<T> callback) {
        T value = null;
        QBResponseException failure = null;
        try {
            value = request.run();
        } catch (QBResponseException e) {
            failure = e;
        }
        if (callback == null) {
            return;
        }
        final T result = value;
        final QBResponseException error = failure;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(result, new Bundle());
                }
            }
        });
    }
}
