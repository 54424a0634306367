// Small working replacement for the maker's common library (zhl.common): hands a request built
// by the plug-in (numbered by its id) to RequestManager.
package zhl.common.request;

import zhl.common.utils.MLog;

public class BaseRequest {
    public static ZHLRequest getRequest(int requestId, Object request) {
        MLog.i("BaseRequest", "request " + requestId + ": " + request.getClass().getSimpleName());
        return (ZHLRequest) request;
    }
}
