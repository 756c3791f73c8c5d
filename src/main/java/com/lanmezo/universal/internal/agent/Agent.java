/*
 * Keeps agent state in a private SharedPreferences file and turns it back into public use-case
 * objects. A sign-in or a use-case fetch sets the ready flag. A fetch also stores the guest, ACD
 * and agent use cases as Gson JSON, which each getter parses and wraps in a public model, so the
 * getters return null until a fetch has stored data. A pending case report lives under its own
 * key, and invalidate wipes every key, including the ready flag. Stored JSON that cannot be parsed
 * is removed when read, so the next read returns null instead of failing again.
 */
package com.lanmezo.universal.internal.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lanmezo.universal.Universal;
import com.lanmezo.universal.agent.model.AcdUsecase;
import com.lanmezo.universal.agent.model.AgentUsecase;
import com.lanmezo.universal.agent.model.GuestUsecase;
import com.lanmezo.universal.internal.agent.model.UsecaseAcd;
import com.lanmezo.universal.internal.agent.model.UsecaseAgent;
import com.lanmezo.universal.internal.agent.model.UsecaseGuest;
import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.report.PendingCaseReport;

public class Agent {

    private static final String SHARED_PREFERENCES_NAME = "universal_agent";
    private static final String KEY_PENDING_CASE_REPORT = "pending";
    private static final String KEY_READY = "ready";
    private static final String KEY_A2G = "a2g";
    private static final String KEY_A2A = "a2a";
    private static final String KEY_ACD = "acd";

    private static final Gson GSON = new Gson();

    /**
     * Uses the application context, so every caller reaches the same preferences file whatever
     * context it passes in.
     */
    private static SharedPreferences prefs(@NonNull Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void invalidate(@NonNull Context ctx) {
        // apply() writes to disk in the background, but later reads in this process see the
        // cleared values at once.
        prefs(ctx).edit().clear().apply();
    }

    static void onSignInSuccess(Context context) {
        prefs(context).edit()
                .putBoolean(KEY_READY, true)
                .apply();
    }

    /**
     * Stores all three use cases and the ready flag in one edit. A null argument is written as the
     * JSON text null, which parses back to null later.
     */
    static void onFetchedUsecases(@NonNull Context context, UsecaseGuest usecaseGuest, UsecaseAcd usecaseACD, UsecaseAgent usecaseAgent) {
        prefs(context).edit()
                .putBoolean(KEY_READY, true)
                .putString(KEY_A2G, GSON.toJson(usecaseGuest))
                .putString(KEY_ACD, GSON.toJson(usecaseACD))
                .putString(KEY_A2A, GSON.toJson(usecaseAgent))
                .apply();
    }

    static void setPendingCaseReport(@NonNull Context ctx, PendingCaseReport pendingCaseReport) {
        prefs(ctx).edit().putString(KEY_PENDING_CASE_REPORT, GSON.toJson(pendingCaseReport)).apply();
    }

    @Nullable
    public static PendingCaseReport getPendingCaseReport(@NonNull Context ctx) {
        // A missing key gives a null string, for which Gson returns null. Any exception, not only
        // a syntax error, drops the stored report so a bad entry is not read again.
        try {
            return GSON.fromJson(prefs(ctx).getString(KEY_PENDING_CASE_REPORT, null), PendingCaseReport.class);
        } catch (Exception ex) {
            prefs(ctx).edit().remove(KEY_PENDING_CASE_REPORT).apply();
            return null;
        }
    }

    static void clearPendingCaseReport(@NonNull Context ctx) {
        prefs(ctx).edit().remove(KEY_PENDING_CASE_REPORT).apply();
    }

    public static boolean isAvailable(@NonNull Context context) {
        return prefs(context).getBoolean(KEY_READY, false);
    }

    @Nullable
    public static GuestUsecase getGuestUsecase(Context ctx) {
        // Reads and parses the stored JSON on every call. Returns null before any fetch or after a
        // stored value failed to parse.
        return parseGuestUsecase(getRawGuestUsecase(ctx));
    }

    @Nullable
    private static UsecaseGuest getRawGuestUsecase(Context ctx) {
        // Only JsonSyntaxException is caught here. The bad entry is removed, so the next call
        // finds no key and returns null.
        try {
            return GSON.fromJson(prefs(ctx).getString(KEY_A2G, null), UsecaseGuest.class);
        } catch (JsonSyntaxException ex) {
            prefs(ctx).edit().remove(KEY_A2G).apply();
            return null;
        }
    }

    @Nullable
    static GuestUsecase parseGuestUsecase(@Nullable UsecaseGuest usecase) {
        // The empty braces create an anonymous subclass that carries only the id.
        return usecase == null ? null : new GuestUsecase(usecase.id()) {};
    }

    @Nullable
    public static AgentUsecase getAgentUsecase(Context ctx) {
        return parseAgentUsecase(getRawAgentUsecase(ctx));
    }

    @Nullable
    private static UsecaseAgent getRawAgentUsecase(Context ctx) {
        try {
            return GSON.fromJson(prefs(ctx).getString(KEY_A2A, null), UsecaseAgent.class);
        } catch (JsonSyntaxException ex) {
            prefs(ctx).edit().remove(KEY_A2A).apply();
            return null;
        }
    }

    @Nullable
    static AgentUsecase parseAgentUsecase(@Nullable UsecaseAgent usecase) {
        return usecase == null ? null : new AgentUsecase(usecase.id(), usecase.hash()) {};
    }

    @Nullable
    public static AcdUsecase getAcdUsecase(Context ctx) {
        return parseAcdUsecase(getRawAcdUsecase(ctx));
    }

    @Nullable
    private static UsecaseAcd getRawAcdUsecase(Context ctx) {
        try {
            return GSON.fromJson(prefs(ctx).getString(KEY_ACD, null), UsecaseAcd.class);
        } catch (JsonSyntaxException ex) {
            prefs(ctx).edit().remove(KEY_ACD).apply();
            return null;
        }
    }

    @Nullable
    static AcdUsecase parseAcdUsecase(@Nullable UsecaseAcd usecase) {
        // Unlike the other wrappers, reference() is worked out on every call from the current
        // session. It finds that session through Universal.context(), not the ctx passed here, so
        // it follows sign-in changes and is null when there is no session.
        return usecase == null ? null : new AcdUsecase(usecase.title(), usecase.hash()) {
            @Override
            public String reference() {
                final LanmeZoSession session = LanmeZoSession.get(Universal.context());
                return session != null ? session.displayName : null;
            }
        };
    }
}
