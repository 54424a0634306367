// Small working replacement for the maker's common library (zhl.common): the upload address,
// set by the page through syncUserInfo.
package zhl.common.utils;

public class DebugUrl {
    public static String REQUEST_URL_UPLOAD;
}
