// Stand-in for Firebase Cloud Messaging (firebase-iid), which is not served here: the instance id
// and its token are made locally and kept for the life of the app process.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String id;
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Makes the instance id and its token on first use; they stay the same until deleted.
     */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
        }
        if (token == null) {
            token = id + ":" + UUID.randomUUID().toString().replace("-", "");
        }
        final String result = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return result;
            }
        });
    }

    /**
     * Ignores sender and scope; the library deletes only that sender's token.
     */
    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        token = null;
    }

    public synchronized void deleteInstanceId() throws IOException {
        id = null;
        token = null;
    }
}
