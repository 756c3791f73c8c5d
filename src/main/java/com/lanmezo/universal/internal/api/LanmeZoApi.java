package com.lanmezo.universal.internal.api;

import com.lanmezo.universal.internal.agent.model.ExternalNotification;
import com.lanmezo.universal.internal.api.model.QualityOfService;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LanmeZoApi {

    /**
     * The reference as raw JSON, localized in the given language.
     */
    @GET("reference")
    Call<String> fetchReference(@Query("language") String language, @Query("lanmezo") String lanmezo);

    /**
     * The conference invitation as raw JSON.
     */
    @GET("conferenceInvitations/{invitation}")
    Call<String> fetchInvitation(@Header(Headers.AUTHORIZATION) String authorization, @Path("invitation") int invitation);

    @POST("notifications/external")
    Call<ExternalNotification.Response> notify(@Header(Headers.AUTHORIZATION) String authorization, @Body ExternalNotification.Request request);

    @POST("serviceQualities")
    Call<QualityOfService.Response> uploadQualityOfService(@Header(Headers.AUTHORIZATION) String authorization, @Body QualityOfService.Request request);
}
