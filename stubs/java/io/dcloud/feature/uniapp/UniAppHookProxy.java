// Plain stand-in for the uni-app runtime's hook interface: the runtime creates the class named
// as hooksClass in the plug-in's package.json and calls onCreate with the Application.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);
}
