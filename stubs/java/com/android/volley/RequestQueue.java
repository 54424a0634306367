// Small working replacement for the Volley fork that DownloadBook uses: runs requests on a few
// threads; cancelAll cancels the requests, waiting or running, that the filter picks.
package com.android.volley;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestQueue {
    public interface RequestFilter {
        boolean apply(Request<?> request);
    }

    private static final int THREAD_COUNT = 4;
    private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT);
    private final Set<Request<?>> current = Collections.synchronizedSet(new HashSet<Request<?>>());

    public <T> Request<T> add(final Request<T> request) {
        current.add(request);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!request.isCanceled()) {
                    request.run();
                }
                current.remove(request);
            }
        });
        return request;
    }

    public void cancelAll(RequestFilter filter) {
        synchronized (current) {
            for (Request<?> request : current) {
                if (filter.apply(request)) {
                    request.cancel();
                }
            }
        }
    }
}
