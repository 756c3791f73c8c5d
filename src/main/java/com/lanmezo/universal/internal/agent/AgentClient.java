package com.lanmezo.universal.internal.agent;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.agent.event.UniversalAgentFcmTokenUpdateEvent;
import com.lanmezo.universal.agent.event.UniversalAgentFetchUsecasesEvent;
import com.lanmezo.universal.agent.event.UniversalAgentRegistrationEvent;
import com.lanmezo.universal.agent.event.UniversalAgentUnregistrationEvent;
import com.lanmezo.universal.agent.model.AcdRequest;
import com.lanmezo.universal.agent.model.AcdUsecase;
import com.lanmezo.universal.agent.model.AgentUsecase;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.agent.model.GuestUsecase;
import com.lanmezo.universal.internal.agent.model.MobileInvite;
import com.lanmezo.universal.internal.agent.model.Register;
import com.lanmezo.universal.internal.agent.model.TokenUpdate;
import com.lanmezo.universal.internal.agent.model.Usecase;
import com.lanmezo.universal.internal.agent.model.UsecaseAcd;
import com.lanmezo.universal.internal.agent.model.UsecaseAgent;
import com.lanmezo.universal.internal.agent.model.UsecaseGuest;
import com.lanmezo.universal.internal.agent.model.UserNotification;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.EmptyCallback;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.LanmeZoClient;
import com.lanmezo.universal.internal.api.model.Session;
import com.lanmezo.universal.internal.api.model.LanmeZoCredentials;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.fcm.Fcm;
import com.lanmezo.universal.internal.fcm.FcmMessage;
import com.lanmezo.universal.internal.report.CaseReportClient;
import com.lanmezo.universal.internal.report.PendingCaseReport;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.logs.ActivityLog;
import com.lanmezo.universal.logs.EmailInviteLog;
import com.lanmezo.universal.logs.SmsInviteLog;
import com.lanmezo.universal.logs.UrlInviteLog;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Recording;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The client defines the main methods used by the Universal Agent and implements
 * those using Retrofit.
 *
 */
public class AgentClient {

    // region Api creation

    // region Fields

    /**
     * The current {@link AgentApi APIs}.
     */
    private static final Map<Environment, AgentApi> apis = new HashMap<>(1);

    // endregion


    // region Utils

    /**
     * Fetches the current {@link AgentApi api} to use.
     *
     * @param env
     *  The {@link Environment} to use.
     *
     * @return
     *  One of the {@link AgentApi APIs}.
     */
    private static AgentApi get(Environment env){
        // Each Environment gets its own cached AgentApi in the shared map, so switching
        // environments never reuses another environment's base configuration.
        return ApiGenerator.get(AgentApi.class, apis, env);
    }

    // endregion

    // endregion


    // region Public API

    /**
     * Registers the agent to the given {@link Environment}.
     *
     * @param env
     *  The desired {@link Environment}.
     *
     * @param token
     *  The FCM token.
     *
     * @param pin
     *  The pin.
     *
     * @param callback
     *  The {@link UniversalAgent.RegisterCallback}.
     */
    public static void register(@NonNull Environment env, @NonNull String token, @NonNull String pin, @NonNull final UniversalAgent.RegisterCallback callback){
        // Registration is fully asynchronous. The callback fires exactly once, on success or on
        // the first failing step.
        new AgentRegister(env, token, pin, callback).execute();
    }

    /**
     * Unregisters the current user.
     *
     * @param callback
     *  The {@link UniversalAgent.UnregisterCallback callback} used to notify the result.
     */
    public static void unregister(@NonNull UniversalAgent.UnregisterCallback callback) {
        // Unregistration is purely local. No request is sent, so the success callback is always
        // invoked right after the local data is wiped.
        Trace.d("AgentClient.unregister()");
        invalidate();
        callback.onUnregisterSuccess();
    }

    /**
     * Signs in to the LanmeZo Service.
     * This call will reuse the last valid {@link LanmeZoSession} instead of making a request.
     * <small>See {@link #signIn(boolean, UniversalAgent.SignInCallback)}.</small>
     *
     * @param callback
     *  The {@link UniversalAgent.SignInCallback callback} used to receive the {@link LanmeZoSession}.
     */
    public static void signIn(UniversalAgent.SignInCallback callback){
        // A non-forced sign-in returns the saved session unchanged while it has not expired,
        // without any network round trip.
        signIn(false, callback);
    }

    /**
     * Signs in to the LanmeZo Service.
     *
     * @param force
     *  If you really want to sign in instead of reusing the last valid {@link LanmeZoSession}.
     *
     * @param callback
     *  The {@link UniversalAgent.SignInCallback callback} used to receive the {@link LanmeZoSession}.
     */
    public static void signIn(boolean force, UniversalAgent.SignInCallback callback){
        new SignIn(force, callback).execute();
    }

    /**
     * Gets a list of all "in-use" Usecases.
     *
     * @param callback
     *  The {@link UniversalAgent.FetchUsecasesCallback callback} used to notify the result.
     */
    public static void fetchUsecases(UniversalAgent.FetchUsecasesCallback callback) {
        new FetchUsecases(callback).execute();
    }

    /**
     * Executes the given "by reference" call.
     *
     * @param request
     *  The {@link AcdRequest}.
     */
    public static void executeAcd(@NonNull AcdRequest request) {
        // The environment comes from the saved credentials and falls back to PROD when the agent
        // is not registered. The reference string doubles as the display name of the call.
        Universal.start(new Configuration.Builder()
            .envLiveSight(getEnvironment().value())
            .lanmezo(request.usecase().hash())
            .displayName(request.reference())
            .build());
    }

    /**
     * Invites a guest.
     *
     * @param invite
     *  The {@link GuestInvite invite} that holds all the user (guest) and usecase (that they'll join)
     *  information needed to send the right notification.
     *
     * @param callback
     *  The {@link UniversalAgent.InviteGuestCallback} that'll listen to the result (success/failure)
     *  result, from the LanmeZo Service.
     *  Note that even if this method gets a "success", it will, under the hood, notify the remote guest,
     *  either by sending an sms / email, or by returning the invite url (depending on the mode used).
     *  Note that the url will be returned by the async callback {@link UniversalAgent.InviteGuestUrlCallback#onInviteGuestUrl(String)}
     *  if set.
     */
    public static void inviteGuest(GuestInvite invite, UniversalAgent.InviteGuestCallback callback) {
        // The invite is checked for null and for a missing usecase inside execute(), where either
        // case fails immediately without signing in.
        new InviteGuest(invite, callback).execute();
    }

    /**
     * Revokes an sms / email or url invite.
     *
     * @param suffix
     *  The suffix.
     *
     * @param callback
     *  The {@link UniversalAgent.RevokeInviteCallback} used to notify the response of
     *  the http call.
     */
    public static void revokeInvite(String suffix, final UniversalAgent.RevokeInviteCallback callback) {
        // Revocation only happens when the suffix matches the pending case report. In every other
        // case, including a null suffix or no pending report, nothing is sent and the callback is
        // never invoked.
        PendingCaseReport pendingCaseReport = Agent.getPendingCaseReport(Universal.context());
        if (pendingCaseReport != null && suffix != null && suffix.equals(pendingCaseReport.suffix)) {
            // Always clear the Case Report.
            Agent.clearPendingCaseReport(Universal.context());
            // The case report id is captured before the pending report is cleared, so the revoke
            // request can still update that report afterwards.
            new RevokeGuestInvite(suffix, pendingCaseReport.caseReportId, callback).execute();
        }
    }

    /**
     * Notifies an agent for the given {@link AgentUsecase usecase}.
     *
     * @param configuration
     *  The current {@link Configuration}.
     *
     * @param usecase
     *  The usecase to "trigger".
     */
    public static void notifyAgent(Configuration configuration, AgentUsecase usecase) {
        new NotifyAgent(configuration, usecase).execute();
    }

    /**
     * Creates a new recording.
     *
     * @param configuration
     *  The current {@link Configuration}.
     *
     * @param callback
     *  The {@link CreateRecordingCallback} used to receive notification on success/failure.
     */
    public static void createRecording(@NonNull Configuration configuration, @NonNull final CreateRecordingCallback callback){
        new CreateRecording(configuration, callback).execute();
    }

    /**
     * Sends the given status of a started recording to the server.
     *
     * @param recording
     *  The current {@link Recording}.
     *
     * @param status
     *  The status that'll be sent to the API.
     */
    public static void updateRecording(@Nullable Recording recording, @NonNull com.lanmezo.universal.internal.agent.model.Recording.Status status){
        // Updates are sent only for recordings that were actually started and have a server id.
        // Otherwise the call is a silent no-op.
        if(recording != null && recording.started && recording.id != null){
            new UpdateRecording(recording.id, status).execute();
        }
    }

    // endregion


    // region Helper classes

    /**
     * Implementation of {@link #register(Environment, String, String, UniversalAgent.RegisterCallback)}.
     *
     * <p>Here's a list of all the things that this method is doing:
     * <ol>
     *     <li>Fetches a fcm token</li>
     *     <li>Registers the user to the server using the fcm token</li>
     *     <li>Saves the LanmeZo credentials locally</li>
     *     <li>Marks the FCM token as synchronized with the server</li>
     *     <li>Signs in</li>
     *     <li>And finally calls the callback.</li>
     * </ol>
     */
    private static class AgentRegister implements UniversalAgent.SignInCallback, LanmeZoClient.FetchFcmTokenCallback, Callback<Register.Response>{

        /**
         * Prefix prepended to every trace line from this class.
         */
        private static final String TAG= "AgentRegister: ";

        // region Constructor & fields

        private final Environment env;

        /**
         * The provided token.
         */
        private final String token;

        /**
         * The provided PIN.
         */
        private final String pin;

        /**
         * The provided {@link Context}.
         */
        private final Context context;

        /**
         * The provided {@link UniversalAgent.RegisterCallback}.
         */
        private final UniversalAgent.RegisterCallback callback;

        /**
         * Contains the {@link LanmeZoCredentials} generated by {@link #onResponse(Call, Response)}
         * and saves them locally if valid, i.e. if they can be parsed by {@link LanmeZoCredentials#parse(Environment, Register.Response)}.
         * <p>
         * Will be {@code null} otherwise.
         */
        private LanmeZoCredentials creds;

        /*package*/ AgentRegister(Environment env, String token, String pin, UniversalAgent.RegisterCallback callback){
            this.env = env;
            // The context is resolved once at construction time and reused by every asynchronous
            // step.
            this.context = Universal.context();
            this.token = token;
            this.pin = pin;
            this.callback = callback;
        }

        // endregion

        /*package*/ void execute(){
            Trace.d(TAG +"execute()");

            // A locally cached FCM token avoids a fetch. Only when none is stored does the flow
            // wait on the asynchronous fetch callback.
            String fcmToken = Fcm.getToken(context);
            if(null != fcmToken){
                register(fcmToken);
            }
            else{
                LanmeZoClient.fetchFcmToken(context, this);
            }
        }


        // region FetchFcmTokenCallback

        @Override
        public void onFetchFcmTokenSuccess(@NonNull String token) {
            Trace.d(TAG +"onFetchFcmTokenSuccess()");
            register(token);
        }

        @Override
        public void onFetchFcmTokenFailure() {
            Trace.e(TAG +"onFetchFcmTokenFailure()");
            // Without an FCM token the server cannot push to this device, so registration stops
            // here.
            callbackOnFailure();
        }

        // endregion

        private void register(@NonNull String fcmToken){
            get(env)
                .register(new Register.Request(token, pin, fcmToken))
                .enqueue(this);
        }


        // region Register callback

        @Override
        public void onResponse(@NonNull Call<Register.Response > call, @NonNull Response<Register.Response> response) {
            if(response.isSuccessful()){
                Trace.d(TAG +"onResponse()");
                // A null result means the body could not be turned into usable credentials. That
                // is reported as a failure even though the HTTP status was successful.
                creds = LanmeZoCredentials.parse(env, response.body());
                if(null != creds){
                    // Previous credentials, sessions and agent state are wiped before the new
                    // credentials are saved. This prevents a session from the old account being
                    // reused by the sign-in that follows.
                    invalidate();
                    creds.save(context);
                    Fcm.sync(context); // We save the token from the client side as we know that it's synced with the remote server.
                    // The sign-in is forced because any cached session belongs to the previous
                    // registration. This object receives the result, and only then is the caller's
                    // register callback invoked.
                    signIn(true, this);
                }
                else{
                    Trace.e(TAG +"onResponse() invalid credentials");
                    // Unparseable credentials leave the previously invalidated state untouched.
                    // Nothing has been saved at this point.
                    callbackOnFailure();
                }
            }
            else{
                Trace.e(TAG +"onResponse() "+ response.code() +" "+ response.message());
                callbackOnFailure();
            }
        }

        @Override
        public void onFailure(@NonNull Call<Register.Response> call, @NonNull Throwable t) {
            Trace.e(TAG +"onFailure()\n"+ Util.printStackTrace(t));
            callbackOnFailure();
        }

        // endregion


        // region SignIn callback

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG +"onSignInSuccess()");
            Agent.onSignInSuccess(context);
            // creds is always non-null here, because sign-in is only started after the credentials
            // were parsed and saved.
            callbackOnSuccess(creds);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG +"onSignInError()");
            // An error and a network failure during the follow-up sign-in are both reported as
            // registration failure. The new credentials stay saved in either case.
            callbackOnFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG +"onSignInFailure()");
            callbackOnFailure();
        }

        // endregion


        // region Callback

        private void callbackOnSuccess(@NonNull LanmeZoCredentials credentials){
            // The direct callback runs before the bus event, so listeners on the bus see the
            // outcome after the caller does.
            callback.onRegisterSuccess(credentials);
            Rtcc.instance().bus().post(new UniversalAgentRegistrationEvent(credentials));
        }

        private void callbackOnFailure(){
            callback.onRegisterFailure();
            // The failure event is built without credentials, which is how bus listeners tell it
            // apart from success.
            Rtcc.instance().bus().post(new UniversalAgentRegistrationEvent());
        }

        // endregion

    }

    /**
     * Implementation of {@link #signIn(boolean, UniversalAgent.SignInCallback)}.
     *
     * <p>Here's a list of all the things that this method is doing:
     * <ol>
     *     <li>Fetches saved LanmeZo credentials.</li>
     *     <li>Generates a new LanmeZo session using those credentials.</li>
     *     <li>And notifies the result using the callback.</li>
     * </ol>
     */
    private static class SignIn implements Callback<com.lanmezo.universal.internal.api.model.SignIn.Response> {

        /**
         * Prefix prepended to every trace line from this class.
         */
        private static final String TAG = "SignIn: ";

        // region Constructor & fields

        /**
         * The provided {@link Context}.
         */
        private final Context context;

        /**
         * If we should start a new sign or try to reuse the last succeded {@link LanmeZoSession}.
         */
        private final boolean force;

        /**
         * The provided {@link UniversalAgent.SignInCallback}.
         */
        private final UniversalAgent.SignInCallback callback;

        /**
         * Contains the {@link LanmeZoCredentials} loaded in {@link #execute()}.
         */
        private LanmeZoCredentials credentials;

        /*package*/ SignIn(boolean force, UniversalAgent.SignInCallback callback){
            context = Universal.context();
            this.force = force;
            this.callback = callback;
        }

        // endregion

        /*package*/ void execute(){
            Trace.d(TAG +"execute(force="+ force +")");

            // Credentials are kept in a field because the asynchronous response needs their
            // environment to parse the session.
            credentials = LanmeZoCredentials.get(context);
            if(null == credentials){
                Trace.e(TAG +"No credentials found. Not registered!");
                // A missing registration is reported as onSignInError, not onSignInFailure.
                // Callers treat it like any other server-side refusal.
                callback.onSignInError();
            }
            else{
                LanmeZoSession session = LanmeZoSession.get(context);
                // A network request is made when forced, when nothing is cached, or when the
                // cached session has expired. Otherwise the cached session is returned without any
                // network call.
                if(force || null == session || session.hasExpired()){
                    get(credentials.env).signIn(credentials.login, credentials.password, true).enqueue(this);
                }
                else{
                    Trace.d(TAG +"Reusing cached Session");
                    // The cached path still goes through the FCM token sync check.
                    onSignInSuccess(session);
                }
            }

        }

        // region SignIn callback

        @Override
        public void onResponse(@NonNull Call<com.lanmezo.universal.internal.api.model.SignIn.Response> call, @NonNull Response<com.lanmezo.universal.internal.api.model.SignIn.Response> response) {
            if(response.isSuccessful()){
                Trace.d(TAG +"onResponse()");
                // credentials cannot be null here, because a request is only enqueued after
                // execute() found them.
                LanmeZoSession session = LanmeZoSession.parse(credentials.env, response.body());
                if(null != session){
                    session.save(context);

                    // Send session data to the API.
                    get(session.env)
                        .session(Headers.Authorization.TOKEN.with(session.token), new Session.Request(context))
                        .enqueue(new EmptyCallback<>());

                    onSignInSuccess(session);
                }
                else{
                    Trace.e(TAG +"onResponse() Unable to parse data");
                    // A successful HTTP status with an unparseable body is treated as an invalid
                    // registration, so all stored credentials are dropped.
                    invalidate();
                    callback.onSignInError();
                }
            }
            else{
                Trace.e(TAG +"onResponse() "+ response.code() +" "+ response.message());
                // Any non-2xx reply also wipes the registration. The agent must register again
                // before signing in.
                invalidate();
                callback.onSignInError();
            }
        }

        @Override
        public void onFailure(@NonNull Call<com.lanmezo.universal.internal.api.model.SignIn.Response> call, @NonNull Throwable t) {
            Trace.e(TAG +"onFailure()\n"+ Util.printStackTrace(t));
            // Transport failures keep the credentials, since the server never rejected them. A
            // later retry can still succeed.
            callback.onSignInFailure();
        }

        // endregion


        // region Callbacks

        private void onSignInSuccess(LanmeZoSession session){
                // The caller is notified first. The token check runs afterwards and does not delay
                // or change the sign-in result.
                callback.onSignInSuccess(session);
                detectOutOfSyncFcmToken(session);
        }

        // endregion


        // region Internal helper methods

        private void detectOutOfSyncFcmToken(LanmeZoSession session){
            // Only runs when the stored token was never confirmed by the server, for example after
            // the token changed locally.
            if(!Fcm.isSync(context)){
                final String token = Fcm.getToken(context);
                // An empty or missing token is not sent. The unsynced state is kept and the check
                // repeats on the next sign-in.
                if(!TextUtils.isEmpty(token)){
                    Trace.w("FCM token might not be in sync with the remote server!");
                    get(session.env)
                        .updateToken(Headers.Authorization.TOKEN.with(session.token), new TokenUpdate.Request(token))
                        .enqueue(new Callback<Void>() {
                            @Override
                            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                                // We have to check the current token to avoid using an older one instead.
                                if(token.equals(Fcm.getToken(context))){
                                    boolean success = response.isSuccessful();
                                    if(success){
                                        // We save the token from the client side as we know that it's synced with the remote server.
                                        Fcm.sync(Universal.context());
                                    }
                                    else{
                                        // Something is not working correctly, drop the registration.
                                        invalidate();
                                    }
                                    // The event is posted only when the token is still current.
                                    // Results for a superseded token are dropped silently.
                                    Rtcc.instance().bus().post(new UniversalAgentFcmTokenUpdateEvent(token, success));
                                }
                            }

                            @Override
                            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                                // Transport failures only post a failed event. The registration
                                // and the unsynced flag are kept, so the update is retried on a
                                // later sign-in.
                                Rtcc.instance().bus().post(new UniversalAgentFcmTokenUpdateEvent(token, false));
                            }
                        });
                }
            }
        }

        // endregion

    }

    /**
     * Signs in through the non-forced path, then fetches the usecases and parses the guest, ACD
     * and agent usecases from the same raw JSON body.
     */
    private static class FetchUsecases implements UniversalAgent.SignInCallback, Callback<String>{

        private static final String TAG = "FetchUsecases: ";

        /**
         * The context is captured at construction time for storing the parsed usecases later.
         */
        private final Context context;

        /**
         * The provided {@link UniversalAgent.FetchUsecasesCallback}.
         */
        private final UniversalAgent.FetchUsecasesCallback callback;

        FetchUsecases(UniversalAgent.FetchUsecasesCallback callback) {
            context = Universal.context();
            this.callback = callback;
        }

        void execute(){
            Trace.d(TAG +"execute()");
            // Reuses a valid cached session when one exists.
            signIn(this);
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG +"onSignInSuccess()");
            get(session.env)
                .fetch(Headers.Authorization.TOKEN.with(session.token))
                .enqueue(this);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG +"onSignInError()");
            callbackOnFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG +"onSignInFailure()");
            callbackOnFailure();
        }

        @Override
        public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
            if(response.isSuccessful()){
                Trace.d(TAG +"onResponse()");

                String body = response.body();
                // Each finder parses the body independently. Any of the three may be null without
                // affecting the others, and all of them are stored, nulls included.
                UsecaseGuest usecaseGuest = findGuestUsecase(body);
                UsecaseAcd usecaseAcd = findAcdUsecase(body);
                UsecaseAgent usecaseAgent = findAgentUsecase(body);
                // The usecases are stored before the callback, so the caller can read them as soon
                // as success is reported.
                Agent.onFetchedUsecases(context, usecaseGuest, usecaseAcd, usecaseAgent);
                callbackOnSuccess(Agent.parseGuestUsecase(usecaseGuest),
                    Agent.parseAcdUsecase(usecaseAcd),
                    Agent.parseAgentUsecase(usecaseAgent));

            }
            else{
                Trace.w(TAG +"onResponse() "+ response.code() +" "+ response.message());
                switch(response.code()){
                    // Only an unauthorized reply clears agent state. Other error codes just report
                    // failure.
                    case 401:
                        Agent.invalidate(context);
                        break;
                }
                callbackOnFailure();
            }
        }

        @Override
        public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
            Trace.e(TAG +"onFailure()\n"+ Util.printStackTrace(t));
            callbackOnFailure();
        }


        // region Callbacks

        private void callbackOnSuccess(GuestUsecase usecaseGuest, AcdUsecase acdUsecase, AgentUsecase agentUsecase){
            callback.onFetchUsecasesSuccess();
            // The callback carries no data. The parsed usecases reach listeners only through this
            // bus event.
            Rtcc.instance().bus().post(new UniversalAgentFetchUsecasesEvent(usecaseGuest, acdUsecase, agentUsecase));
        }

        private void callbackOnFailure(){
            callback.onFetchUsecasesFailure();
            // The event is built without usecases, which signals failure to bus listeners.
            Rtcc.instance().bus().post(new UniversalAgentFetchUsecasesEvent());
        }

        // endregion


        // region Parse

        @Nullable
        private static UsecaseGuest findGuestUsecase(String response){
            try {
                // The body must be a JSON object with a "usecases" array. Otherwise the exception
                // path returns null.
                JSONArray usecases = new JSONObject(response).getJSONArray("usecases");
                int j;
                JSONObject potentialGuestUseCase;
                for(j =0; j< usecases.length(); j++){
                    potentialGuestUseCase = usecases.getJSONObject(j);
                    // Only entries flagged mobile == 1 are considered. The first such entry of
                    // type A2G wins.
                    if(potentialGuestUseCase.getInt("mobile") == 1){
                        int usecaseId = potentialGuestUseCase.getInt("id");
                        Usecase.MobileType mobileType = Usecase.MobileType.find(potentialGuestUseCase.getString("mobile_type"));
                        // call_distribution and name are read with the strict getters even though
                        // they are not used. An entry lacking either throws, which aborts the
                        // whole search and returns null.
                        Usecase.CallDistribution callDistribution = Usecase.CallDistribution.find(potentialGuestUseCase.getInt("call_distribution"));
                        String name = potentialGuestUseCase.getString("name");

                        if(mobileType == Usecase.MobileType.A2G){
                            return new UsecaseGuest(usecaseId);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Null is returned when no A2G entry exists, the array is empty, or parsing failed.
            return null;
        }

        @Nullable
        private static UsecaseAgent findAgentUsecase(String response){
            try {
                JSONArray usecases = new JSONObject(response).getJSONArray("usecases");
                int j;
                JSONObject potentialAgentUseCase;
                int usecaseId;
                Usecase.MobileType mobileType;
                Usecase.CallDistribution callDistribution;
                String name;
                String hash;
                for(j =0; j< usecases.length(); j++){
                    potentialAgentUseCase = usecases.getJSONObject(j);
                    // Same filter as the guest search. The first mobile entry of type A2A is
                    // returned.
                    if(potentialAgentUseCase.getInt("mobile") == 1){
                        usecaseId = potentialAgentUseCase.getInt("id");
                        mobileType = Usecase.MobileType.find(potentialAgentUseCase.getString("mobile_type"));
                        callDistribution = Usecase.CallDistribution.find(potentialAgentUseCase.getInt("call_distribution"));
                        // optString yields an empty string rather than throwing, so a missing hash
                        // still produces a usecase with an empty hash.
                        name = potentialAgentUseCase.optString("name");
                        hash = potentialAgentUseCase.optString("hash");

                        if(mobileType == Usecase.MobileType.A2A){
                            return new UsecaseAgent(usecaseId, hash);
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Nullable
        private static UsecaseAcd findAcdUsecase(String response){
            try {
                // The ACD usecase comes from a separate top-level "mobileAcdProduct" array, and
                // only its first element is used.
                JSONArray usecases = new JSONObject(response).getJSONArray("mobileAcdProduct");
                if(usecases.length() > 0){
                    JSONObject usecase = usecases.getJSONObject(0);
                    // Both keys are mandatory here. A missing name or hash throws and the method
                    // returns null.
                    String name = usecase.getString("name");
                    String hash = usecase.getString("hash");

                    // An empty hash is treated as no ACD usecase.
                    if(!TextUtils.isEmpty(hash)){
                        return new UsecaseAcd(name, hash);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        // endregion

    }

    /**
     * Implementation of {@link #inviteGuest(GuestInvite, UniversalAgent.InviteGuestCallback)}.
     *
     * <p>Here's a list of all the things that this method is doing:
     * <ol>
     *     <li>Creates the invite for the provided {@link GuestInvite invite} on the remote server.</li>
     *     <li>Returns the invite url, or asks the remote server to notify the guest by sms / email.</li>
     *     <li>And notifies the result using the callback.</li>
     * </ol>
     */
    private static class InviteGuest implements UniversalAgent.SignInCallback, CaseReportClient.SuffixCreatedCallback{

        /**
         * Prefix prepended to every trace line from this class.
         */
        private static final String TAG = "InviteGuest: ";

        /**
         * The provided {@link UniversalAgent.InviteGuestCallback}.
         */
        private final UniversalAgent.InviteGuestCallback callback;

        /**
         * The {@link GuestInvite} provided in {@link #InviteGuest(GuestInvite, UniversalAgent.InviteGuestCallback)};
         */
        private final GuestInvite invite;

        /**
         * The provided {@link Context}.
         */
        private final Context context;

        public InviteGuest(GuestInvite invite, UniversalAgent.InviteGuestCallback callback){
            context = Universal.context();
            this.invite = invite;
            this.callback = callback;
            // Yields null for invite types other than SMS, email or URL, and also for a null
            // invite. A null mode only matters on the sms/email branch.
            notificationMode = inviteToMode(invite);
        }

        /**
         * Both are set on sign-in success and reused by the second request, the notification step.
         */
        private LanmeZoSession session;
        private String authorization;
        private final String notificationMode;

        /*package*/ void execute(){
            Trace.d(TAG +"execute()");
            // A failure here still goes through generateLog. For a null invite that logs nothing,
            // because no type branch matches.
            if(null == invite || null == invite.usecase()){
                callbackOnFailure();
            }
            else{
                signIn(this);
            }
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG +"onSignInSuccess()");
            this.session = session;

            authorization = Headers.Authorization.TOKEN.with(session.token);
            // The server-side invite is created first. The guest is notified only after it exists.
            MobileInvite.Request request = new MobileInvite.Request(new MobileInvite.Request.Data(invite.usecase().id(), invite.suffix(), session.login, invite.reference()));

            get(session.env)
                .createInvite(authorization, request)
                .enqueue(new Callback<MobileInvite.Response>(){

                    @Override
                    public void onResponse(@NonNull Call<MobileInvite.Response> call, @NonNull Response<MobileInvite.Response> response) {
                        if(response.isSuccessful()){
                            Trace.d(TAG +"onResponse()");
                            onCreateInviteSuccess(response.body());
                        }
                        else{
                            Trace.e(TAG +"onResponse() "+ response.code() +" "+ response.message());
                            callbackOnFailure();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<MobileInvite.Response> call, @NonNull Throwable t) {
                        Trace.e(TAG +"onFailure()\n"+ Util.printStackTrace(t));
                        callbackOnFailure();
                    }

                });
        }

        @SuppressWarnings("ConstantConditions")
        private static String inviteToMode(GuestInvite invite){
            // The mode strings are sent to the notification API as they are.
            return invite instanceof GuestInvite.SmsInvite
                    ? "sms"
                    : invite instanceof GuestInvite.EmailInvite
                        ? "email"
                        : invite instanceof GuestInvite.UrlInvite
                            ? "url"
                            : null;
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG +"onSignInError()");
            callbackOnFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG +"onSignInFailure()");
            callbackOnFailure();
        }

        private void onCreateInviteSuccess(MobileInvite.Response response){
            // A URL invite needs no server notification. The URL is handed straight back when the
            // callback implements InviteGuestUrlCallback.
            if(invite instanceof GuestInvite.UrlInvite){
                if(callback instanceof UniversalAgent.InviteGuestUrlCallback){
                    ((UniversalAgent.InviteGuestUrlCallback)callback).onInviteGuestUrl(response.url());
                }
                callbackOnSuccess();
            }
            else {
                // The suffix, agent login and reference let the notification point the guest at
                // the invite just created.
                UserNotification.Request.Parameters.InviteGuest params =
                (new UserNotification.Request.Parameters.InviteGuest(
                    invite.suffix(),
                    session.login,
                    invite.reference()));
                UserNotification.Request.Message message = UserNotification.Request.Message.create(context, notificationMode, invite.invitee());
                UserNotification.Request.Data data = new UserNotification.Request.Data("direct", invite.usecase().id(),
                        params,
                        (null != message) ? new UserNotification.Request.Message[] {message} : new UserNotification.Request.Message[] {});
                UserNotification.Request request = new UserNotification.Request(data);

                get(session.env)
                    .sendInvite(authorization, request)
                    .enqueue(new Callback<UserNotification.Response>(){

                        @Override
                        public void onResponse(@NonNull Call<UserNotification.Response> call, @NonNull Response<UserNotification.Response> response) {
                            if(response.isSuccessful()){
                                Trace.d(TAG +"onResponse()");
                                callbackOnSuccess();
                            }
                            else{
                                Trace.e(TAG +"onResponse() "+ response.code() +" "+ response.message());
                                callbackOnFailure();
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<UserNotification.Response> call, @NonNull Throwable t) {
                            Trace.e(TAG +"onFailure()\n"+ Util.printStackTrace(t));
                            callbackOnFailure();
                        }
                    });
            }
        }

        private void callbackOnSuccess(){
            // The log entry is recorded before the caller is notified, for both outcomes.
            generateLog(true);
            callback.onInviteGuestSuccess();
            // The case report is created only after a successful invite. Its id becomes the
            // pending report used later by revokeInvite.
            CaseReportClient.onSuffixCreated(session, invite, this);
        }

        private void callbackOnFailure(){
            generateLog(false);
            callback.onInviteGuestFailure();
        }

        /**
         * Every outcome of a known invite type is logged with the current time. URL logs carry no
         * invitee or name.
         */
        private void generateLog(boolean success){
            ActivityLog log;
            if(invite instanceof GuestInvite.SmsInvite){
                log = new SmsInviteLog.Builder(System.currentTimeMillis(), invite.invitee())
                        .name(invite.displayName())
                        .suffix(invite.suffix())
                        .success(success)
                        .build();
            }
            else if(invite instanceof GuestInvite.EmailInvite){
                log = new EmailInviteLog.Builder(System.currentTimeMillis(), invite.invitee())
                        .name(invite.displayName())
                        .suffix(invite.suffix())
                        .success(success)
                        .build();
            }
            else if(invite instanceof GuestInvite.UrlInvite){
                log = new UrlInviteLog.Builder(System.currentTimeMillis())
                        .suffix(invite.suffix())
                        .success(success)
                        .build();
            }
            else{
                return;
            }
            Universal.logs().add(log);
        }

        @Override
        public void onSuffixCreatedSuccess(String caseReportId) {
            // This replaces any previous pending report, so only the latest invite can be revoked
            // with its case report.
            Agent.setPendingCaseReport(Universal.context(), new PendingCaseReport(caseReportId, invite.usecase().id(), invite.suffix()));
        }

        @Override
        public void onSuffixCreatedError() {
            // Nothing to do.
        }
    }

    /**
     * Implementation of {@link #revokeInvite(String, UniversalAgent.RevokeInviteCallback)}.
     */
    private static class RevokeGuestInvite implements UniversalAgent.SignInCallback, Callback<Void>{

        /**
         * Prefix prepended to every trace line from this class.
         */
        private static final String TAG = "RevokeGuestInvite: ";

        /**
         * The provided {@link UniversalAgent.RevokeInviteCallback}.
         */
        private final UniversalAgent.RevokeInviteCallback callback;

        /**
         * The suffix provided in {@link #RevokeGuestInvite(String, String, UniversalAgent.RevokeInviteCallback)}.
         */
        private final String suffix;

        /**
         * The {@link LanmeZoSession} received in {@link #onSignInSuccess(LanmeZoSession)}.
         */
        private LanmeZoSession session;

        /**
         * The case report id provided in {@link #RevokeGuestInvite(String, String, UniversalAgent.RevokeInviteCallback)}.
         */
        private final String caseReportId;

        public RevokeGuestInvite(String suffix, String caseReportId, UniversalAgent.RevokeInviteCallback callback){
            this.suffix = suffix;
            this.caseReportId = caseReportId;
            this.callback = callback;
        }

        public void execute(){
            Trace.d(TAG +"execute()");
            signIn(this);
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG +"onSignInSuccess()");

            // The session is kept so the case report update can authenticate after the revoke
            // succeeds.
            this.session = session;
            get(session.env)
                .revokeInvite(Headers.Authorization.TOKEN.with(session.token), suffix)
                .enqueue(this);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG +"onSignInError()");
            callback.onRevokeInviteFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG +"onSignInFailure()");
            callback.onRevokeInviteFailure();
        }

        @Override
        public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
            if(response.isSuccessful()){
                Trace.d(TAG +"onResponse()");

                // The case report is updated before the caller hears of success. It is only
                // updated when the server accepted the revoke.
                CaseReportClient.suffixRevoked(session, suffix, caseReportId);
                callback.onRevokeInviteSuccess();
            }
            else{
                Trace.e("onResponse() "+ response.code() +" "+ response.message());
                callback.onRevokeInviteFailure();
            }
        }

        @Override
        public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
            Trace.e("onFailure()\n"+ Util.printStackTrace(t));
            callback.onRevokeInviteFailure();
        }

    }

    /**
     * Implementation of {@link #notifyAgent(Configuration, AgentUsecase)}.
     *
     * <p>Here's a list of all the things that this method is doing:
     * <ol>
     *     <li>Retrieves the current saved {@link LanmeZoSession}.</li>
     *     <li>Uses its data (alongside the {@link AgentUsecase} and provided {@link Configuration}
     *     to send a valid POST http request.</li>
     * </ol>
     */
    private static class NotifyAgent implements UniversalAgent.SignInCallback, Callback<UserNotification.Response> {

        /**
         * Prefix prepended to every trace line from this class.
         */
        private static final String TAG = "NotifyAgent: ";

        /**
         * The provided {@link Configuration}.
         */
        private final Configuration configuration;

        /**
         * The provided {@link AgentUsecase}.
         */
        private final AgentUsecase usecase;

        /**
         * The provided {@link Context}.
         */
        private final Context context;

        /**
         * The callee id of the provided {@link Configuration}.
         */
        private String login;

        public NotifyAgent(Configuration configuration, AgentUsecase usecase) {
            this.configuration = configuration;
            this.usecase = usecase;

            context = Universal.context();
            // The callee id is read once at construction. It is the recipient of the notification,
            // while session.login identifies the caller.
            login = configuration.calleeId();
        }

        /*package*/ void execute(){
            Trace.d(TAG +"execute()");
            signIn(this);
        }

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG +"onSignInSuccess()");

            // Only the signed-in agent's login is passed as a parameter. The recipient goes in the
            // message.
            UserNotification.Request.Parameters.NotifyAgent params = new UserNotification.Request.Parameters.NotifyAgent(session.login);
            UserNotification.Request.Message message = UserNotification.Request.Message.create(context, "notification", login);
            // The data type key must match the FCM message the receiving agent's app recognizes as
            // a call request.
            UserNotification.Request.Data data = new UserNotification.Request.Data(FcmMessage.AGENT_CALL_REQUEST.key(),
                    usecase.id(),
                    params,
                    new UserNotification.Request.Message[] {message});
            UserNotification.Request request = new UserNotification.Request(data);

            get(session.env)
                .sendInvite(Headers.Authorization.TOKEN.with(session.token), request)
                .enqueue(this);
        }

        /**
         * Failures are only traced. There is no callback, so the notifying side never learns the
         * outcome.
         */
        @Override
        public void onSignInError() {
            Trace.e(TAG +"onSignInError()");
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG +"onSignInFailure()");
        }


        @Override
        public void onResponse(@NonNull Call<UserNotification.Response> call, @NonNull Response<UserNotification.Response> response) {
            if(response.isSuccessful()){
                Trace.d(TAG +"onResponse()");
            }
            else {
                Trace.e(TAG +"onResponse() "+ response.code() +" "+ response.message());
            }
        }

        @Override
        public void onFailure(@NonNull Call<UserNotification.Response> call, @NonNull Throwable t) {
            Trace.e(TAG +"onFailure()\n"+ Util.printStackTrace(t));
        }
    }

    /**
     * Asynchronously creates a new recording.
     */
    private static class CreateRecording implements UniversalAgent.SignInCallback, Callback<com.lanmezo.universal.internal.agent.model.Recording.Response> {

        /**
         * Prefix prepended to every trace line from this class.
         */
        private static final String TAG = "CreateRecording: ";

        /**
         * The provided {@link Configuration}.
         */
        @NonNull private final Configuration configuration;

        /**
         * The provided {@link CreateRecordingCallback}.
         */
        @NonNull private final CreateRecordingCallback callback;

        /*package*/ CreateRecording(@NonNull Configuration configuration, @NonNull CreateRecordingCallback callback) {
            this.configuration = configuration;
            this.callback = callback;
        }

        /*package*/ void execute(){
            Trace.d(TAG +"execute()");
            // A fresh session is always requested, so the recording is created with a newly issued
            // token instead of a cached one.
            signIn(true, this);
        }


        // region Implementation

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG +"onSignInSuccess()");

            String authorization = Headers.Authorization.TOKEN.with(session.token);
            Rtcc instance = Rtcc.instance();
            User user = instance.user();
            // The display name is null when no RTCC user exists yet.
            String displayName = (user != null) ? user.displayName() : null,
                    platform = instance.stats().realTimePlatformName();
            Reference.Usecase usecase = configuration.usecase();
            // A missing usecase is sent as id 0, while a missing product is sent as null.
            int usecaseId = usecase != null ? usecase.id : 0;
            Reference.Product product = configuration.product();
            Integer productId = product != null ? Integer.valueOf(product.id) : null;
            String caseId = configuration.caseId();

            com.lanmezo.universal.internal.agent.model.Recording.Request.Create request = new com.lanmezo.universal.internal.agent.model.Recording.Request.Create(usecaseId,
                productId, caseId, displayName, platform);

            get(session.env)
                .createRecording(authorization, request)
                .enqueue(this);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG +"onSignInError()");
            callback.onCreateRecordingFailure();
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG +"onSignInFailure()");
            callback.onCreateRecordingFailure();
        }


        @Override
        public void onResponse(@NonNull Call<com.lanmezo.universal.internal.agent.model.Recording.Response> call, @NonNull Response<com.lanmezo.universal.internal.agent.model.Recording.Response> response) {
            if(response.isSuccessful()){
                Trace.d(TAG +"onResponse()");

                com.lanmezo.universal.internal.agent.model.Recording.Response body = response.body();
                // A successful reply without a body still reports success, but with a null
                // recording id.
                callback.onCreateRecordingSuccess(body != null ? body.id() : null);
            }
            else {
                Trace.w(TAG +"onResponse() "+ response.code() +" "+ response.message());
                callback.onCreateRecordingFailure();
            }
        }

        @Override
        public void onFailure(@NonNull Call<com.lanmezo.universal.internal.agent.model.Recording.Response> call, @NonNull Throwable t) {
            Trace.e(TAG +"onFailure()\n"+ Util.printStackTrace(t));
            callback.onCreateRecordingFailure();
        }

        // endregion

    }

    /**
     * Asynchronously updates the status of an ongoing recording.
     */
    private static class UpdateRecording implements UniversalAgent.SignInCallback, Callback<com.lanmezo.universal.internal.agent.model.Recording.Response> {

        /**
         * Prefix prepended to every trace line from this class.
         */
        private static final String TAG = "UpdateRecording: ";

        /**
         * The provided recordingId.
         */
        @NonNull private final String recordingId;

        /**
         * The provided status.
         */
        private final com.lanmezo.universal.internal.agent.model.Recording.Status status;

        /*package*/ UpdateRecording(@NonNull String recordingId, com.lanmezo.universal.internal.agent.model.Recording.Status status) {
            this.recordingId = recordingId;
            this.status = status;
        }

        /*package*/ void execute(){
            Trace.d(TAG +"execute()");
            // Also forces a new session. Errors along the way are only traced, because status
            // updates are best effort.
            signIn(true, this);
        }


        // region Implementation

        @Override
        public void onSignInSuccess(LanmeZoSession session) {
            Trace.d(TAG +"onSignInSuccess()");

            String authorization = Headers.Authorization.TOKEN.with(session.token);
            get(session.env)
                .updateRecording(authorization, new com.lanmezo.universal.internal.agent.model.Recording.Request.Update(status), recordingId)
                .enqueue(this);
        }

        @Override
        public void onSignInError() {
            Trace.e(TAG +"onSignInError()");
            // Ignore.
        }

        @Override
        public void onSignInFailure() {
            Trace.e(TAG +"onSignInFailure()");
            // Ignore.
        }


        @Override
        public void onResponse(@NonNull Call<com.lanmezo.universal.internal.agent.model.Recording.Response> call, @NonNull Response<com.lanmezo.universal.internal.agent.model.Recording.Response> response) {
            if(response.isSuccessful()){
                Trace.d(TAG +"onResponse()");
            }
            else {
                Trace.w(TAG +"onResponse() "+ response.code() +" "+ response.message());
            }
        }

        @Override
        public void onFailure(@NonNull Call<com.lanmezo.universal.internal.agent.model.Recording.Response> call, @NonNull Throwable t) {
            Trace.e(TAG +"onFailure()\n"+ Util.printStackTrace(t));
        }

        // endregion

    }

    // endregion


    // region Interfaces

    /**
     * The callback used to notify the result of {@link #createRecording(Configuration, CreateRecordingCallback)}.
     */
    public interface CreateRecordingCallback{

        /**
         * The recording id may be null when the server replied without a body.
         */
        void onCreateRecordingSuccess(String recordingId);

        void onCreateRecordingFailure();

    }

    // endregion


    // region Utils

    @NonNull
    public static Environment getEnvironment(){
        LanmeZoCredentials credentials = LanmeZoCredentials.get(Universal.context());
        // Unregistered clients default to the production environment.
        return (credentials != null) ? credentials.env : Environment.PROD;
    }

    /**
     * Invalidates the LanmeZo credentials + the current sessions.
     */
    public static void invalidate(){
        // Both credentials and session are deleted, so the next sign-in reports an error until the
        // agent registers again.
        Context context = Universal.context();
        LanmeZoCredentials.delete(context);
        LanmeZoSession.delete(context);
        Agent.invalidate(context);
        // The activity logs belong to the registered agent and are cleared along with it.
        Universal.logs().clear();
        // The event is posted last, so listeners observe the state only after everything was
        // wiped.
        Rtcc.instance().bus().post(new UniversalAgentUnregistrationEvent());
    }

    // endregion

}
