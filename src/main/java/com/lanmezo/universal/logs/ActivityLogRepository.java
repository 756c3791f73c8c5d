/*
 * Persists each log as a JSON string in a private SharedPreferences file, keyed by the decimal
 * form of its timestamp, so a log sharing a timestamp with a stored one replaces it. Gson carries
 * the concrete class in the "_t" field through labels registered from Types, which lets get()
 * rebuild each subclass from ActivityLog.class. Methods that touch the file are synchronized on
 * the instance.
 */
package com.lanmezo.universal.logs;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.lanmezo.universal.util.RuntimeTypeAdapterFactory;
import com.lanmezo.universal.util.Trace;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class ActivityLogRepository {

  static final String RUNTIME_TYPE_ADAPTER_TAG = "_t";

  private static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(Types.createTypeAdapterFactory()).create();

  private static final String KEY_PREFERENCES = "activity_logs";

  private final SharedPreferences prefs;

  ActivityLogRepository(Context context) {
    this.prefs = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * Entries come back in the preference map's order, not sorted; an entry that fails to decode is
   * traced and removed in the same edit, which is applied even when nothing was removed.
   */
  synchronized List<? extends ActivityLog> get() {
    SharedPreferences.Editor edit = edit();
    Map<String, ?> all = prefs.getAll();
    List<ActivityLog> result = new ArrayList<>(all.size());
    for (Map.Entry<String, ?> entry : all.entrySet()) {
      try {
        // Non-string values are turned into their string form before decoding.
        String json = String.valueOf(entry.getValue());
        ActivityLog log = fromJson(json);
        result.add(log);
      } catch (Exception e) {
        Trace.e(e);
        // corruption, remove
        edit.remove(entry.getKey());
      }
    }
    edit.apply();
    return result;
  }

  private SharedPreferences.Editor edit() {
    return prefs.edit();
  }

  synchronized void add(@NonNull ActivityLog log) {
    // apply() updates the in-memory preferences at once and writes to disk in the background.
    edit().putString(String.valueOf(log.timestamp()), toJson(log)).apply();
  }

  synchronized void remove(ActivityLog log) {
    edit().remove(String.valueOf(log.timestamp())).apply();
  }

  synchronized void invalidate() {
    edit().clear().apply();
  }

  @Nullable
  private static ActivityLog fromJson(String json) throws JsonSyntaxException {
    return GSON.fromJson(json, ActivityLog.class);
  }

  private static String toJson(ActivityLog log) {
    return GSON.toJson(log);
  }

  /**
   * Single registry of log classes and their stored labels; a new ActivityLog subclass needs an
   * entry here or its constructor throws, and the labels are written into saved JSON.
   */
  enum Types {
    ACD_CALL(AcdCallLog.class, "acdCall"),
    GUEST_CALL(GuestCallLog.class, "guestCall"),
    SMS_INVITE(SmsInviteLog.class, "smsInvite"),
    EMAIL_INVITE(EmailInviteLog.class, "emailInvite"),
    URL_INVITE(UrlInviteLog.class, "urlInvite"),
    AGENT_CALL(AgentCallLog.class, "agentCall");

    /**
     * Built when the enum initializes, after all constants exist, so values() is complete here.
     */
    private final static ArrayMap<Class<? extends ActivityLog>, String> TYPES_LUT = new ArrayMap<Class<? extends ActivityLog>, String>() {
      {
        for (Types type: Types.values())
          put(type.clazz, type.label);
      }
    };

    final Class<? extends ActivityLog> clazz;
    final String label;

    Types(Class<? extends ActivityLog> clazz, String label) {
      this.clazz = clazz;
      this.label = label;
    }

    /**
     * Throws a RuntimeException naming the simple names of all supported classes when logClass is
     * not registered.
     */
    static String getTagOf(Class<? extends ActivityLog> logClass) {
      String type = TYPES_LUT.get(logClass);
      if (type == null) {
        Types[] allTypes = Types.values();
        String[] names = new String[allTypes.length];
        for (int i = 0; i < names.length; i++) {
          names[i] = allTypes[i].clazz.getSimpleName();
        }
        throw new RuntimeException("Custom Log class [" + logClass.getSimpleName() + "] is not supported, use one of " + Arrays.toString(names));
      }
      return type;
    }

    static RuntimeTypeAdapterFactory<ActivityLog> createTypeAdapterFactory() {
      RuntimeTypeAdapterFactory<ActivityLog> factory = RuntimeTypeAdapterFactory.of(ActivityLog.class, RUNTIME_TYPE_ADAPTER_TAG);
      for (Types type: Types.values())
        factory.registerSubtype(type.clazz, type.label);
      return factory;
    }
  }
}
