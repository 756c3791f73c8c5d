package net.midanex.sdk.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

/**
 * Delivers on its looper the wrappers the bus posts as message 1. The looper recycles the message.
 */
class EventHandler extends Handler {

    EventHandler(@NonNull Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        // Other message codes are ignored. For code 1, msg.obj must be an EventWrapper or the cast
        // throws.
        if (msg.what == 1) {
            ((EventWrapper) msg.obj).invoke();
        }
    }
}
