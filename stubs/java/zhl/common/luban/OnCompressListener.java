// Small working replacement for the maker's common library (zhl.common): image compression
// callbacks.
package zhl.common.luban;

import java.io.File;

public interface OnCompressListener {
    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
