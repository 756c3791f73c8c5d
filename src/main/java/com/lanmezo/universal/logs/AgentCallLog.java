/*
 * Immutable agent call record, stored by Gson under the keys below with the inherited timestamp
 * and type tag. ActivityLogDetector sets inbound to true for agent-to-agent calls in INTERNAL mode
 * and for denied agent calls, and to false in WAIT_INTERNAL mode. Success is false only for denied
 * or terminated attempts, which also get duration 0.
 */
package com.lanmezo.universal.logs;

import com.google.gson.annotations.SerializedName;

public class AgentCallLog extends ActivityLog {

  @SerializedName("d") private final long duration;
  @SerializedName("a") private final String agent;
  @SerializedName("in") private final boolean inbound;
  @SerializedName("ss") private final boolean success;

  AgentCallLog(long timestamp,
               long duration,
               String agent,
               boolean inbound,
               boolean success) {
    super(timestamp);
    this.duration = duration;
    this.agent = agent;
    this.inbound = inbound;
    this.success = success;
  }

  public long duration() {
    return duration;
  }

  public String agent() {
    return agent;
  }

  public boolean inbound() {
    return inbound;
  }

  public boolean success() {
    return success;
  }

  public static class Builder extends ActivityLog.Builder {

    private long duration;
    private String agent;
    private boolean inbound;
    private boolean success;

    public Builder(long timestamp) {
      super(timestamp);
    }

    public Builder duration(long duration) {
      this.duration = duration;
      return this;
    }

    public Builder agent(String agent) {
      this.agent = agent;
      return this;
    }

    public Builder inbound(boolean inbound) {
      this.inbound = inbound;
      return this;
    }

    public Builder success(boolean success) {
      this.success = success;
      return this;
    }

    /**
     * Declared to return ActivityLog, so callers need a cast to read the agent-specific accessors.
     */
    @Override
    public ActivityLog build() {
      return new AgentCallLog(timestamp, duration, agent, inbound, success);
    }
  }
}
