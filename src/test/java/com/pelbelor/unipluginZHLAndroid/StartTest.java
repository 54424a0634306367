/*
 * Setup in the base class has already run ZhlAppHookProxy.onCreate on the application. This test
 * checks that the call bound OauthApplicationLike to that same Application, and that
 * getNativeConfig reports the ConfigKey client settings, app symbol and build values.
 */
package com.pelbelor.unipluginZHLAndroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.alibaba.fastjson.JSONObject;
import com.pelbelor.unipluginZHLAndroid.data.ConfigKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zhl.common.oauth.OauthApplicationLike;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends PluginTestBase {

    @Test
    public void hooksClassStartsThePluginAndNativeConfigCarriesTheSettings() {
        // assertSame requires the very same Application object, not just an equal one.
        assertSame(RuntimeEnvironment.getApplication(), OauthApplicationLike.instance.getApplication());

        JSONObject config = plugin.getNativeConfig();

        assertEquals(ConfigKey.getPreviewClientConfig().Scope, OauthApplicationLike.scope);
        assertEquals(ConfigKey.getDevClientConfig().ClientId, config.getJSONObject("clientList").getJSONObject("dev").getString("ClientId"));
        assertEquals(ConfigKey.getProdClientConfig().Scope, config.getJSONObject("clientList").getJSONObject("prod").getString("Scope"));
        assertEquals(ConfigKey.getAppSymbol(), config.getString("appSymbol"));
        // The platform value includes its single quotes.
        assertEquals("'Android'", config.getString("platform"));
        assertEquals(false, config.getBoolean("isDebug"));
        assertEquals(1, config.getIntValue("versionCode"));
    }
}
