/*
 * Immutable record of an invite that keeps only a suffix and a success flag besides the inherited
 * timestamp and type tag. ActivityLogDetector can match it to a guest call by suffix, but with no
 * phone or email the guest call's invitee falls back to the caller's default.
 */
package com.lanmezo.universal.logs;

import com.google.gson.annotations.SerializedName;

public class UrlInviteLog extends ActivityLog {

  @SerializedName("sx") private final String suffix;
  @SerializedName("ss") private final boolean success;

  UrlInviteLog(long timestamp, String suffix, boolean success) {
    super(timestamp);
    this.suffix = suffix;
    this.success = success;
  }

  public String suffix() {
    return suffix;
  }

  public boolean success() {
    return success;
  }

  public static class Builder extends ActivityLog.Builder {

    private String suffix;
    private boolean success;

    public Builder(long timestamp) {
      super(timestamp);
    }

    public Builder suffix(String suffix) {
      this.suffix = suffix;
      return this;
    }

    public Builder success(boolean success) {
      this.success = success;
      return this;
    }

    @Override
    public UrlInviteLog build() {
      return new UrlInviteLog(timestamp, suffix, success);
    }
  }
}
