/*
 * An immutable data-channel event for an out-of-band message with an id, a uid and a payload.
 * ack() answers it through the owning module, passing this event's uid and id along with a flag
 * chosen by the caller.
 */
package net.midanex.sdk.event.datachannel;

import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.DataChannelModule;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class DataChannelOutOfBandEvent extends DataChannelEvent {
  private final int id;

  @Nullable
  private final String uid;

  @Nullable
  private final byte[] payload;

  public DataChannelOutOfBandEvent(@NonNull DataChannelModule dataChannelModule, int id, @Nullable String uid, @Nullable byte[] payload) {
    super(dataChannelModule);
    this.id = id;
    this.uid = uid;
    this.payload = payload;
  }

  public int id() {
    return id;
  }

  @Nullable
  public String uid() {
    return uid;
  }

  @Nullable
  public byte[] payload() {
    return payload;
  }

  // Delegates to dataChannel().ack with the arguments ordered uid, id, flag, and returns whatever
  // that call reports. A null uid is passed through unchanged.
  public final boolean ack(@IntRange(from = 0, to = 0xFF) int flag) {
    return dataChannel().ack(uid, id, flag);
  }

  // Shows the payload only as its length, which is -1 when the payload is null.
  public String toString() {
    return "DataChannelOutOfBandEvent{" +
            "id=" + id +
            ", uid='" + uid + '\'' +
            ", payload=" + (payload == null ? -1 : payload.length) +
            '}';
  }
}
