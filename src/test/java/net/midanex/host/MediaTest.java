/*
 * Checks that media pushed by local producer views comes back from the loopback peer. A camera
 * view fed one NV21 frame must show up on the remote participant's consumer view with the same
 * size and a grey centre pixel. A consumer that holds a frame must be released by an interrupt
 * when the call ends, without the frame being recycled under it. A shared 64x48 red view must
 * arrive intact, pointer positions must round-trip, and stopping the share must stop the producer.
 * cameraOn() and preview() drive the camera view by hand on separate threads, and the screens
 * record what they get in volatile fields for until().
 */
package net.midanex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.SurfaceTexture;

import net.midanex.sdk.Call;
import net.midanex.sdk.Frame;
import net.midanex.sdk.ScreenshareModule;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.call.ScreenshareEvent;
import net.midanex.sdk.event.call.VideoProfileEvent;
import net.midanex.sdk.internal.view.ScreenshareConsumerView;
import net.midanex.sdk.internal.view.ScreenshareProducerView;
import net.midanex.sdk.internal.view.VideoConsumerView;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

import org.junit.Test;

import java.util.Arrays;

/** Video and screen share: what the local producer views push comes back from the loopback peer. */
public class MediaTest extends RtccTestCase {

    @Test
    public void cameraFramesComeBackOnTheRemoteParticipantsConsumerView() throws Exception {
        final Call call = callActive("bob");
        final VideoProducerCameraView camera = cameraOn(call);
        final VideoScreen screen = new VideoScreen(app);
        // The consumer is set before any frame is pushed.
        call.participant().videoConsumer(screen);

        // the camera delivers a mid-grey NV21 frame
        final Point size = camera.getPreviewSize();
        // NV21 is a full Y plane of width*height bytes followed by interleaved chroma at half
        // that, e.g. 640x480 gives 307200 + 153600 = 460800 bytes.
        final byte[] nv21 = new byte[size.x * size.y * 3 / 2];
        Arrays.fill(nv21, 0, size.x * size.y, (byte) 0x50);
        // Chroma 0x80 carries no colour, and the test expects the centre pixel back as 0x50 in all
        // three channels.
        Arrays.fill(nv21, size.x * size.y, nv21.length, (byte) 0x80);
        preview(camera, nv21);

        until(() -> screen.frames > 0);
        assertEquals(Color.rgb(0x50, 0x50, 0x50), screen.pixel);
        assertEquals(size.x, screen.width);
        assertEquals(size.y, screen.height);
        until(() -> events.last(VideoProfileEvent.class) != null);
        // The video profile reported for the call is expected to be VGA.
        assertEquals(VideoModule.Profile.VGA, events.last(VideoProfileEvent.class).profile());
        final Call.Stats stats = call.stats();
        // The incoming width equals the preview width, since the peer sends the same frames back.
        assertEquals(size.x, stats.videoWidthIn);
        assertTrue(stats.videoRateOut > 0);
    }

    @Test
    public void aFrameBeingDispatchedIsNotRecycledWhenTheCallEnds() throws Exception {
        final Call call = callActive("bob");
        final VideoProducerCameraView camera = cameraOn(call);
        final HeldScreen screen = new HeldScreen(app);
        call.participant().videoConsumer(screen);
        final Point size = camera.getPreviewSize();
        // The frame content doesn't matter here, only that one frame reaches the consumer.
        preview(camera, new byte[size.x * size.y * 3 / 2]);
        // Waits until the consumer is blocked inside onFrame, holding the frame.
        until(() -> screen.holding);

        call.hangup();
        until(() -> call.status() == Call.Status.ENDED);
        // released means the hold ended through an interrupt, not through the 4 s deadline.
        assertTrue(screen.released);
        assertFalse(screen.recycledWhileHeld);
    }

    @Test
    public void sharedViewAndPointerComeBackFromThePeer() throws Exception {
        final Call call = callActive("bob");
        final ScreenshareModule share = call.screenshare();
        final ShareScreen screen = new ShareScreen(app);
        share.consumer(screen);
        final ScreenshareProducerView shared = new ScreenshareProducerView(app);
        // layout() gives the view its 64x48 size without a window.
        shared.layout(0, 0, 64, 48);
        shared.setBackgroundColor(Color.RED);
        share.producer(shared);

        share.start();
        until(() -> screen.frames > 0);
        assertTrue(events.last(ScreenshareEvent.class).isSending());
        assertTrue(share.isReceiving());
        assertEquals(64, screen.width);
        assertEquals(48, screen.height);
        // The centre pixel comes back as the red background.
        assertEquals(Color.RED, screen.pixel);

        final float[] pointer = new float[3];
        // The lambda writes into an array because it can't assign local variables.
        final ScreenshareModule.PointerReceiver receiver = (x, y, flag) -> {
            pointer[0] = x;
            pointer[1] = y;
            pointer[2] = flag;
        };
        share.pointerReceiver(receiver);
        share.sendPointer(0.5f, 0.25f, 3);
        // The flag is written last, so the wait is on it.
        until(() -> pointer[2] == 3);
        assertEquals(0.5f, pointer[0], 0f);
        assertEquals(0.25f, pointer[1], 0f);

        share.stop();
        until(() -> !share.isSending());
        // Stopping the share also stops the producer view.
        assertFalse(shared.isStarted());
    }

    /** The call's camera view, once the call sends and receives video and the camera previews. */
    private VideoProducerCameraView cameraOn(Call call) throws Exception {
        until(() -> call.video().isSending() && call.video().isReceiving());
        final VideoProducerCameraView camera = new VideoProducerCameraView(app);
        call.video().producer(camera);
        // The surface callback is called directly at 640x480, so the camera starts without a real
        // display.
        camera.onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        until(() -> camera.getPreviewSize() != null);
        return camera;
    }

    /** The camera delivers this NV21 frame on its own thread. */
    private static void preview(VideoProducerCameraView camera, byte[] nv21) throws InterruptedException {
        // A separate thread runs the callback, and join() keeps the call synchronous for the test.
        final Thread frames = new Thread(() -> camera.onPreviewFrame(nv21, null));
        frames.start();
        frames.join();
    }

    /** A host's consumer view, noting what it was given to show. */
    public static class VideoScreen extends VideoConsumerView {
        /**
         * Written on the delivery thread and read by the test's polling, hence volatile.
         */
        volatile int frames, width, height, pixel;

        public VideoScreen(Context context) {
            super(context);
        }

        @Override
        public void onFrame(Frame frame) {
            super.onFrame(frame);
            width = frame.bitmap.getWidth();
            height = frame.bitmap.getHeight();
            // Samples the centre pixel, e.g. (32, 24) for a 64x48 bitmap.
            pixel = frame.bitmap.getPixel(width / 2, height / 2);
            frames++;
        }
    }

    /**
     * Holds its first frame on the fetcher's thread until the call's teardown interrupts that thread, then notes whether
     * the frame was recycled in the second that follows.
     */
    public static class HeldScreen extends VideoConsumerView {
        volatile boolean holding, released, recycledWhileHeld;

        public HeldScreen(Context context) {
            super(context);
        }

        @Override
        public void onFrame(Frame frame) {
            // Only the first frame is held; later frames return at once.
            if (holding) return;
            holding = true;
            final long deadline = System.currentTimeMillis() + 4000;
            while (!Thread.currentThread().isInterrupted() && System.currentTimeMillis() < deadline) Thread.yield();
            // Thread.interrupted() reads and clears the flag, so the sleeps below are not cut
            // short straight away.
            released = Thread.interrupted();
            try {
                // At most 100 sleeps of 10 ms, about one second, ending early once the bitmap is
                // recycled.
                for (int i = 0; i < 100 && !frame.bitmap.isRecycled(); i++) Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
            recycledWhileHeld = frame.bitmap.isRecycled();
            // Restores the interrupt so the fetcher thread still sees the teardown's request.
            Thread.currentThread().interrupt();
        }
    }

    public static class ShareScreen extends ScreenshareConsumerView {
        /**
         * Same recording as VideoScreen, for screen share frames.
         */
        volatile int frames, width, height, pixel;

        public ShareScreen(Context context) {
            super(context);
        }

        @Override
        public void onFrame(Frame frame) {
            super.onFrame(frame);
            width = frame.bitmap.getWidth();
            height = frame.bitmap.getHeight();
            pixel = frame.bitmap.getPixel(width / 2, height / 2);
            frames++;
        }
    }
}
