/*
 * Runs one guest call through the stub cloud server and checks the case report it leaves, then
 * uploads a quality-of-service record directly. The call starts from a call URL carrying the guest
 * uid, callee and display name, and ends with a simulated remote hangup.
 */
package com.lanmezo.universal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.internal.api.LanmeZoClient;
import com.lanmezo.universal.internal.api.model.QualityOfService;

import net.midanex.sdk.Rtcc;

import org.junit.Test;

import stubs.ShadowJni;

/** The case report a guest's session writes step by step (CaseReportClient), and the QoS upload. */
public class CaseReportTest extends CloudTestCase {

    @Test
    public void aGuestSessionReportsEachStepAndItsQualityOfServiceIsUploaded() throws Exception {
        // The display name Case%2042 comes back as the report's reference Case 42.
        Universal.start(cloud.url() + "call/call1Uid?uid=guest-7&calleeid=alice&displayname=Case%2042");
        until(() -> Universal.status() == Universal.Status.ACTIVE);
        // The simulated remote hangup is what the report later records as reason remoteHangup.
        ShadowJni.remoteHangup();
        until(() -> Universal.status() == Universal.Status.IDLE);

        JsonObject found = null;
        for (JsonObject report : cloud.stored("caseReports")) {
            if (report.has("hash") && "call1Uid".equals(report.get("hash").getAsString())) found = report;
        }
        final JsonObject report = found;
        // The states arrive over time, so the test waits for all four before comparing their
        // order.
        until(() -> report.getAsJsonArray("states").size() == 4);
        assertEquals("[\"guest-mobileapp\",\"guest-connected\",\"call-started\",\"call-terminated\"]",
                report.getAsJsonArray("states").toString());
        assertEquals(1, report.get("usecase").getAsInt());
        assertEquals("Case 42", report.get("reference").getAsString());
        assertEquals("remoteHangup", report.get("reason").getAsString());
        assertEquals(Universal.Status.IDLE, Universal.status());

        final QualityOfService qos = new QualityOfService();
        qos.status = QualityOfService.Status.SUCCESS;
        qos.callStatus = QualityOfService.Status.SUCCESS;
        qos.networkType = QualityOfService.NetworkType.find(app);
        qos.networkPlatform = Rtcc.instance().stats().realTimePlatformName();
        final String[] url = new String[1];
        final Result uploaded = new Result();
        // The success callback receives a link that the assertions rebuild from the server URL,
        // the serviceQualities path and the stored record's id.
        LanmeZoClient.uploadQualityOfService(qos, new LanmeZoClient.UploadQualityOfServiceCallback() {
            @Override
            public void onUploadQualityOfServiceSuccess(String link) {
                url[0] = link;
                uploaded.done(true);
            }

            @Override
            public void onUploadQualityOfServiceFailure() {
                uploaded.done(false);
            }
        });
        assertTrue(uploaded.await());
        final JsonObject kept = cloud.stored("serviceQualities").get(0);
        assertEquals(cloud.url() + "serviceQualities/" + kept.get("id").getAsString(), url[0]);
        // The SUCCESS call status is stored as success under call_status, and device_os is
        // android.
        assertEquals("success", kept.get("call_status").getAsString());
        assertEquals("android", kept.get("device_os").getAsString());
    }
}
