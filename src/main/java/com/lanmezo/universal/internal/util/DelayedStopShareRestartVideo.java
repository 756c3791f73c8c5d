package com.lanmezo.universal.internal.util;

import com.lanmezo.universal.util.Trace;

import java.lang.ref.WeakReference;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.StatusEvent;

/**
 * Restarts the camera video of the referenced call on the next screenshare
 * event, if the call is still active and neither screenshare nor video is
 * being sent. Unregisters itself on that event or when the call ends.
 */
public class DelayedStopShareRestartVideo {

   /**
    * Weak reference so a listener left on the bus does not keep an ended call in memory.
    */
   private final WeakReference<Call> ref;

   public DelayedStopShareRestartVideo (Call call) {
      this.ref = new WeakReference<Call>(call);
   }

   @Event public void onCallStatusEvent (StatusEvent e) {
      if (e.status() == Call.Status.ENDED) {
         unregister();
      }
   }

   /**
    * Unregisters first, so it acts at most once even when no restart happens. The identity check
    * ignores events from other calls and fails once the referenced call was collected.
    */
   @Event public void onScreenshareEvent (ScreenshareEvent e) {
      unregister();

      Call call = e.call();
      VideoModule video = call.video();
      if (call == ref.get() && call.status() == Call.Status.ACTIVE && !e.isSending() && !video.isSending()) {
         Trace.d("DelayedStopShareRestartVideo restarting video");
         video.start();
      }
   }

   private void unregister() {
      Rtcc.instance().bus().unregister(this);
   }

}
