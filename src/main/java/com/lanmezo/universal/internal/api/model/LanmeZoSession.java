/*
 * Holds the signed-in session: the environment, user and provider ids, agent type, login, email,
 * two tokens, an optional display name and app id, and the time the session was created. parse
 * turns a SignIn response into a session stamped with the current time; save writes it to a
 * private SharedPreferences file, get rebuilds it and delete wipes it. Both parse and get go
 * through create, which returns null unless env and all seven required strings are non-null.
 * hasExpired reports when 59 minutes have passed since the timestamp.
 */
package com.lanmezo.universal.internal.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.util.Environment;

import java.util.concurrent.TimeUnit;

public final class LanmeZoSession
{
  private static final String KEY_TIMESTAMP = "timestamp";

  private static final String KEY_ENV = "env";

  private static final String KEY_USER_ID = "userId";

  private static final String KEY_PROVIDER_ID = "providerId";

  private static final String KEY_AGENT_TYPE = "agentType";

  private static final String KEY_LOGIN = "login";

  private static final String KEY_EMAIL = "email";

  private static final String KEY_TOKEN = "token";

  private static final String KEY_RTCC_TOKEN = "rtccToken";

  private static final String KEY_DISPLAY_NAME = "displayName";

  private static final String KEY_APPID = "appid";

  private static final String SHARED_PREFERENCES_NAME = "lanmezo_session";

  /**
   * Epoch milliseconds at parse time; a session read back without a stored timestamp gets 0 and so
   * counts as expired at once.
   */
  private final long timestamp;

  @NonNull
  public final Environment env;

  @NonNull
  public final String userId;

  @NonNull
  public final String providerId;

  @NonNull
  public final String agentType;

  @NonNull
  public final String login;

  @NonNull
  public final String email;

  @NonNull
  public final String token;

  @NonNull
  public final String rtccToken;

  /**
   * displayName and appid are the only fields a session may lack; create accepts null for both.
   */
  @Nullable
  public final String displayName;

  @Nullable
  public final String appid;

  /**
   * Takes values as given without checking them; only create enforces the non-null rule for the
   * annotated fields.
   */
  public LanmeZoSession(long timestamp,
                          @NonNull Environment env,
                          @NonNull String userId,
                          @NonNull String providerId,
                          @NonNull String agentType,
                          @NonNull String login,
                          @NonNull String email,
                          @NonNull String token,
                          @NonNull String rtccToken,
                          @Nullable String displayName,
                          @Nullable String appid)
  {
    this.timestamp = timestamp;
    this.env = env;
    this.userId = userId;
    this.providerId = providerId;
    this.agentType = agentType;
    this.login = login;
    this.email = email;
    this.token = token;
    this.rtccToken = rtccToken;
    this.displayName = displayName;
    this.appid = appid;
  }

  @Nullable
  public static LanmeZoSession get(Context context)
  {
    SharedPreferences prefs = getSharedPreferences(context);
    long timestamp = prefs.getLong(KEY_TIMESTAMP, 0);
    // A missing env key defaults to PROD, and a stored name that matches no constant makes valueOf
    // throw IllegalArgumentException instead of returning null.
    Environment env = Environment.valueOf(prefs.getString(KEY_ENV, Environment.PROD.name()));
    String userId = prefs.getString(KEY_USER_ID, null);
    String providerId = prefs.getString(KEY_PROVIDER_ID, null);
    String agentType = prefs.getString(KEY_AGENT_TYPE, null);
    String login = prefs.getString(KEY_LOGIN, null);
    String email = prefs.getString(KEY_EMAIL, null);
    String token = prefs.getString(KEY_TOKEN, null);
    String rtccToken = prefs.getString(KEY_RTCC_TOKEN, null);
    String displayName = prefs.getString(KEY_DISPLAY_NAME, null);
    String appid = prefs.getString(KEY_APPID, null);
    // create yields null when any required key is absent, for example after delete has cleared the
    // file, so get needs no separate emptiness check.
    return create(timestamp,
                  env,
                  userId,
                  providerId,
                  agentType,
                  login,
                  email,
                  token,
                  rtccToken,
                  displayName,
                  appid);
  }

  private static LanmeZoSession create(long timestamp,
                                         Environment env,
                                         String userId,
                                         String providerId,
                                         String agentType,
                                         String login,
                                         String email,
                                         String token,
                                         String rtccToken,
                                         String displayName,
                                         String appid)
  {
    // This is the single gate for both construction paths: a null in env or in any of the seven
    // required strings returns null instead of a half-filled session, which keeps the @NonNull
    // fields non-null.
    if (env != null &&
        userId != null &&
        providerId != null &&
        agentType != null &&
        login != null &&
        email != null &&
        token != null &&
        rtccToken != null)
    {
      return new LanmeZoSession(timestamp,
                                  env,
                                  userId,
                                  providerId,
                                  agentType,
                                  login,
                                  email,
                                  token,
                                  rtccToken,
                                  displayName,
                                  appid);
    }
    return null;
  }

  public void save(Context context)
  {
    // A null displayName or appid makes putString remove that key, so a later get reads it back as
    // null; apply writes to disk in the background.
    getSharedPreferences(context).edit()
                                 .putLong(KEY_TIMESTAMP, timestamp)
                                 .putString(KEY_ENV, env.name())
                                 .putString(KEY_USER_ID, userId)
                                 .putString(KEY_PROVIDER_ID, providerId)
                                 .putString(KEY_AGENT_TYPE, agentType)
                                 .putString(KEY_LOGIN, login)
                                 .putString(KEY_EMAIL, email)
                                 .putString(KEY_TOKEN, token)
                                 .putString(KEY_RTCC_TOKEN, rtccToken)
                                 .putString(KEY_DISPLAY_NAME, displayName)
                                 .putString(KEY_APPID, appid)
                                 .apply();
  }

  private static SharedPreferences getSharedPreferences(@NonNull Context context)
  {
    return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  public static LanmeZoSession parse(@NonNull Environment env, SignIn.Response resp)
  {
    // The timestamp is taken now on this device, not from the server, so expiry counts from when
    // the response was parsed.
    return create(System.currentTimeMillis(),
                  env,
                  resp.userId,
                  resp.providerId,
                  resp.agentType,
                  resp.login,
                  resp.email,
                  resp.token,
                  resp.rtccToken,
                  resp.displayName,
                  resp.appid);
  }

  public static void delete(Context context)
  {
    // Clears every key in the session file, so the next get returns null.
    getSharedPreferences(context).edit().clear().apply();
  }

  public boolean hasExpired()
  {
    // Compares elapsed wall-clock time with 59 minutes, which is 3,540,000 ms. A session parsed 58
    // minutes ago gives 3,480,000 and is still valid, while one parsed 59 minutes ago is expired.
    // If the device clock is set back before the timestamp, span is negative and the session stays
    // unexpired.
    long span = System.currentTimeMillis() - timestamp;
    return span >= TimeUnit.MINUTES.toMillis(59);
  }

  @Override
  public String toString()
  {
    // Unlike LanmeZoCredentials, this prints both tokens in full.
    return "LanmeZoSession{" +
           "timestamp=" + timestamp +
           ", env=" + env +
           ", userId='" + userId + '\'' +
           ", providerId='" + providerId + '\'' +
           ", agentType='" + agentType + '\'' +
           ", login='" + login + '\'' +
           ", email='" + email + '\'' +
           ", token='" + token + '\'' +
           ", rtccToken='" + rtccToken + '\'' +
           ", displayName='" + displayName + '\'' +
           ", appid='" + appid + '\'' +
           '}';
  }
}
