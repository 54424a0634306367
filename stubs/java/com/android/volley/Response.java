// Small working replacement for the Volley fork that DownloadBook uses: the callbacks of a
// request, all called on the main thread.
package com.android.volley;

public class Response {
    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public interface LoadingListener {
        void onLoading(boolean finished, long totalLength, long completeLength);
    }
}
