/*
 * Retrofit interface that POSTs an Upload.Request to user/uploadPictures with an X-Authorization
 * header.
 */
package com.lanmezo.universal.media;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

@SuppressWarnings("Annotator")
interface UploaderApi {

    @POST("user/uploadPictures")
    Call<Upload.Response> upload(@Header("X-Authorization") String token, @Body Upload.Request data);

}
