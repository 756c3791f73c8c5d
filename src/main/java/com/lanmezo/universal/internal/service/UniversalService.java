/*
 * Runs at most one session at a time, driven by the Rtcc event bus. start builds an intent that
 * onStartCommand turns into begin, which chains reference, invitation, case report, sign-in,
 * validation and consent before connect. Each asynchronous callback checks by identity that its
 * configuration is still the current one, so answers from a stopped or replaced session are
 * dropped. Once Rtcc connects, onConnected picks the route by mode, and the bus handlers move the
 * call through ringing, active and ended. Every exit funnels into disconnect and end, which reset
 * the shared static and instance fields and stop the service.
 */
package com.lanmezo.universal.internal.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.model.AgentUsecase;
import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.consent.ConsentRequestEvent;
import com.lanmezo.universal.consent.ConsentResultEvent;
import com.lanmezo.universal.event.UniversalAgentRequestEvent;
import com.lanmezo.universal.event.UniversalCallReportEvent;
import com.lanmezo.universal.event.UniversalConfigurationErrorEvent;
import com.lanmezo.universal.event.UniversalConnectionErrorEvent;
import com.lanmezo.universal.event.UniversalStatusEvent;
import com.lanmezo.universal.exception.IllegalConfigurationException;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.EmptyCallback;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.LanmeZoClient;
import com.lanmezo.universal.internal.api.model.AgentCancel;
import com.lanmezo.universal.internal.api.model.AgentRequest;
import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.event.LiveSightVideoProfileEvent;
import com.lanmezo.universal.internal.model.ConfigurationParser;
import com.lanmezo.universal.internal.model.DataChannelAction;
import com.lanmezo.universal.internal.model.Deeplink;
import com.lanmezo.universal.internal.model.DeviceMonitoring;
import com.lanmezo.universal.internal.model.InbandPipe;
import com.lanmezo.universal.internal.model.State;
import com.lanmezo.universal.internal.model.Timing;
import com.lanmezo.universal.internal.proposition.Proposition;
import com.lanmezo.universal.internal.proposition.PropositionEvent;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.ui.CallActivity;
import com.lanmezo.universal.internal.ui.CallOverlay;
import com.lanmezo.universal.internal.ui.SurveyActivity;
import com.lanmezo.universal.internal.util.CallParameters;
import com.lanmezo.universal.internal.util.Properties;
import com.lanmezo.universal.internal.view.UvcProducer;
import com.lanmezo.universal.logs.ActivityLogDetector;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Feature;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.model.Recording;
import com.lanmezo.universal.ui.UniversalLoadingActivity;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;
import com.lanmezo.universal.util.Util;
import com.lanmezo.uvc.Device;
import com.lanmezo.uvc.DeviceManager;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.RecordingModule;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.event.call.StatusEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.global.ConnectionEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Logger;

import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The session: a foreground service that takes a link or a {@link Configuration} from
 * {@link Universal#start}, completes it (reference, invitation, sign-in), asks the consent,
 * connects Rtcc, reaches the remote party (call, meeting point, wait or ACD) and runs the call
 * until one side ends it. Its state is static, so the SDK reads it without a binding, and is
 * changed on the main thread only.
 */
public class UniversalService extends Service {

    /**
     * Intent actions: START carries the configuration or the url, STOP ends the session (the
     * notification's button).
     */
    public enum Action {START, STOP}

    /**
     * Intent extra keys. Each start fills one of them; begin prefers the configuration when it is
     * non-null.
     */
    private static final String EXTRA_CONFIGURATION = "configuration";
    private static final String EXTRA_URL = "url";

    /**
     * Set for attendees of a conference: the in-band commands are meant for the host and the
     * guest, so an attendee neither answers them nor sends any.
     */
    public static volatile boolean ignoreAndFilterInbandDatachannel;

    /**
     * Read from any thread through status(). Every change goes through setStatus. Anything other
     * than IDLE makes onStartCommand refuse a new start.
     */
    private static volatile Universal.Status status = Universal.Status.IDLE;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this object. The
     * static stop and resume calls therefore reach the running service or do nothing.
     */
    @Nullable private static UniversalService instance;
    @Nullable private static Configuration configuration;
    /**
     * Cleared to null at each begin rather than in end, so the last partner request outlives its
     * session.
     */
    @Nullable private static com.lanmezo.universal.model.AgentRequest agentRequest;
    @Nullable private static UvcProducer uvcProducer;
    /**
     * Copy-on-write lets the in-band loop iterate while pipes register or unregister. addIfAbsent
     * keeps each pipe in the list at most once.
     */
    private static final CopyOnWriteArrayList<InbandPipe> pipes = new CopyOnWriteArrayList<>();
    /**
     * Cache of generated request APIs handed to ApiGenerator.get, keyed by the environment derived
     * from the configuration.
     */
    private static final Map<Environment, AgentRequestApi> agentRequestApis = new HashMap<>(1);

    /**
     * Bound to the main looper, so the timeout runs on the same thread as the bus handlers.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Posted by onConnected and removed by onCallActive and end. If it fires first, the session is
     * terminated just as a user stop would.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Trace.w("UniversalService: no call before the configured timeout");
            terminate();
        }
    };
    /**
     * Replaced in begin so each session measures only its own steps.
     */
    private Timing timing = new Timing();
    @Nullable private MeetingPoint meetingPoint;
    @Nullable private DeviceMonitoring deviceMonitoring;
    /** The call of the session, kept until its end is reported. */
    @Nullable private Call call;
    /**
     * agentRequested keeps requestAgent from queuing twice, since both onConnected and
     * onRegistrationEvent can reach it. connected lets only the first successful ConnectionEvent
     * start the call. end clears both flags.
     */
    private boolean agentRequested;
    private boolean connected;

    // region Static API

    public static void start(@NonNull Configuration configuration) {
        launch(new Intent().putExtra(EXTRA_CONFIGURATION, configuration));
    }

    public static void start(@NonNull String url) {
        launch(new Intent().putExtra(EXTRA_URL, url));
    }

    /**
     * Uses the SDK's application context, so callers need no context. onStartCommand must then
     * bring the service to the foreground.
     */
    private static void launch(@NonNull Intent intent) {
        final Context context = Universal.context();
        intent.setClass(context, UniversalService.class).setAction(Action.START.name());
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * Brings the call screen back.
     */
    public static void resume() {
        // Only an active call has a call screen to bring back. In any other state, or with no
        // service, nothing happens.
        if (instance != null && status == Universal.Status.ACTIVE) {
            CallActivity.start(instance);
        }
    }

    /**
     * Ends the session: aborts it while initializing or connecting, hangs up an active call.
     */
    public static void stop() {
        if (instance != null) {
            instance.terminate();
        }
    }

    @NonNull
    public static Universal.Status status() {
        return status;
    }

    /**
     * @return the configuration of the running session, null when there is none
     */
    @Nullable
    public static Configuration getConfiguration() {
        return configuration;
    }

    /**
     * @return the request for a partner's agent; kept after the session so its final status can be
     * shown
     */
    @Nullable
    public static com.lanmezo.universal.model.AgentRequest getAgentRequest() {
        return agentRequest;
    }

    /**
     * @return the producer of the attached USB camera, made once per device, or null without one
     */
    @Nullable
    public static UvcProducer getUvcProducer() {
        final Context context = Universal.context();
        final Device device = DeviceManager.instance(context).getDevice();
        // A producer built for a device that is no longer the attached one is torn down, and this
        // includes the case where no device is attached. Plugging in camera A, then camera B,
        // tears down A's producer and builds one for B.
        if (uvcProducer != null && uvcProducer.device() != device) {
            uvcProducer.teardown();
            uvcProducer = null;
        }
        if (uvcProducer == null && device != null) {
            uvcProducer = new UvcProducer(context, device);
        }
        return uvcProducer;
    }

    public static void registerInbandPipe(@NonNull InbandPipe pipe) {
        pipes.addIfAbsent(pipe);
    }

    public static void unregisterInbandPipe(@NonNull InbandPipe pipe) {
        pipes.remove(pipe);
    }

    @Nullable
    public static UniversalService instance() {
        return instance;
    }

    /**
     * @return the intent of the loading screen, or null when the app declares no such activity
     */
    @Nullable
    public static Intent getLoadingActivityIntent(@NonNull Context context) {
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-activity
        // context such as this service.
        final Intent intent = new Intent(context, UniversalLoadingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    // endregion

    // region Service

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first, so static calls made during startup already reach this object.
        instance = this;
        Util.printVersion();
        Util.printFeatures(this);
        Feature.ensureCompatibility(this);
        // Registers the @Event handlers below; onDestroy unregisters them.
        Rtcc.instance().bus().register(this);
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // A service started with startForegroundService must go to the foreground at once.
        UniversalServiceNotification.init(this);
        // STOP always goes to terminate, which does nothing when no configuration is set.
        if (intent != null && Action.STOP.name().equals(intent.getAction())) {
            terminate();
        } else if (status != Universal.Status.IDLE) {
            Trace.w("UniversalService: a session is already " + status + ", start ignored");
        } else if (intent != null) {
            begin(intent.<Configuration>getParcelableExtra(EXTRA_CONFIGURATION), intent.getStringExtra(EXTRA_URL));
        }
        // A STOP with no session, a null intent, or a begin that already finished (such as a
        // registration link) leaves the status IDLE. end then stops the service, so it does not
        // linger in the foreground.
        if (status == Universal.Status.IDLE) {
            end();
        }
        // A killed session is not restarted by the system.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Rtcc.instance().bus().unregister(this);
        // The check keeps the reference intact if another instance was created before this one was
        // destroyed.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; callers go through the static methods and the event bus instead.
        return null;
    }

    // endregion

    // region Initializing: link, reference, invitation, case report, sign-in, validation, consent

    private void begin(@Nullable Configuration given, @Nullable String url) {
        timing = new Timing();
        timing.start();
        // A given configuration wins over the url. With neither, parse receives null and parses an
        // empty link.
        final Configuration c = given != null ? given : parse(url);
        configuration = c;
        agentRequest = null;
        setStatus(Universal.Status.INITIALIZING);
        final Intent loading = getLoadingActivityIntent(this);
        // The loading screen opens only when the app declares it and the feature is enabled.
        if (loading != null && Feature.LOADING_ACTIVITY.isEnabled(this)) {
            startActivity(loading);
        }
        // Without a reference string there is nothing to fetch. The chain moves straight to the
        // invitation with referenceFetched false, which later skips the case report.
        if (TextUtils.isEmpty(c.lanmezo())) {
            fetchInvitation(c, false);
        } else {
            timing.fetchReference();
            LanmeZoClient.fetchReference(c, new LanmeZoClient.FetchReferenceCallback() {
                @Override
                public void onFetchReferenceSuccess(@NonNull Configuration reference) {
                    // Compared by identity: a stopped session has cleared the configuration and a
                    // restarted one has replaced it, so a late answer is ignored.
                    if (c == configuration) {
                        timing.onReferenceFetched();
                        // The reference is built for this link's role; its values win.
                        final Configuration combined = Configuration.combine(c, reference);
                        // The combined object becomes the session's configuration, so every later
                        // identity check is made against combined, not c.
                        configuration = combined;
                        fetchInvitation(combined, true);
                    }
                }

                @Override
                public void onFetchReferenceFailure() {
                    if (c == configuration) {
                        connectionError(Universal.Error.NETWORK_ERROR);
                    }
                }
            });
        }
    }

    /**
     * A web link (https://host/call/HASH) becomes the app link it stands for; anything else is
     * parsed as is.
     */
    @NonNull
    private Configuration parse(@Nullable String url) {
        // A null url becomes an empty string. Only http and https schemes, matched
        // case-insensitively, are converted through Deeplink. A link with a custom scheme goes
        // straight to ConfigurationParser.
        String link = url != null ? url : "";
        final String scheme = Uri.parse(link).getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            link = Deeplink.parse(this, link);
        }
        return ConfigurationParser.parse(link);
    }

    private void fetchInvitation(final Configuration c, final boolean referenceFetched) {
        final Integer invitation = c.invitation();
        // Without an invitation number the link already carries its meeting data.
        if (invitation == null) {
            reportReference(c, referenceFetched);
            return;
        }
        LanmeZoClient.fetchInvitation(c, new LanmeZoClient.InvitationCallback() {
            @Override
            public void onInvitationSuccess(String mpid, String uid, String suffix, String caseId) {
                if (c == configuration) {
                    // Filled into the same object, so c stays the current configuration and later
                    // checks still pass.
                    c.edit().mpid(mpid).uid(uid).suffix(suffix).caseId(caseId);
                    reportReference(c, referenceFetched);
                }
            }

            @Override
            public void onInvitationFailure() {
                // An expired or unknown invitation makes the link unusable.
                if (c == configuration) {
                    configurationError(new IllegalConfigurationException(c, EnumSet.of(Input.INVITATION)));
                }
            }
        });
    }

    /**
     * A guest's case report is created first, since its answer tells the case id and whether the
     * consent must be asked.
     */
    private void reportReference(final Configuration c, boolean referenceFetched) {
        // Only a fetched reference can start a case report. The boolean says whether a request is
        // in flight whose callback will continue the chain; otherwise sign-in follows at once.
        final boolean waits = referenceFetched && CaseReportClient.onReferenceFetched(c, new CaseReportClient.CaseReportCallback() {
            @Override
            public void onCaseReportError() {
                if (c == configuration) {
                    signIn(c);
                }
            }

            @Override
            public void onCaseReportSuccess(String caseId) {
                if (c == configuration) {
                    // A null case id keeps the one already set, for example the one filled in by
                    // the invitation.
                    if (caseId != null) {
                        c.edit().caseId(caseId);
                    }
                    signIn(c);
                }
            }
        });
        if (!waits) {
            signIn(c);
        }
    }

    /**
     * The agent modes connect with the signed-in agent's Rtcc token when the link gives none.
     */
    private void signIn(final Configuration c) {
        final Input.Mode mode = c.mode();
        // Sign-in is needed only for these four agent modes, and only when the link has no token.
        // Every other mode goes straight to validation.
        final boolean agentMode = mode == Input.Mode.INTERNAL || mode == Input.Mode.WAIT_INTERNAL
                || mode == Input.Mode.HOST || mode == Input.Mode.JOIN_INTERNAL;
        if (!agentMode || !TextUtils.isEmpty(c.token())) {
            validate(c);
            return;
        }
        AgentClient.signIn(new UniversalAgent.SignInCallback() {
            @Override
            public void onSignInSuccess(LanmeZoSession session) {
                if (c == configuration) {
                    // The session's Rtcc token fills the configuration. The login is used as uid
                    // only when the link gave none.
                    c.edit().token(session.rtccToken);
                    if (c.uid() == null) {
                        c.edit().uid(session.login);
                    }
                    validate(c);
                }
            }

            // A rejected sign-in maps to BAD_CREDENTIALS and a failed request to NETWORK_ERROR.
            // Both go through connectionError.
            @Override
            public void onSignInError() {
                if (c == configuration) {
                    connectionError(Universal.Error.BAD_CREDENTIALS);
                }
            }

            @Override
            public void onSignInFailure() {
                if (c == configuration) {
                    connectionError(Universal.Error.NETWORK_ERROR);
                }
            }
        });
    }

    private void validate(final Configuration c) {
        try {
            // Validation runs after every asynchronous fill-in, so it sees the reference, the
            // invitation, the case id and the token together.
            c.validate();
        } catch (IllegalConfigurationException e) {
            configurationError(e);
            return;
        }
        if (c.mode() == Input.Mode.AGENT_REGISTER) {
            // A registration link registers this device as an agent; there is no call.
            Universal.agent().register(c.token(), c.pin(), new UniversalAgent.RegisterCallback() {
                @Override
                public void onRegisterSuccess(@NonNull LanmeZoCredentials credentials) {
                    Trace.i("UniversalService: agent registered");
                }

                @Override
                public void onRegisterFailure() {
                    Trace.e("UniversalService: agent registration failed");
                }
            });
            // Reached as soon as register returns. Its callbacks only log, so the session ends
            // without a call whatever the outcome.
            end();
            return;
        }
        final Consent consent = c.consent();
        // ignoreConsent equal to TRUE skips the request even for a pending consent. A null
        // ignoreConsent counts as false.
        if (consent != null && consent.isPending() && !Boolean.TRUE.equals(c.ignoreConsent())) {
            // Answered by the loading screen's dialog or the app, through ConsentResultEvent.
            post(new ConsentRequestEvent(consent));
        } else {
            connect(c);
        }
    }

    @Event
    public void onConsentResultEvent(ConsentResultEvent event) {
        final Configuration c = configuration;
        // The consent is matched by identity, and only while still INITIALIZING, so a stale or
        // foreign result is ignored.
        if (c != null && status == Universal.Status.INITIALIZING && event.consent() == c.consent()) {
            // The case report learns the answer either way. A refusal ends the session without
            // ever connecting.
            CaseReportClient.onConsentAction(c, event.consent());
            if (event.consent().isAccepted()) {
                connect(c);
            } else {
                end();
            }
        }
    }

    // endregion

    // region Connecting: Rtcc user, then the call, the meeting point, the wait or the ACD queue

    private void connect(Configuration c) {
        // Without network, connect gives up before the status changes and reports
        // NETWORK_UNAVAILABLE.
        if (!com.lanmezo.universal.internal.util.Util.isNetworkAvailable(this)) {
            connectionError(Universal.Error.NETWORK_UNAVAILABLE);
            return;
        }
        timing.onStarted();
        setStatus(Universal.Status.CONNECTING);
        // Decided per session from the role and cleared again in end.
        ignoreAndFilterInbandDatachannel = c.role() == Input.Role.ATTENDEE;
        timing.connect();
        try {
            Rtcc.instance().connect(user(c));
        } catch (IllegalArgumentException e) {
            // Rtcc refuses credentials of the wrong form before sending them.
            Trace.e(e);
            connectionError(Universal.Error.BAD_CREDENTIALS);
        }
    }

    @NonNull
    private User.Builder<?, ?> user(Configuration c) {
        final User.Builder<?, ?> builder;
        // The four agent modes log in as an internal user with the token and pass the uid as an
        // extra. SIX_DIGITS logs in with the pin, and every other mode is an external user by uid.
        // safeSuffix writes the suffix back into the configuration first, so later reads such as
        // the agent request's address see the same value.
        switch (c.mode()) {
            case INTERNAL:
            case WAIT_INTERNAL:
            case HOST:
            case JOIN_INTERNAL:
                builder = User.internal(c.appid(), c.token());
                builder.extras().putString("uid", c.uid());
                break;
            case SIX_DIGITS:
                c.edit().suffix(com.lanmezo.universal.internal.util.Util.safeSuffix(c.suffix()));
                builder = User.sixDigits(c.appid(), c.pin()).suffix(c.suffix());
                break;
            default:
                c.edit().suffix(com.lanmezo.universal.internal.util.Util.safeSuffix(c.suffix()));
                builder = User.external(c.appid(), c.uid()).suffix(c.suffix());
                break;
        }
        return builder.displayName(c.displayName()).hap(c.path());
    }

    @Event
    public void onConnectionEvent(ConnectionEvent event) {
        final Configuration c = configuration;
        // Events arriving with no session, or after end, are ignored.
        if (c == null || status == Universal.Status.IDLE) {
            return;
        }
        final ConnectionEvent.Error error = event.error();
        if (error == null) {
            // Also posted when a lost network comes back; only the first one starts the call.
            if (status == Universal.Status.CONNECTING && !connected) {
                connected = true;
                onConnected(c);
            }
        } else if (error != ConnectionEvent.Error.DISCONNECTED) {
            // Rtcc tears the connection down by itself; its IDLE status ends the session.
            post(new UniversalConnectionErrorEvent(error));
        }
    }

    private void onConnected(final Configuration c) {
        timing.onConnected();
        // The case report receives the connected user before any call is placed.
        CaseReportClient.onConnected(c, Rtcc.instance().user());
        final Integer seconds = c.timeout();
        // The timeout is given in seconds: 30 schedules terminate after 30000 ms. A null, zero or
        // negative value disables it. Multiplying by a long keeps large values from overflowing an
        // int.
        if (seconds != null && seconds > 0) {
            handler.postDelayed(timeout, seconds * 1000L);
        }
        final Rtcc rtcc = Rtcc.instance();
        // PHONE, SIX_DIGITS and INTERNAL call at once. HOST and the JOIN modes open the meeting
        // point and call from its events. The WAIT modes only notify, then wait for the inbound
        // call accepted in onCallStatusEvent. ACD_EXTERNAL queues.
        switch (c.mode()) {
            case PHONE:
            case SIX_DIGITS:
                timing.call();
                rtcc.call().create(parameters(c));
                break;
            case INTERNAL:
                timing.call();
                rtcc.call().create(c.calleeId(), parameters(c).uidType(c.calleeTypeOrDefault()));
                break;
            case HOST:
                // Stored so the meeting point handlers can match their events to this session by
                // identity.
                meetingPoint = rtcc.meetingPoint().asHost(c.mpid());
                timing.hostMeetingPoint();
                meetingPoint.host();
                break;
            case JOIN_EXTERNAL:
            case JOIN_INTERNAL:
                meetingPoint = rtcc.meetingPoint().asAttendee(c.mpid());
                timing.joinMeetingPoint();
                meetingPoint.join();
                break;
            case WAIT_INTERNAL:
                // Another agent is asked by push to call this one.
                final Reference.Usecase usecase = c.usecase();
                // Without a usecase or a callee id nobody is notified. The session then waits
                // until the timeout or a stop.
                if (usecase != null && c.calleeId() != null) {
                    AgentClient.notifyAgent(c, new AgentUsecase(usecase.id, c.lanmezo()) {});
                }
                break;
            case WAIT_EXTERNAL:
                // The agent is told this guest waits for a call on _uid_suffix.
                LanmeZoClient.notifyAgent(c, new LanmeZoClient.NotifyAgentCallback() {
                    @Override
                    public void onNotifyAgentSuccess() {
                        Trace.d("UniversalService: agent notified");
                    }

                    @Override
                    public void onNotifyAgentFailure() {
                        if (c == configuration) {
                            connectionError(Universal.Error.NETWORK_ERROR);
                        }
                    }
                });
                break;
            case ACD_EXTERNAL:
                // May return without queuing while the user is not yet registered.
                // onRegistrationEvent tries again later.
                requestAgent(c);
                break;
            default:
                break;
        }
    }

    @NonNull
    private static Call.Parameters parameters(Configuration c) {
        final Input.VideoOut videoOut = c.videoOutOrDefault();
        // Video starts only when it is not disabled and the startup flag allows it. REAR with
        // startup false sends no video at first but still selects BACK. Any value other than REAR
        // selects the front camera.
        return new Call.Parameters()
                .video(videoOut != Input.VideoOut.NO && c.videoOutStartupOrDefault())
                .cameraSource(videoOut == Input.VideoOut.REAR ? VideoModule.CameraSource.BACK : VideoModule.CameraSource.FRONT)
                .videoProfile(videoProfile(c));
    }

    /**
     * SD sends VGA, MD sends 720p; the profile also caps what the engine may ask for.
     */
    @NonNull
    private static VideoModule.Profile videoProfile(Configuration c) {
        return c.videoProfileOrDefault() == Input.VideoProfile.MD ? VideoModule.Profile.HD_720 : VideoModule.Profile.VGA;
    }

    @Event
    public void onMeetingPointStatusEvent(net.midanex.sdk.event.meetingpoint.StatusEvent event) {
        final Configuration c = configuration;
        // Only the host calls, and only once its meeting point reports HOSTED. An attendee calls
        // on ACCEPT instead.
        if (c != null && event.meetingPoint() == meetingPoint && meetingPoint.isHost()
                && event.status() == MeetingPoint.Status.HOSTED) {
            timing.onMeetingPointHosted();
            timing.call();
            meetingPoint.call(parameters(c));
        }
    }

    @Event
    public void onMeetingPointRequestEvent(RequestEvent event) {
        final Configuration c = configuration;
        if (c == null || event.meetingPoint() != meetingPoint) {
            return;
        }
        switch (event.type()) {
            case JOIN:
                // The host accepts every join request that carries a uid.
                if (meetingPoint.isHost() && event.uid() != null) {
                    meetingPoint.accept(event.uid());
                }
                break;
            case ACCEPT:
                if (!meetingPoint.isHost()) {
                    timing.onMeetingPointAccepted();
                    timing.call();
                    meetingPoint.call(parameters(c));
                }
                break;
            case DENY:
                // A denied attendee ends its own session; a host does not react to DENY.
                if (!meetingPoint.isHost()) {
                    terminate();
                }
                break;
            default:
                break;
        }
    }

    @Event
    public void onRegistrationEvent(RegistrationEvent event) {
        final Configuration c = configuration;
        // Registration can arrive after the connection, so this is the second chance for
        // requestAgent to queue once the user is REGISTERED.
        if (c != null && status == Universal.Status.CONNECTING && c.mode() == Input.Mode.ACD_EXTERNAL) {
            requestAgent(c);
        }
    }

    /**
     * Queues for an agent once the user is registered: with the partner's service when the
     * reference names one, else in the Rtcc ACD queue. Either way the agent then calls in.
     */
    private void requestAgent(final Configuration c) {
        final User user = Rtcc.instance().user();
        if (agentRequested || user == null || user.status() != User.Status.REGISTERED) {
            return;
        }
        // Set before the request goes out, so any trigger during the wait returns early.
        agentRequested = true;
        timing.requestAcd();
        if (TextUtils.isEmpty(c.partner())) {
            // Without a partner, the Rtcc ACD queue is used with the configuration's mask and
            // value. A refused request terminates the session.
            if (!Rtcc.instance().acd().request(c.acdMask(), c.acdValue())) {
                Trace.e("UniversalService: ACD request refused");
                terminate();
            }
            return;
        }
        final Reference.Usecase usecase = c.usecase();
        final Reference.Product product = c.product();
        // The guest is addressed as underscore, uid, underscore, suffix: uid abc with suffix x1
        // gives _abc_x1. A missing usecase or product is sent as id 0.
        final AgentRequest.Request request = new AgentRequest.Request(
                this, c.partner(), "_" + c.uid() + "_" + c.suffix(), usecase != null ? usecase.id : 0,
                product != null ? product.id : 0, c.displayName(), c.caseId());
        // Authorized with the reference string, using the same scheme as terminate's cancel.
        agentRequestApi(c).request(Headers.Authorization.REFERENCE.with(c.lanmezo()), request)
                .enqueue(new retrofit2.Callback<AgentRequest.Response>() {
                    @Override
                    public void onResponse(@NonNull retrofit2.Call<AgentRequest.Response> call,
                                           @NonNull retrofit2.Response<AgentRequest.Response> response) {
                        final AgentRequest.Response body = response.body();
                        if (c != configuration) {
                            return;
                        }
                        // An unsuccessful response, an empty body or a body without an id all
                        // count as a network error, which disconnects.
                        if (!response.isSuccessful() || body == null || body.id() == null) {
                            connectionError(Universal.Error.NETWORK_ERROR);
                            return;
                        }
                        // Stored in the static field, so getAgentRequest can still show the status
                        // after end.
                        agentRequest = new com.lanmezo.universal.model.AgentRequest(body.id(), body.estimatedTime(), body.status());
                        post(new UniversalAgentRequestEvent(agentRequest));
                        // A closed or unavailable service ends the wait; the loading screen keeps
                        // showing why.
                        if (!agentRequest.isPending()) {
                            disconnect();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull retrofit2.Call<AgentRequest.Response> call, @NonNull Throwable t) {
                        if (c == configuration) {
                            connectionError(Universal.Error.NETWORK_ERROR);
                        }
                    }
                });
    }

    private static AgentRequestApi agentRequestApi(Configuration c) {
        return ApiGenerator.get(AgentRequestApi.class, agentRequestApis, Environment.with(c));
    }

    @Event
    public void onAcdQueueEvent(AcdQueueEvent event) {
        // The queue position and length only reach timing; nothing else reacts to them.
        timing.onAcdUpdate(event.request().index(), event.request().length());
    }

    @Event
    public void onAcdReadyEvent(AcdReadyEvent event) {
        timing.onAcdReady();
    }

    // endregion

    // region Call

    @Event
    public void onCallStatusEvent(StatusEvent event) {
        final Configuration c = configuration;
        if (c == null) {
            return;
        }
        // Each status event replaces the stored call, so reportCallEnd works on the latest call
        // object.
        call = event.call();
        CaseReportClient.onCallStatusEvent(event, c);
        switch (event.status()) {
            case PROCEEDING:
                timing.onCallProceeding();
                break;
            case RINGING:
                timing.onCallRinging();
                // The wait and ACD modes take the agent's call.
                if (call.type() == Call.Type.CALL_INBOUND && status == Universal.Status.CONNECTING) {
                    call.accept(parameters(c));
                }
                break;
            case ACTIVE:
                onCallActive(c, event.call());
                break;
            case ENDED:
                // The end is reported before disconnect. reportCallEnd clears the stored call, so
                // the call in end does not report it again.
                reportCallEnd(c);
                disconnect();
                break;
            default:
                break;
        }
    }

    private void onCallActive(Configuration c, Call active) {
        // A call has arrived, so the no-call timeout no longer applies.
        handler.removeCallbacks(timeout);
        timing.onCallActive();
        if (meetingPoint != null && !meetingPoint.isHost()) {
            timing.onMeetingPointJoined();
        }
        if (c.muteOrDefault()) {
            // The mute option silences only the local recorder of this call.
            active.audio().muteRecorder(true);
        }
        deviceMonitoring = DeviceMonitoring.create(this, Rtcc.instance().user());
        DeviceMonitoring.start(deviceMonitoring);
        DeviceManager.instance(this).start();
        startRecording(c, active);
        // ACTIVE is set only after monitoring, the USB device manager and recording have been
        // started. The call screen opens last.
        setStatus(Universal.Status.ACTIVE);
        CallActivity.start(this);
    }

    /**
     * A host records the call when the usecase asks for it: the server names the recording, which
     * then starts paused unless it is automatic (the call screen's button resumes it).
     */
    private void startRecording(final Configuration c, final Call active) {
        final Recording recording = c.recording();
        // Only a host records, and only when the configuration carries a recording.
        if (recording == null || c.role() != Input.Role.HOST) {
            return;
        }
        AgentClient.createRecording(c, new AgentClient.CreateRecordingCallback() {
            @Override
            public void onCreateRecordingSuccess(String recordingId) {
                if (c == configuration && recordingId != null) {
                    // The id is kept on the recording so onRecordingEvent and reportCallEnd can
                    // use it.
                    recording.id = recordingId;
                    active.conference().recording().start(recordingId,
                            recording.audioOnly ? RecordingModule.Mode.AUDIO_ONLY : RecordingModule.Mode.AUDIO_AND_VIDEO);
                }
            }

            @Override
            public void onCreateRecordingFailure() {
                Trace.e("UniversalService: recording not created");
            }
        });
    }

    @Event
    public void onRecordingEvent(RecordingEvent event) {
        final Configuration c = configuration;
        final Recording recording = c != null ? c.recording() : null;
        // started lets only the first recording event through. The server hears STARTED once, and
        // a manual recording is paused right after it begins.
        if (recording != null && recording.id != null && event.isRecording() && !recording.started) {
            recording.started = true;
            AgentClient.updateRecording(recording, com.lanmezo.universal.internal.agent.model.Recording.Status.STARTED);
            if (!recording.auto) {
                event.call().conference().recording().pause();
            }
        }
    }

    @Event
    public void onVideoProfileEvent(VideoProfileEvent event) {
        final Configuration c = configuration;
        if (c != null) {
            // Compared by enum ordinal: a reported profile declared after the configured maximum
            // is replaced by that maximum, and any other profile passes unchanged.
            final VideoModule.Profile max = videoProfile(c);
            final VideoModule.Profile profile = event.profile();
            post(new LiveSightVideoProfileEvent(profile.ordinal() > max.ordinal() ? max : profile));
        }
    }

    /**
     * Answers the service-level in-band requests and hands the others to the registered pipes.
     * The call screen's requests are kept in the call's parameters while the screen is away.
     */
    @Event
    public void onDataChannelInBandEvent(DataChannelInBandEvent event) {
        final Configuration c = configuration;
        final Call current = Rtcc.instance().call().get();
        // Nothing is handled without a session and a current call, or while in-band commands are
        // filtered for an attendee.
        if (c == null || current == null || ignoreAndFilterInbandDatachannel) {
            return;
        }
        final DataChannelAction.Wrapper wrapper = new DataChannelAction.Wrapper();
        // valueOf parses the payload and puts any argument into wrapper.extra. An unknown payload
        // gives null and is dropped.
        final DataChannelAction action = DataChannelAction.valueOf(event.payload(), wrapper);
        if (action == null) {
            return;
        }
        final String data = wrapper.extra;
        final boolean callScreen = isCallScreenShown();
        switch (action) {
            // The GET requests and PROPOSITION return at once, so they never reach the remote
            // state or the pipes. Every other action falls through to forwarding.
            case GET_STATE:
                DataChannelAction.STATE.send(State.create().toJson());
                return;
            case GET_PROPERTIES:
                DataChannelAction.PROPERTIES.send(Properties.get(this).toString());
                return;
            case GET_IP_ADDRESS:
                final User user = Rtcc.instance().user();
                final String ip = user != null ? user.ip() : null;
                DataChannelAction.IP_ADDRESS.send(ip != null ? ip : Utils.getLocalIp(Logger.DATA_CHANNEL));
                return;
            case GET_DEVICE_STATUS:
                DeviceMonitoring.trigger(deviceMonitoring);
                return;
            case PROPOSITION:
                final Proposition proposition = Proposition.fromJson(data, c);
                if (proposition != null) {
                    // When no CallActivity is registered as a pipe, the proposition is kept on the
                    // call for the screen to pick up. The event is posted either way.
                    if (!callScreen) {
                        CallParameters.setPendingProposition(current, proposition);
                    }
                    post(new PropositionEvent(proposition));
                }
                return;
            case LOCATION:
                CallParameters.setLastRemoteLocation(current, data);
                break;
            case START_LOCATION:
                if (!callScreen) {
                    CallParameters.setPendingLocationRequest(current);
                }
                break;
            case START_SCREENCAST:
                if (!callScreen) {
                    CallParameters.setPendingScreencastRequest(current);
                }
                break;
            case START_COLLIMATOR:
            case STOP_COLLIMATOR:
                // Both actions share one flag on the call: START sets it and STOP clears it.
                CallParameters.setShowCollimator(current, action == DataChannelAction.START_COLLIMATOR);
                break;
            default:
                break;
        }
        // The remote party's state (read by the host's remote bar) follows its reports, with or
        // without the call screen.
        if (c.remoteState() != null) {
            c.remoteState().onDataChannelInbandForward(action, data);
        }
        // Every registered pipe, including the call screen when it is shown, receives each
        // forwarded action.
        for (InbandPipe pipe : pipes) {
            pipe.onDataChannelInbandForward(action, data);
        }
    }

    private static boolean isCallScreenShown() {
        // The call screen counts as shown exactly while a CallActivity is registered as a pipe.
        for (InbandPipe pipe : pipes) {
            if (pipe instanceof CallActivity) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the call, closes its recording, posts its report and opens the survey after an
     * answered call.
     */
    private void reportCallEnd(Configuration c) {
        // The field is cleared first, so the second call (ENDED, then end) reports nothing. With
        // no stored call there is nothing to report.
        final Call ended = call;
        call = null;
        if (ended == null) {
            return;
        }
        timing.onCallEnded();
        ActivityLogDetector.onCallStatusEnded(c, ended, Rtcc.instance().user());
        AgentClient.updateRecording(c.recording(), com.lanmezo.universal.internal.agent.model.Recording.Status.STOPPED);
        post(new UniversalCallReportEvent(ended.duration(), ended.activeDuration()));
        // Only a call with some active time opens the survey. An unanswered call still posts its
        // durations.
        if (ended.activeDuration() > 0) {
            SurveyActivity.start(this, c);
        }
    }

    // endregion

    // region End of the session

    /**
     * Local end: an aborted start is logged, a partner request is withdrawn, the call is hung up
     * (its end then disconnects) or Rtcc is disconnected.
     */
    private void terminate() {
        final Configuration c = configuration;
        // Without a session there is nothing to stop, and the log entry is skipped too.
        if (c == null) {
            return;
        }
        final Rtcc rtcc = Rtcc.instance();
        final Call current = rtcc.call().get();
        ActivityLogDetector.onTerminateRequested(c, current, rtcc.user(), rtcc.status(), status);
        // The partner request is withdrawn only while still pending during CONNECTING. The
        // cancel's result is ignored.
        if (agentRequest != null && agentRequest.isPending() && status == Universal.Status.CONNECTING) {
            final String id = agentRequest.id();
            agentRequestApi(c).cancel(Headers.Authorization.REFERENCE.with(c.lanmezo()), id, new AgentCancel.Request(id))
                    .enqueue(new EmptyCallback<AgentCancel.Response>());
        }
        // A live call on a connected Rtcc is hung up, and the session then ends through its ENDED
        // status. In every other case the connection is dropped directly.
        if (current != null && current.status() != Call.Status.ENDED && rtcc.status() == Rtcc.Status.CONNECTED) {
            com.lanmezo.universal.internal.util.Util.requestHangup(current);
            current.hangup();
        } else {
            disconnect();
        }
    }

    private void configurationError(IllegalConfigurationException e) {
        Trace.e("UniversalService: bad configuration" + e.getMessage());
        post(new UniversalConfigurationErrorEvent(e));
        // Configuration errors are raised before Rtcc is connected, so the session ends directly
        // instead of going through disconnect.
        end();
    }

    private void connectionError(Universal.Error error) {
        // A lost network overrides the specific error: a failed sign-in without network reports
        // NETWORK_UNAVAILABLE instead of NETWORK_ERROR.
        final boolean network = com.lanmezo.universal.internal.util.Util.isNetworkAvailable(this);
        post(new UniversalConnectionErrorEvent(network ? error : Universal.Error.NETWORK_UNAVAILABLE));
        disconnect();
    }

    /**
     * The session ends once Rtcc is idle.
     */
    private void disconnect() {
        // An idle Rtcc ends the session now. Otherwise the end waits for the IDLE global status
        // handled below.
        if (Rtcc.instance().status() == Rtcc.Status.IDLE) {
            end();
        } else {
            Rtcc.instance().disconnect();
        }
    }

    @Event
    public void onGlobalStatusEvent(net.midanex.sdk.event.global.StatusEvent event) {
        // Both the event and Rtcc must report IDLE. Only a CONNECTING or ACTIVE session ends here;
        // during INITIALIZING the session ends through its own paths.
        if (event.status() == Rtcc.Status.IDLE && Rtcc.instance().status() == Rtcc.Status.IDLE
                && (status == Universal.Status.CONNECTING || status == Universal.Status.ACTIVE)) {
            end();
        }
    }

    private void end() {
        final Configuration c = configuration;
        if (c != null) {
            // A call torn down with the connection never posts ENDED.
            reportCallEnd(c);
        }
        // Every per-session field is reset below while agentRequest is kept. The configuration is
        // cleared just before IDLE, so callbacks still in flight fail their identity check.
        handler.removeCallbacks(timeout);
        DeviceMonitoring.stop(deviceMonitoring);
        deviceMonitoring = null;
        if (uvcProducer != null) {
            uvcProducer.teardown();
            uvcProducer = null;
        }
        DeviceManager.instance(this).stop();
        CallOverlay.terminate(this);
        meetingPoint = null;
        agentRequested = false;
        connected = false;
        ignoreAndFilterInbandDatachannel = false;
        configuration = null;
        setStatus(Universal.Status.IDLE);
        UniversalServiceNotification.cancel(this);
        // The service stops only after its notification is cancelled and the status is IDLE.
        stopSelf();
    }

    // endregion

    private void setStatus(@NonNull Universal.Status newStatus) {
        // Setting the same status twice posts nothing, so listeners and the notification see only
        // real changes.
        if (status != newStatus) {
            status = newStatus;
            Trace.i("UniversalService: " + newStatus);
            post(new UniversalStatusEvent(newStatus));
            UniversalServiceNotification.show(this);
        }
    }

    /**
     * Every event goes through the Rtcc bus, which also delivers to this service's own handlers,
     * such as the consent result.
     */
    private static void post(@NonNull net.midanex.sdk.event.Event event) {
        Rtcc.instance().bus().post(event);
    }

    /**
     * The partner's agent requests: a guest asks for an agent, or withdraws the request.
     */
    interface AgentRequestApi {

        /**
         * Creates the request for a partner's agent. The response carries the id, the estimated
         * time and the status that requestAgent reads.
         */
        @POST("agentRequests")
        retrofit2.Call<AgentRequest.Response> request(
                @Header(Headers.AUTHORIZATION) String authorization,
                @Body AgentRequest.Request request);

        /**
         * Withdrawal is a PUT on the request's id, with a body that repeats the same id.
         */
        @PUT("agentRequests/{id}")
        retrofit2.Call<AgentCancel.Response> cancel(@Header(Headers.AUTHORIZATION) String authorization,
                                                    @Path("id") String id, @Body AgentCancel.Request request);
    }
}
