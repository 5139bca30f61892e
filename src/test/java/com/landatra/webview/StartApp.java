package com.landatra.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host here, Robolectric, as the launcher does, or as a notification tap
 * does with -Dintent.action and -Dintent.url, and prints what came of it. Not part of the test
 * run: mvn -q test -Dtest=StartApp (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Intent intent = new Intent(System.getProperty("intent.action", Intent.ACTION_MAIN));
        if (System.getProperty("intent.url") != null) {
            intent.putExtra("url", System.getProperty("intent.url"));
        }
        Simcountry activity = Harness.start(intent);
        System.out.println("Loaded URL: " + shadowOf(Harness.webView(activity)).getLastLoadedUrl());
        System.out.println("Cookies for .landatra.com: " + CookieManager.getInstance().getCookie(".landatra.com"));
    }
}
