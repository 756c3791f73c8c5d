/*
 * Call event reporting one AudioModule.AudioRoute for a call; both values are required and kept as
 * given.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.AudioModule;
import net.midanex.sdk.Call;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class AudioRouteEvent extends CallEvent {
  @NonNull
  private final AudioModule.AudioRoute route;

  public AudioRouteEvent(@NonNull Call call, @NonNull AudioModule.AudioRoute route) {
    super(call);
    this.route = route;
  }

  @NonNull
  public AudioModule.AudioRoute route() {
    return route;
  }

  // The route prints through its own toString and the call through its id.
  public String toString() {
    return "AudioRouteEvent{" +
            "call=" + call.id() +
            ", route=" + route +
            '}';
  }
}
