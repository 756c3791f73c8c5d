// Stand-in for Firebase Cloud Messaging, which is not served here.
package com.google.firebase.messaging;

public class FirebaseMessaging {
    public static final String INSTANCE_ID_SCOPE = "FCM";
}
