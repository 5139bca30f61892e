/*
 * Robolectric tests for the messaging path. The first test checks that a refreshed token is saved
 * at once but reaches the page as device info only after the page has finished loading, or at once
 * if it has already loaded. The second test checks that a received message becomes a notification
 * whose tap intent opens the app at the message's link. The messaging singleton keeps topics
 * across tests, so a test removes a topic before it checks that the code adds it.
 */
package com.landatra.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
    static final String SITE = "https://www.landatra.com";

    @Test
    public void refreshedTokenReachesThePageOnceItHasLoaded() throws Exception {
        Simcountry activity = Harness.start();
        // With passport p9, the user topic is user.p9.simcountry.
        activity.setPref("login.passport", "p9");
        // Unsubscribes first, so the check at 650 shows the subscription made during this test.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("user.p9.simcountry");
        ProntoInstanceIDService service = Robolectric.buildService(ProntoInstanceIDService.class).create().get();

        service.onTokenRefresh();
        Harness.idle();
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token is saved in the prefs straight away.
        assertEquals(token, activity.getPref("fcm.token"));
        // The page hasn't finished loading yet, so the device info is held back.
        assertFalse(Harness.calls().contains("scjs_GotDeviceInfo"));

        WebView webView = Harness.webView(activity);
        // Finishing the page load is what delivers the held-back device info.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, SITE);
        assertEquals("scjs_GotDeviceInfo", Harness.calls().get(Harness.calls().size() - 1));
        JSONObject device = new JSONObject(Harness.args(Harness.lastScript(activity)).getString(0));
        assertEquals(token, device.getString("fcmToken"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("user.p9.simcountry"));

        service.onTokenRefresh();
        Harness.idle();
        // The page is loaded now, so the second refresh goes to the page at once, which makes two
        // deliveries in all.
        assertEquals(2, Harness.calls().stream().filter("scjs_GotDeviceInfo"::equals).count());

        ActivityController<Simcountry> gone = Robolectric.buildActivity(Simcountry.class).setup().destroy();
        service.onTokenRefresh();
        Harness.idle();
        // For a destroyed activity, a refresh leaves no token waiting.
        assertFalse(gone.get().tokenPending);
    }

    /**
     * Delivers a message with the given data and notification part, then reads the notification
     * posted under id 0.
     */
    private static Notification receive(Map<String, String> data, String title, String body) {
        ProntoMessagingService service = Robolectric.buildService(ProntoMessagingService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender", data, title, body));
        Context context = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void messageBecomesANotificationThatOpensTheApp() {
        Map<String, String> data = new HashMap<>();
        data.put("title", "War");
        data.put("message", "You are attacked");
        data.put("link", SITE + "/war?id=2");
        // A message with data only: the title and text come from the data's title and message
        // fields.
        Notification notification = receive(data, null, null);
        assertEquals("SimcountryNotificationChannel", notification.getChannelId());
        assertEquals("War", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You are attacked", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.sclogo, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_SEND, tap.getAction());
        // Opening the app with the tap intent loads the link with miDeviceLogin=1 added as one
        // more query parameter.
        Simcountry activity = Harness.start(tap);
        assertEquals(SITE + "/war?id=2&miDeviceLogin=1", shadowOf(Harness.webView(activity)).getLastLoadedUrl());
        data.put("link", SITE + "/war?id=4");
        tap = shadowOf(receive(data, null, null).contentIntent).getSavedIntent();
        // The link goes into the tap intent's url extra unchanged.
        assertEquals(SITE + "/war?id=4", tap.getStringExtra("url"));

        data.remove("link");
        tap = shadowOf(receive(data, null, null).contentIntent).getSavedIntent();
        // Without a link, the tap intent uses ACTION_VIEW and carries pmlist as its url.
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals("pmlist", tap.getStringExtra("url"));

        // With empty data, the title and text come from the message's notification part.
        notification = receive(new HashMap<String, String>(), "Peace", "Treaty signed");
        assertEquals("Peace", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Treaty signed", notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
