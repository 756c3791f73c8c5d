/*
 * Call event carrying one VideoModule.Profile for a call, required and kept as given; toString
 * prints the call id and the profile through its own toString.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;
import net.midanex.sdk.VideoModule;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class VideoProfileEvent extends CallEvent {
  @NonNull
  private final VideoModule.Profile profile;

  public VideoProfileEvent(@NonNull Call call, @NonNull VideoModule.Profile profile) {
    super(call);
    this.profile = profile;
  }

  @NonNull
  public VideoModule.Profile profile() {
    return profile;
  }

  public String toString() {
    return "VideoProfileEvent{" +
            "call=" + call.id() +
            ", profile=" + profile +
            '}';
  }
}
