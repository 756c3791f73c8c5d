/*
 * Wraps the Retrofit interface returned by get() in static calls that each build a request from a
 * Configuration or QoS record, enqueue it, and turn the asynchronous result into calls on a small
 * callback interface. The reference, invitation, agent notification and QoS upload calls go over
 * HTTP. The FCM token comes instead from UniversalFcmIntentService through a ResultReceiver.
 * Invitation bodies are read by matching the invitation's conference id against the conferences
 * array, then that conference's host against the members array.
 */
package com.lanmezo.universal.internal.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.os.ConfigurationCompat;
import android.support.v4.os.LocaleListCompat;
import android.text.TextUtils;

import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.agent.model.ExternalNotification;
import com.lanmezo.universal.internal.api.model.QualityOfService;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.fcm.UniversalFcmIntentService;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Static entry points to the LanmeZo REST API. Every call is asynchronous and reports back
 * through a callback interface, and each callback gets exactly one success or failure call per
 * request.
 */
public final class LanmeZoClient {

    private static final String TAG = "LanmeZoClient: ";

    /**
     * Keyed by Environment and handed to ApiGenerator.get on every lookup, so this single static
     * map serves every API call in the process.
     */
    private static final Map<Environment, LanmeZoApi> apis = new HashMap<>(1);

    public static LanmeZoApi get(Environment environment) {
        return ApiGenerator.get(LanmeZoApi.class, apis, environment);
    }

    /**
     * Takes the first locale of the app's resource configuration, then falls back to the JVM
     * default and finally to English, so the result is never null. Callers use only its language
     * code, e.g. "fr" for fr_FR.
     */
    @NonNull
    private static Locale getCurrentLocale() {
        LocaleListCompat compat = ConfigurationCompat.getLocales(Universal.context().getResources().getConfiguration());
        // The list is checked for emptiness before get(0), so an empty locale list falls through
        // to the defaults instead of being indexed.
        Locale locale = compat.isEmpty() ? null : compat.get(0);
        if (locale == null) {
            locale = Locale.getDefault();
        }
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        return locale;
    }


    // -
    // -   R E F E R E N C E   A P I ...
    // -

    public static void fetchReference(Configuration c, FetchReferenceCallback callback) {
        // Sends the current language and the configuration's lanmezo value. On success, the
        // request URL and the raw body are turned by Reference into a new Configuration derived
        // from c.
        Trace.d(TAG + "fetchReference()");
        Environment environment = Environment.with(c);
        String lanmezo = c.lanmezo();
        get(environment)
                .fetchReference(getCurrentLocale().getLanguage(), lanmezo)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        if (response.isSuccessful()) {
                            Trace.d(TAG + "fetchReference.onResponse()");
                            // Any exception thrown while reading the URL, parsing the body or
                            // building the configuration is caught and reported as a failure, so
                            // the caller still gets an answer.
                            try {
                                // Reference.valueOf receives the full URL the request was sent to,
                                // not only the response body.
                                String requestUrl = call.request().url().toString();
                                String responseBody = response.body();
                                Configuration configuration = Reference
                                        .valueOf(requestUrl, responseBody)
                                        .toConfiguration(c);
                                callback.onFetchReferenceSuccess(configuration);
                            } catch (Exception e) {
                                Trace.e(TAG + "fetchReference.onResponse()\n" + Util.printStackTrace(e));
                                callback.onFetchReferenceFailure();
                            }
                        } else {
                            // Non-2xx statuses log the code and message and report failure without
                            // reading the body.
                            Trace.e(TAG + "fetchReference.onResponse() " + response.code() + " " + response.message());
                            callback.onFetchReferenceFailure();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        // Reached when Retrofit could not complete the exchange, for example on a
                        // network error.
                        Trace.e(TAG + "fetchReference.onFailure()\n" + Util.printStackTrace(t));
                        callback.onFetchReferenceFailure();
                    }
                });
    }

    public static void fetchFcmToken(Context context, final FetchFcmTokenCallback callback) {
        // The Handler is created on the calling thread's Looper, so onReceiveResult and the
        // callback run on that thread, and the caller must have a Looper. The application context
        // is passed so the service is not tied to an activity.
        UniversalFcmIntentService.fetch(context.getApplicationContext(), new ResultReceiver(new Handler()) {
            @Override protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                switch (resultCode) {
                    case UniversalFcmIntentService.RESULT_SUCCESS: {
                        // A success code with a missing or empty token is still reported to the
                        // caller as a failure.
                        String token = resultData.getString("fcm_token", null);
                        if (TextUtils.isEmpty(token)) {
                            callback.onFetchFcmTokenFailure();
                        } else {
                            callback.onFetchFcmTokenSuccess(token);
                        }
                        break;
                    }
                    case UniversalFcmIntentService.RESULT_ERROR:
                        callback.onFetchFcmTokenFailure();
                        break;
                }
            }
        });
    }

    public interface FetchFcmTokenCallback {
        void onFetchFcmTokenSuccess(@NonNull String token);
        void onFetchFcmTokenFailure();
    }

    /**
     * Success carries the Configuration built from the reference body. HTTP errors, network errors
     * and parse errors all end in the single failure method.
     */
    public interface FetchReferenceCallback {
        void onFetchReferenceSuccess(@NonNull Configuration configuration);
        void onFetchReferenceFailure();
    }


    // -
    // -   I N V I T A T I O N   A P I ...
    // -

    public static void fetchInvitation(Configuration c, InvitationCallback callback) {
        // The body is first checked for an expired conference and only then searched for the
        // host's mpi, login, suffix and case id.
        Trace.d(TAG + "fetchInvitation()");

        // A null invitation number is sent as 0 rather than skipping the request.
        Integer invitation = c.invitation();
        // The invitation is authorized with the lanmezo reference from the configuration.
        String authorization = Headers.Authorization.REFERENCE.with(c.lanmezo());
        get(Environment.with(c))
                .fetchInvitation(authorization, invitation != null ? invitation : 0)
                .enqueue(new Callback<String>() {
                             @Override
                             public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                                 if (response.isSuccessful()) {
                                     Trace.d(TAG + "fetchInvitation.onResponse()");
                                     String body = response.body();
                                     // An expired conference fails the call before any field is
                                     // extracted.
                                     if (isExpired(body)) {
                                         Trace.e(TAG + "fetchInvitation.onResponse() Invitation has expired!");
                                         callback.onInvitationFailure();
                                     } else {
                                         String mpid = findMpid(body);
                                         String uid = findUid(body);
                                         String suffix = findSuffix(body);
                                         String caseId = findCaseId(body);
                                         // Only mpi is required. uid, suffix and caseId may each
                                         // be null and are passed on unchanged.
                                         if (TextUtils.isEmpty(mpid)) {
                                             callback.onInvitationFailure();
                                         } else {
                                             callback.onInvitationSuccess(mpid, uid, suffix, caseId);
                                         }
                                     }
                                 } else {
                                     Trace.e(TAG + "fetchInvitation.onResponse() " + response.code() + " " + response.message());
                                     callback.onInvitationFailure();
                                 }
                             }

                             @Override
                             public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                                 Trace.e(TAG + "fetchInvitation.onFailure()\n" + Util.printStackTrace(t));
                                 callback.onInvitationFailure();
                             }

                             /*
                             * invitation -> conferenceInvitation -> conference = XXX
                             * conferences -> ... -> id = XXX -> expired
                             */
                             private boolean isExpired(String body) {
                                 // Finds the conference whose id equals
                                 // conferenceInvitation.conference and reports it expired only
                                 // when its expired field is present, not JSON null and not empty.
                                 // For example, expired "x" gives true and expired null gives
                                 // false. Malformed JSON, a missing key or no matching conference
                                 // all yield false, leaving rejection to the later mpi check.
                                 boolean result = false;
                                 try {
                                     JSONObject json = new JSONObject(body);
                                     int conference = json.getJSONObject("conferenceInvitation").getInt("conference");
                                     JSONArray conferences = json.getJSONArray("conferences");
                                     JSONObject c;
                                     for (int i = 0; i < conferences.length(); i++) {
                                         c = conferences.getJSONObject(i);
                                         if (c.getInt("id") == conference) {
                                             // isNull is checked first because the Android
                                             // optString would return the text "null" for a JSON
                                             // null rather than the fallback.
                                             if (!c.isNull("expired")) {
                                                 result = !TextUtils.isEmpty(c.optString("expired", null));
                                             }
                                             // Only the first conference with a matching id is
                                             // considered.
                                             break;
                                         }
                                     }
                                 } catch (JSONException ignored) {

                                 }
                                 return result;
                             }

                            // Does the same lookup as isExpired but returns the matching
                            // conference, or null when no id matches. Parse errors propagate to
                            // the find methods, which catch them.
                            @Nullable private JSONObject findConference(String body) throws JSONException {
                                JSONObject json = new JSONObject(body);
                                int conference = json.getJSONObject("conferenceInvitation").getInt("conference");
                                JSONArray conferences = json.getJSONArray("conferences");
                                JSONObject c;
                                for (int i = 0; i < conferences.length(); i++) {
                                    c = conferences.getJSONObject(i);
                                    if (c.getInt("id") == conference) {
                                        return c;
                                    }
                                }
                                return null;
                            }

                            @Nullable private String findMpid(String body) {
                                String mpid = null;
                                try {
                                    JSONObject conference = findConference(body);
                                    if (conference != null) {
                                        // getString throws when mpi is missing; the catch turns
                                        // that into null, and so into a failure callback.
                                        mpid = conference.getString("mpi");
                                    }
                                } catch (Exception ignored) {
                                }
                                return mpid;
                            }

                            @Nullable private String findCaseId(String body) {
                                String mpid = null;
                                try {
                                    JSONObject conference = findConference(body);
                                    if (conference != null) {
                                        // A missing case_id gives null here, but it does not fail
                                        // the invitation.
                                        mpid = conference.getString("case_id");
                                    }
                                } catch (Exception ignored) {
                                }
                                return mpid;
                            }

                            @Nullable private String findSuffix(String body) {
                                String mpid = null;
                                try {
                                    JSONObject json = new JSONObject(body);
                                    // optString returns an empty string when suffix is absent, so
                                    // null comes back only when conferenceInvitation is missing or
                                    // the body is not valid JSON.
                                    mpid = json.getJSONObject("conferenceInvitation").optString("suffix");
                                } catch (JSONException ignored) {
                                }
                                return mpid;
                            }

                             // Returns the login of the member whose id equals the conference's
                             // host; for example, host 42 selects the member with id 42. The body
                             // is parsed again here because findConference returns only the
                             // conference object.
                             @Nullable private String findUid(String body) {
                                 try {
                                     JSONObject conference = findConference(body);
                                     if (conference != null) {
                                        //  members: [X] -> id -> host
                                         JSONObject json = new JSONObject(body);
                                         JSONArray members = json.getJSONArray("members");
                                         int host = conference.getInt("host");
                                         JSONObject m;
                                         for (int i = 0; i < members.length(); i++) {
                                             m = members.getJSONObject(i);
                                             if (m.getInt("id") == host) {
                                                 return m.getString("login");
                                             }
                                         }
                                     }
                                 } catch (Exception ignored) {
                                 }
                                 return null;
                             }
                         }

                );
    }

    /**
     * On success mpid is never empty, while uid, suffix and caseId may be null.
     */
    public interface InvitationCallback {
        void onInvitationSuccess(String mpid, String uid, String suffix, String caseId);
        void onInvitationFailure();
    }

    /**
     * Builds 16 characters, each drawn independently from a 62-symbol table (10 digits and 26
     * letters in each case). This gives 62^16 possible values, about 95 bits.
     */
    @SuppressLint("TrulyRandom")
    public static String generateRandomSuffix() {
        char[] table = "0123456789azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN".toCharArray();
        SecureRandom random = ApiGenerator.newSecureRandom();
        StringBuilder builder = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            // nextInt(table.length) returns 0 to 61, so every index is valid and each symbol is
            // equally likely.
            char c = table[random.nextInt(table.length)];
            builder.append(c);
        }
        return builder.toString();
    }


    // -
    // -   E X T E R N A L   N O T I F I C A T I O N   A P I ...
    // -

    public static void notifyAgent(@NonNull Configuration configuration, NotifyAgentCallback callback) {
        // Each call creates a new NotifyAgent, which is itself the Retrofit callback, so the
        // configuration and callback stay reachable until the request completes.
        new NotifyAgent(configuration, callback).execute();
    }
    public interface NotifyAgentCallback {
        void onNotifyAgentSuccess();
        void onNotifyAgentFailure();
    }

    /**
     * Covers one notification attempt: execute() builds an ExternalNotification request from the
     * configuration and enqueues it with this object as the callback. The Retrofit outcome is then
     * forwarded to NotifyAgentCallback.
     */
    public static class NotifyAgent implements Callback<ExternalNotification.Response> {

        private static final String TAG = "NotifyAgent: ";

        private final Configuration configuration;
        private final NotifyAgentCallback callback;

        NotifyAgent(Configuration configuration, NotifyAgentCallback callback) {
            this.configuration = configuration;
            this.callback = callback;
        }

        void execute() {
            Trace.d(TAG + "execute()");

            String lanmezo = configuration.lanmezo();
            String uid = configuration.uid();
            String suffix = configuration.suffix();
            SecureRandom random = ApiGenerator.newSecureRandom();

            ExternalNotification.Request.Parameters parameters = new ExternalNotification.Request.Parameters(uid, suffix);
            // Two messages are sent for the same uid, an SMS message first and then a notification
            // message.
            ExternalNotification.Request.Message[] messages = new ExternalNotification.Request.Message[2];
            messages[0] = new ExternalNotification.Request.SmsMessage(uid);
            messages[1] = new ExternalNotification.Request.NotificationMessage(uid);

            // "direct" is a fixed value sent with every notification. The other fields all come
            // from the configuration.
            ExternalNotification.Request request = new ExternalNotification.Request(
                    lanmezo,
                    "direct",
                    configuration.caseId(),
                    parameters,
                    messages);

            // Authorized the same way as fetchInvitation, using the configuration's lanmezo value.
            String authorization = Headers.Authorization.REFERENCE.with(lanmezo);
            LanmeZoClient
                    .get(Environment.with(configuration))
                    .notify(authorization, request)
                    .enqueue(this);
        }

        @Override
        public void onResponse(Call<ExternalNotification.Response> call, Response<ExternalNotification.Response> response) {
            // The outcome depends only on the HTTP status; the body does not affect which callback
            // runs.
            if (response.isSuccessful()) {
                Trace.d(TAG + "onResponse()");
                ExternalNotification.Response r = response.body();
                callbackOnSuccess();
            } else {
                Trace.e("onResponse() " + response.code() + " " + response.message());
                callbackOnFailure();
            }
        }

        @Override
        public void onFailure(Call<ExternalNotification.Response> call,
                              Throwable t) {
            Trace.e("onFailure()\n" + Util.printStackTrace(t));
            callbackOnFailure();
        }

        private void callbackOnSuccess() {
            callback.onNotifyAgentSuccess();
        }

        private void callbackOnFailure() {
            callback.onNotifyAgentFailure();
        }
    }

    // -
    // -   Q O S   A P I ...
    // -

    public static void uploadQualityOfService(@NonNull QualityOfService qos, @NonNull UploadQualityOfServiceCallback callback) {
        // The key is chosen from the settings' default environment, not from a configuration. Any
        // environment other than QUALIF, PPR and PROD fails immediately on the caller's thread,
        // with no request sent.
        Environment environment = Universal.settings().defaultEnvironment().get();
        String authorization;
        switch (environment) {
            case QUALIF:
                authorization = Headers.Authorization.API_KEY.with("YOUR_QOS_API_KEY_QUALIF");
                break;
            case PPR:
                authorization = Headers.Authorization.API_KEY.with("YOUR_QOS_API_KEY_PPR");
                break;
            case PROD:
                authorization = Headers.Authorization.API_KEY.with("YOUR_QOS_API_KEY_PROD");
                break;
            default:
                callback.onUploadQualityOfServiceFailure();
                return;
        }
        get(environment)
                .uploadQualityOfService(authorization, new QualityOfService.Request(qos))
                .enqueue(new Callback<QualityOfService.Response>() {
                    @Override
                    public void onResponse(@NonNull Call<QualityOfService.Response> call, @NonNull Response<QualityOfService.Response> response) {
                        if (response.isSuccessful()) {
                            Trace.d(TAG + "uploadQualityOfService.onResponse()");
                            QualityOfService.Response body = response.body();
                            // A 2xx response with an empty body still counts as success, with a
                            // null url.
                            callback.onUploadQualityOfServiceSuccess(body != null ? body.url() : null);
                        } else {
                            Trace.e(TAG + "uploadQualityOfService.onResponse() " + response.code() + " " + response.message());
                            callback.onUploadQualityOfServiceFailure();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<QualityOfService.Response> call, @NonNull Throwable t) {
                        Trace.e(TAG + "uploadQualityOfService.onFailure()\n" + Util.printStackTrace(t));
                        callback.onUploadQualityOfServiceFailure();
                    }
                });
    }

    public interface UploadQualityOfServiceCallback {
        void onUploadQualityOfServiceSuccess(@Nullable String url);
        void onUploadQualityOfServiceFailure();
    }
}
