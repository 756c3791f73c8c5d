/*
 * Base of every stored log: it holds the timestamp and a type label that the constructor looks up
 * from the concrete class, and that lookup throws a RuntimeException for any class not listed in
 * ActivityLogRepository.Types.
 */
package com.lanmezo.universal.logs;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

@Keep
public abstract class ActivityLog implements Comparable<ActivityLog> {

  @SerializedName("t")
  private final long timestamp;
  @SerializedName(ActivityLogRepository.RUNTIME_TYPE_ADAPTER_TAG)
  private final String type;

  ActivityLog(long timestamp) {
    this.timestamp = timestamp;
    this.type = ActivityLogRepository.Types.getTagOf(getClass());
  }

  public String type() {
    return type;
  }

  public long timestamp() {
    return timestamp;
  }

  /**
   * Sorts newest first: for timestamps 5 and 3, comparing 5 to 3 gives -1, so 5 comes first.
   */
  @Override
  public int compareTo(@NonNull ActivityLog another) {
    return another.timestamp < this.timestamp ? -1 : another.timestamp == this.timestamp ? 0 : 1;
  }

  static abstract class Builder {
    long timestamp;

    public Builder(long timestamp) {
      this.timestamp = timestamp;
    }

    public abstract ActivityLog build();
  }
}
