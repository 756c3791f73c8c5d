/*
 * Any Retrofit call can be enqueued with it; both HTTP error codes and transport failures end as a
 * single warning naming the request URL.
 */
package com.lanmezo.universal.internal.api;

import android.support.annotation.NonNull;

import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.util.Trace;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Callback of a fire-and-forget request: the result is dropped, only a failed one is traced.
 */
public class EmptyCallback<T> implements Callback<T> {

    private static final String TAG = "EmptyCallback: ";

    @Override
    public void onResponse(@NonNull Call<T> call, @NonNull Response<T> response) {
        // A non-2xx answer still arrives here, not in onFailure, so it is checked and logged with
        // code and message, e.g. "... 404 Not Found".
        if (!response.isSuccessful()) {
            Trace.w(TAG + call.request().url() + " " + response.code() + " " + response.message());
        }
    }

    @Override
    public void onFailure(@NonNull Call<T> call, @NonNull Throwable t) {
        Trace.w(TAG + call.request().url() + "\n" + Util.printStackTrace(t));
    }
}
