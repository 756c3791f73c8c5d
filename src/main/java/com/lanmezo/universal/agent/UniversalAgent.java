package com.lanmezo.universal.agent;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.lanmezo.universal.R;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.agent.event.UniversalAgentRegistrationEvent;
import com.lanmezo.universal.agent.event.UniversalAgentUnregistrationEvent;
import com.lanmezo.universal.agent.model.AcdRequest;
import com.lanmezo.universal.agent.model.AcdUsecase;
import com.lanmezo.universal.agent.model.AgentCall;
import com.lanmezo.universal.agent.model.AgentUsecase;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.agent.model.GuestUsecase;
import com.lanmezo.universal.exception.MissingFeatureFlagException;
import com.lanmezo.universal.internal.agent.Agent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.ui.UniversalNotification;
import com.lanmezo.universal.logs.ActivityLogDetector;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Feature;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Util;

import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;

/**
 * This object must not be instantiated.
 * Use Universal.agent() to access to Agent functions.
 */
public class UniversalAgent {

    /**
     * Feature flags are read once at construction; a later change to them does not affect this
     * instance's event handlers.
     */
    private final boolean isFeatureAgentEnabled;
    private final boolean isFeatureAgentNotificationsEnabled;
    private final Context context;

    public UniversalAgent(@NonNull Context context){
        this.context = context.getApplicationContext();
        this.isFeatureAgentEnabled = Feature.AGENT.isEnabled(context);
        this.isFeatureAgentNotificationsEnabled = Feature.AGENT_NOTIFICATIONS.isEnabled(context);
        // Registering on the bus is what makes the @Event methods below receive registration,
        // guest-ready and call-request events.
        Rtcc.instance().bus().register(this);
    }

    /**
     * Register the current user as an agent.
     *
     * @param token    The registration token
     * @param pin      The registration pin
     * @param callback Callback of the agent registration
     */
    public void register(@NonNull String token, @NonNull String pin, @NonNull final RegisterCallback callback) {
        // Throws when the AGENT feature is disabled, before any network work is started.
        MissingFeatureFlagException.ensureFeatureIsEnabled(Feature.AGENT, context);

        // Registration always targets the default environment from settings, not the environment
        // AgentClient currently holds.
        Environment defaultEnvironment = Universal.settings().defaultEnvironment().get();
        AgentClient.register(defaultEnvironment, token, pin, callback);
    }

    /**
     * Unregister the current user as an agent.
     *
     * @param callback Callback used to to get the result.
     */
    public void unregister(@NonNull final UnregisterCallback callback) {
        MissingFeatureFlagException.ensureFeatureIsEnabled(Feature.AGENT, context);
        AgentClient.unregister(callback);
    }

    /**
     * Fetch usecases from LANMEZO backend's
     * @param callback result of the fetching.
     */
    public void fetchUsecases(final @NonNull FetchUsecasesCallback callback) {
        MissingFeatureFlagException.ensureFeatureIsEnabled(Feature.AGENT, context);
        AgentClient.fetchUsecases(callback);
    }

    /**
     * Invite a guest to join a customized usecase if guest option has been activated.
     * This method is reserved for signed in agent.
     *
     * @param invite   The guest invite.
     * @param callback Callback used to to get the result.
     */
    public void inviteGuest(@NonNull GuestInvite invite, @NonNull InviteGuestCallback callback) {
        MissingFeatureFlagException.ensureFeatureIsEnabled(Feature.AGENT, context);
        AgentClient.inviteGuest(invite, callback);
    }

    /**
     * Revoke an invite from its suffix.
     * @param invite the invite to revoke
     * @param callback callback with the result of the revocation
     */
    public void revokeInvite(@NonNull GuestInvite invite, @NonNull RevokeInviteCallback callback){
        MissingFeatureFlagException.ensureFeatureIsEnabled(Feature.AGENT, context);
        // Only the invite's suffix is sent to identify the invite to revoke.
        AgentClient.revokeInvite(invite.suffix(), callback);
    }

    /**
     * Call this when the guest ready notification is accepted.
     *
     * @param message the message received from the guest ready notification.
     */
    public void onGuestReadyAccepted(@NonNull UniversalAgentGuestReadyEvent.Message message) {
        // The notification is cancelled first so it cannot be tapped again while the session is
        // starting.
        UniversalNotification.GUEST_READY.cancel(context.getApplicationContext(), message);

        CaseReportClient.onGuestReadyAccepted(message);

        // Accepting starts a session from the message URL after the case report has been sent.
        Universal.start(message.url());
    }

    /**
     * Call this when the guest ready notification is denied.
     *
     * @param message the message received from the guest ready notification.
     */
    public void onGuestReadyDenied(@NonNull UniversalAgentGuestReadyEvent.Message message) {
        UniversalNotification.GUEST_READY.cancel(context.getApplicationContext(), message);

        CaseReportClient.onGuestReadyDenied(message);

        // Denial is both reported to the case report client and recorded in the activity logs.
        ActivityLogDetector.onGuestReadyDenied(message);
    }

    /**
     * Initiate a call to an agent.
     *
     * @param agentCall The agent call.
     */
    public void callAgent(@NonNull AgentCall agentCall) {
        MissingFeatureFlagException.ensureFeatureIsEnabled(Feature.AGENT, context);
        // Builds an outgoing host-role call to the agent's login on the current agent environment,
        // using the usecase hash, with a timeout of 120.
        final Configuration configuration = new Configuration.Builder()
                .host("rtcc")
                .path("/" + AgentClient.getEnvironment().value())
                .lanmezo(agentCall.usecase().hash())
                .role(Input.Role.HOST)
                .calleeId(agentCall.login())
                .timeout(120)
                .build();

        Universal.start(configuration);
    }

    /**
     * Call this when the agent accept the call request notification.
     *
     * @param message the message received from the call request notification.
     */
    public void onAgentCallRequestAccepted(@NonNull UniversalAgentCallRequestEvent.Message message) {
        UniversalNotification.AGENT_CALL_REQUEST.cancel(context.getApplicationContext(), message);

        CaseReportClient.onAgentCallAccepted(message);

        Universal.start(message.url());
    }

    /**
     * Call this when the agent deny the call request notification.
     *
     * @param message the message received from the call request notification.
     */
    public void onAgentCallRequestDenied(@NonNull UniversalAgentCallRequestEvent.Message message) {
        UniversalNotification.AGENT_CALL_REQUEST.cancel(context.getApplicationContext(), message);

        CaseReportClient.onAgentCallDenied(message);

        ActivityLogDetector.onAgentCallDenied(message);
    }

    /**
     * Execute an acd request
     * @param request the request to play
     */
    public void executeAcd(@NonNull AcdRequest request){
        // Unlike the other agent operations, ACD execution and invalidate() do not check the AGENT
        // feature flag.
        AgentClient.executeAcd(request);
    }

    /**
     * Invalidate client's credential in order to get new one.
     */
    public void invalidate() {
        AgentClient.invalidate();
    }

    /**
     * Toasts and redirection run only when the AGENT feature was enabled at construction time.
     */
    @Event
    public void onUniversalAgentRegistrationEvent(UniversalAgentRegistrationEvent universalAgentRegistrationEvent) {
        if (isFeatureAgentEnabled) {
            if (universalAgentRegistrationEvent.isSuccess()) {
                Toast.makeText(context, R.string.universal_agent_registration_success, Toast.LENGTH_SHORT).show();
                redirectToAgentActivity();
            } else {
                Toast.makeText(context, R.string.universal_agent_registration_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void redirectToAgentActivity() {
        // The target Activity class is read from manifest meta-data; if it is absent, no redirect
        // happens.
        Class activityClass = Util.extractActivityClassFromMetaData(context, "com.lanmezo.universal.AgentActivity");
        if(activityClass != null) {
            Intent agentActivityIntent = new Intent(context, activityClass);
            // NEW_TASK is required because the start comes from the application context, not an
            // Activity; CLEAR_TOP reuses an existing instance.
            agentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            agentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The start is skipped when nothing resolves the intent, avoiding
            // ActivityNotFoundException.
            if (agentActivityIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(agentActivityIntent);
            }
        }
    }

    @Event
    public void onUniversalAgentUnregistrationEvent(UniversalAgentUnregistrationEvent event) {
        if (isFeatureAgentEnabled) {
            // Nothing yet
        }
    }

    @Event
    public void onUniversalAgentGuestReadyEvent(UniversalAgentGuestReadyEvent event) {
        // Notifications require both the AGENT and AGENT_NOTIFICATIONS flags.
        if (isFeatureAgentEnabled && isFeatureAgentNotificationsEnabled) {
            UniversalNotification.GUEST_READY.show(context, event.message());
        }
    }

    @Event
    public void onUniversalAgentCallRequestEvent(UniversalAgentCallRequestEvent event) {
        if(isFeatureAgentEnabled && isFeatureAgentNotificationsEnabled) {
            UniversalNotification.AGENT_CALL_REQUEST.show(context, event.message());
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // GETTER
    // ////////////////////////////////////////////////////////////////////////////////////////////

    @NonNull
    public Environment getEnvironment(){
        return AgentClient.getEnvironment();
    }

    @Nullable
    public GuestUsecase getGuestUsecase() {
        return Agent.getGuestUsecase(context);
    }

    @Nullable
    public AcdUsecase getAcdUsecase() {
        return Agent.getAcdUsecase(context);
    }

    @Nullable
    public AgentUsecase getAgentUsecase() {
        return Agent.getAgentUsecase(context);
    }

    public boolean isAvailable() {
        return Agent.isAvailable(context);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////////
    // CALLBACKS
    // ////////////////////////////////////////////////////////////////////////////////////////////

    public interface FetchUsecasesCallback {
        void onFetchUsecasesSuccess();
        void onFetchUsecasesFailure();
    }

    /**
     * A guest invite callback that also receives the generated invite URL.
     */
    public interface InviteGuestUrlCallback extends InviteGuestCallback {
        void onInviteGuestUrl(String url);
    }

    public interface InviteGuestCallback {
        void onInviteGuestSuccess();
        void onInviteGuestFailure();
    }

    public interface RegisterCallback {
        void onRegisterSuccess(@NonNull LanmeZoCredentials credentials);
        void onRegisterFailure();
    }

    public interface SignInCallback {
        /**
         * No-op implementation so callers can override only the sign-in results they need.
         */
        class Simple implements SignInCallback {
            @Override
            public void onSignInSuccess(LanmeZoSession session) {
            }

            @Override
            public void onSignInError() {
            }

            @Override
            public void onSignInFailure() {
            }
        }
        void onSignInSuccess(LanmeZoSession session);
        void onSignInError();
        void onSignInFailure();
    }

    public interface UnregisterCallback {
        void onUnregisterSuccess();
        void onUnregisterFailure();
    }

    public interface RevokeInviteCallback {
        /**
         * No-op implementation for callers that ignore revocation results.
         */
        class Empty implements RevokeInviteCallback{
            @Override
            public void onRevokeInviteSuccess() {

            }

            @Override
            public void onRevokeInviteFailure() {

            }
        }
        void onRevokeInviteSuccess();
        void onRevokeInviteFailure();
    }
}
