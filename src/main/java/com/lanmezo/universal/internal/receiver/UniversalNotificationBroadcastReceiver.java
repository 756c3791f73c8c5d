/*
 * Builds the broadcast PendingIntents behind the notification buttons and routes each button tap
 * back to the agent. Each Action constant packs its own name and an optional Parcelable message
 * into an Intent aimed at this receiver. onReceive reads the name back, turns it into the same
 * constant, and passes the message to the matching accept or deny callback on the agent returned
 * by Universal.agent(). Both sides depend on the same two extra keys.
 */
package com.lanmezo.universal.internal.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.util.Trace;

public class UniversalNotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * pendingIntent writes these keys and onReceive reads them, so both sides must keep using the
     * same strings.
     */
    private static final String EXTRA_ACTION = "extra_action";
    private static final String EXTRA_DATA = "extra_data";

    public enum Action {
        GUEST_READY_ACCEPT,
        GUEST_READY_DENY,
        AGENT_CALL_REQUEST_ACCEPT,
        AGENT_CALL_REQUEST_DENY;

        /**
         * name() is stored as a plain string so that onReceive can map it back with
         * Action.valueOf. With no payload, the request code is the hash of a string like
         * "GUEST_READY_DENYnull", because string concatenation writes null as "null".
         * FLAG_UPDATE_CURRENT swaps in the new extras when a PendingIntent with the same request
         * code already exists.
         */
        public PendingIntent pendingIntent(@NonNull Context context, @Nullable Parcelable extra) {
            Intent intent = new Intent(context, UniversalNotificationBroadcastReceiver.class);
            intent.putExtra(EXTRA_ACTION, name());
            intent.putExtra(EXTRA_DATA, extra);
            // The request code is the hash of the action name and its payload, so each
            // notification's button keeps its own message. FLAG_ONE_SHOT lets it fire only once.
            return PendingIntent.getBroadcast(context, (name() + extra).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String actionRaw = intent.getStringExtra(EXTRA_ACTION);
        final Action action;
        try {
            // A name that matches no constant is logged, and the broadcast is then ignored.
            action = Action.valueOf(actionRaw);
        } catch (IllegalArgumentException e) {
            Trace.e("Unknown action: " + actionRaw);
            return;
        }

        // Each case checks the payload's type first. If the payload is missing or belongs to the
        // other event, instanceof fails and no callback runs.
        final Parcelable data = intent.getParcelableExtra(EXTRA_DATA);

        UniversalAgent agent = Universal.agent();
        switch (action) {
            case GUEST_READY_ACCEPT:
                if (data instanceof UniversalAgentGuestReadyEvent.Message) {
                    agent.onGuestReadyAccepted((UniversalAgentGuestReadyEvent.Message) data);
                }
                break;
            case GUEST_READY_DENY:
                if (data instanceof UniversalAgentGuestReadyEvent.Message) {
                    agent.onGuestReadyDenied((UniversalAgentGuestReadyEvent.Message) data);
                }
                break;
            case AGENT_CALL_REQUEST_ACCEPT:
                if (data instanceof UniversalAgentCallRequestEvent.Message) {
                    agent.onAgentCallRequestAccepted((UniversalAgentCallRequestEvent.Message) data);
                }
                break;
            case AGENT_CALL_REQUEST_DENY:
                if (data instanceof UniversalAgentCallRequestEvent.Message) {
                    agent.onAgentCallRequestDenied((UniversalAgentCallRequestEvent.Message) data);
                }
                break;
        }

    }

}
