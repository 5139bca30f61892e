/*
 * Turns each incoming Firebase Cloud Messaging message into one system notification that opens the
 * Simcountry activity when tapped. onMessageReceived copies the data payload, reads the
 * notification title and body with placeholder fallbacks, and passes all three to
 * showNotification. showNotification gives the "title", "message" and "link" data keys priority
 * over the notification payload. It then picks the launch intent's action and "url" extra by
 * whether a link is present. Every notification is posted with id 0, so each new one replaces the
 * one shown before.
 */
package com.landatra.webview;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

public class ProntoMessagingService extends FirebaseMessagingService {

    // Log long lived background tasks
    private void logLongLivedTask() {
        Log.d("Simcountry", "Long lived task is handled.");
    }

    // Log short lived tasks
    private void logShortLivedTask() {
        Log.d("Simcountry", "Short lived task is handled.");
    }

    // Nothing to do when pending messages are deleted
    @Override
    public void onDeletedMessages() {
    }

    // Receive a message
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // These placeholders survive only when the message has no notification payload; getTitle
        // or getBody can still yield null when the payload lacks that field.
        String notification_title = "<no title>";
        String notification_text = "<no notification>";
        HashMap<String, String> notification_data = null;

        Log.d("Simcountry", "Message received from: " + remoteMessage.getFrom());

        // Check if message contains a data payload and save.
        if (remoteMessage.getData().size() > 0) {
            // The copy is needed because showNotification takes a HashMap; the variable stays null
            // for an empty payload, which showNotification handles like an empty map.
            notification_data = new HashMap<>(remoteMessage.getData());

            Log.d("Simcountry", "Message data payload: " + "YES");
            Log.d("Simcountry", "Message data payload: " + notification_data);
        }
        else {
            Log.d("Simcountry", "Message data payload: " + "NO");
        }

        // Check if message contains a notification payload and save.
        if (remoteMessage.getNotification() != null) {
            notification_title = remoteMessage.getNotification().getTitle();
            notification_text = remoteMessage.getNotification().getBody();

            Log.d("Simcountry", "Message notification payload: " + "YES");
            Log.d("Simcountry", "Message notification Title: " + notification_title);
            Log.d("Simcountry", "Message notification Body: " + notification_text);
        }
        else {
            Log.d("Simcountry", "Message notification payload: " + "NO");
        }

        showNotification(notification_title, notification_text, notification_data);
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void showNotification(String message_title, String message_body, HashMap<String, String> data) {
        // Build up the rest of your message
        int icon = R.drawable.sclogo;
        String title = getString(R.string.app_name);
        String text  = message_body;
        String url   = "";

        if (data != null && !data.isEmpty() ) {
            Log.d("Simcountry", "Data payload: " + data);

            // Each key falls back on its own: with data {"title":"A"} and notification body "B",
            // the notification shows title A and text B.
            title = data.get("title");
            text = data.get("message");
            if (title == null) title = message_title;
            if (text == null) text = message_body;
            // If no URL supplied, get Personal Messages List.
            url  = data.get("link");
            // url must end up non-null on both branches because the intent setup below calls
            // url.equals on it.
            if (url == null) url = "";
        } else {
            Log.e("Simcountry", "no data payload?");

            title = message_title;
            text = message_body;
            url  = "";
        }

        String NOTIFICATION_CHANNEL_ID = "SimcountryNotificationChannel";

        Log.d("Simcountry", "Notification Channel: " + NOTIFICATION_CHANNEL_ID);
        Log.d("Simcountry", "Notification Title: " + title);
        Log.d("Simcountry", "Notification Text : " + text);
        Log.d("Simcountry", "Notification Link : " + url);

        Intent notificationIntent = new Intent(this, Simcountry.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // With no link the activity gets ACTION_VIEW and the fixed value "pmlist"; any link goes
        // out as ACTION_SEND with the link itself as the "url" extra.
        if (url.equals("")) {
            notificationIntent.setAction(Intent.ACTION_VIEW).putExtra("url", "pmlist");
        }
        else {
            notificationIntent.setAction(Intent.ACTION_SEND).putExtra("url", url);
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extras for every notification. FLAG_ONE_SHOT lets it be sent only once.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Context context = getApplicationContext();
        // setAutoCancel dismisses the notification on tap, while setOngoing stops the user from
        // swiping it away.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setOngoing(true)
                .setContentIntent(notificationPendingIntent);

        // The large icon and maximum priority are applied only on API level 21 or later; older
        // devices get just the small icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notificationBuilder.build());
    }
}
