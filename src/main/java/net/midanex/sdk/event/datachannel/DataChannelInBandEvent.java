/*
 * An immutable data-channel event that carries a raw in-band payload, with no id or uid attached.
 */
package net.midanex.sdk.event.datachannel;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import net.midanex.sdk.DataChannelModule;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class DataChannelInBandEvent extends DataChannelEvent {
  // The array reference is stored and returned as is, so the caller and this event share one
  // array.
  @Nullable
  private final byte[] payload;

  public DataChannelInBandEvent(@NonNull DataChannelModule dataChannelModule, @Nullable byte[] payload) {
    super(dataChannelModule);
    this.payload = payload;
  }

  @Nullable
  public byte[] payload() {
    return payload;
  }

  // Logs the payload length, never the bytes. A null payload prints -1 and an empty array prints
  // 0.
  public String toString() {
    return "DataChannelInBandEvent{" +
            "payload=" + (payload == null ? -1 : payload.length) +
            '}';
  }
}
