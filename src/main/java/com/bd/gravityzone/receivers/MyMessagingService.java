package com.bd.gravityzone.receivers;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyMessagingService  extends FirebaseMessagingService{

    private final String TAG = "MessagingService";

    private LocalBroadcastManager broadcaster;

    /**
     * The broadcaster is created in onCreate, once the service has its context. If creation
     * throws, it stays null and the error is only logged.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            this.broadcaster = LocalBroadcastManager.getInstance(this);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
       // The message payload is not forwarded. Listeners for "FireBaseMessage" only learn that a
       // message arrived.
       final Intent intent = new Intent("FireBaseMessage");
        try {
            broadcaster.sendBroadcast(intent);
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }
    }
}
