/*
 * Shows a waiting screen while the SDK is initializing or connecting. It draws one of three views:
 * the queue position from the ACD module, an estimated wait from the agent request, or a bare
 * spinner. When a consent is pending it also shows a consent dialog. It listens for SDK events
 * only between onStart and onStop, and those events either redraw the screen or close it through
 * finishAndIgnoreRtcc. If the screen is finished any other way while the SDK is still initializing
 * or connecting, onStop stops the SDK.
 */
package com.lanmezo.universal.ui;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.transition.TransitionManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.event.UniversalAgentRequestEvent;
import com.lanmezo.universal.event.UniversalCallReportEvent;
import com.lanmezo.universal.event.UniversalConfigurationErrorEvent;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.internal.service.UniversalService;
import com.lanmezo.universal.model.AgentRequest;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Trace;
import com.lanmezo.universal.util.Util;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;

/**
 * The activity for ACD.
 */

public class UniversalLoadingActivity extends AppCompatActivity {
    /**
     * Used only in onStop to tell whether the lock screen is up before stopping the SDK.
     */
    private KeyguardManager keyguardManager;
    /**
     * One spinner drawable shared by all UI states, which start or stop it.
     */
    private IndeterminateDrawable indeterminateDrawable;
    /**
     * Holds at most one dialog, because showConsentDialog dismisses the previous one first.
     */
    @Nullable private AlertDialog consentDialog;
    /**
     * These views may be null if the layout lacks the ids, so every write goes through the
     * null-tolerant setText and setVisibility helpers.
     */
    @Nullable private TextView title;
    @Nullable private TextView message;
    @Nullable private View progress;

    /**
     * Set by finishAndIgnoreRtcc so onStop knows the close came from SDK state and must not stop
     * the SDK.
     */
    private boolean finishAndIgnoreRtcc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Trace.d("UniversalLoadingActivity.onCreate() UniversalSdk is " + Universal.status());

        // A tap outside the window would finish the screen, and onStop would then stop the SDK.
        setFinishOnTouchOutside(false);

        // A relaunch from recents finishes at once, before any views or the keyguard manager are
        // set up.
        if (Util.isLaunchedFromRecents(this)) {
            finishAndIgnoreRtcc();
            return;
        } else if (finishIfUniversalIsNotLoading())
            return;

        setContentView(R.layout.universal_activity_loading);

        indeterminateDrawable = new IndeterminateDrawable.Builder(this)
                .color(ContextCompat.getColor(this, R.color.universal_colorLoadingProgress))
                .build();
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        title = findViewById(R.id.universal_loading_title);
        message = findViewById(R.id.universal_loading_message);
        progress = findViewById(R.id.universal_loading_progress);
        // The drawable is attached only when the progress view is an ImageView, but starting and
        // stopping it is still harmless otherwise.
        if(progress instanceof ImageView) {
            ((ImageView) progress).setImageDrawable(indeterminateDrawable);
        }

        // Renders the current state before any event arrives.
        updateUi();
    }

    /**
     * Returns true after finishing when the status is IDLE or ACTIVE, because there is nothing
     * left to wait for. It is checked again in onStart since the status may have changed while the
     * screen was stopped.
     */
    private boolean finishIfUniversalIsNotLoading() {
        if(Universal.is(Universal.Status.IDLE) || Universal.is(Universal.Status.ACTIVE)) {
            finishAndIgnoreRtcc();
            return true;
        }

        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering before the status check means a status change right after the check is still
        // delivered as an event.
        Universal.register(this);

        if(finishIfUniversalIsNotLoading())
            return;

        updateUi();
        // Consent is re-checked on every start, because a request may have come while no handler
        // was registered.
        checkForConsent();
    }

    @Override
    protected void onStop() {
        Universal.unregister(this);
        super.onStop();


        // Continues only for a user-driven close: the flag is unset, this is not a configuration
        // change, and the activity is really finishing rather than just going to the background.
        if (finishAndIgnoreRtcc || isChangingConfigurations() || !isFinishing())
            return;

        dismissConsentDialog();

        //Universal is still in acd
        switch (Universal.status()) {
            // While initializing or connecting, leaving the screen cancels the session. After
            // Universal.stop() control falls into the empty default branch.
            case INITIALIZING: //fall through
            case CONNECTING:

                // With the keyguard in restricted input mode the SDK is left running instead of
                // being stopped.
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    Trace.d("Keyguard is active, wait for user action");
                    return;
                }

                //else stop the call
                Universal.stop();

            default:
        }
    }

    @Event
    public void onStatusEvent(UniversalStatusEvent event) {
        // On IDLE with a non-pending agent request the screen stays open, so the last state drawn
        // by updateUiAsEstimatedAcd remains visible.
        switch (event.status()) {
            case IDLE:
                AgentRequest agentRequest = UniversalService.getAgentRequest();
                if(agentRequest == null || agentRequest.isPending())
                    finishAndIgnoreRtcc();
                break;
            case ACTIVE:
                finishAndIgnoreRtcc();
                break;
            default:
        }
    }

    @Event
    public void onUniversalConsentRequestEvent(final ConsentRequestEvent event) {
        // A consent request can arrive at any time while registered and replaces any open dialog.
        showConsentDialog(event.consent());
    }

    private void checkForConsent() {
        Configuration configuration = UniversalService.getConfiguration();
        if(configuration == null) {
            dismissConsentDialog();
            return;
        }

        Consent consent = configuration.consent();
        // The dialog is shown only for a pending consent during INITIALIZING; in every other case
        // a stale dialog is closed.
        if(consent != null && consent.isPending() && Universal.is(Universal.Status.INITIALIZING))
            showConsentDialog(consent);
        else
            dismissConsentDialog();
    }

    private void showConsentDialog(final Consent consent) {
        dismissConsentDialog();

        // Not cancelable, so the dialog is left only through accept, refuse or the lifecycle
        // dismissals.
        consentDialog = new AlertDialog.Builder(UniversalLoadingActivity.this)
                .setIcon(Util.getUniversalDrawableIcon(this))
                .setTitle(consent.title())
                .setMessage(consent.message())
                .setPositiveButton(consent.positiveButton(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consent.accept();
                }
            })
                .setNegativeButton(consent.negativeButton(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        consent.refuse();
                }
            })
                .setNeutralButton(consent.termsLabel(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // instead the listener will be set on the button
            }
            })
                .setCancelable(false)
                .create();
        consentDialog.show();

        // Setting the listener on the button after show() replaces the dialog's own handler, so
        // tapping the terms label does not close the dialog. getButton returns null if the button
        // is absent.
        Button btn = consentDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if(btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL opens only if it is non-null and some activity can handle it;
                    // otherwise the tap does nothing instead of throwing
                    // ActivityNotFoundException.
                    String termsUrl = consent.termsUrl();
                    final Uri fullUri = termsUrl != null ? Uri.parse(termsUrl) : null;
                    if (fullUri != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, fullUri);

                        if (getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
                            startActivityForResult(intent, 0);
                    }

                }
            });
        }
    }

    /**
     * Safe to call repeatedly; the field is cleared so later calls do nothing.
     */
    private void dismissConsentDialog() {
        if(consentDialog != null) {
            consentDialog.dismiss();
            consentDialog = null;
        }
    }

    @Event
    public void onAcdQueueEvent(AcdQueueEvent event) {
        // Queue and ready events both redraw the indexed view from the request they carry.
        updateUiAsIndexedAcd(event.request());
    }

    @Event
    public void onAcdReadyEvent(AcdReadyEvent event) {
        updateUiAsIndexedAcd(event.request());
    }

    @Event
    public void onUniversalAgentRequestEvent(UniversalAgentRequestEvent event) {
        updateUiAsEstimatedAcd(event.request());
    }

    /**
     * The ACD module request takes priority, then the agent request, and the bare spinner is the
     * fallback.
     */
    private void updateUi() {
        AcdModule.Request request = Rtcc.instance().acd().get();
        if(request != null) {
            updateUiAsIndexedAcd(request);
        } else {
            AgentRequest agentRequest = UniversalService.getAgentRequest();
            if(agentRequest != null) {
                updateUiAsEstimatedAcd(agentRequest);
            } else {
                updateUiAsUndefined();
            }
        }
    }

    private void updateUiAsUndefined() {
        ViewGroup viewGroup = findViewById(R.id.universal_loading_root);
        // Animates the visibility and text changes that follow.
        TransitionManager.beginDelayedTransition(viewGroup);
        indeterminateDrawable.start();
        setVisibility(progress, View.VISIBLE);
        setText(title, null);
        setVisibility(title, View.GONE);
        setText(message, null);
        setVisibility(message, View.GONE);
    }

    private void updateUiAsIndexedAcd(@NonNull AcdModule.Request request) {
        ViewGroup viewGroup = findViewById(R.id.universal_loading_root);
        TransitionManager.beginDelayedTransition(viewGroup);

        indeterminateDrawable.start();
        setVisibility(progress, View.VISIBLE);

        // A cancelled request hides the title and message but keeps the spinner. Otherwise a ready
        // request shows the ready text, and index 3 with length 5 formats the queue text with 3
        // and 5.
        boolean countQueue = !request.isCancelled();
        setText(title, R.string.universal_acd_title);
        setVisibility(title, countQueue ? View.VISIBLE : View.GONE);
        setText(message, countQueue
                ? (request.isReady() ?
                safeGetString(R.string.universal_acd_message_ready) :
                safeGetString(R.string.universal_acd_message_queue, request.index(), request.length()))
                : null);
        setVisibility(message, countQueue ? View.VISIBLE : View.GONE);
    }

    private void updateUiAsEstimatedAcd(@NonNull AgentRequest agentRequest) {
        ViewGroup viewGroup = findViewById(R.id.universal_loading_root);
        TransitionManager.beginDelayedTransition(viewGroup);

        setText(title, R.string.universal_acd_title);
        // For ATTENDEE_REQUEST or WAITING_TIME, an estimatedTime of 125 seconds is formatted by
        // formatElapsedTime as 02:05. The closed and unavailable states stop and hide the spinner
        // and clear the message.
        switch (agentRequest.status()) {
            case ATTENDEE_REQUEST:
            case WAITING_TIME:
                setText(message, safeGetString(R.string.universal_acd_message_estimated_wait_time,
                        DateUtils.formatElapsedTime(agentRequest.estimatedTime())));
                indeterminateDrawable.start();
                setVisibility(progress, View.VISIBLE);
                break;
            case SERVICE_CLOSED:
            case SERVICE_UNAVAILABLE:
            case AGENT_UNAVAILABLE:
                indeterminateDrawable.stop();
                setVisibility(progress, View.GONE);
                setText(message, null);
                break;
            default:
                setText(message, null);
                indeterminateDrawable.start();
                setVisibility(progress, View.VISIBLE);
                break;

        }
        // Both are made visible in every branch, even when the message was just cleared to null.
        setVisibility(title, View.VISIBLE);
        setVisibility(message, View.VISIBLE);
    }

    @Event
    public void onCallReportEvent(UniversalCallReportEvent event) {
        finishAndIgnoreRtcc();
    }

    @Event
    public void onUniversalConfigurationErrorEvent(UniversalConfigurationErrorEvent Event) {
        finishAndIgnoreRtcc();
    }

    private void finishAndIgnoreRtcc() {
        // Set before finish() so that onStop, which runs afterwards, sees it.
        finishAndIgnoreRtcc = true;

        dismissConsentDialog();
        finish();
    }

    @Override
    public void finish() {
        // Guards against calling super.finish() twice, while the fade transition is applied on
        // every call.
        if (!isFinishing())
            super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void setText(@Nullable TextView view, @StringRes int resId, Object... args) {
        setText(view, safeGetString(resId, args));
    }

    private void setText(@Nullable TextView view, @StringRes int resId) {
        setText(view, safeGetString(resId));
    }

    private static void setText(@Nullable TextView view, CharSequence string) {
        if(view != null) view.setText(string);
    }

    /**
     * Returns null instead of throwing, for example when the resource is missing. getText keeps
     * any styling in the string.
     */
    private CharSequence safeGetString(int resId) {
        try {
            return getText(resId);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Also returns null when the arguments do not match the format.
     */
    private String safeGetString(int resId, Object... args) {
        try {
            return getString(resId, args);
        } catch (Exception ignored) {
            return null;
        }
    }

    private static void setVisibility(@Nullable View view, int visibility) {
        if(view != null) view.setVisibility(visibility);
    }
}
