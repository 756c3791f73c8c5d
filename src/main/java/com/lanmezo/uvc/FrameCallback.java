package com.lanmezo.uvc;

import java.nio.ByteBuffer;

/**
 * Receives each preview frame of a Camera, in the pixel format asked in Camera.setFrameCallback, on the camera's
 * own thread.
 */
public interface FrameCallback {

    /**
     * Runs on the camera's thread, so state shared with other threads needs its own locking.
     */
    void onFrame(ByteBuffer frame);
}
