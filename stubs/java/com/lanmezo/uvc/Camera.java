/*
 * Stand-in for the UVC driver library's camera (a device and its native driver can't be had here): it opens a device
 * from its control block and, while previewing, delivers NV21 frames of the asked preview size to the frame callback
 * from a thread of its own, about 15 per second. Each frame is a grey level that steps from frame to frame.
 */
package com.lanmezo.uvc;

import android.view.Surface;

import java.nio.ByteBuffer;

public class Camera {
    private static final int DEFAULT_WIDTH = 640, DEFAULT_HEIGHT = 480;
    private static final long FRAME_INTERVAL_MS = 66;

    private UsbControlBlock ctrlBlock;
    private Size previewSize;
    private Surface surface;
    private FrameCallback frameCallback;
    private int zoom;
    private boolean autoFocus;
    private Thread previewThread;

    public synchronized void open(UsbControlBlock ctrlBlock) {
        if (ctrlBlock == null || !ctrlBlock.isOpen()) throw new IllegalStateException("USB device is not open");
        this.ctrlBlock = ctrlBlock;
    }

    /**
     * Reads the camera's parameters back after opening or a change: a camera with no size set gets its default.
     */
    public synchronized void updateCameraParams() {
        ensureOpen();
        if (previewSize == null) previewSize = new Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
    }

    public synchronized void setPreviewSize(int width, int height) {
        ensureOpen();
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid preview size " + width + "x" + height);
        previewSize = new Size(width, height);
    }

    public synchronized Size getPreviewSize() {
        return previewSize;
    }

    public synchronized void setPreviewDisplay(Surface surface) {
        this.surface = surface;
    }

    /**
     * Only NV21 (pixel format 4) frames are delivered.
     */
    public synchronized void setFrameCallback(FrameCallback callback, int pixelFormat) {
        if (callback != null && pixelFormat != 4) throw new IllegalArgumentException("Unsupported pixel format " + pixelFormat);
        this.frameCallback = callback;
    }

    public synchronized void setZoom(int zoom) {
        this.zoom = Math.max(0, Math.min(100, zoom));
    }

    public synchronized int getZoom() {
        return zoom;
    }

    public synchronized void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public synchronized void startPreview() {
        ensureOpen();
        if (previewThread != null) return;
        previewThread = new Thread(this::preview, "UvcCamera");
        previewThread.start();
    }

    public void stopPreview() {
        Thread thread;
        synchronized (this) {
            thread = previewThread;
            previewThread = null;
        }
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void destroy() {
        stopPreview();
        synchronized (this) {
            frameCallback = null;
            surface = null;
            ctrlBlock = null;
        }
    }

    private void preview() {
        int frameIndex = 0;
        while (!Thread.currentThread().isInterrupted()) {
            FrameCallback callback;
            Size size;
            synchronized (this) {
                if (previewThread != Thread.currentThread()) return;
                callback = frameCallback;
                size = previewSize;
            }
            if (callback != null && size != null) {
                callback.onFrame(nv21Frame(size, frameIndex++));
            }
            try {
                Thread.sleep(FRAME_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static ByteBuffer nv21Frame(Size size, int frameIndex) {
        int lumaSize = size.width * size.height;
        ByteBuffer frame = ByteBuffer.allocateDirect(lumaSize * 3 / 2);
        byte luma = (byte) (16 + (frameIndex * 8) % 220);
        for (int i = 0; i < lumaSize; i++) frame.put(luma);
        while (frame.hasRemaining()) frame.put((byte) 128);
        frame.rewind();
        return frame;
    }

    private void ensureOpen() {
        if (ctrlBlock == null) throw new IllegalStateException("Camera is not open");
    }
}
