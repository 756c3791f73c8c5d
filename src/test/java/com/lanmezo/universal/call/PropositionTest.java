/*
 * Plays the proposition flow end to end. The cloud stores a proposition, the remote party sends it
 * in-band as RTCCPROPOSITION with its JSON, and the guest's call screen shows it in a dialog. Two
 * tests press accept, sign and confirm, or deny, then poll the cloud's stored copy until its state
 * or signature changes. A third test parcels the screen's saved state and builds the activity
 * again from it.
 */
package com.lanmezo.universal.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.proposition.SignatureView;
import com.lanmezo.universal.internal.ui.CallActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The agent proposes (the cloud keeps the proposition, the console sends it in-band); the guest answers. */
public class PropositionTest extends InCallTestCase {

    @Test
    public void theGuestAcceptsThePropositionAndSignsIt() throws Exception {
        asGuest();
        final String id = propose();
        // Waits until a dialog is showing and takes the latest one, which is the proposition.
        final Dialog dialog = dialog();
        assertEquals("Replacement part", this.<TextView>in(dialog, R.id.universal_proposition_title).getText().toString());
        // The message joins each field as "name: value", with a blank line between the regular
        // field and the extra one.
        assertEquals("Part: Filter\n\nPrice: 42 EUR", this.<TextView>in(dialog, R.id.universal_proposition_message).getText().toString());

        click(in(dialog, R.id.universal_proposition_accept));
        // Polled because the cloud copy changes only after the tap; each proposition() call reads
        // the stored list afresh.
        during(() -> "accepted".equals(proposition(id).get("state").getAsString()));
        final SignatureView signature = in(dialog, R.id.universal_proposition_signature);
        // The pad must be shown before sign reads its width and height.
        during(signature::isShown);
        final View confirm = in(dialog, R.id.universal_proposition_confirm);
        // Confirm stays disabled until the pad has a stroke.
        assertFalse(confirm.isEnabled());
        sign(signature);
        click(confirm);
        during(() -> proposition(id).has("signature"));
        assertTrue(proposition(id).get("signature").getAsInt() > 0);
        during(() -> !dialog.isShowing());
    }

    @Test
    public void theGuestDeniesTheProposition() throws Exception {
        asGuest();
        final String id = propose();
        final Dialog dialog = dialog();
        click(in(dialog, R.id.universal_proposition_deny));
        during(() -> "canceled".equals(proposition(id).get("state").getAsString()));
        during(() -> !dialog.isShowing());
    }

    @Test
    public void aPropositionScreenTheSystemReclaimedClosesWhenItComesBack() throws Exception {
        asGuest();
        propose();
        dialog();
        // The user switches apps; the system reclaims the call screen and keeps its state, written out as a parcel.
        final Bundle state = new Bundle();
        // saveInstanceState has to run before destroy to capture the state; the controller then
        // tears the activity down.
        screen.pause().stop().saveInstanceState(state).destroy();
        final Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds before reading, or createFromParcel would start at the end of the written data.
        parcel.setDataPosition(0);
        final Bundle kept = Bundle.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Back to the call: the screen is made again from that state, the proposition without its template.
        screen = Robolectric.buildActivity(CallActivity.class, CallActivity.startIntent(app)).setup(kept);
        // With no fragments left, the proposition dialog has closed, while the activity itself
        // must stay open.
        during(() -> screen.get().getFragmentManager().getFragments().isEmpty());
        assertFalse(screen.get().isFinishing());
    }

    /** The agent console makes a proposition for the guest's reference and sends it over the call. */
    private String propose() throws Exception {
        final String id = cloud.proposition("call1Uid");
        // guest_uid matches the uid asGuest starts with; the regular and extra fields make up the
        // message checked in the first test.
        remote("RTCCPROPOSITION{\"id\":\"" + id + "\",\"usecase_proposition\":1,\"guest_uid\":\"guest-7\",\"state\":\"created\","
                + "\"regular_fields\":[{\"name\":\"Part\",\"value\":\"Filter\"}],"
                + "\"extra_fields\":[{\"name\":\"Price\",\"value\":\"42 EUR\"}]}");
        return id;
    }

    /**
     * Reads the cloud's stored list on every call, so polling sees fresh state; an unknown id
     * fails with an AssertionError.
     */
    private JsonObject proposition(String id) {
        for (JsonObject proposition : cloud.stored("propositions")) {
            if (id.equals(proposition.get("id").getAsString())) return proposition;
        }
        throw new AssertionError("no proposition " + id);
    }

    private <T extends View> T in(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    /**
     * Stricter than the bar click: the view must be both enabled and shown, and then one frame
     * passes.
     */
    private void click(View button) throws Exception {
        assertTrue(button.isEnabled() && button.isShown());
        button.performClick();
        during(() -> true);
    }

    /** The guest's finger signs across the pad. */
    private void sign(View pad) throws Exception {
        // One stroke with a single down time: x at 20%, 50% and 80% of the width, y at half and
        // then a quarter of the height, 20 ms apart. A 400x200 pad gets (80,100), (200,50) and
        // (320,100).
        final long now = SystemClock.uptimeMillis();
        final float y = pad.getHeight() / 2f;
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, pad.getWidth() * 0.2f, y, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, pad.getWidth() * 0.5f, y * 0.5f, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, pad.getWidth() * 0.8f, y, 0));
        during(() -> true);
    }
}
