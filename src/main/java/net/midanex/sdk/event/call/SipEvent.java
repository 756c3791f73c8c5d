/*
 * An immutable call event that pairs a call with a SIP identifier string. Its toString shows only
 * the call's id.
 */
package net.midanex.sdk.event.call;

import net.midanex.sdk.Call;

@SuppressWarnings({"WeakerAccess"})
public class SipEvent extends CallEvent {
  private final String sipId;

  public SipEvent(Call call, String sipId) {
    super(call);
    this.sipId = sipId;
  }

  public String sipId() {
    return sipId;
  }

  // Prints the call's id rather than the whole call.
  public String toString() {
    return "SipEvent{" +
            "call=" + call.id() +
            ", sipId='" + sipId + '\'' +
            '}';
  }
}
