/*
 * Abstract base holding the Call for its subclasses; the field is protected so their toString
 * methods can read call.id() directly.
 */
package net.midanex.sdk.event.call;

import android.support.annotation.NonNull;

import net.midanex.sdk.Call;
import net.midanex.sdk.event.Event;

/** Base of the events about one {@link Call}. */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class CallEvent extends Event {
  @NonNull
  protected final Call call;

  public CallEvent(@NonNull Call call) {
    this.call = call;
  }

  @NonNull
  public Call call() {
    return call;
  }
}
