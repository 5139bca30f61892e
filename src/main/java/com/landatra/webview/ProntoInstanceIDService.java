package com.landatra.webview;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * A {@link com.google.firebase.iid.FirebaseInstanceIdService} is responsible for handling the
 * registration token.
 */
public class ProntoInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Passes the token to the Simcountry activity through a local broadcast.
     *
     * @param token The new token
     */
    private void sendToken(String token) {
        Log.d("Simcountry", "Send token to Simcountry.class");

        Intent intent = new Intent("tokenReceiver");
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        intent.putExtra("token", token);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Called if InstanceID token is updated. Note that this is called when the InstanceID token
     * is initially generated so this is where the token is retrieved.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("Simcountry", "Firebase: Refreshed token received");
        sendToken(refreshedToken);
    }

}
