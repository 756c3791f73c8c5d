/*
 * Maps the keys of incoming data-message entries to handlers; each constant carries its key and an
 * execute body. find scans the constants in order and returns null for an unknown key, so callers
 * can skip it. A handler shows a notification, invalidates the agent client, or reads a "url"
 * field from a JSON payload. In the last case it posts an event stamped with the current time on
 * the Rtcc bus.
 */
package com.lanmezo.universal.internal.fcm;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.ui.UniversalNotification;

import net.midanex.sdk.Rtcc;

import org.json.JSONException;
import org.json.JSONObject;

public enum FcmMessage {

    PING("ping") {
        @Override
        public void execute(@NonNull final Context applicationContext, final String data) {
            // The raw data string goes to the notification without parsing.
            UniversalNotification.PING.show(applicationContext, data);
        }
    },

    GUEST_READY("guest_ready") {

        private static final String KEY_URL = "url";

        @Override
        public void execute(@NonNull final Context applicationContext, final String data) throws JSONException {
            // getString throws JSONException when data is not JSON or has no "url" field. The
            // exception propagates to the caller and no event is posted.
            final String encodedUrl = new JSONObject(data).getString(KEY_URL);
            Rtcc.instance().bus().post(new UniversalAgentGuestReadyEvent(new UniversalAgentGuestReadyEvent.Message(System.currentTimeMillis(),encodedUrl)));
        }
    },

    AGENT_INVALIDATED("agent_invalidated") {
        @Override
        public void execute(@NonNull final Context applicationContext, final String data) {
            AgentClient.invalidate();
        }
    },

    /**
     * Handled the same as AGENT_INVALIDATED; only the message key differs.
     */
    AGENT_DELETED("agent_removed") {
        @Override
        public void execute(@NonNull final Context applicationContext, final String data) {
            AgentClient.invalidate();
        }
    },

    AGENT_CALL_REQUEST("agent_call_request") {

        private static final String KEY_URL = "url";

        @Override
        public void execute(@NonNull final Context applicationContext, final String data) throws JSONException {
            final String encodedUrl = new JSONObject(data).getString(KEY_URL);
            Rtcc.instance().bus().post(new UniversalAgentCallRequestEvent(new UniversalAgentCallRequestEvent.Message(System.currentTimeMillis(),encodedUrl)));
        }

    };

    @Nullable
    public static FcmMessage find(@NonNull final String key) {
        for(final FcmMessage message : values()) {
            if (key.equals(message.key)) {
                return message;
            }
        }
        return null;
    }

    protected final String key;

    FcmMessage(@NonNull final String key) {
        this.key = key;
    }

    public String key() {
        return key;
    }

    /**
     * Declared to throw JSONException so that payload-parsing constants can surface malformed data
     * to the dispatcher.
     */
    public abstract void execute(@NonNull Context applicationContext, String data) throws JSONException;

}
