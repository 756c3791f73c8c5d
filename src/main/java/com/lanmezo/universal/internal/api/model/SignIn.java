/*
 * Gson shapes for sign-in: Request nests login and password under "user", and Response holds the
 * flat fields the server returns, which LanmeZoSession.parse turns into a stored session.
 */
package com.lanmezo.universal.internal.api.model;

import com.google.gson.annotations.SerializedName;

public class SignIn
{
  public static class Request
  {
    /**
     * The server expects the credentials inside a "user" object, as in
     * {"user":{"login":…,"password":…}}.
     */
    @SerializedName("user") Data data;

    public Request(String login, String password)
    {
      this.data = new Data(login, password);
    }

    public static class Data
    {
      /**
       * Both values are sent exactly as given; nothing here checks them for null or empty.
       */
      @SerializedName("login") String login;

      @SerializedName("password") String password;

      public Data(String login, String password)
      {
        this.login = login;
        this.password = password;
      }
    }
  }

  public static class Response
  {
    /**
     * Every field may be null when the server leaves it out; LanmeZoSession.parse returns null
     * unless all but displayName and appid are present.
     */
    @SerializedName("user_id") public String userId;

    @SerializedName("provider_id") public String providerId;

    @SerializedName("agent_type") public String agentType;

    @SerializedName("login") public String login;

    @SerializedName("email") public String email;

    @SerializedName("token") public String token;

    @SerializedName("rtcc_token") public String rtccToken;

    /**
     * Note the lower-case key "displayname", unlike the snake_case keys around it.
     */
    @SerializedName("displayname") public String displayName;

    /**
     * The server key "webapp_id" feeds LanmeZoSession.appid.
     */
    @SerializedName("webapp_id") public String appid;

    /**
     * Gson can fill these fields reflectively even without a no-argument constructor, so this
     * constructor serves code that builds a Response directly.
     */
    public Response(String userId,
                    String providerId,
                    String agentType,
                    String login,
                    String email,
                    String token,
                    String rtccToken,
                    String displayName,
                    String appid)
    {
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

    /**
     * Prints every field as received, including token and rtccToken unmasked, with null fields
     * shown as "null".
     */
    @Override
    public String toString()
    {
      return "Response{" +
             "userId='" + userId + '\'' +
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
}
