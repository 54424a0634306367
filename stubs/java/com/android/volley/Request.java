// Small working replacement for the Volley fork that DownloadBook uses: a request that a
// RequestQueue runs on one of its threads; a cancelled request delivers nothing.
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

public abstract class Request<T> {
    public enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }

    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;
    private Priority priority = Priority.NORMAL;
    private Object tag;
    private Response.LoadingListener loadingListener;
    private volatile boolean canceled;

    protected Request(Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public Request<T> setPriority(Priority priority) {
        this.priority = priority;
        return this;
    }

    public Priority getPriority() {
        return priority;
    }

    public Request<T> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public void setLoadingListener(Response.LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /** Does the request's work on a queue thread. */
    protected abstract T perform() throws VolleyError;

    protected void postLoading(final boolean finished, final long total, final long complete) {
        final Response.LoadingListener l = loadingListener;
        if (l != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    l.onLoading(finished, total, complete);
                }
            });
        }
    }

    void run() {
        try {
            final T response = perform();
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onResponse(response);
                }
            });
        } catch (final VolleyError error) {
            post(new Runnable() {
                @Override
                public void run() {
                    errorListener.onErrorResponse(error);
                }
            });
        }
    }

    private void post(final Runnable delivery) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!canceled) {
                    delivery.run();
                }
            }
        });
    }
}
