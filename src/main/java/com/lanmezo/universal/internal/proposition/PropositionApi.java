package com.lanmezo.universal.internal.proposition;

import com.lanmezo.universal.internal.api.Headers;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

interface PropositionApi {

    @PATCH("propositions/{id}")
    Call<Void> patch(@Header(Headers.AUTHORIZATION) String authorization, @Path("id") String id, @Body RequestBody body);

    @Multipart
    @POST("propositions/{id}/signature")
    Call<Void> sign(@Header(Headers.AUTHORIZATION) String authorization, @Path("id") String id, @Part MultipartBody.Part signature);
}
