/*
 * An immutable data-channel acknowledgement event. It holds a numeric id, a one-byte flag and an
 * optional uid, all fixed at construction.
 */
package net.midanex.sdk.event.datachannel;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.DataChannelModule;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class DataChannelAckEvent extends DataChannelEvent {
  private final int id;

  // The 0..255 range is declared by annotation only. The constructor stores the value as given.
  @IntRange(from = 0, to = 0xFF)
  private final int flag;

  // May be null. toString then prints uid='null' with the quotes kept.
  @Nullable
  private final String uid;

  public DataChannelAckEvent(@NonNull DataChannelModule dataChannelModule, int id, @IntRange(from = 0, to = 0xFF) int flag, @Nullable String uid) {
    super(dataChannelModule);

    this.id = id;
    this.flag = flag;
    this.uid = uid;
  }

  public int id() {
    return id;
  }

  @Nullable
  public String uid() {
    return uid;
  }

  @IntRange(from = 0, to = 0xFF)
  public int flag() {
    return flag;
  }

  public String toString() {
    return "DataChannelAckEvent{" +
            "id=" + id +
            ", uid='" + uid + '\'' +
            ", flag=" + flag +
            '}';
  }
}
