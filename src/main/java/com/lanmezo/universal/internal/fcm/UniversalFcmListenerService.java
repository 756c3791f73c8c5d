/*
 * Receives Firebase messaging callbacks. A new token is stored through Fcm.onTokenRefresh, and the
 * agent is signed in again when it changed. Each data message is dispatched entry by entry to
 * matching FcmMessage handlers, then the whole message is posted on the Rtcc bus.
 */
package com.lanmezo.universal.internal.fcm;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.util.Trace;

import java.util.Map;

import net.midanex.sdk.Rtcc;

import org.json.JSONException;

public class UniversalFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onNewToken(final String newToken) {
        super.onNewToken(newToken);
        // Checked before onTokenRefresh stores the new token, so the log can tell a first token
        // from a replacement.
        if(TextUtils.isEmpty(Fcm.getToken(this))) {
            Trace.i("Token has been automatically fetched");
        }
        else {
            Trace.w("Token has been automatically refreshed");
        }
        if(Fcm.onTokenRefresh(this,newToken) && Universal.agent().isAvailable()) {
            AgentClient.signIn(new UniversalAgent.SignInCallback.Simple());
        }
    }

    @Override
    public void onMessageReceived(final RemoteMessage message) {

        Trace.i(String.format("UniversalFcmListenerService.onMessageReceived(%s)",message.toString()));

        // Each entry with a known key runs in map iteration order and unknown keys are ignored. A
        // JSON error in one entry is logged without stopping the remaining entries.
        for(final Map.Entry<String, String> entry : message.getData().entrySet()) {
            final FcmMessage fcmMessage = FcmMessage.find(entry.getKey());
            if(fcmMessage != null) {
                try {
                    fcmMessage.execute(getApplicationContext(),entry.getValue());
                }
                catch (JSONException e) {
                    Trace.e(e);
                }
            }
        }

        // Posted for every message, whether or not any entry matched a handler.
        Rtcc.instance().bus().post(new UniversalFcmMessageEvent(message));

        super.onMessageReceived(message);

    }

}
