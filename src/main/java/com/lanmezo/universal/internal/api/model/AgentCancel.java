/*
 * Builds the JSON body that cancels an agent request: Gson nests the given id under
 * "agent_request" beside a fixed "attendee_cancel" status, and the empty Response accepts any
 * reply.
 */
package com.lanmezo.universal.internal.api.model;

import com.google.gson.annotations.SerializedName;

public class AgentCancel
{
  public static class Request
  {
    @SerializedName("agent_request") Data data;

    public Request(String id)
    {
      this.data = new Data(id);
    }

    public static class Data
    {
      @SerializedName("status") String status = "attendee_cancel";

      @SerializedName("id") String id;

      public Data(String id)
      {
        this.id = id;
      }
    }
  }

  public static class Response
  {
  }
}
