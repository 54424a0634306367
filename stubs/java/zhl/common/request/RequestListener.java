// Small working replacement for the maker's common library (zhl.common): a request's callbacks,
// called on the main thread.
package zhl.common.request;

public interface RequestListener {
    void onFailure(ZHLRequest request, String message);

    void onSuccess(ZHLRequest request, AbsResult result);
}
