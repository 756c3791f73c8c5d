// Stand-in for Firebase Cloud Messaging, which is not served here: the push service (or a test
// playing it) starts the app's subclass with a MESSAGING_EVENT intent whose string extras are the
// message data, or a NEW_TOKEN intent carrying a "token" extra.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_MESSAGING_EVENT.equals(action)) {
            final Map<String, String> data = new HashMap<>();
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                // All string extras become data; the library drops reserved keys such as from and
                // google.* ones.
                for (String key : extras.keySet()) {
                    final Object value = extras.get(key);
                    if (value instanceof String) {
                        data.put(key, (String) value);
                    }
                }
            }
            onMessageReceived(new RemoteMessage(data));
        } else if (ACTION_NEW_TOKEN.equals(action)) {
            onNewToken(intent.getStringExtra(EXTRA_TOKEN));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** Called with each new registration token; nothing to do by default. */
    public void onNewToken(String token) {
    }

    /** Called with each push message delivered; nothing to do by default. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
