// Plain stand-in for the uni-app runtime's SDK instance (the host program): it only holds the
// Context that the page runs in. The runtime itself is not part of this plug-in.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
