// Small working replacement for the maker's common library (zhl.common), which is not served:
// the signed-in session (token, user id, scope) and the Application that the plug-in's start
// hands in. Only the members that the plug-in calls.
package zhl.common.oauth;

import android.app.Application;
import android.content.Context;

public class OauthApplicationLike {
    public static OauthApplicationLike instance;
    public static String token;
    public static long user_id;
    public static String scope;

    private Application application;

    public void setApplication(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public static Context getOauthApplicationContext() {
        return instance.application.getApplicationContext();
    }

    public void onCreate() {
        instance = this;
    }
}
