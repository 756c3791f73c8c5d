/*
 * Records each stage of a support case through the case report API, covering invite suffixes, call
 * notifications and answers, reference fetch, connection, call status, button actions, chat,
 * consent and location. Each public entry point finds the case id, either from the Configuration
 * or, for a host, from the pending case report whose suffix matches, then branches on role and
 * enqueues an asynchronous Retrofit request. Host requests sign in through AgentClient and send a
 * token header to the session's environment. Guest and attendee requests send a reference header
 * built from configuration.lanmezo() to the configuration's environment. Later events are skipped
 * while the configuration holds no case id.
 */
package com.lanmezo.universal.internal.report;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.event.UniversalAgentCallRequestEvent;
import com.lanmezo.universal.agent.event.UniversalAgentGuestReadyEvent;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.agent.Agent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.EmptyCallback;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.messaging.Message;
import com.lanmezo.universal.internal.model.ConfigurationParser;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.ui.ScreenCastOverlay;
import com.lanmezo.universal.internal.view.CallButtonImageView;
import com.lanmezo.universal.internal.view.MyVideoProducer;
import com.lanmezo.universal.internal.view.MyVideoProducerCameraView;
import com.lanmezo.universal.internal.view.MyVideoProducerPlayerView;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.util.Environment;

import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.VideoProducer;
import net.midanex.sdk.event.call.StatusEvent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Internal class responsible to record information about a support case through the case report API.
 */
public class CaseReportClient {

    private static final String TAG = "CaseReportClient: ";

    /**
     * Shared static state for every request in this class. It is handed to ApiGenerator.get
     * together with the environment on each lookup, so API instances are keyed by Environment.
     */
    private static final Map<Environment, CaseReportApi> apis = new HashMap<>(1);

    /**
     * Single lookup used by every request here. Host paths pass session.env, and guest and
     * attendee paths pass Environment.with(configuration), so the two kinds of request can reach
     * different environments.
     */
    private static CaseReportApi get(Environment env) {
        return ApiGenerator.get(CaseReportApi.class, apis, env);
    }

    /**
     * Creates a new case report for an invite and hands its id back through the callback. The
     * response is never ignored: Retrofit calls exactly one of onResponse or onFailure, and each
     * of them ends in exactly one callback method.
     */
    public static void onSuffixCreated(@NonNull LanmeZoSession session,
                                       GuestInvite invite,
                                       @NonNull final SuffixCreatedCallback callback) {
        // Token authorization comes from the signed-in session, which the caller supplies, so this
        // method does not sign in itself.
        final String authorization = Headers.Authorization.TOKEN.with(session.token);
        get(session.env)
                .post(authorization, NewCaseReport.suffixCreated(invite))
                .enqueue(new Callback<NewCaseReport>() {
                    @Override
                    public void onResponse(@NonNull Call<NewCaseReport> call, @NonNull Response<NewCaseReport> response) {
                        NewCaseReport report = response.body();
                        // Success needs all three conditions. For example, a 2xx response carrying
                        // id "abc" gives onSuffixCreatedSuccess("abc"), a 2xx response with a null
                        // id gives an error, and any non-2xx status gives an error.
                        if (response.isSuccessful() && report != null && report.data.id != null) {
                            callback.onSuffixCreatedSuccess(report.data.id);
                        } else {
                            callback.onSuffixCreatedError();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<NewCaseReport> call, @NonNull Throwable t) {
                        // Transport failures, such as no network or a parse error, are reported
                        // the same way as a rejected response, so the caller cannot tell the two
                        // apart.
                        callback.onSuffixCreatedError();
                    }
                });
    }

    /**
     * Updates the existing report identified by caseReportId to record that the suffix was
     * deleted. It is fire and forget: EmptyCallback discards the result, and the caller gets no
     * feedback.
     */
    public static void suffixRevoked(@NonNull LanmeZoSession session, String suffix, String caseReportId) {
        final String authorization = Headers.Authorization.TOKEN.with(session.token);
        get(session.env)
                .patch(authorization, caseReportId, NewCaseReport.suffixDeleted(suffix))
                .enqueue(new EmptyCallback<>());
    }

    /**
     * Guest ready notification has been received.
     * Note: Reported as host.
     */
    public static void onGuestReadyReceived(final UniversalAgentGuestReadyEvent.Message message) {
        // The notification carries a URL, and it is parsed into a Configuration only so that the
        // suffix can be extracted with the same rules as the other host paths.
        final Configuration configuration = ConfigurationParser.parse(message.url());
        final String suffix = findSuffix(configuration);
        final PendingCaseReport pendingCaseReport = Agent.getPendingCaseReport(Universal.context());
        // Reporting happens only when a pending case report exists and its suffix equals the one
        // in the URL. Notifications for any other invite are silently ignored.
        if (pendingCaseReport != null && suffix != null && suffix.equals(pendingCaseReport.suffix)) {
            // The PATCH is issued only from onSignInSuccess, so nothing is reported when sign-in
            // fails.
            AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
                @Override
                public void onSignInSuccess(LanmeZoSession session) {
                    final String authorization = Headers.Authorization.TOKEN.with(session.token);
                    get(session.env)
                            .patch(authorization, pendingCaseReport.caseReportId, NewCaseReport.notificationReceived())
                            .enqueue(new EmptyCallback<>());
                }
            });
        }
    }

    /**
     * Guest ready request has been accepted.
     */
    public static void onGuestReadyAccepted(UniversalAgentGuestReadyEvent.Message message) {
        // Accepting a guest-ready request and accepting an agent call share one reporting path.
        // Only the body differs, with callAccepted here and callDeclined for the deny methods.
        onCallAcceptOrDeny(message.url(), NewCaseReport.callAccepted());
    }

    /**
     * Guest ready request has been denied.
     */
    public static void onGuestReadyDenied(UniversalAgentGuestReadyEvent.Message message) {
        onCallAcceptOrDeny(message.url(), NewCaseReport.callDeclined());
    }

    /**
     * Agent call request received.
     */
    public static void onAgentCallReceived(UniversalAgentCallRequestEvent.Message message) {
        // Nothing to be done
    }

    /**
     * Agent call request accepted.
     */
    public static void onAgentCallAccepted(UniversalAgentCallRequestEvent.Message message) {
        onCallAcceptOrDeny(message.url(), NewCaseReport.callAccepted());
    }

    /**
     * Agent call request denied.
     */
    public static void onAgentCallDenied(UniversalAgentCallRequestEvent.Message message) {
        onCallAcceptOrDeny(message.url(), NewCaseReport.callDeclined());
    }

    /**
     * Invite or call request has been accepted or denied.
     * Note: Reported as host, only when it matches the pending case report.
     */
    private static void onCallAcceptOrDeny(String url, final NewCaseReport caseReport) {
        // Same matching as onGuestReadyReceived: the URL is parsed, a suffix is derived, and a
        // request is sent only when that suffix equals the pending case report's suffix.
        final Configuration configuration = ConfigurationParser.parse(url);
        final String suffix = findSuffix(configuration);
        final PendingCaseReport pendingCaseReport = Agent.getPendingCaseReport(Universal.context());
        if (pendingCaseReport != null && suffix != null && suffix.equals(pendingCaseReport.suffix)) {
            // The body is built by the caller before sign-in and captured by the callback, so the
            // same NewCaseReport instance is sent once sign-in succeeds.
            AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
                @Override
                public void onSignInSuccess(LanmeZoSession session) {
                    final String authorization = Headers.Authorization.TOKEN.with(session.token);
                    get(session.env)
                            .patch(authorization, pendingCaseReport.caseReportId, caseReport)
                            .enqueue(new EmptyCallback<>());
                }
            });
        }
    }

    /**
     * Find suffix from configuration.
     * Note: When no suffix is set, the part of the callee id after its last underscore is used and stored as suffix.
     *
     * @param configuration Configuration
     * @return Return either found suffix or null if there's not a single one set.
     */
    private static String findSuffix(Configuration configuration) {
        // An explicit suffix always wins. The callee id is consulted only when the suffix is null
        // or empty.
        String suffix = configuration.suffix();
        if (TextUtils.isEmpty(suffix)) {
            final String calleeId = configuration.calleeId();
            if (TextUtils.isEmpty(calleeId)) {
                suffix = null;
            } else {
                // The suffix is taken from the last underscore. For example, calleeId "team_a_42"
                // has its last "_" at index 6, which gives "42", and "abc_" gives an empty suffix.
                final int idx = calleeId.lastIndexOf("_");
                // A result of -1 (no underscore) or 0 (an underscore as the first character)
                // yields no suffix. For example, "_42" returns null rather than "42".
                if (idx <= 0) {
                    suffix = null;
                } else {
                    suffix = calleeId.substring(idx + 1, calleeId.length());
                    // Writes the derived suffix back into the configuration. Later isSuffix checks
                    // then see it, and later calls to this method return it directly without
                    // parsing again.
                    configuration.edit().suffix(suffix);
                }
            }
        }
        return suffix;
    }

    /**
     * Optional callback to listen to case report creation.
     */
    public interface CaseReportCallback {

        /**
         * Case report creation error.
         */
        void onCaseReportError();

        /**
         * Case report creation success.
         *
         * @param caseId Case Id (might be null).
         */
        void onCaseReportSuccess(String caseId);
    }

    /**
     * Result of the case report created for a new invite suffix.
     */
    public interface SuffixCreatedCallback {
        /**
         * Receives the id of the newly created report. It is called only when the response was
         * successful and the id is non-null.
         */
        void onSuffixCreatedSuccess(String caseReportId);
        /**
         * Called for a non-2xx status, a missing body or id, or a transport failure.
         */
        void onSuffixCreatedError();
    }

    /**
     * Invoked when case reference has been fetched.
     *
     * @param configuration         Configuration
     * @param suffixCreatedCallback Optional callback to listen to case report creation.
     * @return True when case report will be created as a guest, false otherwise.
     */
    public static boolean onReferenceFetched(Configuration configuration, @Nullable CaseReportCallback suffixCreatedCallback) {
        // The order of the role tests matters. isGuest is also true for any role that is neither
        // HOST nor ATTENDEE, including null, so HOST must be tested first, and the attendee branch
        // is reached only for ATTENDEE.
        if (isHost(configuration)) {
            onReferenceFetchedAsHost(configuration);
        } else if (isGuest(configuration)) {
            // Guest sub-cases are checked in priority order: ACD mode, then suffix, then code
            // (six-digit mode or a non-empty pin), then direct. For example, a configuration that
            // has both a suffix and a pin is reported as a suffix reference.
            if (isAcd(configuration)) {
                onReferenceFetchedAsGuest(configuration, NewCaseReport.referenceFetchedAsGuestAcd(configuration), suffixCreatedCallback);
            } else if (isSuffix(configuration)) {
                onReferenceFetchedAsGuest(configuration, NewCaseReport.referenceFetchedAsGuestSuffix(configuration), suffixCreatedCallback);
            } else if (isCode(configuration)) {
                onReferenceFetchedAsGuest(configuration, NewCaseReport.referenceFetchedAsGuestCode(configuration), suffixCreatedCallback);
            } else {
                onReferenceFetchedAsGuest(configuration, NewCaseReport.referenceFetchedAsGuestDirect(configuration), suffixCreatedCallback);
            }
            // The return value only says that a guest request was enqueued. It does not tell
            // whether the report was created, which arrives later through the callback.
            return true;
        } else if (isAttendee(configuration)) {
            onReferenceFetchedAsAttendee(configuration);
        }
        return false;
    }

    /**
     * Invoked when case reference has been fetched as a guest.
     * Note: Attendee can not call this method.
     *
     * @param configuration         Configuration
     * @param body                  Case report body to be sent to report API.
     * @param suffixCreatedCallback Optional callback to listen to case report creation.
     */
    private static void onReferenceFetchedAsGuest(final Configuration configuration, final NewCaseReport body, @Nullable final CaseReportCallback suffixCreatedCallback) {
        // Guests are not signed in as agents, so the reference value from the configuration
        // authorizes the request against the external endpoint.
        final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration))
                .postExternal(authorization, body)
                .enqueue(suffixCreatedCallback != null ? new Callback<NewCaseReport>() {
                    @Override
                    public void onResponse(@NonNull Call<NewCaseReport> call, @NonNull Response<NewCaseReport> response) {
                        if (response.isSuccessful()) {
                            final NewCaseReport caseReport = response.body();
                            if (caseReport != null) {
                                final Boolean showConsent = caseReport.data.showConsent;
                                // Consent is skipped only when the server explicitly answers
                                // showConsent=false. For example, null or true leaves
                                // ignoreConsent false, so consent is still shown.
                                final boolean ignoreConsent = showConsent != null && !showConsent;
                                // The configuration is updated before the callback runs, so code
                                // in onCaseReportSuccess already sees the new ignoreConsent value.
                                configuration.edit().ignoreConsent(ignoreConsent);
                                suffixCreatedCallback.onCaseReportSuccess(caseReport.data.id);
                            }
                        } else {
                            // Any non-2xx status is reported as an error, whatever the response
                            // body contains.
                            suffixCreatedCallback.onCaseReportError();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<NewCaseReport> call, @NonNull Throwable t) {
                        // A transport failure is reported to the optional callback in the same way
                        // as a rejected response.
                        suffixCreatedCallback.onCaseReportError();
                    }
                } : new EmptyCallback<>());
    }

    /**
     * Invoked when case reference has been fetched as an attendee.
     * Note: Only attendee can call this method.
     *
     * @param configuration Configuration
     */
    private static void onReferenceFetchedAsAttendee(Configuration configuration) {
        // An attendee joins an existing case, so no report is created here. The existing one is
        // updated, and only when the configuration already carries its id.
        final String caseId = configuration.caseId();
        if (!TextUtils.isEmpty(caseId)) {
            final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
            get(Environment.with(configuration))
                    .patchExternal(authorization, caseId, NewCaseReport.referenceFetchedAsAttendee(configuration))
                    .enqueue(new EmptyCallback<>());
        }
    }

    /**
     * Invoked when case reference has been fetched as a host.
     * Note: Only host can call this method.
     *
     * @param configuration Configuration
     */
    private static void onReferenceFetchedAsHost(Configuration configuration) {
        // Host references are tied to the agent's pending case report through the suffix. A
        // mismatch or an absent suffix means nothing is reported and no case id is stored.
        final String suffix = findSuffix(configuration);
        final PendingCaseReport pendingCaseReport = Agent.getPendingCaseReport(Universal.context());
        if (pendingCaseReport != null && suffix != null && suffix.equals(pendingCaseReport.suffix)) {
            // The case id is stored synchronously, before sign-in. Later events such as
            // onConnected and onCallStatusEvent, which require a case id, therefore work even
            // though this PATCH is still pending.
            configuration.edit().caseId(pendingCaseReport.caseReportId);
            AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
                @Override
                public void onSignInSuccess(LanmeZoSession session) {
                    final String authorization = Headers.Authorization.TOKEN.with(session.token);
                    get(session.env)
                            .patch(authorization, configuration.caseId(), NewCaseReport.referenceFetchedAsHost())
                            .enqueue(new EmptyCallback<>());
                }
            });
        }
    }

    private static boolean isHost(Configuration configuration) {
        final Input.Role role = configuration.role();
        return role == Input.Role.HOST;
    }

    private static boolean isGuest(Configuration configuration) {
        final Input.Role role = configuration.role();
        // Guest is the default role. For example, a null role, or any role other than ATTENDEE and
        // HOST, counts as guest.
        return role == Input.Role.GUEST || role != Input.Role.ATTENDEE && role != Input.Role.HOST;
    }

    private static boolean isAttendee(Configuration configuration) {
        final Input.Role role = configuration.role();
        return role == Input.Role.ATTENDEE;
    }

    private static boolean isAcd(Configuration configuration) {
        return configuration.mode() == Input.Mode.ACD_EXTERNAL;
    }

    private static boolean isCode(Configuration configuration) {
        // A non-empty pin marks a code reference in any mode, not only in SIX_DIGITS mode.
        return configuration.mode() == Input.Mode.SIX_DIGITS || !TextUtils.isEmpty(configuration.pin());
    }

    private static boolean isSuffix(Configuration configuration) {
        // Reads only the explicit suffix. A suffix derived from the callee id counts only after
        // findSuffix has run on this configuration and written it back.
        return !TextUtils.isEmpty(configuration.suffix());
    }

    /**
     * Call connected.
     *
     * @param configuration Configuration.
     * @param me            User.
     */
    public static void onConnected(Configuration configuration, User me) {
        // Without a case id there is no report to update, so the connection goes unreported.
        final String caseId = configuration.caseId();
        if (!TextUtils.isEmpty(caseId)) {
            if (isHost(configuration)) {
                onConnectedAsHost(configuration, me, caseId);
            } else if (isGuest(configuration)) {
                onConnectedAsGuest(configuration, me, caseId);
            } else if (isAttendee(configuration)) {
                onConnectedAsAttendee(configuration, me, caseId);
            }
        }
    }

    /**
     * Call connected as host.
     * Note: Only a host can perform this operation.
     *
     * @param configuration Configuration.
     * @param me            User.
     * @param caseId        Case identifier.
     */
    private static void onConnectedAsHost(final Configuration configuration, final User me, @NonNull final String caseId) {
        // Host updates always sign in first and take both the token and the environment from the
        // session, not from the configuration.
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override
            public void onSignInSuccess(LanmeZoSession session) {
                final String authorization = Headers.Authorization.TOKEN.with(session.token);
                get(session.env)
                        .patch(authorization, caseId, NewCaseReport.connectedAsHost(configuration, me))
                        .enqueue(new EmptyCallback<>());
            }
        });
    }

    /**
     * Call connected as guest.
     * Note: Only a guest can perform this operation.
     *
     * @param configuration Configuration.
     * @param me            User.
     * @param caseId        Case identifier.
     */
    private static void onConnectedAsGuest(final Configuration configuration, final User me, @NonNull final String caseId) {
        // Guests update through the external endpoint with the reference header, and no sign-in is
        // needed.
        final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration))
                .patchExternal(authorization, caseId, NewCaseReport.connectedAsGuest(configuration, me))
                .enqueue(new EmptyCallback<>());
    }

    /**
     * Call connected as attendee.
     * Note: Only an attendee can perform this operation.
     *
     * @param configuration Configuration.
     * @param me            User.
     * @param caseId        Case identifier.
     */
    private static void onConnectedAsAttendee(final Configuration configuration, final User me, @NonNull final String caseId) {
        // Same transport as the guest path. Only the body builder differs, connectedAsAttendee
        // instead of connectedAsGuest.
        final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration))
                .patchExternal(authorization, caseId, NewCaseReport.connectedAsAttendee(configuration, me))
                .enqueue(new EmptyCallback<>());
    }

    /**
     * Call status updated.
     *
     * @param event         Status event.
     * @param configuration Configuration.
     */
    public static void onCallStatusEvent(StatusEvent event, Configuration configuration) {
        // The case id is read here once and passed down, so every sub-method works with the same
        // id.
        final String caseId = configuration.caseId();
        if (!TextUtils.isEmpty(caseId)) {
            // Only ACTIVE and ENDED are reported. Every other status falls out of the switch, and
            // no request is sent for it.
            switch (event.status()) {
                case ACTIVE:
                    onCallStatusActive(configuration, event.call(), caseId);
                    break;
                case ENDED:
                    onCallStatusEnded(configuration, event.call(), caseId);
                    break;
            }
        }
    }

    /**
     * Call status active.
     *
     * @param configuration Configuration.
     * @param call          User call.
     */
    private static void onCallStatusActive(Configuration configuration, net.midanex.sdk.Call call, @NonNull String caseId) {
        // Same role order as elsewhere: host first, because isGuest also matches unknown roles.
        if (isHost(configuration)) {
            onCallStatusActiveAsHost(call, caseId);
        } else if (isGuest(configuration)) {
            onCallStatusActiveAsGuest(configuration, call, caseId);
        } else if (isAttendee(configuration)) {
            onCallStatusActiveAsAttendee(configuration, call, caseId);
        }
    }

    /**
     * Call status active as host.
     * Note: Only a host can perform this operation.
     *
     * @param call   User call.
     * @param caseId Case identifier.
     */
    private static void onCallStatusActiveAsHost(final net.midanex.sdk.Call call, @NonNull final String caseId) {
        // Host and guest send the same callActive(call) body. Only the attendee path includes the
        // configuration.
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override
            public void onSignInSuccess(LanmeZoSession session) {
                final String authorization = Headers.Authorization.TOKEN.with(session.token);
                get(session.env)
                        .patch(authorization, caseId, NewCaseReport.callActive(call))
                        .enqueue(new EmptyCallback<>());
            }
        });
    }

    /**
     * Call status active as guest.
     * Note: Only a guest can perform this operation.
     *
     * @param configuration Configuration.
     * @param call          User call.
     * @param caseId        Case identifier.
     */
    private static void onCallStatusActiveAsGuest(final Configuration configuration, final net.midanex.sdk.Call call, @NonNull final String caseId) {
        // The call is captured before the request is enqueued, so the body reflects the call as it
        // was when the event arrived.
        final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration))
                .patchExternal(authorization, caseId, NewCaseReport.callActive(call))
                .enqueue(new EmptyCallback<>());
    }

    /**
     * Call status active as attendee.
     * Note: Only an attendee can perform this operation.
     *
     * @param configuration Configuration.
     * @param call          User call.
     * @param caseId        Case identifier.
     */
    private static void onCallStatusActiveAsAttendee(final Configuration configuration, final net.midanex.sdk.Call call, @NonNull final String caseId) {
        final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration))
                .patchExternal(authorization, caseId, NewCaseReport.callActiveAsAttendee(configuration, call))
                .enqueue(new EmptyCallback<>());
    }

    /**
     * Call status ended.
     *
     * @param configuration Configuration.
     * @param call          User call.
     * @param caseId        Case identifier.
     */
    private static void onCallStatusEnded(Configuration configuration, net.midanex.sdk.Call call, @NonNull String caseId) {
        // Dispatches the ended status by role, in the same host, guest, attendee order as the
        // active case.
        if (isHost(configuration)) {
            onCallStatusEndedAsHost(call, caseId);
        } else if (isGuest(configuration)) {
            onCallStatusEndedAsGuest(configuration, call, caseId);
        } else if (isAttendee(configuration)) {
            onCallStatusEndedAsAttendee(configuration, call, caseId);
        }
    }

    /**
     * Call status ended as host.
     * Note: Only a host can perform this operation.
     *
     * @param call   User call.
     * @param caseId Case identifier.
     */
    private static void onCallStatusEndedAsHost(final net.midanex.sdk.Call call, @NonNull final String caseId) {
        // Only the end reason of the call goes into the host body, and it is read once sign-in has
        // succeeded.
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override
            public void onSignInSuccess(LanmeZoSession session) {
                final String authorization = Headers.Authorization.TOKEN.with(session.token);
                get(session.env)
                        .patch(authorization, caseId, NewCaseReport.callEndedAsHost(call.endReason()))
                        .enqueue(new EmptyCallback<>());
            }
        });
    }

    /**
     * Call status ended as guest.
     * Note: Only a guest can perform this operation.
     *
     * @param configuration Configuration.
     * @param call          User call.
     * @param caseId        Case identifier.
     */
    private static void onCallStatusEndedAsGuest(final Configuration configuration, final net.midanex.sdk.Call call, @NonNull final String caseId) {
        // Guests report the end reason without any configuration detail.
        final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration))
                .patchExternal(authorization, caseId, NewCaseReport.callEndedAsGuest(call.endReason()))
                .enqueue(new EmptyCallback<>());
    }

    /**
     * Call status ended as attendee.
     * Note: Only an attendee can perform this operation.
     *
     * @param configuration Configuration.
     * @param call          User call.
     * @param caseId        Case identifier.
     */
    private static void onCallStatusEndedAsAttendee(final Configuration configuration, final net.midanex.sdk.Call call, @NonNull final String caseId) {
        // The attendee body also receives the configuration, alongside the end reason.
        final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration))
                .patchExternal(authorization, caseId, NewCaseReport.callEndedAsAttendee(configuration, call.endReason()))
                .enqueue(new EmptyCallback<>());
    }

    /**
     * Visible button usage
     *
     * @param configuration Configuration.
     * @param button        Visible button.
     * @param remote        Setting for remote (when true) or local (when false) application of button.
     * @param call          Call object.
     * @param remoteState   Remote state.
     */
    public static void onUserAction(Configuration configuration, CallButtonImageView.Type button, boolean remote, net.midanex.sdk.Call call, RemoteState remoteState) {
        // Turns a tapped call button into an action code and a value. The remote flag selects
        // between the remote-control code, derived from RemoteState, and the local code, derived
        // from the call's own modules. A null or empty action means the button is not reported.
        final String action;
        final String value;
        final String caseId = configuration.caseId();
        if (!TextUtils.isEmpty(caseId)) {
            // The video module and its producer are read once here and shared by several cases
            // below.
            final VideoModule videoModule = call.video();
            final VideoProducer videoProducer = videoModule.producer();
            switch (button) {
                case HANGUP:
                    action = REMOTE_ACTION_HANGUP;
                    // Hangup never carries a value, for either remote or local.
                    value = remote ? null : null;
                    break;
                case MICRO:
                    action = remote ? REMOTE_ACTION_REMOTE_SOUND : REMOTE_ACTION_MICRO;
                    // The remote value follows RemoteState.isMuted(), and the local value follows
                    // call.audio().isRecorderMuted(). In both cases a muted state gives "on".
                    value = remote ? (remoteState.isMuted() ? REMOTE_ACTION_VALUE_ON : REMOTE_ACTION_VALUE_OFF) : (call.audio().isRecorderMuted() ? REMOTE_ACTION_VALUE_ON : REMOTE_ACTION_VALUE_OFF);
                    break;
                case VIDEO:
                    action = remote ? REMOTE_ACTION_REMOTE_VIDEO : REMOTE_ACTION_PAUSE;
                    // The remote value is inverted from the camera state: an enabled remote camera
                    // gives "off". Locally the action is "pause", and the value is "off" while
                    // video is being sent.
                    value = remote ? (remoteState.isCameraEnabled() ? REMOTE_ACTION_VALUE_OFF : REMOTE_ACTION_VALUE_ON) : (videoModule.isSending() ? REMOTE_ACTION_VALUE_OFF : REMOTE_ACTION_VALUE_ON);
                    break;
                case VIDEO_SOURCE:
                    action = REMOTE_ACTION_TOGGLE_CAMERA;
                    // Remote: FRONT gives "rear", and any other source gives "front". Local: the
                    // same rule applies only when the producer is a MyVideoProducerCameraView. Any
                    // other producer gives a null value, but the action is still reported.
                    value = remote ? (remoteState.cameraSource() == VideoModule.CameraSource.FRONT ? REMOTE_ACTION_VALUE_REAR : REMOTE_ACTION_VALUE_FRONT) : (videoProducer instanceof MyVideoProducerCameraView ? ((MyVideoProducerCameraView) videoProducer).getSource() == VideoModule.CameraSource.FRONT ? REMOTE_ACTION_VALUE_REAR : REMOTE_ACTION_VALUE_FRONT : null);
                    break;
                case AUDIO_SOURCE:
                    action = REMOTE_ACTION_TOGGLE_SPEAKER;
                    value = null;
                    break;
                case VIDEO_PAUSE_RESUME:
                    action = remote ? REMOTE_ACTION_REMOTE_PAUSE : REMOTE_ACTION_PAUSE;
                    // Locally the value is "off" only when video is being sent, the producer is a
                    // MyVideoProducer, and it is paused. For example, when video is not being sent
                    // the value is "on".
                    value = remote ? (remoteState.isCameraPaused() ? REMOTE_ACTION_VALUE_OFF : REMOTE_ACTION_VALUE_ON) :
                            (!videoModule.isSending() || !(videoProducer instanceof MyVideoProducer) || !((MyVideoProducer) videoProducer).isPaused() ? REMOTE_ACTION_VALUE_ON : REMOTE_ACTION_VALUE_OFF);
                    break;
                case FLASH:
                    action = REMOTE_ACTION_REMOTE_LIGHT;
                    final VideoProducer camera = call.video().producer();
                    // Mirrors the pause rule: locally the value is "off" only when sending with a
                    // MyVideoProducerCameraView whose flash is enabled. Remotely, enabled flash
                    // gives "off".
                    value = remote ? (remoteState.isFlashEnabled() ? REMOTE_ACTION_VALUE_OFF : REMOTE_ACTION_VALUE_ON) :
                            (!call.video().isSending() || !(camera instanceof MyVideoProducerCameraView) || !((MyVideoProducerCameraView) camera).isFlashEnabled() ? REMOTE_ACTION_VALUE_ON : REMOTE_ACTION_VALUE_OFF);
                    break;
                case SHARE_MEDIA:
                    action = REMOTE_ACTION_REMOTE_PICKER;
                    // Remote: "off" when a screen share is being received or the remote player is
                    // enabled, otherwise "selecting". Local: "off" when sending a screen share or
                    // showing a MyVideoProducerPlayerView.
                    value = remote ? (call.screenshare().isReceiving() || remoteState.isPlayerEnabled() ? REMOTE_ACTION_VALUE_OFF : REMOTE_ACTION_VALUE_SELECTING)
                            : (call.screenshare().isSending() || videoProducer instanceof MyVideoProducerPlayerView ? REMOTE_ACTION_VALUE_OFF : REMOTE_ACTION_VALUE_SELECTING);
                    break;
                case SHARE_PICTURE:
                    // A picture is shared only when requested remotely. A local tap gives a null
                    // action and is dropped by the empty check below.
                    action = remote ? REMOTE_ACTION_REMOTE_GALLERY_PICTURE : null;
                    value = remote ? REMOTE_ACTION_VALUE_ON : null;
                    break;
                case SHARE_STOP:
                    // Stopping a share is always reported with the local code and "off", whatever
                    // the remote flag is.
                    action = LOCAL_ACTION_SHARE;
                    value = LOCAL_ACTION_VALUE_OFF;
                    break;
                case SHARE_PHOTO:
                    // A local photo tap gives a null action, so only remote photo requests are
                    // reported.
                    action = remote ? REMOTE_ACTION_REMOTE_PHOTO : null;
                    value = remote ? REMOTE_ACTION_VALUE_ON : null;
                    break;
                case SNAPSHOT:
                    action = remote ? REMOTE_ACTION_REMOTE_SNAPSHOT : LOCAL_ACTION_SNAPSHOT;
                    // Snapshot always sends "on". Only the action code changes with the remote
                    // flag.
                    value = REMOTE_ACTION_VALUE_ON;
                    break;
                case ERASE:
                    // Erase carries no value in either mode. The remote flag only picks the remote
                    // or local code.
                    action = remote ? REMOTE_ACTION_REMOTE_ERASE : LOCAL_ACTION_ERASE;
                    value = remote ? null : null;
                    break;
                case SCREENCAST:
                    action = remote ? REMOTE_ACTION_REMOTE_SCREENCAST : LOCAL_ACTION_SCREENCAST;
                    // Remote: "off" only when a screen share is being received and RemoteState
                    // also says the remote side is sharing. Local: "off" when the screen share
                    // producer is a ScreenCastOverlay.
                    value = remote ? (call.screenshare().isReceiving() && remoteState.isSharingScreen() ? REMOTE_ACTION_VALUE_OFF : REMOTE_ACTION_VALUE_ON) : (call.screenshare().producer() instanceof ScreenCastOverlay ? REMOTE_ACTION_VALUE_OFF : REMOTE_ACTION_VALUE_ON);
                    break;
                case SAVE_MEDIA:
                    // A local save tap gives a null action and is dropped.
                    action = remote ? REMOTE_ACTION_REMOTE_SAVE : null;
                    value = remote ? null : null;
                    break;
                case GEOLOCATION:
                    // A local geolocation tap gives a null action and is dropped.
                    action = remote ? REMOTE_ACTION_MOBILE_GEOLOC : null;
                    value = remote ? null : null;
                    break;
                case RECORDING_PAUSE_RESUME:
                    action = LOCAL_ACTION_RECORD;
                    final RecordingModule recording = call.conference().recording();
                    // The same rule applies for remote and local taps. A recording that is paused
                    // or has not started gives "play", and a running one gives "pause".
                    value = recording.isPaused() || !recording.isStarted() ? REMOTE_ACTION_VALUE_PLAY : REMOTE_ACTION_VALUE_PAUSE;
                    break;
                default:
                    // Any other button type sends no report.
                    action = null;
                    value = null;
                    break;
            }
            // Filters out every null action produced above, namely the local taps of remote-only
            // buttons and the default case.
            if (!TextUtils.isEmpty(action)) {
                onUserAction(configuration, action, value, caseId);
            }
        }
    }

    /**
     * User action update.
     *
     * @param configuration Configuration.
     * @param action        Action code.
     * @param value         Status value.
     * @param caseId        Case identifier.
     */
    private static void onUserAction(Configuration configuration, String action, String value, String caseId) {
        // Role dispatch for an action code that has already been resolved, with host tested first
        // as everywhere else.
        if (isHost(configuration)) {
            onUserActionAsHost(action, value, caseId);
        } else if (isGuest(configuration)) {
            onUserActionAsGuest(configuration, action, value, caseId);
        } else if (isAttendee(configuration)) {
            onUserActionAsAttendee(configuration, action, value, caseId);
        }
    }

    /**
     * User action update as host.
     * Note: Only a host can perform this operation.
     *
     * @param action Action code.
     * @param value  Status value.
     * @param caseId Case identifier.
     */
    private static void onUserActionAsHost(final String action, final String value, final String caseId) {
        // Action and value are captured for the sign-in callback, and the host body is built only
        // after sign-in succeeds.
        AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
            @Override
            public void onSignInSuccess(LanmeZoSession session) {
                final String authorization = Headers.Authorization.TOKEN.with(session.token);
                get(session.env)
                        .patch(authorization, caseId, NewCaseReport.actionHost(action, value))
                        .enqueue(new EmptyCallback<>());
            }
        });
    }

    /**
     * User action update as guest.
     * Note: Only a guest can perform this operation.
     *
     * @param action Action code.
     * @param value  Status value.
     * @param caseId Case identifier.
     */
    private static void onUserActionAsGuest(final Configuration configuration, final String action, final String value, final String caseId) {
        // The guest action is sent through the external endpoint with the reference header.
        final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        get(Environment.with(configuration))
                .patchExternal(authorization, caseId, NewCaseReport.actionGuest(action, value))
                .enqueue(new EmptyCallback<>());
    }

    /**
     * User action update as attendee.
     * Note: Only an attendee can perform this operation.
     *
     * @param action Action code.
     * @param value  Status value.
     * @param caseId Case identifier.
     */
    private static void onUserActionAsAttendee(final Configuration configuration, final String action, final String value, final String caseId) {
        final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        // A missing invitation number is sent as 0, so the attendee body always carries an
        // integer.
        final Integer invitation = configuration.invitation();
        get(Environment.with(configuration))
                .patchExternal(authorization, caseId, NewCaseReport.actionAttendee(action, value, invitation != null ? invitation : 0))
                .enqueue(new EmptyCallback<>());
    }

    /**
     * Chat message sent.
     *
     * @param configuration Configuration.
     * @param out           Outgoing sent message.
     */
    public static void onMessageSent(Configuration configuration, Message.Outgoing out) {
        final String caseId = configuration.caseId();
        if (!TextUtils.isEmpty(caseId)) {
            final Boolean reportChatContent = configuration.reportChatContent();
            // Message content is included only when reportChatContent is explicitly true. For
            // example, null or false sends the event with a null content.
            final NewCaseReport body = NewCaseReport.messageSent(reportChatContent != null && reportChatContent ? out.content() : null);
            // Here every role other than host, including attendees and unknown roles, goes through
            // the external endpoint with the reference header.
            if (isHost(configuration)) {
                AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
                    @Override
                    public void onSignInSuccess(LanmeZoSession session) {
                        final String authorization = Headers.Authorization.TOKEN.with(session.token);
                        get(session.env)
                                .patch(authorization, caseId, body)
                                .enqueue(new EmptyCallback<>());
                    }
                });
            } else {
                final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());

                get(Environment.with(configuration))
                        .patchExternal(authorization, caseId, body)
                        .enqueue(new EmptyCallback<>());
            }
        }
    }

    /**
     * Consent action recorded
     * Note: Only a guest or an attendee can perform this operation.
     *
     * @param configuration Configuration.
     * @param consent       Consent.
     */
    public static void onConsentAction(@NonNull Configuration configuration, @NonNull Consent consent) {
        final String caseId = configuration.caseId();
        if (!TextUtils.isEmpty(caseId)) {
            // A consent that is still pending is not reported. Only a final accept or deny creates
            // an update.
            if (!consent.isPending()) {
                // Each final decision maps to a state, and state.report() builds the body that is
                // then tagged with role and consent id.
                final NewCaseReport.Data.State state = consent.isAccepted() ? NewCaseReport.Data.State.CONSENT_ACCEPTED : NewCaseReport.Data.State.CONSENT_DENIED;
                final NewCaseReport report = state.report();
                // asGuest and asAttendee are called for their effect on report, and their return
                // values are not used. The invitation number is passed to the attendee variant as
                // it stands, even when null.
                if (isGuest(configuration)) {
                    report.asGuest();
                } else if (isAttendee(configuration)) {
                    report.asAttendee(configuration.invitation());
                } else {
                    // Reached only for a host, because isGuest already matches every role other
                    // than host and attendee. Hosts therefore never report consent here.
                    return;
                }
                final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
                get(Environment.with(configuration))
                        .patchExternal(authorization, caseId, report.consent(consent.id()))
                        .enqueue(new EmptyCallback<>());
            }
        }
    }

    /**
     * User location has been updated.
     * Note: Only a host or a guest or an attendee can perform this operation.
     *
     * @param configuration Configuration.
     * @param location      User location.
     */
    public static void reportUserLocation(@NonNull Configuration configuration, @NonNull final Location location) {
        final String caseId = configuration.caseId();
        if (!TextUtils.isEmpty(caseId)) {
            // Location reports use the USER_LOCATION state for every role. Only the role tag and
            // the transport differ.
            final NewCaseReport.Data.State state = NewCaseReport.Data.State.USER_LOCATION;
            final NewCaseReport report = state.report();
            if (isHost(configuration)) {
                AgentClient.signIn(false, new UniversalAgent.SignInCallback.Simple() {
                    @Override
                    public void onSignInSuccess(LanmeZoSession session) {
                        final String authorization = Headers.Authorization.TOKEN.with(session.token);
                        get(session.env)
                                .patch(authorization, caseId, report.asHost().location(location))
                                .enqueue(new EmptyCallback<>());
                    }
                });
            } else {
                // The reference header is built before the role check and is sent for both guests
                // and attendees.
                final String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
                if (isGuest(configuration)) {
                    // Tags the report with its role before the location is attached below.
                    report.asGuest();
                } else if (isAttendee(configuration)) {
                    report.asAttendee(configuration.invitation());
                } else {
                    return;
                }
                get(Environment.with(configuration))
                        .patchExternal(authorization, caseId, report.location(location))
                        .enqueue(new EmptyCallback<>());
            }
        }
    }

    /**
     * Action codes that onUserAction places in the action bodies for host, guest and attendee.
     */
    private static final String REMOTE_ACTION_HANGUP = "hangup";
    private static final String REMOTE_ACTION_MICRO = "micro";
    private static final String REMOTE_ACTION_REMOTE_SOUND = "remote-sound";
    private static final String REMOTE_ACTION_REMOTE_VIDEO = "remote-video";
    private static final String REMOTE_ACTION_PAUSE = "pause";
    private static final String REMOTE_ACTION_REMOTE_PAUSE = "remote-pause";
    private static final String REMOTE_ACTION_REMOTE_LIGHT = "remote-light";
    private static final String REMOTE_ACTION_REMOTE_ERASE = "remote-erase";
    private static final String REMOTE_ACTION_REMOTE_SCREENCAST = "remote-screencast";
    private static final String REMOTE_ACTION_REMOTE_SNAPSHOT = "remote-snapshot";
    private static final String REMOTE_ACTION_REMOTE_PICKER = "remote-picker";
    private static final String REMOTE_ACTION_REMOTE_GALLERY_PICTURE = "remote-gallery-picture";
    private static final String REMOTE_ACTION_REMOTE_PHOTO = "remote-photo";
    private static final String REMOTE_ACTION_REMOTE_SAVE = "remote-save";
    private static final String REMOTE_ACTION_MOBILE_GEOLOC = "mobile-geoloc";
    /**
     * Values paired with the action codes above.
     */
    private static final String REMOTE_ACTION_VALUE_ON = "on";
    private static final String REMOTE_ACTION_VALUE_OFF = "off";
    private static final String REMOTE_ACTION_VALUE_SELECTING = "selecting";
    private static final String REMOTE_ACTION_VALUE_PLAY = "play";
    /**
     * Same text as REMOTE_ACTION_PAUSE, but it serves as the value of a record action, not as an
     * action code.
     */
    private static final String REMOTE_ACTION_VALUE_PAUSE = "pause";
    private static final String REMOTE_ACTION_TOGGLE_SPEAKER = "toggle-speaker";
    private static final String REMOTE_ACTION_TOGGLE_CAMERA = "toggle-camera";
    private static final String REMOTE_ACTION_VALUE_REAR = "rear";
    private static final String REMOTE_ACTION_VALUE_FRONT = "front";

    /**
     * Codes and values used when a button applies locally rather than to the remote side.
     */
    private static final String LOCAL_ACTION_SHARE = "local-share";
    /**
     * Same text as REMOTE_ACTION_VALUE_OFF. It is used only with LOCAL_ACTION_SHARE.
     */
    private static final String LOCAL_ACTION_VALUE_OFF = "off";
    private static final String LOCAL_ACTION_RECORD = "local-record";
    /**
     * The local snapshot, erase and screencast codes are the remote codes without their "remote-"
     * prefix.
     */
    private static final String LOCAL_ACTION_SNAPSHOT = "snapshot";
    private static final String LOCAL_ACTION_ERASE = "erase";
    private static final String LOCAL_ACTION_SCREENCAST = "screencast";

}
