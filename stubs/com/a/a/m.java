// Stand-in for Volley's RequestQueue: runs each request on a worker thread and delivers its
// response or error on the main thread.
package com.a.a;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class m {
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "request-worker");
        thread.setDaemon(true);
        return thread;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Starts the request; its listener hears of the outcome later, on the main thread. */
    public <T> l<T> a(final l<T> request) {
        WORKERS.execute(() -> {
            try {
                final T response = request.perform();
                mainHandler.post(() -> request.deliverResponse(response));
            } catch (final s error) {
                mainHandler.post(() -> request.deliverError(error));
            } catch (final RuntimeException unexpected) {
                mainHandler.post(() -> request.deliverError(new s(unexpected)));
            }
        });
        return request;
    }
}
