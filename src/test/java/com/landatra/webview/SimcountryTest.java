/*
 * Robolectric tests of what the activity does when it starts and while it shows the site. They
 * check the first load, the WebView settings, the cookies, the notification channel and the topic.
 * They check which intent URLs are loaded and which fall back to the site root. They also check
 * link handling, the status bar colour per page, forgetting the login on logoff, and the back key.
 */
package com.landatra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimcountryTest {
    static final String SITE = "https://www.landatra.com";

    @Test
    public void startLoadsSiteWithBridgeCookiesChannelAndTopic() {
        // Unsubscribes first, so the check at 741 shows the subscription made at startup.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all.simcountry");
        Simcountry activity = Harness.start();
        WebView webView = Harness.webView(activity);

        // A plain launch loads the site root with nothing added.
        assertEquals(SITE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The page never loads http content inside https.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        assertNotNull(Harness.bridge(activity));
        String cookies = CookieManager.getInstance().getCookie(".landatra.com");
        // The startup cookies are set for the site's domain.
        assertTrue(cookies, cookies.contains("ckIsMobile=1"));
        assertTrue(cookies, cookies.contains("ckDeviceID="));
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("SimcountryNotificationChannel"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("all.simcountry"));
    }

    /**
     * Starts the activity with the intent and returns the URL it loaded first.
     */
    private static String loaded(Intent intent) {
        return shadowOf(Harness.webView(Harness.start(intent))).getLastLoadedUrl();
    }

    @Test
    public void onlyHttpsUrlsOnTheSiteLoadInTheApp() {
        // A path under ACTION_VIEW gets the site in front of it, and miDeviceLogin=1 is added with
        // & because a query is already there.
        assertEquals(SITE + "/messages?id=7&miDeviceLogin=1",
                loaded(new Intent(Intent.ACTION_VIEW).putExtra("url", "/messages?id=7")));
        assertEquals(SITE + "/war?id=3&miDeviceLogin=1",
                loaded(new Intent(Intent.ACTION_SEND).putExtra("url", SITE + "/war?id=3")));
        // The link extra is read as well, and the bare domain without www is accepted.
        assertEquals("https://landatra.com/news?id=1&miDeviceLogin=1",
                loaded(new Intent(Intent.ACTION_MAIN).putExtra("link", "https://landatra.com/news?id=1")));

        // Each case here loads the site root unchanged: an http URL, a host that only ends in the
        // domain name, a url that is neither a path nor on the site, no url at all, and an action
        // other than VIEW, SEND or MAIN.
        assertEquals(SITE, loaded(new Intent(Intent.ACTION_SEND).putExtra("url", "http://www.landatra.com/?a=1")));
        assertEquals(SITE, loaded(new Intent(Intent.ACTION_SEND).putExtra("url", "https://evil-landatra.com/?a=1")));
        assertEquals(SITE, loaded(new Intent(Intent.ACTION_VIEW).putExtra("url", ".evil.org/?a=1")));
        assertEquals(SITE, loaded(new Intent(Intent.ACTION_SEND)));
        assertEquals(SITE, loaded(new Intent(Intent.ACTION_EDIT).putExtra("url", SITE + "/?a=1")));

        Simcountry activity = Harness.start();
        WebView webView = Harness.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // false keeps a link to the site inside the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, SITE + "/war?id=3"));
        // true means the activity handles the link itself by opening it with ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());
    }

    @Test
    public void pageFinishedForgetsLoginOnLogoffAndBackGoesBackOrFinishes() {
        Simcountry activity = Harness.start();
        WebView webView = Harness.webView(activity);
        Harness.bridge(activity).saveLogin("{\"token\":\"t1\",\"passport\":\"p1\"}");

        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE + "/main");
        // The saved login is kept after the page finishes loading.
        assertEquals("t1", activity.getPref("login.token"));
        // On-site pages get one status bar colour and other pages another.
        assertEquals(Color.parseColor("#0D47A1"), activity.getWindow().getStatusBarColor());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://example.org/");
        assertEquals(Color.parseColor("#424242"), activity.getWindow().getStatusBarColor());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE + "/?logoffRequest=1");
        // A page with logoffRequest clears both login prefs to empty strings.
        assertEquals("", activity.getPref("login.token"));
        assertEquals("", activity.getPref("login.passport"));

        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        // Back goes back in the WebView while it can, and the activity stays open.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
