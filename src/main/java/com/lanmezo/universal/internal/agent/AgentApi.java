/*
 * Declares the agent backend's REST endpoints for Retrofit, which turns each method into an
 * unexecuted Call that the caller runs or enqueues. Register and sign-in send no authorization
 * header; every other endpoint carries one under Headers.AUTHORIZATION, so a caller must hold an
 * authorization value before using them. Bodies and responses are converted by whatever converters
 * the Retrofit instance that creates this interface was built with.
 */
package com.lanmezo.universal.internal.agent;

import com.lanmezo.universal.internal.agent.model.MobileInvite;
import com.lanmezo.universal.internal.agent.model.Recording;
import com.lanmezo.universal.internal.agent.model.Register;
import com.lanmezo.universal.internal.agent.model.TokenUpdate;
import com.lanmezo.universal.internal.agent.model.UserNotification;
import com.lanmezo.universal.internal.api.Headers;
import com.lanmezo.universal.internal.api.model.Session;
import com.lanmezo.universal.internal.api.model.SignIn;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * Package-private, so only code in this package can create or call it.
 */
interface AgentApi {

    @POST("user/register")
    Call<Register.Response> register(@Body Register.Request request);

    /**
     * Signs in with the registered credentials; mobile tells the server the agent uses the mobile app.
     */
    @FormUrlEncoded
    @POST("user/signIn")
    Call<SignIn.Response> signIn(@Field("login") String login, @Field("password") String password, @Field("mobile") boolean mobile);

    /**
     * The response body is discarded (Void); only the HTTP status tells the outcome.
     */
    @POST("user/session")
    Call<Void> session(@Header(Headers.AUTHORIZATION) String authorization, @Body Session.Request request);

    @PUT("user/token")
    Call<Void> updateToken(@Header(Headers.AUTHORIZATION) String authorization, @Body TokenUpdate.Request request);

    /**
     * The agent's usecases as raw JSON.
     */
    @GET("user/usecases")
    Call<String> fetch(@Header(Headers.AUTHORIZATION) String authorization);

    @POST("user/mobileInvites")
    Call<MobileInvite.Response> createInvite(@Header(Headers.AUTHORIZATION) String authorization, @Body MobileInvite.Request request);

    @POST("user/notifications")
    Call<UserNotification.Response> sendInvite(@Header(Headers.AUTHORIZATION) String authorization, @Body UserNotification.Request request);

    /**
     * The invite to revoke is identified by its suffix, the same value sent when it was created,
     * placed in the URL path.
     */
    @DELETE("user/mobileInvites/{suffix}")
    Call<Void> revokeInvite(@Header(Headers.AUTHORIZATION) String authorization, @Path("suffix") String suffix);

    @POST("user/recordings")
    Call<Recording.Response> createRecording(@Header(Headers.AUTHORIZATION) String authorization, @Body Recording.Request.Create request);

    /**
     * The recording id goes into the path; the body carries only the update fields.
     */
    @PUT("user/recordings/{id}")
    Call<Recording.Response> updateRecording(@Header(Headers.AUTHORIZATION) String authorization, @Body Recording.Request.Update request, @Path("id") String recordingId);
}
