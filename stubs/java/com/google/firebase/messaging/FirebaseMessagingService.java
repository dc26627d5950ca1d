// Stand-in for Firebase Cloud Messaging's service, a Google cloud service with Google Play
// services on the device. Starting the service delivers a push: the intent's string extras become
// the message's data, handed to onMessageReceived off the main thread, as FCM delivers them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Map<String, String> data = new HashMap<>();
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (value instanceof String) {
                    data.put(key, (String) value);
                }
            }
        }
        // A thread per start lets pushes overlap and arrive out of order; the library handles them
        // one at a time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                onMessageReceived(new RemoteMessage(data));
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
