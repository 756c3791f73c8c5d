package net.midanex.sdk;

import android.support.annotation.NonNull;

import net.midanex.sdk.event.call.RecordingEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Logger;

/**
 * Provides {@link Call} main audio + video recording functionality.
 */
public class RecordingModule {

    private static final Logger log = Logger.RECORDING;

    @NonNull
    private final Rtcc rtcc;
    @NonNull
    private final Call call;
    @NonNull
    private final Native nativeInterface;
    private boolean isTeardown;
    private Status status = Status.UNDEFINED;

    RecordingModule(@NonNull final Rtcc rtcc, @NonNull final Call call, @NonNull final Native nativeInterface) {
        this.rtcc = rtcc;
        this.call = call;
        this.nativeInterface = nativeInterface;
    }

    /**
     * Returns the parent instance of {@link Rtcc}.
     *
     * @return the root reference for this session
     */
    @NonNull
    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * Start the {@link Call}'s recording of {@link Mode#AUDIO_AND_VIDEO} mode.
     *
     * @param path an URI to the desired recording's locations
     */
    public void start(final String path) {
        start(path, Mode.AUDIO_AND_VIDEO);
    }

    /**
     * Start the {@link Call}'s recording of {@link Mode#AUDIO_ONLY} or {@link Mode#AUDIO_AND_VIDEO} mode.
     *
     * @param path an URI to the desired recording's locations
     * @param mode the desired recording session mode
     */
    public void start(final String path, Mode mode) {
        if (log.d) {
            log.d("start(%s, %s)", path, mode);
        }

        if (path == null) {
            throw RtccExceptions.newNullPointerException("Recording [url] must not be null");
        }

        // Recording can start only from the initial state, so once stopped, start is refused until
        // teardown resets the status.
        if (ensureReady() && ensureStatus(Status.UNDEFINED)) {
            nativeInterface.start(path, mode);
        }
    }

    /**
     * Gets the recording current state.
     *
     * @return whether the recording is either recording or paused
     */
    public boolean isStarted() {
        return status == Status.RECORDING || status == Status.PAUSED;
    }

    /**
     * Pause an ongoing {@link Call#recording()}.
     */
    public void pause() {
        log.d("pause()");

        if (ensureReady() && ensureStatus(Status.RECORDING)) {
            // The status is not changed here; it changes only when the native layer reports back
            // through handle.
            call.nativeInterface.control(Call.Control.PAUSERECORD, call.id);
        }
    }

    /**
     * Gets the recording is current state.
     *
     * @return whether the recording was already started and in the paused state
     */
    public boolean isPaused() {
        return status == Status.PAUSED;
    }

    /**
     * Resume a {@link Call#recording()} which was already paused.
     */
    public void resume() {
        log.d("resume()");

        if (ensureReady() && ensureStatus(Status.PAUSED)) {
            call.nativeInterface.control(Call.Control.RESUMERECORD, call.id);
        }
    }

    /**
     * Stop a {@link Call#recording()} that is recording or paused.
     */
    public void stop() {
        log.d("stop()");

        // Stopping is allowed from either recording or paused.
        if (ensureReady() && ensureStatus(Status.RECORDING, Status.PAUSED)) {
            call.nativeInterface.control(Call.Control.STOPRECORD, call.id);
        }
    }

    /**
     * Gets the recording current state.
     *
     * @return whether the recording is stopped
     */
    public boolean isStopped() {
        return status == Status.STOPPED;
    }

    /**
     * Assigns a new {@link Call#recording()} bookmark.
     */
    public void bookmark() {
        log.d("bookmark()");

        // Bookmarks are accepted only while actively recording, not while paused.
        if (ensureReady() && ensureStatus(Status.RECORDING)) {
            call.nativeInterface.control(Call.Control.BOOKMARK, call.id);
        }
    }

    private boolean ensureReady() {
        // Checks run in order and stop at the first failure, so a torn-down module never queries
        // the connection, call or conference.
        return ensureNotTeardown()
                && Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)
                && Preconditions.enforceConferenceAdmin(log, call.conference());
    }

    /**
     * Gets the recording is current state.
     *
     * @return whether the recording is ongoing
     */
    public boolean isRecording() {
        return status == Status.RECORDING;
    }

    /**
     * Called from native code with a state code; there is no transition check, so a repeated code
     * reposts the same event.
     */
    void handle(final int state) {
        // native recording state codes
        switch (state) {

            // Only these three native codes change state; any other code is ignored and posts
            // nothing.
            case Constants.CallStatus.RECORD_STARTED:
                status = Status.RECORDING;
                // The event's boolean is true only for the recording state; paused and stopped
                // both post false.
                rtcc.bus.post(new RecordingEvent(RecordingModule.this.call, true));
                break;
            case Constants.CallStatus.RECORD_PAUSED:
                status = Status.PAUSED;
                rtcc.bus.post(new RecordingEvent(RecordingModule.this.call, false));
                break;
            case Constants.CallStatus.RECORD_STOPPED:
                status = Status.STOPPED;
                rtcc.bus.post(new RecordingEvent(RecordingModule.this.call, false));
                break;
        }
    }

    void teardown() {
        // After teardown every control is refused permanently, even though the status is reset to
        // its initial value.
        isTeardown = true;
        status = Status.UNDEFINED;
    }

    private boolean ensureStatus(Status status) {
        boolean ok = true;
        if (this.status != status) {
            log.i("The [recording] must be [%s] but is [%s]", status, this.status);
            ok = false;
        }
        return ok;
    }

    private boolean ensureStatus(Status status1, Status status2) {
        boolean ok = true;
        if (status != status1 && status != status2) {
            log.i("The [recording] must be [%s] or [%s] but is [%s]", status1, status2, status);
            ok = false;
        }
        return ok;
    }

    private boolean ensureNotTeardown() {
        boolean ok = true;
        if (this.isTeardown) {
            log.i("RecordingModule must not be [teardown]");
            ok = false;
        }
        return ok;
    }

    /**
     * Recording mode settings.
     */
    public enum Mode {
        /**
         * The resultant recording file will be audio-only.
         */
        AUDIO_ONLY(5),
        /**
         * The resultant recording file will contain both audio and video.
         */
        AUDIO_AND_VIDEO(7);

        private final int value;

        Mode(final int value) {
            this.value = value;
        }
    }

    /**
     * Recording status settings.
     */
    private enum Status {
        /**
         * Default initialization status.
         */
        UNDEFINED,
        /**
         * The recording is in the {@code started} state.
         */
        RECORDING,
        /**
         * The recording is in the {@code paused} state.
         */
        PAUSED,
        /**
         * The recording is in the {@code stopped} state.
         */
        STOPPED
    }

    interface Native {

        Native JNI = new Native() {

            @Override
            public void start(@NonNull String url, @NonNull Mode mode) {
                // Only the mode's integer value crosses into native code: 5 for audio only, 7 for
                // audio and video.
                Jni.nStartRecording(url, mode.value);
            }
        };

        void start(@NonNull final String url, @NonNull final Mode mode);
    }
}
