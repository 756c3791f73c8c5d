/*
 * Fetches the current push registration token in one of two ways. The caller can block on its own
 * worker thread, or start this IntentService, which replies through a ResultReceiver. Both paths
 * use internalFetch: it waits up to 15 seconds for the Firebase instance id and records the token
 * with Fcm.onTokenRefresh. When the token is new and the agent is available, it signs the agent in
 * again. The receiver gets RESULT_SUCCESS with the token under RESULT_TOKEN, or RESULT_ERROR when
 * the token is null or empty.
 */
package com.lanmezo.universal.internal.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.util.Trace;

import java.util.concurrent.TimeUnit;

public final class UniversalFcmIntentService extends IntentService {

    private static final String TAG = "UniversalFcmIntentService";

    public static final String RESULT_TOKEN = "fcm_token";

    public static final int RESULT_ERROR = -1;
    public static final int RESULT_SUCCESS = 0;

    private static final String RESULT_RECEIVER = "result_receiver";

    @WorkerThread
    public static String fetch(@NonNull final Context context) {
        String token = null;
        try {
            token = internalFetch(context);
        }
        catch(Exception e) {
            // Failure is reported as a null token
        }
        return token;
    }

    public static void fetch(@NonNull final Context context, @Nullable final ResultReceiver resultReceiver) {
        final Intent service = new Intent(context, UniversalFcmIntentService.class);
        // A null receiver is accepted; onHandleIntent then skips the fetch entirely.
        service.putExtra(RESULT_RECEIVER, resultReceiver);
        context.startService(service);
    }

    public UniversalFcmIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final ResultReceiver resultReceiver = intent.getParcelableExtra(RESULT_RECEIVER);
        // Without a receiver there is nobody to report to, so no fetch happens.
        if(resultReceiver != null) {
            String token = null;
            try {
                token = internalFetch(this);
                Trace.i("FCM token fetched: " + token);
            }
            catch(Exception e) {
                Trace.e("Fetching FCM token error\n" + Util.printStackTrace(e));
            }
            // Capacity of one, for the single token entry.
            final Bundle result = new Bundle(1);
            result.putString(RESULT_TOKEN, token);
            // An exception leaves token null, which maps to RESULT_ERROR. A successful but empty
            // token is also reported as an error.
            resultReceiver.send(TextUtils.isEmpty(token) ? RESULT_ERROR : RESULT_SUCCESS, result);
        }
    }

    @WorkerThread
    private static String internalFetch(final Context context) throws Exception {
        // Tasks.await blocks the calling thread and must not run on the main thread. It throws on
        // timeout after 15 seconds, on task failure or on interruption, and both callers catch
        // these.
        final InstanceIdResult instanceIdResult = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId(),15, TimeUnit.SECONDS);
        final String token = instanceIdResult.getToken();
        // The && short-circuits, so agent availability is checked and sign-in attempted only after
        // the stored token actually changed.
        if(Fcm.onTokenRefresh(context,token) && Universal.agent().isAvailable()) {
            AgentClient.signIn(new UniversalAgent.SignInCallback.Simple());
        }
        return token;
    }

}
