/*
 * Sends the three network actions on a proposition through PropositionApi. accept and cancel both
 * PATCH the proposition's state with bodies that differ only in the state value, and sign uploads
 * a signature image as multipart. Each method enqueues the request asynchronously and returns the
 * Call so the caller can cancel it. It reports one of three outcomes: success for a 2xx response,
 * error for any other HTTP response after logging its code and message, and failure when no
 * response arrived, after logging the stack trace.
 */
package com.lanmezo.universal.internal.proposition;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.lanmezo.universal.internal.api.ApiGenerator;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.util.Environment;
import com.lanmezo.universal.util.Trace;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class PropositionClient {

    private static final String TAG = "PropositionClient: ";
    /**
     * Per-environment PropositionApi instances, handed to ApiGenerator.get together with the
     * interface class.
     */
    private static final Map<Environment, PropositionApi> apis = new HashMap<>(1);

    public static PropositionApi get(Environment environment) {
        return ApiGenerator.get(PropositionApi.class, apis, environment);
    }

    interface SignCallback {
        void onSignSuccess();
        void onSignError();
        void onSignFailure();
    }

    interface AcceptCallback {
        void onAcceptSuccess();
        void onAcceptError();
        void onAcceptFailure();
    }

    interface CancelCallback {
        void onCancelSuccess();
        void onCancelError();
        void onCancelFailure();
    }

    @NonNull
    private static RequestBody patchAccept() {
        // Carries only the state field, nested under a proposition key.
        String json = "{\"proposition\":{\"state\":\"accepted\"}}";
        return RequestBody.create(MediaType.parse("application/json"), json);
    }

    /**
     * configuration must not be null, because its lanmezo value is read to build the authorization
     * header; id is passed to patch together with the body.
     */
    static Call<?> accept(Configuration configuration, String id, @NonNull final AcceptCallback callback) {
        Trace.d(TAG + "accept()");
        Environment environment = Environment.with(configuration);
        String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        RequestBody body = patchAccept();
        Call<Void> call = get(environment).patch(authorization, id, body);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (!response.isSuccessful()) {
                    Trace.e(TAG + "accept.onResponse() " + response.code() + " " + response.message());
                    callback.onAcceptError();
                } else {
                    Trace.d(TAG + "accept.onResponse()");
                    callback.onAcceptSuccess();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Trace.e(TAG + "accept.onFailure()\n" + Util.printStackTrace(t));
                callback.onAcceptFailure();
            }
        });
        return call;
    }

    @NonNull
    private static RequestBody patchCancel() {
        String json = "{\"proposition\":{\"state\":\"canceled\"}}";
        return RequestBody.create(MediaType.parse("application/json"), json);
    }

    /**
     * Follows the same request flow as accept, differing only in the canceled state body and the
     * callback it reports to.
     */
    static Call<?> cancel(Configuration configuration, String id, @NonNull final CancelCallback callback) {
        Trace.d(TAG + "cancel()");
        Environment environment = Environment.with(configuration);
        String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        RequestBody body = patchCancel();
        Call<Void> call = get(environment).patch(authorization, id, body);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (!response.isSuccessful()) {
                    Trace.e(TAG + "cancel.onResponse() " + response.code() + " " + response.message());
                    callback.onCancelError();
                } else {
                    Trace.d(TAG + "cancel.onResponse()");
                    callback.onCancelSuccess();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Trace.e(TAG + "cancel.onFailure()\n" + Util.printStackTrace(t));
                callback.onCancelFailure();
            }
        });
        return call;
    }

    /**
     * The bitmap is compressed to PNG on the calling thread before anything is enqueued, and the
     * elapsed time is logged; PNG is lossless, so the quality value 100 has no effect.
     */
    static Call<?> sign(Configuration configuration, String id, Bitmap bitmap, @NonNull final SignCallback callback) {
        Trace.d(TAG + "sign()");
        long startTime = System.currentTimeMillis();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        RequestBody body = RequestBody.create(MediaType.parse("image/png"), os.toByteArray());
        Trace.d(TAG + "toByteArray in " + (System.currentTimeMillis()-startTime) + "ms");

        String authorization = Headers.Authorization.REFERENCE.with(configuration.lanmezo());
        // The image goes in a multipart field named signature with the file name signature.png;
        // the header uses the same REFERENCE scheme as accept and cancel, unlike the bearer scheme
        // of the OCR upload.
        Call<Void> call = get(Environment.with(configuration))
                .sign(authorization, id, MultipartBody.Part.createFormData("signature", "signature.png", body));
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call, @NonNull Response<Void> response) {
                if (!response.isSuccessful()) {
                    Trace.e(TAG + "sign.onResponse() " + response.code() + " " + response.message());
                    callback.onSignError();
                } else {
                    Trace.d(TAG + "sign.onResponse()");
                    callback.onSignSuccess();
                }
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                Trace.e(TAG + "sign.onFailure()\n" + Util.printStackTrace(t));
                callback.onSignFailure();
            }
        });
        return call;
    }
}
