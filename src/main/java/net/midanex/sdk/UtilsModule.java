/*
 * Forwards engine-wide settings (dead-party timeout and audio or video encoding parameters) and a
 * benchmark run to a Native bridge, logging each call first.
 */
package net.midanex.sdk;

import net.midanex.sdk.util.EncodingParameters;
import net.midanex.sdk.util.Logger;

public class UtilsModule {
    private static Logger log = Logger.ENGINE;

    /**
     * Supplied by the caller; Native.JNI is the default bridge, and another implementation can be
     * injected.
     */
    private final Native nativeInterface;

    public UtilsModule(Native nativeInterface) {
        this.nativeInterface = nativeInterface;
    }

    public void setDeadPartyTimeout(int timeoutSecs) {
        log.d("setDeadPartyTimeout(timeout=%d)", timeoutSecs);
        // The boolean returned by the bridge is discarded, so callers cannot tell whether the
        // setting took effect.
        nativeInterface.setDeadPartyTimeout(timeoutSecs);
    }

    public void setEncodingParameters(EncodingParameters.Video parameters) {
        log.d("setEncodingParameters(%s)", parameters);
        nativeInterface.setEncodingParameters(parameters);
    }

    public void setEncodingParameters(EncodingParameters.Audio parameters) {
        log.d("setEncodingParameters(%s)", parameters);
        nativeInterface.setEncodingParameters(parameters);
    }

    public int bench() {
        log.d("bench()");
        return nativeInterface.bench();
    }

    public interface Native {
        /**
         * Unpacks each parameter object into primitive arguments for the static Jni calls.
         */
        Native JNI = new Native() {
            @Override
            public boolean setDeadPartyTimeout(int timeoutSecs) {
                return Jni.nSetDeadPartyTimeout(timeoutSecs);
            }

            @Override
            public boolean setEncodingParameters(EncodingParameters.Audio parameters) {
                return Jni.nSetAudioEncodingParameters(parameters.opusComplexity(), parameters.opusBitrate());
            }

            @Override
            public boolean setEncodingParameters(EncodingParameters.Video parameters) {
                // The boolean noiseSensitivity flag is passed as an int: true becomes 1 and false
                // becomes 0.
                return Jni.nSetVideoEncodingParameters(parameters.vp8CpuUsage(), parameters.threads(), parameters.noiseSensitivity() ? 1 : 0);
            }

            @Override
            public int bench() {
                return Jni.nBench();
            }
        };

        boolean setDeadPartyTimeout(int timeoutSecs);

        boolean setEncodingParameters(EncodingParameters.Audio parameters);

        boolean setEncodingParameters(EncodingParameters.Video parameters);

        int bench();
    }
}
