package com.landatra.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts Simcountry as the launcher does and reads what the page gets. */
final class Harness {
    private Harness() {
    }

    static Simcountry start(Intent intent) {
        Simcountry activity = Robolectric.buildActivity(Simcountry.class, intent).setup().get();
        idle();
        return activity;
    }

    static Simcountry start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static WebView webView(Simcountry activity) {
        return activity.findViewById(R.id.webview);
    }

    static WebAppBridge bridge(Simcountry activity) {
        return (WebAppBridge) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    /** The script last passed to the WebView's evaluateJavascript. */
    static String lastScript(Simcountry activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** The arguments of the page's function that a script calls. */
    static JSONArray args(String script) throws JSONException {
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.lastIndexOf(")}catch")) + "]");
    }

    /** The page's functions called so far, in order. */
    static List<String> calls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Simcountry")) {
            if (item.msg.startsWith("callJavaScript:")) {
                calls.add(item.msg.substring("callJavaScript:".length()));
            }
        }
        return calls;
    }
}
