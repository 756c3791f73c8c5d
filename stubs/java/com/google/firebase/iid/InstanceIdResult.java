// Stand-in for Firebase Cloud Messaging (firebase-iid), which is not served here.
package com.google.firebase.iid;

/**
 * Result of {@link FirebaseInstanceId#getInstanceId()}.
 */
public interface InstanceIdResult {
    /**
     * Unlike the library's interface, this has no getId().
     */
    String getToken();
}
