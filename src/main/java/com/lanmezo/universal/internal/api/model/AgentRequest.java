/*
 * Holds the Gson shapes for opening an agent request and reading the server's answer. Request
 * nests its data under "agent_request" and adds fixed status, client mode and OS strings plus a
 * device class taken from the screen. Response reads the same key back and exposes the id, waiting
 * time and status through accessors that tolerate a missing object.
 */
package com.lanmezo.universal.internal.api.model;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

public class AgentRequest
{
  public static class Request
  {
    @SerializedName("agent_request") Data data;

    public Request(Context context,
                   String partner,
                   String uid,
                   int usecaseId,
                   int productId,
                   String displayName,
                   String caseId)
    {
      this.data = new Data(context,
                           partner,
                           uid,
                           usecaseId,
                           productId,
                           displayName,
                           caseId);
    }

    public static class Data
    {
      @SerializedName("status") String status = "attendee_request";

      @SerializedName("partner") String partner;

      @SerializedName("uid") String uid;

      @SerializedName("usecase") int usecaseId;

      @SerializedName("product") int productId;

      @SerializedName("clientMode") String clientMode = "mobileApp";

      @SerializedName("os") String os = "android";

      @SerializedName("device") String device;

      /**
       * The display name is sent under the server key "reference".
       */
      @SerializedName("reference") String displayName;

      @SerializedName("case") String caseId;

      public Data(Context context,
                  String partner,
                  String uid,
                  int usecaseId,
                  int productId,
                  String displayName,
                  String caseId)
      {
        this.partner = partner;
        this.uid = uid;
        this.usecaseId = usecaseId;
        this.productId = productId;
        this.displayName = displayName;
        this.caseId = caseId;

        // smallestScreenWidthDp is the narrower screen side in dp, so it does not change on
        // rotation; a 411 dp phone reports "mobile", an 800 dp tablet reports "tablet", and
        // exactly 600 counts as tablet.
        boolean mobile = context.getResources().getConfiguration().smallestScreenWidthDp < 600;

        this.device = mobile ? "mobile" : "tablet";
      }
    }
  }

  public static class Response
  {
    @SerializedName("agent_request") Data data;

    public Data data()
    {
      return data;
    }

    /**
     * Each accessor returns null or 0 when the reply had no "agent_request" object, so a 0 from
     * estimatedTime means either a zero wait or a missing object.
     */
    public String id()
    {
      return data != null ? data.id : null;
    }

    public int estimatedTime()
    {
      return data != null ? data.estimatedTime : 0;
    }

    @Nullable
    public String status()
    {
      return data != null ? data.status : null;
    }

    public static class Data
    {
      @SerializedName("id") public String id;

      @SerializedName("partner") String partner;

      @SerializedName("uid") String uid;

      @SerializedName("product") int productId;

      @SerializedName("reference") String reference;

      @SerializedName("waiting_time") public int estimatedTime;

      @SerializedName("status") public String status;

      @SerializedName("case") String caseId;
    }
  }
}
