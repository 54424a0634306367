// Small working replacement for the Volley fork that DownloadBook uses: an HTTP GET into the
// target file, resumed with a Range from the partial file when autoResume is set, reporting its
// progress through the loading listener; one cancelled before the answer came leaves the file alone.
package com.android.volley.toolbox;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest extends Request<File> {
    private final String url;
    private final File target;
    private final boolean autoResume;

    public DownloadRequest(String url, String target, boolean autoResume, Response.Listener<File> listener, Response.ErrorListener errorListener) {
        super(listener, errorListener);
        this.url = url;
        this.target = new File(target);
        this.autoResume = autoResume;
    }

    @Override
    protected File perform() throws VolleyError {
        try {
            target.getParentFile().mkdirs();
            long start = autoResume && target.isFile() ? target.length() : 0;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (start > 0) {
                conn.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                conn.disconnect();
                throw new VolleyError("HTTP " + code + " for " + url);
            }
            if (isCanceled()) {
                conn.disconnect();
                throw new VolleyError("canceled");
            }
            boolean append = start > 0 && code == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? start : 0;
            long length = conn.getContentLengthLong();
            long total = length < 0 ? -1 : length + done;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(target, append)) {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (isCanceled()) {
                        throw new VolleyError("canceled");
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    postLoading(false, total, done);
                }
            }
            postLoading(true, total, done);
            return target;
        } catch (IOException e) {
            throw new VolleyError(e);
        }
    }
}
