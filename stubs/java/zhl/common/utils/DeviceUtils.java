// Small working replacement for the maker's common library (zhl.common): device checks.
package zhl.common.utils;

import android.os.Build;

public class DeviceUtils {
    public static boolean isZte() {
        return "ZTE".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
