/*
 * Immutable record of an SMS invite, keyed in JSON as listed below with the inherited timestamp
 * and type tag. When ActivityLogDetector matches its suffix to the text after the last underscore
 * of a callee id, the phone becomes the guest call's invitee.
 */
package com.lanmezo.universal.logs;

import com.google.gson.annotations.SerializedName;

public class SmsInviteLog extends ActivityLog {

  @SerializedName("p") private final String phone;
  @SerializedName("dn") private final String name;
  @SerializedName("sx") private final String suffix;
  @SerializedName("ss") private final boolean success;

  SmsInviteLog(long timestamp, String phone, String name, String suffix, boolean success) {
    super(timestamp);
    this.phone = phone;
    this.name = name;
    this.suffix = suffix;
    this.success = success;
  }

  public String phone() {
    return phone;
  }

  public String name() {
    return name;
  }

  public String suffix() {
    return suffix;
  }

  public boolean success() {
    return success;
  }

  public static class Builder extends ActivityLog.Builder {

    private final String phone;
    private String name;
    private String suffix;
    private boolean success;

    /**
     * The phone is fixed here and final, so the builder has no setter for it.
     */
    public Builder(long timestamp, String phone) {
      super(timestamp);
      this.phone = phone;
    }

    public Builder name(String name) {
      this.name = name;
      return this;
    }

    public Builder suffix(String suffix) {
      this.suffix = suffix;
      return this;
    }

    public Builder success(boolean success) {
      this.success = success;
      return this;
    }

    /**
     * Declared to return ActivityLog, not SmsInviteLog.
     */
    @Override
    public ActivityLog build() {
      return new SmsInviteLog(timestamp, phone, name, suffix, success);
    }
  }
}
