package com.lanmezo.universal.internal.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.lanmezo.universal.util.Environment;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.security.SecureRandom;
import java.util.Map;
import java.util.WeakHashMap;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit APIs, one per {@link Environment}, all sharing one OkHttp client.
 */
public final class ApiGenerator {

    /**
     * System property that, when set (e.g. "http://127.0.0.1:8080/"), replaces the base URL of
     * every environment. It is read on each {@link #get}, so a change takes effect on the next call.
     */
    public static final String BASE_URL_PROPERTY = "universal.api.url";

    /**
     * One instance shared by every client, so setting its level reaches every API at once.
     */
    private static final HttpLoggingInterceptor LOGGING_INTERCEPTOR = new HttpLoggingInterceptor();

    /**
     * Built lazily; only get() uses it, and get() is synchronized, so it is built once.
     */
    private static OkHttpClient client;

    /**
     * The base URL each generated API was built with, so a changed URL rebuilds it. Weak keys let
     * replaced APIs go.
     */
    private static final Map<Object, String> baseUrls = new WeakHashMap<>();

    private ApiGenerator() {
    }

    /**
     * Returns the API cached for the environment in the caller's map, building it on first use or
     * when the environment's base URL has changed since.
     */
    @NonNull
    public static synchronized <T> T get(@NonNull Class<T> api, @NonNull Map<Environment, T> cache, @NonNull Environment env) {
        String baseUrl = baseUrl(env);
        T instance = cache.get(env);
        // Rebuilt when the system property changed since this instance was built, such as a URL
        // set after the first call.
        if (instance == null || !baseUrl.equals(baseUrls.get(instance))) {
            instance = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client())
                    // String first: the raw JSON calls are Call<String>, which Gson cannot give.
                    .addConverterFactory(new StringConverterFactory())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(api);
            // Replaces the old instance; its baseUrls entry goes once nothing else holds it.
            cache.put(env, instance);
            baseUrls.put(instance, baseUrl);
        }
        return instance;
    }

    @NonNull
    static String baseUrl(@NonNull Environment env) {
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (!TextUtils.isEmpty(url)) {
            return url.endsWith("/") ? url : url + "/";
        }
        // Every environment other than PROD puts its value into the host name.
        return env == Environment.PROD
                ? "https://api.lanmezo.example/"
                : "https://api-" + env.value() + ".lanmezo.example/";
    }

    private static OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .addInterceptor(new UserAgentInterceptor())
                    .addInterceptor(LOGGING_INTERCEPTOR)
                    .build();
        }
        return client;
    }

    /**
     * The one logging interceptor of every API; its level follows the API logger setting.
     */
    @NonNull
    public static HttpLoggingInterceptor loggingInterceptor() {
        return LOGGING_INTERCEPTOR;
    }

    @NonNull
    public static SecureRandom newSecureRandom() {
        // A new instance on each call.
        return new SecureRandom();
    }

    /**
     * Hands a String response over as the raw body text.
     */
    private static final class StringConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            if (type != String.class) {
                // Null lets Retrofit try the next factory, Gson, for every type other than String.
                return null;
            }
            return new Converter<ResponseBody, String>() {
                @Override
                public String convert(@NonNull ResponseBody value) throws IOException {
                    // Reads the whole body as text and closes it.
                    return value.string();
                }
            };
        }
    }
}
