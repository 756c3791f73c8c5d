/*
 * Keeps one login/password pair and its target environment in a private SharedPreferences file.
 * parse builds an instance from a Register response and stamps it with the current time; save
 * writes it, get reads it back and delete wipes the file. get and parse return null unless both
 * login and password are present.
 */
package com.lanmezo.universal.internal.api.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.internal.agent.model.Register;
import com.lanmezo.universal.util.Environment;

public final class LanmeZoCredentials
{
  private static final String KEY_TIMESTAMP = "timestamp";

  private static final String KEY_ENV = "env";

  private static final String KEY_LOGIN = "log";

  private static final String KEY_PASSWORD = "pwd";

  private static final String SHARED_PREFERENCES_NAME = "lanmezo_credentials";

  /**
   * Epoch milliseconds when parse created these credentials; 0 if they were read back without a
   * stored timestamp.
   */
  private final long timestamp;

  public final Environment env;

  public final String login;

  public final String password;

  private LanmeZoCredentials(long timestamp,
                               @NonNull Environment env,
                               String login,
                               String password)
  {
    this.timestamp = timestamp;
    this.env = env;
    this.login = login;
    this.password = password;
  }

  @Nullable
  public static LanmeZoCredentials get(Context context)
  {
    SharedPreferences prefs = getSharedPreferences(context);
    long timestamp = prefs.getLong(KEY_TIMESTAMP, 0);
    // A missing env key falls back to PROD; a stored name that matches no Environment constant
    // makes valueOf throw IllegalArgumentException.
    Environment env = Environment.valueOf(prefs.getString(KEY_ENV, Environment.PROD.name()));
    String login = prefs.getString(KEY_LOGIN, null);
    String pwd = prefs.getString(KEY_PASSWORD, null);
    if (login != null && pwd != null)
    {
      return new LanmeZoCredentials(timestamp, env, login, pwd);
    }
    return null;
  }

  public void save(Context context)
  {
    // apply updates the in-memory preferences at once and writes to disk in the background, so a
    // following get sees the new values.
    getSharedPreferences(context).edit()
                                 .putLong(KEY_TIMESTAMP, timestamp)
                                 .putString(KEY_ENV, env.name())
                                 .putString(KEY_LOGIN, login)
                                 .putString(KEY_PASSWORD, password)
                                 .apply();
  }

  private static SharedPreferences getSharedPreferences(@NonNull Context context)
  {
    return context.getApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
  }

  public static LanmeZoCredentials parse(@NonNull Environment env, Register.Response resp)
  {
    String login = resp.login;
    String password = resp.password;
    if (login != null && password != null)
    {
      return new LanmeZoCredentials(System.currentTimeMillis(),
                                      env,
                                      login,
                                      password);
    }
    return null;
  }

  public static void delete(Context context)
  {
    // clear removes every key in this file, not only the four that save writes.
    getSharedPreferences(context).edit().clear().apply();
  }

  @Override
  public String toString()
  {
    // The password is printed as asterisks, while login and env appear as stored.
    return "LanmeZoCredentials{" +
           "timestamp=" + timestamp +
           ", env=" + env +
           ", login='" + login + '\'' +
           ", password='*****'}";
  }
}
