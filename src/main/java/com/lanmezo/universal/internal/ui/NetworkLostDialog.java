/*
 * Blocking progress dialog shown while a call waits for the network to return. It counts down 60
 * seconds and hangs up when the time runs out or the user presses cancel. The countdown start
 * lives in a static field so it outlives stops and fragment recreation. onStart resumes the
 * countdown and onStop pauses it without resetting it; only cancelTimeout resets it. A handler
 * runs two tasks: one refreshes the remaining seconds every second, and one ends the call at the
 * deadline. SDK status events and a check in onStart dismiss the dialog once the network is no
 * longer lost.
 */
package com.lanmezo.universal.internal.ui;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.lanmezo.universal.R;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.util.Trace;

import java.util.concurrent.TimeUnit;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.global.StatusEvent;

public class NetworkLostDialog extends BaseDialogFragment {

    private static final String TAG = NetworkLostDialog.class.getSimpleName();

    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(60);

    /**
     * -1 means no countdown is running. The field is static so a recreated fragment keeps the same
     * deadline.
     */
    protected static long startTime = -1L;

    protected final Handler handler = new Handler();

    /**
     * Reschedules itself every second until removed. Integer division truncates, so 12.7 s left
     * shows 12, and negative values show as 0.
     */
    protected final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            final long diff = System.currentTimeMillis() - startTime;
            final int remainingTime = (int) ((TIMEOUT - diff) / 1000);
            final Dialog dialog = getDialog();
            if (dialog != null) {
                ProgressDialog progressDialog = (ProgressDialog) dialog;
                progressDialog.setMessage(getString(R.string.universal_call_reconnecting, Math.max(0, remainingTime)));
            }
            handler.postDelayed(progressRunnable, 1000);
        }
    };

    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            hangup();
        }
    };

    /**
     * Adds the dialog only if none with this tag exists; allowing state loss lets it appear after
     * the activity has saved its state.
     */
    public static void show(@NonNull FragmentManager fm) {
        if (fm.findFragmentByTag(TAG) == null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(NetworkLostDialog.newInstance(), TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    public static NetworkLostDialog newInstance() {
        return new NetworkLostDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses cannot dismiss it. Only hangup, the timeout or a status change ends it.
        setCancelable(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Rtcc.instance().bus().register(this);

        // Registering happens first, and the timers are cancelled here if the network
        // came back while the dialog was stopped; otherwise the countdown resumes.
        if (shouldBeDismissed()) {
            cancelTimeout();
            dismissAllowingStateLoss();
        } else {
            resumeTimeout();
        }
    }

    /**
     * True when there is no call, the call is no longer active, or the SDK status has left
     * NETWORK_LOST.
     */
    private boolean shouldBeDismissed() {
        final Rtcc rtcc = Rtcc.instance();
        final Call call = rtcc.call().get();

        return call == null ||
                call.status() != Call.Status.ACTIVE ||
                rtcc.status() != Rtcc.Status.NETWORK_LOST;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Timers stop while the dialog is not visible, but startTime is kept, so time spent
        // stopped still counts toward the deadline.
        pauseTimeout();
        Rtcc.instance().bus().unregister(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // startTime is set in onStart, after the dialog is built: until then the whole timeout is left.
        final long diff = startTime == -1L ? 0L : System.currentTimeMillis() - startTime;
        final int remainingTime = (int) ((TIMEOUT - diff) / 1000);

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.universal_call_reconnecting, Math.max(0, remainingTime)));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.universal_call_reconnecting_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                hangup();
            }
        });
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Event
    public void onGlobalStatusEvent(StatusEvent event) {
        // These statuses mean the network is no longer lost, so the countdown ends and the dialog
        // closes; any other status keeps it.
        switch (event.status()) {
            case IDLE:
            case DISCONNECTING:
            case CONNECTING:
            case CONNECTED:
                cancelTimeout();
                dismissAllowingStateLoss();
                break;
            default:
                break;
        }
    }

    /**
     * Also reached from the timeout task and the cancel button. Timers are cancelled first so the
     * timeout cannot fire again after the service stops.
     */
    public void hangup() {
        Trace.d("NetworkLostDialog.hangup()");
        this.cancelTimeout();
        dismissAllowingStateLoss();
        UniversalService.stop();
    }

    public void pauseTimeout() {
        this.handler.removeCallbacks(timeoutRunnable);
        this.handler.removeCallbacks(progressRunnable);
    }

    public void cancelTimeout() {
        this.handler.removeCallbacks(timeoutRunnable);
        this.handler.removeCallbacks(progressRunnable);
        startTime = -1L;
    }

    /**
     * Starts the clock only if it is not already running. Example: stopped 20 s in and started
     * again at 35 s gives diff = 35 s, so hangup is posted 25 s later; at 60 s or more it hangs up
     * at once.
     */
    public void resumeTimeout() {
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }
        long diff = System.currentTimeMillis() - startTime;
        if (diff >= TIMEOUT) {
            hangup();
        } else {
            handler.postDelayed(timeoutRunnable, TIMEOUT - diff);
            handler.post(progressRunnable);
        }
    }
}
