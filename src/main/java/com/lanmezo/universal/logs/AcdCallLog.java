/*
 * Immutable record of one call, stored by Gson under the short keys below plus the inherited
 * timestamp and type tag. The constructor is package-private, so code outside this package creates
 * one only through Builder, whose unset fields stay at 0, null and false. ActivityLogDetector
 * fills duration with the call's active duration and reference with a display name.
 */
package com.lanmezo.universal.logs;

import com.google.gson.annotations.SerializedName;

public class AcdCallLog extends ActivityLog {

  @SerializedName("d") private final long duration;
  @SerializedName("r") private final String reference;
  @SerializedName("ss") private final boolean success;

  AcdCallLog(long timestamp,
             long duration,
             String reference,
             boolean success) {
    super(timestamp);
    this.duration = duration;
    this.reference = reference;
    this.success = success;
  }

  public long duration() {
    return duration;
  }

  public String reference() {
    return reference;
  }

  public boolean success() {
    return success;
  }

  public static class Builder extends ActivityLog.Builder {

    private long duration;
    private String reference;
    private boolean success;

    public Builder(long timestamp) {
      super(timestamp);
    }

    public Builder duration(long duration) {
      this.duration = duration;
      return this;
    }

    public Builder reference(String reference) {
      this.reference = reference;
      return this;
    }

    public Builder success(boolean success) {
      this.success = success;
      return this;
    }

    /**
     * Each call builds a new log from the builder's current values, so one builder can yield
     * several logs.
     */
    @Override
    public AcdCallLog build() {
      return new AcdCallLog(timestamp, duration, reference, success);
    }
  }
}
