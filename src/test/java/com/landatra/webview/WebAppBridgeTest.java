/*
 * Robolectric tests of the page's bridge methods. They cover toasts, error and page log messages,
 * saving, reading and forgetting the login, the app version, device info and cookies. Most methods
 * return a status code, 200 or 500, while those that answer with data do so through a script on
 * the WebView that calls a scjs_ page function; the answer helper reads that script back. The
 * device id is fixed before each test, so the deviceID fields can be compared.
 */
package com.landatra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebAppBridgeTest {
    @Before
    public void setDeviceId() {
        // Fixes the device id to d1 before each test.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "d1");
    }

    /**
     * Checks that the last script calls the given page function, then parses its first argument as
     * JSON.
     */
    private static JSONObject answer(Simcountry activity, String function) throws Exception {
        String script = Harness.lastScript(activity);
        assertTrue(script, script.startsWith("javascript:try{" + function + "("));
        return new JSONObject(Harness.args(script).getString(0));
    }

    @Test
    public void toastErrorAndLog() {
        WebAppBridge bridge = Harness.bridge(Harness.start());
        bridge.showToast("Hello");
        assertEquals("Hello", ShadowToast.getTextOfLatestToast());

        bridge.onError("broken");
        assertEquals("broken", ShadowToast.getTextOfLatestToast());
        // onError also logs the text as an error with the ALERT prefix.
        assertTrue(ShadowLog.getLogsForTag("Simcountry").stream()
                .anyMatch(log -> log.type == Log.ERROR && log.msg.equals("ALERT: broken")));

        assertEquals(200, bridge.logCat("{\"type\":\"\",\"text\":\"page says\"}"));
        // A page log message is written with the JavaScript prefix.
        assertTrue(ShadowLog.getLogsForTag("Simcountry").stream().anyMatch(log -> log.msg.equals("JavaScript: page says")));
        // Malformed JSON gets 500.
        assertEquals(500, bridge.logCat("{\"type\":"));
    }

    @Test
    public void loginIsSavedReadAndForgotten() throws Exception {
        Simcountry activity = Harness.start();
        WebAppBridge bridge = Harness.bridge(activity);
        Set<String> topics;

        assertEquals(200, bridge.saveLogin("{\"token\":\"t1\",\"passport\":\"p1\"}"));
        assertEquals("t1", activity.getPref("login.token"));
        assertEquals("p1", activity.getPref("login.passport"));
        // The token is also set as a cookie for the site.
        assertTrue(CookieManager.getInstance().getCookie(".landatra.com").contains("ckLoginToken=t1"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("user.p1.simcountry"));

        assertEquals(200, bridge.saveLogin("{\"token\":\"t2\",\"passport\":\"p2\"}"));
        topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        // A new passport drops the old passport's topic and adds the new one.
        assertFalse(topics.contains("user.p1.simcountry"));
        assertTrue(topics.contains("user.p2.simcountry"));

        CookieManager.getInstance().setCookie(".landatra.com", "ckLoginPassport=p3; path=/");
        assertEquals(200, bridge.saveLogin("{\"token\":\"t3\"}"));
        // When the passport is left out, it is taken from the ckLoginPassport cookie.
        assertEquals("p3", activity.getPref("login.passport"));
        // A login without a token is refused, and the saved passport stays as it was.
        assertEquals(500, bridge.saveLogin("{\"passport\":\"p4\"}"));
        assertEquals("p3", activity.getPref("login.passport"));

        assertEquals(200, bridge.getLogin("x"));
        JSONObject login = answer(activity, "scjs_GotLogin");
        assertEquals(200, login.getInt("status"));
        assertEquals("t3", login.getString("token"));
        // The login answer also carries the device id.
        assertEquals("d1", login.getString("deviceID"));

        assertEquals(200, bridge.forgetLogin("x"));
        assertEquals("", activity.getPref("login.token"));
        assertEquals("", activity.getPref("login.passport"));
        // Forgetting the login also drops the user topic.
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("user.p3.simcountry"));
    }

    @Test
    public void versionDeviceInfoAndCookie() throws Exception {
        Simcountry activity = Harness.start();
        WebAppBridge bridge = Harness.bridge(activity);

        // getAppVersion returns the version code itself, not 200.
        assertEquals(20, bridge.getAppVersion("x"));
        assertEquals("{\"versionCode\":20,\"versionName\":\"1.4.2\"}", answer(activity, "scjs_GotAppVersion").toString());

        assertEquals(200, bridge.getDeviceInfo("x"));
        JSONObject device = answer(activity, "scjs_GotDeviceInfo");
        assertEquals("d1", device.getString("deviceID"));
        // Each of these fields has to be present, fcmToken included.
        for (String key : new String[] {"brand", "hardware", "host", "model", "product", "user", "fcmToken"}) {
            assertTrue(key, device.has(key));
        }
        assertEquals(20, device.getInt("versionCode"));
        assertEquals("1.4.2", device.getString("versionName"));

        assertEquals(200, bridge.setCookie("{\"name\":\"a\",\"value\":\"b\"}"));
        // setCookie accepts the call with 200, yet no a=b cookie shows up for the site's domain.
        assertFalse(CookieManager.getInstance().getCookie(".landatra.com").contains("a=b"));
        assertEquals(500, bridge.setCookie("{\"name\":"));
    }
}
