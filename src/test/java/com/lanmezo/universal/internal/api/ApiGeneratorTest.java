/*
 * Checks ApiGenerator.get, which builds a Retrofit-style LanmeZoApi against the base URL held in a
 * system property and caches it per environment. A MockWebServer stands in for the API: it serves
 * queued responses in order and records each request, so every request's path, headers and body
 * can be checked. The test covers a string body, a Gson-mapped body, reuse from the cache, and a
 * rebuild after the property changes.
 */
package com.lanmezo.universal.internal.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanmezo.universal.internal.api.model.QualityOfService;
import com.lanmezo.universal.util.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiGeneratorTest {

    /**
     * Serves queued responses in FIFO order and keeps each request for takeRequest.
     */
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        // Clearing the property keeps this server's URL from leaking into other tests.
        System.clearProperty(ApiGenerator.BASE_URL_PROPERTY);
        server.shutdown();
    }

    @Test
    public void stringAndGsonCallsGoToTheBaseUrlSetting() throws Exception {
        // The three responses answer, in order, the reference fetch, the QoS upload and the fetch
        // after the move.
        server.enqueue(new MockResponse().setBody("{\"name\":\"ref\"}"));
        server.enqueue(new MockResponse().setBody("{\"serviceQuality\":{\"url\":\"https://qos.example/1\"}}"));
        server.enqueue(new MockResponse().setBody("moved"));
        server.start();
        System.setProperty(ApiGenerator.BASE_URL_PROPERTY, server.url("/api").toString());
        // The caller owns the cache; get keys it by environment.
        Map<Environment, LanmeZoApi> cache = new HashMap<>();

        LanmeZoApi api = ApiGenerator.get(LanmeZoApi.class, cache, Environment.DEV);
        // The reference comes back as the raw body string, not a parsed object.
        assertEquals("{\"name\":\"ref\"}", api.fetchReference("fr", "abc").execute().body());
        RecordedRequest request = server.takeRequest();
        // The /api prefix from the property is kept, and both query parameters are appended after
        // it.
        assertEquals("/api/reference?language=fr&lanmezo=abc", request.getPath());
        assertTrue(request.getHeader("User-Agent").startsWith("Universal/"));

        // The property is unchanged, so the cached instance is returned.
        assertSame(api, ApiGenerator.get(LanmeZoApi.class, cache, Environment.DEV));
        QualityOfService.Response response = api.uploadQualityOfService("Bearer t",
                new QualityOfService.Request(new QualityOfService())).execute().body();
        assertEquals("https://qos.example/1", response.url());
        request = server.takeRequest();
        assertEquals("/api/serviceQualities", request.getPath());
        // The request wraps the quality data in a serviceQuality object whose first field is
        // device_name.
        assertTrue(request.getBody().readUtf8().contains("\"serviceQuality\":{\"device_name\""));

        // a changed setting rebuilds the API on the next get
        System.setProperty(ApiGenerator.BASE_URL_PROPERTY, server.url("/other/").toString());
        // Same cache and environment as before, but a new base URL, so a new instance is built.
        LanmeZoApi moved = ApiGenerator.get(LanmeZoApi.class, cache, Environment.DEV);
        assertNotSame(api, moved);
        assertEquals("moved", moved.fetchReference("en", "x").execute().body());
        // Built on the trailing-slash URL, the path has no doubled slash.
        assertEquals("/other/reference?language=en&lanmezo=x", server.takeRequest().getPath());
    }
}
