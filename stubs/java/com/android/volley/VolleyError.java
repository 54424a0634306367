// Small working replacement for the Volley fork that DownloadBook uses (the fork is not served,
// and the served Volley lacks its download members): a failed request.
package com.android.volley;

public class VolleyError extends Exception {
    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
