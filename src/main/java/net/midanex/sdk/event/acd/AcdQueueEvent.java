/*
 * Bus event carrying one AcdModule.Request, stored and returned by reference; toString delegates
 * to the request's own toString.
 */
package net.midanex.sdk.event.acd;

import android.support.annotation.NonNull;

import net.midanex.sdk.AcdModule;
import net.midanex.sdk.event.Event;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class AcdQueueEvent extends Event {
  // The module's live request, so later updates show through it.
  @NonNull
  private final AcdModule.Request request;

  public AcdQueueEvent(@NonNull AcdModule.Request request) {
    this.request = request;
  }

  @NonNull
  public AcdModule.Request request() {
    return request;
  }

  // Overrides Event.toString, which would print only the class name.
  public String toString() {
    return "AcdQueueEvent{" +
            "request=" + request +
            '}';
  }
}
