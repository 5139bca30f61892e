// Stand-in for Firebase's messaging service: the host (Firebase, or a test in its place) calls
// onMessageReceived() for each message delivered and onDeletedMessages() when some were dropped.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
