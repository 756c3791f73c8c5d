/*
 * Immutable record of an email invite, keyed in JSON as listed below with the inherited timestamp
 * and type tag. ActivityLogDetector compares its suffix with the text after the last underscore of
 * a callee id; on a match the email becomes the guest call's invitee and this suffix becomes its
 * suffix.
 */
package com.lanmezo.universal.logs;

import com.google.gson.annotations.SerializedName;

public class EmailInviteLog extends ActivityLog {

  @SerializedName("e") private final String email;
  @SerializedName("dn") private final String name;
  @SerializedName("sx") private final String suffix;
  @SerializedName("ss") private final boolean success;

  EmailInviteLog(long timestamp, String email, String name, String suffix, boolean success) {
    super(timestamp);
    this.email = email;
    this.name = name;
    this.suffix = suffix;
    this.success = success;
  }

  public String email() {
    return email;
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

    private final String email;
    private String name;
    private String suffix;
    private boolean success;

    /**
     * The email is fixed here and final, so it cannot be changed through the builder.
     */
    public Builder(long timestamp, String email) {
      super(timestamp);
      this.email = email;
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

    @Override
    public EmailInviteLog build() {
      return new EmailInviteLog(timestamp, email, name, suffix, success);
    }
  }
}
