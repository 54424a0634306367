// Small working replacement for the maker's common library (zhl.common): runs a request off the
// main thread and calls its listener on the main thread.
package zhl.common.request;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RequestManager {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void execute(final ZHLRequest request, final RequestListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final AbsResult result = request.execute();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(request, result);
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(request, String.valueOf(e.getMessage()));
                        }
                    });
                }
            }
        });
    }
}
