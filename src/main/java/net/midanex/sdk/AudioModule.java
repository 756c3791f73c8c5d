/*
 * Manages a call's local audio: it starts and stops the native audio engine, mutes and unmutes the
 * recorder and player, picks between speaker and headset output, and reacts to headsets being
 * plugged in, Bluetooth headsets connecting, audio focus changes and phone calls. Public methods
 * check the teardown flag and then post messages to a private handler thread, so native calls,
 * receiver registration and focus requests run one at a time in the order they were posted. The
 * shared fields, such as the state, route, mute flags and pending restore values, are read and
 * written by both the calling thread and that handler thread. Changes to the route and to mute
 * state are published on the rtcc event bus as AudioRouteEvent and AudioEvent. The owner sets
 * frequency and frame length, calls onStart and onStop, and finishes with teardown, which stops
 * the handler thread.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import net.midanex.sdk.event.call.AudioEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;

public class AudioModule {

    private static final Logger log = Logger.AUDIO;

    @NonNull
    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * Checked in the constructor through Preconditions.enforcePermissions before any audio service
     * is touched.
     */
    @NonNull
    private static final Permission[] PERMISSIONS = {
            Permission.RECORD_AUDIO,
            Permission.MODIFY_AUDIO_SETTINGS
    };

    @NonNull
    private final Rtcc rtcc;

    @NonNull
    private final Call call;

    @NonNull
    private final WiredHeadsetReceiver wiredHeadsetReceiver = new WiredHeadsetReceiver();

    @NonNull
    private final BluetoothReceiver bluetoothReceiver = new BluetoothReceiver();

    @NonNull
    private final AudioHandler audioHandler;

    /**
     * Guards registerReceiver and unregisterReceiver so that repeated START_AUDIO or STOP_AUDIO
     * messages never register or unregister the wired receiver twice.
     */
    boolean isWiredHeadsetReceiverRegistered;

    boolean isBluetoothReceiverRegistered;

    @NonNull
    private final AudioManager audioManager;

    private AudioFocusRequest audioFocusRequest;

    /**
     * Set when a focus request was denied while the phone was not idle; the next focus gain then
     * asks for focus again instead of just restoring the mute state.
     */
    private boolean audioFocusRequiredAgain;

    /**
     * Null means there is nothing to restore. False means a focus loss muted the player and it
     * should be unmuted when focus comes back.
     */
    @Nullable
    private Boolean restorePlayerState;

    /**
     * Same meaning as restorePlayerState, for the recorder.
     */
    @Nullable
    private Boolean restoreRecorderState;

    /**
     * Written only by the Bluetooth receiver; lets updateAudioState start SCO for a connected
     * headset even when no A2DP device is reported.
     */
    private boolean isBluetoothHeadset;

    @NonNull
    private final Native nativeInterface;

    /**
     * Volatile because the owner writes it through setFrequency on its own thread and START_AUDIO
     * reads it on the handler thread.
     */
    private volatile int frequency;

    private volatile int frameLength;

    private boolean isRecorderMuted;

    private boolean isPlayerMuted;

    @NonNull
    private AudioRoute route = AudioRoute.SPEAKER;

    /**
     * Volatile because onStart and onStop change it on the caller's thread, while the START_AUDIO
     * and STOP_AUDIO handlers change it on the handler thread.
     */
    @NonNull
    private volatile State state = State.STOPPED;


    /**
     * Chooses the starting route from the devices already present, applies the matching
     * speakerphone setting, then starts the handler thread that runs every later audio operation.
     */
    AudioModule(@NonNull Rtcc rtcc, Call call, @NonNull Native nativeInterface) {
        this.rtcc = rtcc;
        this.call = call;
        this.nativeInterface = nativeInterface;

        Context context = rtcc.context();

        Preconditions.enforcePermissions(log, context, AudioModule.class.getSimpleName(), PERMISSIONS);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // A wired headset, an A2DP device or active SCO each count as a headset; only when none of
        // them is present does output start on the speaker.
        if (audioManager.isWiredHeadsetOn() || isBluetoothA2dpOn(audioManager) || audioManager.isBluetoothScoOn()) {
            route = AudioRoute.HEADSET;
        } else {
            route = AudioRoute.SPEAKER;
        }

        setSpeakerphoneOnSafe(audioManager, route == AudioRoute.SPEAKER);

        HandlerThread audioHandlerThread = new HandlerThread("AudioModuleHandlerThread");
        audioHandlerThread.start();
        // The handler's constructor queues INIT_LISTENER, so the phone state listener is created
        // on the handler thread rather than on the caller's thread.
        this.audioHandler = new AudioHandler(audioHandlerThread);
    }

    /**
     * Before API 26 this uses the deprecated AudioManager query. From API 26 it scans every input
     * and output device and returns true as soon as one has type TYPE_BLUETOOTH_A2DP. An empty or
     * null device array gives false.
     */
    @SuppressWarnings("deprecation")
    private static boolean isBluetoothA2dpOn(AudioManager audioManager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return audioManager.isBluetoothA2dpOn();
        } else {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            if (audioDevices != null && audioDevices.length > 0) {
                for (AudioDeviceInfo audioDevice : audioDevices) {
                    if (audioDevice.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Any exception thrown by setSpeakerphoneOn is caught and dropped, so route changes and
     * construction continue past it.
     */
    private static void setSpeakerphoneOnSafe(AudioManager audioManager, boolean enable) {
        try {
            audioManager.setSpeakerphoneOn(enable);
        } catch (Exception e) {
        }
    }

    /**
     * Read only when START_AUDIO runs, so a value set after onStart has no effect until the next
     * start.
     */
    void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }

    /**
     * Setting STARTING on the caller's thread makes a second onStart return early before the
     * handler has run. When audio is disabled in the call parameters, MUTE_RECORDER is queued
     * ahead of START_AUDIO, so the recorder is muted in the same pass as the start.
     */
    public void onStart() {
        log.d("onStart()");

        if (!ensureNotTeardown()) {
            return;
        }

        switch (state) {
            case STARTING:
                log.i("AudioModule is already [starting]");
                return;
            case STARTED:
                log.i("AudioModule is already [started]");
                return;
            // A stop that is still pending runs first: state stays STOPPING until STOP_AUDIO and
            // then START_AUDIO run in order.
            case STOPPING:
                break;
            case STOPPED:
                state = State.STARTING;
                break;
        }

        if (!call.parameters().audio()) {
            audioHandler.sendEmptyMessage(AudioHandler.MUTE_RECORDER);
        }

        audioHandler.sendEmptyMessage(AudioHandler.START_AUDIO);
    }

    /**
     * Only queues the change. isRecorderMuted stays at its old value until the handler processes
     * the message.
     */
    public void muteRecorder(boolean mute) {
        if (log.d) log.d("muteRecorder(%b)", mute);

        if (!ensureNotTeardown()) {
            return;
        }

        audioHandler.sendEmptyMessage(mute ? AudioHandler.MUTE_RECORDER : AudioHandler.UNMUTE_RECORDER);
    }

    public boolean isRecorderMuted() {
        return isRecorderMuted;
    }

    public void mutePlayer(boolean mute) {
        if (log.d) log.d("mutePlayer(%b)", mute);

        if (!ensureNotTeardown()) {
            return;
        }

        audioHandler.sendEmptyMessage(mute ? AudioHandler.MUTE_PLAYER : AudioHandler.UNMUTE_PLAYER);
    }

    public boolean isPlayerMuted() {
        return isPlayerMuted;
    }

    /**
     * Only a STARTED module moves to STOPPING here. A STOPPED or STOPPING module ignores the call.
     */
    public void onStop() {
        log.d("onStop()");

        if (!ensureNotTeardown()) {
            return;
        }

        switch (state) {
            // A start that is still pending runs first the same way: START_AUDIO and then
            // STOP_AUDIO run in order.
            case STARTING:
                break;
            case STARTED:
                state = State.STOPPING;
                break;
            case STOPPING:
                log.i("AudioModule is already [stopping]");
                return;
            case STOPPED:
                log.i("AudioModule is already [stopped]");
                return;
        }

        audioHandler.sendEmptyMessage(AudioHandler.STOP_AUDIO);
    }

    public AudioRoute route() {
        return route;
    }

    /**
     * Setting the route that is already current posts no event, but updateAudioState still runs
     * and reapplies speakerphone and Bluetooth SCO.
     */
    public void route(AudioRoute route) {
        if (log.d) log.d("route(%s)", route);
        if (route == null) {
            throw RtccExceptions.newNullPointerException("[route] must not be null");
        }

        updateAudioRoute(route);
    }

    private void updateAudioRoute(@NonNull AudioRoute route) {

        if (this.route != route) {
            this.route = route;
            rtcc.bus().post(new AudioRouteEvent(call, route));
        }

        updateAudioState();
    }

    /**
     * For HEADSET it turns the speakerphone off and queues START_BLUETOOTH only when an A2DP
     * device or a connected Bluetooth headset is present. Otherwise it turns the speakerphone on
     * for SPEAKER and queues STOP_BLUETOOTH.
     */
    private void updateAudioState() {
        if (route == AudioRoute.HEADSET) {

            setSpeakerphoneOnSafe(audioManager, false);

            if (isBluetoothA2dpOn(audioManager) || isBluetoothHeadset) {
                audioHandler.sendEmptyMessage(AudioHandler.START_BLUETOOTH);
            }
        } else {
            setSpeakerphoneOnSafe(audioManager, route == AudioRoute.SPEAKER ? true : false);
            audioHandler.sendEmptyMessage(AudioHandler.STOP_BLUETOOTH);
        }
    }

    /**
     * Abandons focus with the same object that requested it: the AudioFocusRequest on API 26 and
     * later, and the handler as listener on older releases.
     */
    private int getAbandonAudioFocusResult() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? audioManager.abandonAudioFocusRequest(audioFocusRequest) :
                audioManager.abandonAudioFocus(audioHandler);
    }

    /**
     * The listener is stopped first so that at most one listen is active afterwards. A denied
     * request still counts as success when the telephony call state is IDLE. If the state is
     * OFFHOOK or RINGING, both directions are muted, and the listener is left running so that the
     * end of that call can trigger applyAudioFocusGain.
     */
    private void requestAudioFocus(Context context) {
        boolean focusRequestSuccessful;

        audioHandler.stopPhoneStateListener(context);

        int focusRequestResult = getRequestAudioFocusResult();

        if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focusRequestSuccessful = true;
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            log.e("Unable to request Audio Focus");
            int callState = tm.getCallState();
            log.w("Current call state: " + callStateToString(callState));

            focusRequestSuccessful = callState == TelephonyManager.CALL_STATE_IDLE;
        }

        if (focusRequestSuccessful) {
            audioFocusRequiredAgain = false;

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            // Undoes any mutes that an earlier focus loss recorded in restoreRecorderState and
            // restorePlayerState.
            restorePlayerAndRecorderState();

            // Check if phone state receiver should be registered
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // From Lollipop on, a successful request leaves call tracking to the focus
                // callbacks, and the phone state listener is started only after a denial.
                audioHandler.startPhoneStateListener(context);
            }
        } else {
            audioFocusRequiredAgain = true;
            applyAudioFocusLoss();

            audioHandler.startPhoneStateListener(context);
        }
    }

    /**
     * On API 26 and later, the AudioFocusRequest is built once, for voice communication speech
     * with full gain, and reused on every later request. Older releases pass the handler and
     * STREAM_VOICE_CALL directly.
     */
    private int getRequestAudioFocusResult() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (audioFocusRequest == null) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build();
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(audioAttributes)
                        .setOnAudioFocusChangeListener(audioHandler)
                        .build();
            }

            return audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            return audioManager.requestAudioFocus(audioHandler, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
    }

    /**
     * Records a restore value only for a side that is not muted and has no pending restore value.
     * For example, if the user already muted the recorder, restoreRecorderState stays null and
     * gaining focus leaves it muted. An unmuted player gets false and a queued MUTE_PLAYER.
     */
    private void applyAudioFocusLoss() {
        log.d("applyAudioFocusLoss()");

        if (restoreRecorderState == null && !isRecorderMuted) {
            restoreRecorderState = false;
            muteRecorder(true);
        }

        if (restorePlayerState == null && !isPlayerMuted) {
            restorePlayerState = false;
            mutePlayer(true);
        }
    }

    /**
     * When focus must be requested again, requestAudioFocus sets the communication mode itself.
     * Otherwise the mode is set here if needed before the saved mute states are restored.
     */
    private void applyAudioFocusGain() {
        log.d("applyAudioFocusGain()");

        if (!audioFocusRequiredAgain && audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }

        if (audioFocusRequiredAgain) {
            requestAudioFocus(rtcc.context());
        } else {
            restorePlayerAndRecorderState();
        }
    }

    /**
     * Each saved value is passed straight to the mute call and then cleared, so the restore
     * happens once. A saved false queues an unmute.
     */
    private void restorePlayerAndRecorderState() {
        if (restoreRecorderState != null) {
            muteRecorder(restoreRecorderState);

            restoreRecorderState = null;
        }

        if (restorePlayerState != null) {
            mutePlayer(restorePlayerState);

            restorePlayerState = null;
        }
    }

    /**
     * Any value other than IDLE, OFFHOOK or RINGING maps to "UNKNOWN".
     */
    public static String callStateToString(int callState) {
        String status;
        switch (callState) {
            case TelephonyManager.CALL_STATE_IDLE:
                status = "IDLE";
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                status = "OFFHOOK";
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                status = "RINGING";
                break;
            default:
                status = "UNKNOWN";
        }
        return status;
    }

    boolean ensureNotTeardown() {
        if (isTeardown) {
            log.i("AudioModule must not be [teardown]");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Volatile so that a teardown on one thread is seen by ensureNotTeardown on other threads.
     */
    private volatile boolean isTeardown;

    /**
     * TEARDOWN is queued before the flag is set, so messages already queued still run first. After
     * the flag is set, every public control method returns without posting anything. Quitting the
     * thread drops messages that are still pending or delayed.
     */
    void teardown() {
        audioHandler.sendEmptyMessage(AudioHandler.TEARDOWN);

        isTeardown = true;
        isRecorderMuted = false;
        isPlayerMuted = false;
        restoreRecorderState = null;
        restorePlayerState = null;
    }


    /**
     * The constructor takes this interface, so a caller can supply its own implementation. JNI
     * forwards each call to the matching native Jni method, and the handler passes frameLength as
     * framePeriod.
     */
    interface Native {
        void start(int frequency, int framePeriod);

        void stop();

        void muteRecorder(boolean mute);

        void mutePlayer(boolean mute);

        Native JNI = new Native() {
            @Override
            public void start(int frequency, int framePeriod) {
                Jni.nStartAudio(frequency, framePeriod);
            }

            @Override
            public void stop() {
                Jni.nStopAudio();
            }

            @Override
            public void muteRecorder(boolean mute) {
                Jni.nMuteRecording(mute);
            }

            @Override
            public void mutePlayer(boolean mute) {
                Jni.nMutePlaying(mute);
            }
        };
    }


    public enum AudioRoute {
        SPEAKER, HEADSET;

        @NonNull
        public AudioRoute next() {
            AudioRoute[] audioRouteValues = AudioRoute.values();

            return audioRouteValues[(ordinal() + 1) % audioRouteValues.length];
        }
    }


    /**
     * Registered on START_AUDIO only when the BLUETOOTH permission is granted, and unregistered on
     * STOP_AUDIO.
     */
    private class BluetoothReceiver extends BroadcastReceiver {
        public final IntentFilter intentFilter;

        {
            intentFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        }

        @NonNull
        private AudioRoute previousRoute = AudioRoute.SPEAKER;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            int previousState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

            // Change AudioRoute
            switch (action) {
                case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                    switch (state) {
                        case BluetoothProfile.STATE_CONNECTED:
                            log.i("Bluetooth Headset connected to: " + (bluetoothDevice == null ? "" : " device: " + bluetoothDevice.toString()));
                            // Saved before switching so that a disconnect can restore the route
                            // the user had.
                            previousRoute = route;
                            isBluetoothHeadset = true;
                            updateAudioRoute(AudioRoute.HEADSET);
                            break;
                        case BluetoothProfile.STATE_DISCONNECTED:
                            log.i("Bluetooth Headset disconnected from: " + (bluetoothDevice == null ? "" : " device: " + bluetoothDevice.toString()));
                            isBluetoothHeadset = false;
                            if (route == AudioRoute.HEADSET) {
                                updateAudioRoute(previousRoute);
                            }
                            break;
                        default:
                            // Intermediate states such as connecting or disconnecting only log. If
                            // a state extra is missing, it reads as -1 and takes this branch.
                            log.i("Bluetooth Headset connection state changed from " + previousState + " to " + state);
                            break;
                    }
                    break;
            }
        }
    }


    /**
     * Unlike the Bluetooth receiver, this one needs no extra permission and is always registered
     * on START_AUDIO.
     */
    private class WiredHeadsetReceiver extends BroadcastReceiver {
        @SuppressLint("InlinedApi")
        public final IntentFilter intentFilter;

        {
            // AudioManager.ACTION_HEADSET_PLUG and Intent.ACTION_HEADSET_PLUG name the same action
            // string, so the check in onReceive matches either filter.
            intentFilter = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                    new IntentFilter(AudioManager.ACTION_HEADSET_PLUG) : new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        }

        @NonNull
        private AudioRoute previousRoute = AudioRoute.SPEAKER;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                // The "state" extra is 0 for unplugged and 1 for plugged. A missing extra gives
                // -1, which matches neither case and is ignored.
                int plugged = intent.getIntExtra("state", -1);
                switch (plugged) {
                    case 0:
                        log.i("Wired Headset is unplugged");
                        // While Bluetooth A2DP or SCO is active, unplugging leaves the route
                        // alone, because the Bluetooth device still carries the audio.
                        if (!isBluetoothA2dpOn(audioManager) && !audioManager.isBluetoothScoOn() && route != previousRoute) {
                            updateAudioRoute(previousRoute);
                        }
                        break;
                    case 1:
                        log.i("Wired Headset is plugged");
                        // Saved even when the route does not change, so unplugging later returns
                        // to the route that was active at plug time.
                        previousRoute = route;
                        if (!isBluetoothA2dpOn(audioManager) && !audioManager.isBluetoothScoOn() && route != AudioRoute.HEADSET) {
                            updateAudioRoute(AudioRoute.HEADSET);
                        }
                        break;
                }
            }

        }
    }


    /**
     * All audio work runs on one HandlerThread as messages, in the order they were sent. The same
     * object is also the audio focus listener.
     */
    @SuppressLint("HandlerLeak")
    private class AudioHandler extends Handler implements AudioManager.OnAudioFocusChangeListener {

        /**
         * Caps the number of one-second START_BLUETOOTH retries when SCO does not come on.
         */
        private static final int MAX_BLUETOOTH_RETRY = 10;

        public static final int STOP_AUDIO = 0;

        public static final int START_AUDIO = 1;

        public static final int MUTE_RECORDER = 2;

        public static final int UNMUTE_RECORDER = 3;

        public static final int MUTE_PLAYER = 4;

        public static final int UNMUTE_PLAYER = 5;

        public static final int STOP_BLUETOOTH = 6;

        public static final int START_BLUETOOTH = 7;

        public static final int TEARDOWN = 8;

        /**
         * Sent only by the constructor and kept outside the range 0 to 8 used by the public
         * messages.
         */
        public static final int INIT_LISTENER = -1;

        @NonNull
        private final HandlerThread handlerThread;

        private int bluetoothRetry = 0;

        @Nullable
        private SimplePhoneStateListener phoneStateListener;

        /**
         * The handler runs on the thread's looper, and the thread is kept so that TEARDOWN can
         * quit it.
         */
        public AudioHandler(@NonNull final HandlerThread handlerThread) {
            super(handlerThread.getLooper());

            this.handlerThread = handlerThread;

            sendEmptyMessage(INIT_LISTENER);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = rtcc.context();

            switch (msg.what) {
                case START_AUDIO:
                    // Set again here because onStart leaves STOPPING unchanged when a stop is
                    // still pending.
                    state = State.STARTING;

                    if (!isWiredHeadsetReceiverRegistered) {
                        context.registerReceiver(wiredHeadsetReceiver, wiredHeadsetReceiver.intentFilter);
                        isWiredHeadsetReceiverRegistered = true;
                    }

                    if (Permission.BLUETOOTH.isGranted(context) && !isBluetoothReceiverRegistered) {
                        context.registerReceiver(bluetoothReceiver, bluetoothReceiver.intentFilter);
                        isBluetoothReceiverRegistered = true;
                    }

                    // Native audio starts before focus is requested, so a denied request can mute
                    // the running recorder and player right away.
                    nativeInterface.start(frequency, frameLength);
                    requestAudioFocus(context);

                    state = State.STARTED;

                    // Reapplies speakerphone and Bluetooth SCO for the current route now that
                    // audio is running.
                    updateAudioState();
                    break;
                case STOP_AUDIO:
                    state = State.STOPPING;

                    if (Permission.BLUETOOTH.isGranted(context) && isBluetoothReceiverRegistered) {
                        context.unregisterReceiver(bluetoothReceiver);
                        isBluetoothReceiverRegistered = false;
                    }

                    // Unregister wiredHeadsetReceiver if it was registered previously
                    if (isWiredHeadsetReceiverRegistered) {
                        context.unregisterReceiver(wiredHeadsetReceiver);
                        isWiredHeadsetReceiverRegistered = false;
                    }

                    // Safely unregister phoneStateListener even if it wasn't properly registered
                    stopPhoneStateListener(context);

                    nativeInterface.stop();

                    audioManager.setMode(AudioManager.MODE_NORMAL);

                    // A failed abandon is only logged, and the module still ends up STOPPED.
                    int abandonResult = getAbandonAudioFocusResult();
                    if (abandonResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        log.e("Unable to abandon Audio Focus: " + abandonResult);
                    }

                    // The mute flags are cleared on stop, so the next start begins unmuted unless
                    // MUTE_RECORDER is queued again.
                    state = State.STOPPED;
                    isRecorderMuted = false;
                    isPlayerMuted = false;

                    audioFocusRequiredAgain = false;

                    // Runs with the route unchanged, so a stopped module keeps the matching
                    // speakerphone setting and SCO state.
                    updateAudioState();
                    break;
                case TEARDOWN:
                    handlerThread.quit();
                    break;
                case MUTE_RECORDER:
                    // Each of the four mute messages calls the native layer first, then updates
                    // its flag, then posts an AudioEvent that carries both current flags.
                    nativeInterface.muteRecorder(true);
                    isRecorderMuted = true;
                    rtcc.bus().post(new AudioEvent(call, isRecorderMuted, isPlayerMuted));
                    break;
                case UNMUTE_RECORDER:
                    nativeInterface.muteRecorder(false);
                    isRecorderMuted = false;
                    rtcc.bus().post(new AudioEvent(call, isRecorderMuted, isPlayerMuted));
                    break;
                case MUTE_PLAYER:
                    nativeInterface.mutePlayer(true);
                    isPlayerMuted = true;
                    rtcc.bus().post(new AudioEvent(call, isRecorderMuted, isPlayerMuted));
                    break;
                case UNMUTE_PLAYER:
                    nativeInterface.mutePlayer(false);
                    isPlayerMuted = false;
                    rtcc.bus().post(new AudioEvent(call, isRecorderMuted, isPlayerMuted));
                    break;
                case STOP_BLUETOOTH:
                    // Cancels any queued or delayed START_BLUETOOTH, including pending retries, so
                    // the later request wins.
                    removeMessages(START_BLUETOOTH);
                    log.d("stopBluetoothSco()");
                    // Do not stop bluetooth sco if bluetooth permission was not provided
                    if (Permission.BLUETOOTH.isGranted(context)) {
                        try {
                            audioManager.setBluetoothScoOn(false);
                            audioManager.stopBluetoothSco();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case START_BLUETOOTH:
                    // Cancels a pending STOP_BLUETOOTH in the same way, so the later of the two
                    // requests is the one that takes effect.
                    removeMessages(STOP_BLUETOOTH);
                    log.d("startBluetoothSco()");
                    // Do not start bluetooth sco if bluetooth permission was not provided
                    if (Permission.BLUETOOTH.isGranted(context)) {
                        try {
                            log.d("startBluetoothSco() retry:" + bluetoothRetry);
                            audioManager.startBluetoothSco();
                            audioManager.setBluetoothScoOn(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The retry counter is incremented before the check, so with a limit of 10
                        // the first ten failed checks each schedule another attempt one second
                        // later, and the eleventh stops scheduling.
                        if (!audioManager.isBluetoothScoOn()) {
                            if (++bluetoothRetry <= MAX_BLUETOOTH_RETRY) {
                                sendEmptyMessageDelayed(START_BLUETOOTH, 1000);
                            }
                        }
                    }
                    break;
                case INIT_LISTENER:
                    createPhoneStateListener(context);
                    break;
            }
        }

        /**
         * Creates the listener only once. Listening starts separately through
         * startPhoneStateListener.
         */
        private void createPhoneStateListener(@NonNull Context context) {
            if (phoneStateListener == null) {
                phoneStateListener = new SimplePhoneStateListener();
            }
        }

        /**
         * Does nothing before INIT_LISTENER has run.
         */
        private void startPhoneStateListener(@NonNull Context context) {
            if (phoneStateListener != null) {
                phoneStateListener.start(context);
            }
        }

        private void stopPhoneStateListener(@NonNull Context context) {
            if (phoneStateListener != null) {
                phoneStateListener.stop(context);
            }
        }


        /**
         * Synchronized on the handler instance. A transient loss mutes both directions until
         * AUDIOFOCUS_GAIN restores them, while a loss that allows ducking only logs.
         */
        @Override
        public synchronized void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    log.d("onAudioFocusChange(AUDIOFOCUS_GAIN)");
                    applyAudioFocusGain();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    log.d("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    log.d("onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT)");
                    applyAudioFocusLoss();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    log.d("onAudioFocusChange(AUDIOFOCUS_LOSS)");
                    break;
            }
        }
    }


    /**
     * Watches the telephony call state during a session so that audio can be muted while a phone
     * call is in progress and recovered afterwards.
     */
    private class SimplePhoneStateListener extends PhoneStateListener {
        /**
         * Wait after a phone call ends before applyAudioFocusGain runs on the audio handler
         * thread.
         */
        private static final int FOCUS_REQUEST_DELAY_MILLIS = 2000;

        /**
         * Prevents listen from being called twice and prevents unlisten when listening never
         * started.
         */
        private boolean isStarted;

        private int previousState = TelephonyManager.CALL_STATE_IDLE;

        /**
         * Below API 23, listening needs READ_PHONE_STATE. Without it, only a warning is logged and
         * isStarted stays false, so a later start can try again.
         */
        public void start(Context context) {
            if (!isStarted) {
                log.d("PhoneStateListener.listen()");
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && !Permission.READ_PHONE_STATE.isGranted(context)) {
                    log.w("Permission [" + Permission.READ_PHONE_STATE + "] is required to use " + PhoneStateListener.class.getSimpleName());
                } else {
                    isStarted = true;
                    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        }

        public void stop(Context context) {
            if (isStarted) {
                log.d("PhoneStateListener.unlisten()");
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
                isStarted = false;
                // Cleared so that a new listening session does not read a stale OFFHOOK as the
                // previous state.
                previousState = TelephonyManager.CALL_STATE_IDLE;
            }
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            Log.d(SimplePhoneStateListener.class.getSimpleName(),
                    "onCallStateChanged(" + callStateToString(previousState) + " -> " + callStateToString(state) + ")");

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    // Ignore changes from RINGING to IDLE
                    if (previousState == TelephonyManager.CALL_STATE_OFFHOOK) {
                        // Only a call that was off-hook and ends leads to the delayed focus gain,
                        // which runs as a message on the audio handler thread.
                        audioHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                applyAudioFocusGain();
                            }
                        }, FOCUS_REQUEST_DELAY_MILLIS);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    if (previousState != PhoneStateListener.LISTEN_NONE) {
                        // Mutes the recorder and player through the same path as a focus loss,
                        // keeping restore values for the later gain.
                        applyAudioFocusLoss();
                    }
                    break;

            }

            // Saved after handling, so the next change can tell a finished call (OFFHOOK to IDLE)
            // from a ring that was not answered.
            previousState = state;
        }
    }


    @SuppressWarnings("WeakerAccess")
    private enum State {
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
    }
}
