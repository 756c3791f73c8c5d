package com.lanmezo.universal.call;

import static com.lanmezo.universal.internal.view.CallButtonImageView.Type.MESSAGES;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.messaging.Messaging;
import com.lanmezo.universal.internal.ui.CallActivity;

import net.midanex.sdk.Rtcc;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Chat during the call: the overlay of unread messages, its quick answers, and the messages dialog. */
public class ChatTest extends CallScreenTestCase {

    @Test
    public void aMessageShowsOverTheCallIsAnsweredAndTheChatGoesOnInTheDialog() throws Exception {
        final CallActivity activity = openCallScreen(cloud.url() + "call/call1Uid?uid=guest-7&calleeid=alice");
        final RecyclerView overlay = activity.findViewById(R.id.universal_overlay_messages);
        remoteSends("RTCCMSGCHAT{\"msg\":\"Can you show the label?\",\"from\":\"alice\"}");
        // The message shows over the call, with the usecase's quick answers.
        overlayView(overlay, "Can you show the label?");
        overlayView(overlay, "Yes").performClick();
        until(() -> true);
        assertEquals(0, overlay.getAdapter().getItemCount());
        assertTrue(remoteGot().get(remoteGot().size() - 1).matches("RTCCMSGCHAT\\{\"msg\":\"Yes\",\"from\":\".+\"}"));

        // Left alone, a message shows for the usecase's 5 s.
        remoteSends("RTCCMSGCHAT{\"msg\":\"Closer please\",\"from\":\"alice\"}");
        overlayView(overlay, "Closer please");
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(0, overlay.getAdapter().getItemCount());

        // The chat button opens the whole chat, where the user writes back.
        click(MESSAGES);
        final DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("MessagesDialogFragment");
        final RecyclerView history = dialog.getDialog().findViewById(R.id.universal_messages_recyclerview);
        assertEquals(3, history.getAdapter().getItemCount());
        final View send = dialog.getDialog().findViewById(R.id.universal_messages_send);
        assertFalse(send.isEnabled());
        ((EditText) dialog.getDialog().findViewById(R.id.universal_messages_input)).setText("Like this?");
        send.performClick();
        until(() -> true);
        assertEquals("RTCCMSGCHAT{\"msg\":\"Like this?\",\"from\":\"" + Rtcc.instance().user().sid() + "\"}",
                remoteGot().get(remoteGot().size() - 1));
        // While the dialog is open, what comes in goes to it and not over the call.
        remoteSends("RTCCMSGCHAT{\"msg\":\"Yes, thanks\",\"from\":\"alice\"}");
        assertEquals(5, history.getAdapter().getItemCount());
        assertEquals(0, overlay.getAdapter().getItemCount());

        // Back on the call screen later, nothing seen comes back over the call.
        dialog.dismiss();
        screen.pause().stop();
        screen.restart().start().resume();
        until(() -> true);
        for (Message message : Messaging.from(Rtcc.instance(), call).get()) {
            assertTrue(!(message instanceof Message.Incoming) || ((Message.Incoming) message).isRead());
        }
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void theLastMessageSwipedAwayTakesItsQuickAnswersOffTheOverlay() throws Exception {
        final CallActivity activity = openCallScreen(cloud.url() + "call/call1Uid?uid=guest-7&calleeid=alice");
        final RecyclerView overlay = activity.findViewById(R.id.universal_overlay_messages);
        remoteSends("RTCCMSGCHAT{\"msg\":\"Can you show the label?\",\"from\":\"alice\"}");
        final View message = overlayView(overlay, "Can you show the label?");
        overlayView(overlay, "Yes");

        // The user's finger swipes the message to the right, off the overlay: once past the touch slop, it may leave the message.
        final float x = message.getLeft() + message.getWidth() / 2f, y = message.getTop() + message.getHeight() / 2f;
        final int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        final long now = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            final float dx = step == 1 ? slop + 1 : 80 * step;
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * step, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x + 400, y, 0));
        // A second of frames: the swipe's and the removal's animations run to their end.
        for (int frame = 0; frame < 60; frame++) ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);

        assertEquals(0, overlay.getAdapter().getItemCount());
        assertEquals(0, overlay.getChildCount());
    }

    /** The overlay's view showing this text, once laid out. */
    private View overlayView(RecyclerView overlay, String text) throws Exception {
        final View[] found = new View[1];
        until(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            found[0] = find(overlay, text);
            return found[0] != null;
        });
        return found[0];
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
