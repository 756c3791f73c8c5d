package com.lanmezo.universal.internal.messaging;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.DataChannelParser;
import com.lanmezo.universal.internal.model.InbandPipe;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

/**
 * Chat of one call: the sent and received messages in order, and the draft not sent yet. The call
 * screen and the messages dialog share the instance of the current call, which receives the chat
 * messages of the call's in-band data channel (as an {@link InbandPipe}) and posts each one as a
 * {@link UniversalMessageReceivedEvent}.
 */
public final class Messaging implements InbandPipe {

    /**
     * The chat of the current call; replaced when a chat is asked for another call.
     */
    @Nullable
    private static Messaging current;

    /**
     * Without a call, an empty chat that receives nothing is returned.
     */
    @NonNull
    public static synchronized Messaging from(@NonNull Rtcc rtcc, @Nullable Call call) {
        if (call == null) {
            return new Messaging(rtcc, null);
        }
        if (current == null || current.call != call) {
            if (current != null) {
                UniversalService.unregisterInbandPipe(current);
            }
            current = new Messaging(rtcc, call);
            UniversalService.registerInbandPipe(current);
        }
        return current;
    }

    @NonNull
    private final Rtcc rtcc;
    @Nullable
    private final Call call;
    @NonNull
    private final List<Message> history = new ArrayList<>();
    @Nullable
    private String pending;

    private Messaging(@NonNull Rtcc rtcc, @Nullable Call call) {
        this.rtcc = rtcc;
        this.call = call;
    }

    /**
     * @return a copy of the history, oldest first, holding the messages themselves
     */
    @NonNull
    public synchronized List<Message> get() {
        return new ArrayList<>(history);
    }

    /**
     * Sends the message in band, from the connected user, and adds it to the history. A message
     * that went out is reported to the case.
     */
    @NonNull
    public Message.Outgoing send(@NonNull String content) {
        final User user = rtcc.user();
        final Message.Outgoing outgoing = Message.newOutgoingMessage()
                .content(content)
                .uid(user != null ? user.sid() : null)
                .build();
        final String json = DataChannelParser.Messaging.format(outgoing);
        outgoing.success(json != null && DataChannelAction.MESSAGING.send(rtcc.dataChannel(), json));
        synchronized (this) {
            history.add(outgoing);
        }
        final Configuration configuration = UniversalService.getConfiguration();
        if (outgoing.isSuccess() && configuration != null) {
            CaseReportClient.onMessageSent(configuration, outgoing);
        }
        return outgoing;
    }

    public synchronized void setPending(@Nullable String pending) {
        this.pending = pending;
    }

    @Nullable
    public synchronized String getPendingMessage() {
        return pending;
    }

    @Override
    public void onDataChannelInbandForward(@NonNull DataChannelAction action, @Nullable String data) {
        if (action == DataChannelAction.MESSAGING) {
            final Message.Incoming incoming = DataChannelParser.Messaging.parse(data);
            if (incoming == null) {
                Trace.w("Malformed chat message ignored");
            } else {
                synchronized (this) {
                    history.add(incoming);
                }
                rtcc.bus().post(new UniversalMessageReceivedEvent(incoming));
            }
        }
    }
}
