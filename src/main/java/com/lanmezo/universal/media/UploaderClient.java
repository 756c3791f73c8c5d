/*
 * Sends an Upload.Request to the server. upload first signs in through AgentClient and builds the
 * X-Authorization value from the session's token and login. It then enqueues the Retrofit call on
 * the API for the session's environment. Every path ends in one of three UploadCallback outcomes:
 * success, error for a non-2xx reply or a sign-in error, and failure for a transport failure or a
 * sign-in failure. UploaderCallback passes these outcomes on to UploaderService and holds the
 * service only weakly.
 */
package com.lanmezo.universal.media;

import android.support.annotation.NonNull;

import com.lanmezo.universal.agent.UniversalAgent;
import com.lanmezo.universal.internal.agent.AgentClient;
import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.HttpLoggingInterceptor;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings("WeakerAccess")
class UploaderClient {

    private static final String TAG = "UploaderClient: ";

    /**
     * A static map that lives for the whole process and is keyed by Environment. It is passed to
     * ApiGenerator.get on every lookup.
     */
    private final static Map<Environment, UploaderApi> apis = new HashMap<>(1);

    @NonNull
    private static UploaderApi get(Environment env) {
        return ApiGenerator.get(UploaderApi.class, apis, env);
    }

    static void upload(@NonNull final Upload.Request request, @NonNull final UploadCallback callback) {
        Trace.d(TAG + "upload()");
        // The HTTP request is only sent once sign-in succeeds. Each path through these callbacks
        // calls exactly one UploadCallback method.
        AgentClient.signIn(false, new UniversalAgent.SignInCallback() {
            @Override
            public void onSignInSuccess(final LanmeZoSession session) {
                Trace.d(TAG + "onSignInSuccess()");
                final String authorization = Headers.Authorization.TOKEN_AND_LOGIN.with(session.token, session.login);
                // The request is logged only when the HTTP logging level is BODY. Request.toString
                // leaves out the base64 content.
                if (ApiGenerator.loggingInterceptor().getLevel() == HttpLoggingInterceptor.Level.BODY) {
                    Trace.i(String.valueOf(request));
                }
                get(session.env).upload(authorization, request).enqueue(new Callback<Upload.Response>() {
                    @Override
                    public void onResponse(@NonNull final Call<Upload.Response> call,
                                           @NonNull final Response<Upload.Response> response) {
                        // Only a 2xx status counts as success. Any other status, such as 401 or
                        // 500, becomes an error rather than a failure.
                        if (response.isSuccessful()) {
                            Trace.d(TAG + "onResponse()");
                            callback.onMediaUploadSuccess();
                        } else {
                            Trace.e(TAG + "onResponse() " + response.code() + " " + response.message());
                            callback.onMediaUploadError();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull final Call<Upload.Response> call, @NonNull final Throwable t) {
                        // onFailure covers cases where no usable HTTP response arrived, such as an
                        // I/O error. These are reported as failures, which the service treats as
                        // retryable.
                        Trace.e(TAG + "onFailure()\n" + Util.printStackTrace(t));
                        callback.onMediaUploadFailure();
                    }
                });
            }

            @Override
            public void onSignInError() {
                Trace.e(TAG + "onSignInError");
                // The sign-in outcomes map the same way as the HTTP ones: a sign-in error becomes
                // an error and a sign-in failure becomes a failure.
                callback.onMediaUploadError();
            }

            @Override
            public void onSignInFailure() {
                Trace.e(TAG + "onSignInFailure");
                callback.onMediaUploadFailure();
            }
        });
    }

    /**
     * The three outcomes of an upload. UploaderService treats an error as final and moves the
     * media to the failure directory. It treats a failure as retryable and leaves the media where
     * it is.
     */
    interface UploadCallback {

        void onMediaUploadSuccess();

        void onMediaUploadError();

        void onMediaUploadFailure();

    }

    static class UploaderCallback implements UploadCallback {

        /**
         * Held weakly, so this callback does not keep the service reachable. Once the reference is
         * cleared, the service notifications are skipped.
         */
        private final WeakReference<UploaderService> service;
        private final Media media;
        private final Metadata metadata;

        UploaderCallback(@NonNull UploaderService service,
                         @NonNull Media media,
                         @NonNull Metadata metadata) {
            this.service = new WeakReference<>(service);
            this.media = media;
            this.metadata = metadata;
        }

        @Override
        public void onMediaUploadSuccess() {
            // The local media is deleted before the service is told, and it is deleted even if the
            // service reference has already been cleared.
            this.media.delete();
            final UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadSuccess(media, metadata);
            }
        }

        @Override
        public void onMediaUploadError() {
            Trace.e("Error to upload: " + media);
            final UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadError(media, metadata);
            }
        }

        @Override
        public void onMediaUploadFailure() {
            Trace.e("Failed to upload: " + media);
            final UploaderService service = this.service.get();
            if (service != null) {
                service.onUploadFailure(media, metadata);
            }
        }
    }

}
