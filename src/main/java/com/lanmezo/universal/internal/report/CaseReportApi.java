/*
 * Declares the Retrofit endpoints that create and update case reports. The host pair sits under
 * caseReports and the external pair under external/caseReports; a create returns the report body
 * and an update returns nothing.
 */
package com.lanmezo.universal.internal.report;

import com.lanmezo.universal.internal.api.Headers;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Case reports: the host side authorizes with its session token, the external (guest and
 * attendee) side with the reference.
 */
interface CaseReportApi {

    @POST("caseReports")
    Call<NewCaseReport> post(@Header(Headers.AUTHORIZATION) String authorization, @Body NewCaseReport report);

    /**
     * The path id selects the report to replace. The body is typed Void, so a caller learns only
     * the HTTP outcome.
     */
    @PATCH("caseReports/{id}")
    Call<Void> patch(@Header(Headers.AUTHORIZATION) String authorization, @Path("id") String caseReportId, @Body NewCaseReport report);

    @POST("external/caseReports")
    Call<NewCaseReport> postExternal(@Header(Headers.AUTHORIZATION) String authorization, @Body NewCaseReport report);

    @PATCH("external/caseReports/{id}")
    Call<Void> patchExternal(@Header(Headers.AUTHORIZATION) String authorization, @Path("id") String caseId, @Body NewCaseReport report);
}
