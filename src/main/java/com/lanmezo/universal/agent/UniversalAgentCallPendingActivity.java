/*
 * Shows an accept/deny dialog, over the lock screen if needed, for a guest-ready or
 * agent-call-request message. Notification code gets a PendingIntent from ask(), which launches
 * this activity with ACTION_ASK and the message as an extra. onCreate checks the message type,
 * wakes the screen and shows the dialog. Accept or deny hands the message to the matching
 * Universal.agent() handler and closes the screen. The static finish(Context, Parcelable) sends a
 * local broadcast that closes any open prompt for a message with the same type and timestamp, and
 * every call to the instance finish() cancels the matching notification.
 */
package com.lanmezo.universal.agent;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.util.Util;

public class UniversalAgentCallPendingActivity extends AppCompatActivity {

    /**
     * Sent by the static finish and matched by INTENT_FILTER_FINISH; LocalBroadcastManager
     * delivers it only inside this process.
     */
    private static final String BROADCAST_ACTION_FINISH = "UniversalAgentCallPendingActivity.FINISH";
    /**
     * Set by askPendingIntent; onCreate shows the dialog only for this action and closes the
     * screen for any other action.
     */
    private static final  String ACTION_ASK = "UniversalAgentCallPendingActivity.ASK";

    /**
     * Shared by the launch intent and the finish broadcast, so the receiver reads the message
     * under the same key it was launched with.
     */
    private static final String EXTRA_DATA = "extra_data";

    private static final IntentFilter INTENT_FILTER_FINISH = new IntentFilter(BROADCAST_ACTION_FINISH);

    /**
     * Read from the launch intent in onCreate; may be null or of another type until the check
     * there, which is why each use below tests its type again.
     */
    private Parcelable message;

    /**
     * Typed overloads limit callers to the two supported message types; both build the same
     * intent.
     */
    public static PendingIntent ask(@NonNull Context context, @NonNull UniversalAgentGuestReadyEvent.Message message) {
        return askPendingIntent(context, message);
    }

    public static PendingIntent ask(@NonNull Context context, @NonNull UniversalAgentCallRequestEvent.Message message) {
        return askPendingIntent(context, message);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the intent may start from a notification outside
     * any activity. FLAG_UPDATE_CURRENT replaces the extras of a live PendingIntent that has the
     * same request code.
     */
    private static PendingIntent askPendingIntent(@NonNull Context context, @NonNull Parcelable message) {
        Intent activityPendingIntent = new Intent(context, UniversalAgentCallPendingActivity.class);
        activityPendingIntent.setAction(ACTION_ASK);
        activityPendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activityPendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        activityPendingIntent.putExtra(EXTRA_DATA, message);
        // The request code is the message's hash, so each prompt keeps its own message;
        // FLAG_ONE_SHOT lets it be used only once.
        return PendingIntent.getActivity(context, message.toString().hashCode(), activityPendingIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Any open prompt for this message closes itself. Prompts for other messages stay open,
     * because the receiver compares types and timestamps.
     */
    public static void finish(Context context, Parcelable message) {
        Intent finishIntent = new Intent(BROADCAST_ACTION_FINISH);
        finishIntent.putExtra(EXTRA_DATA, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(finishIntent);
    }

    /**
     * Finishes only when the broadcast carries the same message type with an equal timestamp().
     * Example: a guest-ready prompt with timestamp 1000 closes on a guest-ready broadcast with
     * 1000, but not on a call-request broadcast with 1000 or on a guest-ready broadcast with 1001.
     * The isFinishing() check skips screens that are already closing.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(!isFinishing()) {
                Parcelable data = intent.getParcelableExtra(EXTRA_DATA);
                if (UniversalAgentCallPendingActivity.this.message instanceof UniversalAgentGuestReadyEvent.Message &&
                        data instanceof UniversalAgentGuestReadyEvent.Message &&
                        ((UniversalAgentGuestReadyEvent.Message) UniversalAgentCallPendingActivity.this.message).timestamp() == ((UniversalAgentGuestReadyEvent.Message) data).timestamp()) {
                    UniversalAgentCallPendingActivity.this.finish();
                }
                if (UniversalAgentCallPendingActivity.this.message instanceof UniversalAgentCallRequestEvent.Message) {
                    if (data instanceof UniversalAgentCallRequestEvent.Message) {
                        if (((UniversalAgentCallRequestEvent.Message) UniversalAgentCallPendingActivity.this.message).timestamp() == ((UniversalAgentCallRequestEvent.Message) data).timestamp()) {
                            UniversalAgentCallPendingActivity.this.finish();
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the message is checked, so the unregister in onDestroy always matches
        // a registration, even when the screen closes early.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, INTENT_FILTER_FINISH);
        Intent intent = getIntent();
        message = intent.getParcelableExtra(EXTRA_DATA);
        // A missing extra or an unknown type closes the screen at once, and finish() then cancels
        // nothing.
        if(!(message instanceof UniversalAgentGuestReadyEvent.Message)
                && !(message instanceof UniversalAgentCallRequestEvent.Message)){
            finish();
            return;
        }
        // A null action becomes an empty string because a switch on a null String throws
        // NullPointerException; the empty string falls to default and closes the screen.
        final String action = intent.getAction() != null ? intent.getAction() : "";
        switch (action) {
            case ACTION_ASK:
                unlockDevice();
                // These locals shadow the field, so the field is reached through this.message
                // below.
                int title;
                int message;
                int accept;
                int deny;
                if(this.message instanceof UniversalAgentGuestReadyEvent.Message){
                    title = R.string.universal_agent_notification_guest_ready_title;
                    message = R.string.universal_agent_notification_guest_ready_text;
                    accept = R.string.universal_agent_notification_guest_ready_accept;
                    deny = R.string.universal_agent_notification_guest_ready_deny;
                }else  if(this.message instanceof UniversalAgentCallRequestEvent.Message){
                    title = R.string.universal_agent_notification_agent_call_request_title;
                    message = R.string.universal_agent_notification_agent_call_request_text;
                    accept = R.string.universal_agent_notification_agent_call_request_accept;
                    deny = R.string.universal_agent_notification_agent_call_request_deny;
                }else{
                    // The type check above makes this branch unreachable, but it keeps the four
                    // resource ids definitely assigned.
                    return;
                }
                // With setCancelable(false), back presses and outside touches do not close the
                // dialog. After a button, accept() or deny() has already called finish(), so the
                // dismiss listener sees isFinishing() and does nothing more. A cancel is treated
                // as a deny.
                new AlertDialog.Builder(this)
                        .setIcon(Util.getUniversalDrawableIcon(this))
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UniversalAgentCallPendingActivity.this.accept();
                            }
                        })
                        .setNegativeButton(deny, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UniversalAgentCallPendingActivity.this.deny();
                            }
                        })
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if(!UniversalAgentCallPendingActivity.this.isFinishing()) {
                                    UniversalAgentCallPendingActivity.this.finish();
                                }
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                UniversalAgentCallPendingActivity.this.deny();
                            }
                        })
                        .setCancelable(false)
                        .show();
                break;
            default:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so a destroyed screen no longer receives finish
        // broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        super.onDestroy();
    }

    /**
     * From API 27 the activity's own show-when-locked and turn-screen-on calls are used. Older
     * versions set window flags instead, and FLAG_DISMISS_KEYGUARD is added only below API 26.
     */
    private void unlockDevice() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1){
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }else {
            getWindow().setType(WindowManager.LayoutParams.TYPE_BASE_APPLICATION);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        }
    }

    /**
     * The agent handler cancels the notification, reports the acceptance and starts a session from
     * the message URL. finish() then closes the screen.
     */
    private void accept() {
        if(message instanceof UniversalAgentGuestReadyEvent.Message){
            Universal.agent().onGuestReadyAccepted((UniversalAgentGuestReadyEvent.Message) message);
        }else if(message instanceof UniversalAgentCallRequestEvent.Message){
            Universal.agent().onAgentCallRequestAccepted((UniversalAgentCallRequestEvent.Message) message);
        }
        finish();
    }

    /**
     * The agent handler cancels the notification and records the denial in the case report and the
     * activity logs before the screen closes.
     */
    private void deny() {
        if(message instanceof UniversalAgentGuestReadyEvent.Message){
            Universal.agent().onGuestReadyDenied((UniversalAgentGuestReadyEvent.Message) message);
        }else if(message instanceof UniversalAgentCallRequestEvent.Message){
            Universal.agent().onAgentCallRequestDenied((UniversalAgentCallRequestEvent.Message) message);
        }
        finish();
    }

    /**
     * Overridden so every path that closes the screen also clears the notification: buttons,
     * dismiss, the finish broadcast and invalid input.
     */
    @Override
    public void finish() {
        super.finish();
        cancelReadyNotification();
    }

    /**
     * The notification channel is chosen by message type; a null or unknown message cancels
     * nothing.
     */
    private void cancelReadyNotification(){
        if(message instanceof UniversalAgentGuestReadyEvent.Message){
            UniversalNotification.GUEST_READY.cancel(this, message);
        }else if(message instanceof UniversalAgentCallRequestEvent.Message){
            UniversalNotification.AGENT_CALL_REQUEST.cancel(this, message);
        }
    }
}
