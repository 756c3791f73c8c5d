/*
 * Abstract base holding the DataChannelModule an event concerns; with no toString of its own, it
 * prints as Event does unless a subclass overrides.
 */
package net.midanex.sdk.event.datachannel;

import android.support.annotation.NonNull;

import net.midanex.sdk.DataChannelModule;
import net.midanex.sdk.event.Event;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class DataChannelEvent extends Event {
  @NonNull
  private final DataChannelModule dataChannel;

  public DataChannelEvent(@NonNull DataChannelModule dataChannel) {
    this.dataChannel = dataChannel;
  }

  @NonNull
  public DataChannelModule dataChannel() {
    return dataChannel;
  }
}
