package com.lanmezo.universal.internal.api;

import android.support.annotation.NonNull;

import com.lanmezo.universal.util.Trace;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

/**
 * Logs HTTP requests and responses through {@link Trace}, as much as its {@link Level} asks.
 */
public final class HttpLoggingInterceptor implements Interceptor {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public enum Level {
        /** No logs. */
        NONE,
        /** Request and response lines. */
        BASIC,
        /** Request and response lines and their headers. */
        HEADERS,
        /** Request and response lines, headers and text bodies. */
        BODY
    }

    private volatile Level level = Level.NONE;

    @NonNull
    public Level getLevel() {
        return level;
    }

    public void setLevel(@NonNull Level level) {
        this.level = level;
    }

    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Level level = this.level;
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        boolean logHeaders = level != Level.BASIC;
        boolean logBody = level == Level.BODY;

        RequestBody requestBody = request.body();
        StringBuilder log = new StringBuilder("--> ").append(request.method()).append(' ').append(request.url());
        if (!logHeaders && requestBody != null) {
            log.append(" (").append(requestBody.contentLength()).append("-byte body)");
        }
        if (logHeaders) {
            if (requestBody != null && requestBody.contentType() != null) {
                log.append("\nContent-Type: ").append(requestBody.contentType());
            }
            appendHeaders(log, request.headers());
            if (logBody && requestBody != null) {
                if (isText(requestBody.contentType())) {
                    Buffer buffer = new Buffer();
                    requestBody.writeTo(buffer);
                    log.append('\n').append(buffer.readString(charset(requestBody.contentType())));
                } else {
                    log.append("\n(binary ").append(requestBody.contentLength()).append("-byte body omitted)");
                }
            }
            log.append("\n--> END ").append(request.method());
        }
        Trace.trace(log.toString());

        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Trace.trace("<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);

        log = new StringBuilder("<-- ").append(response.code()).append(' ').append(response.message())
                .append(' ').append(response.request().url()).append(" (").append(tookMs).append("ms)");
        if (logHeaders) {
            appendHeaders(log, response.headers());
            ResponseBody responseBody = response.body();
            if (logBody && responseBody != null) {
                if (isText(responseBody.contentType())) {
                    // Reads into the source's buffer and logs a copy, so the body stays readable.
                    BufferedSource source = responseBody.source();
                    source.request(Long.MAX_VALUE);
                    Buffer buffer = source.buffer().clone();
                    log.append('\n').append(buffer.readString(charset(responseBody.contentType())));
                } else {
                    log.append("\n(binary body omitted)");
                }
            }
            log.append("\n<-- END HTTP");
        }
        Trace.trace(log.toString());
        return response;
    }

    private static void appendHeaders(StringBuilder log, okhttp3.Headers headers) {
        for (int i = 0, count = headers.size(); i < count; i++) {
            log.append('\n').append(headers.name(i)).append(": ").append(headers.value(i));
        }
    }

    /**
     * Text, JSON, XML and form bodies are logged; anything else (images, multipart) is not.
     */
    private static boolean isText(MediaType type) {
        if (type == null) {
            return true;
        }
        String subtype = type.subtype();
        return "text".equals(type.type()) || subtype.contains("json") || subtype.contains("xml")
                || "x-www-form-urlencoded".equals(subtype);
    }

    private static Charset charset(MediaType type) {
        return type != null ? type.charset(UTF8) : UTF8;
    }
}
