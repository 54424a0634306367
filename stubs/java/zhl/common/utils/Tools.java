// Small working replacement for the maker's common library (zhl.common): units, the SD root and
// toasts.
package zhl.common.utils;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

public class Tools {
    public static int pxToDip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static String getSDPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
