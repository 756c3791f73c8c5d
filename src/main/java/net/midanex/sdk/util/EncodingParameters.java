/*
 * Two immutable holders of encoder settings: Audio for Opus complexity and bitrate, Video for VP8
 * CPU usage, thread count and noise sensitivity. The constructors store each value as given, with
 * no range checks, and the accessors return it unchanged.
 */
package net.midanex.sdk.util;

import java.util.Locale;

/**
 * Encoder settings handed to the media engine through {@code Rtcc.utils().setEncodingParameters(...)}.
 */
public final class EncodingParameters {

    /**
     * Private, so the outer class is never instantiated and serves only as a namespace for Audio
     * and Video.
     */
    private EncodingParameters() {
    }

    /**
     * Opus audio encoder settings.
     */
    public static final class Audio {
        private final int opusComplexity;
        private final int opusBitrate;

        public Audio(final int opusComplexity, final int opusBitrate) {
            this.opusComplexity = opusComplexity;
            this.opusBitrate = opusBitrate;
        }

        public int opusComplexity() {
            return opusComplexity;
        }

        public int opusBitrate() {
            return opusBitrate;
        }

        @Override
        public String toString() {
            // Locale.US keeps the digits ASCII whatever the device locale, e.g.
            // "Audio{opusComplexity=10, opusBitrate=32000}".
            return String.format(Locale.US, "Audio{opusComplexity=%d, opusBitrate=%d}", opusComplexity, opusBitrate);
        }
    }

    /**
     * VP8 video encoder settings.
     */
    public static final class Video {
        private final int vp8CpuUsage;
        private final int threads;
        private final boolean noiseSensitivity;

        public Video(final int vp8CpuUsage, final int threads, final boolean noiseSensitivity) {
            this.vp8CpuUsage = vp8CpuUsage;
            this.threads = threads;
            this.noiseSensitivity = noiseSensitivity;
        }

        public int vp8CpuUsage() {
            return vp8CpuUsage;
        }

        public int threads() {
            return threads;
        }

        public boolean noiseSensitivity() {
            return noiseSensitivity;
        }

        @Override
        public String toString() {
            // Prints, for example, "Video{vp8CpuUsage=4, threads=2, noiseSensitivity=false}", with
            // %b giving true or false.
            return String.format(Locale.US, "Video{vp8CpuUsage=%d, threads=%d, noiseSensitivity=%b}", vp8CpuUsage, threads, noiseSensitivity);
        }
    }
}
