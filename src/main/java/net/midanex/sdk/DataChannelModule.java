package net.midanex.sdk;

import android.support.annotation.CheckResult;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.annotation.Size;

import java.util.Arrays;
import java.util.Locale;

import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

/**
 * Data channel communication
 * <p>
 * Out-of-band data can be sent to other {@link User}s via {@link #send(Object, int, String)},
 * in-band data can be sent to the active {@link Call} via {@link #sendInBand(Object)}.
 * <p>
 * Length of data sent must not exceed {@value MAX_SIZE_DATA_CHANNEL} bytes
 * <p>
 * The data inputs can only be either a {@code String} or a {@code byte[]}.
 */
public class DataChannelModule {

    /**
     * The maximum allowed size in bytes of in-band or out-of-band data.
     * The data inputs can only be either a {@code String} or a {@code byte[]}.
     */
    public static final int MAX_SIZE_DATA_CHANNEL = 1536;

    /**
     * Logger of this module
     */
    private static final Logger log = Logger.DATA_CHANNEL;

    /**
     * The owning {@link Rtcc} instance
     */
    @NonNull
    private final Rtcc rtcc;

    /**
     * Native interface
     */
    @NonNull
    private final Native nativeInterface;

    /**
     * Empty byte array
     */
    @NonNull
    private static final byte[] EMPTY_ARRAY = new byte[]{};

    /**
     * Creates a new instance
     */
    DataChannelModule(@NonNull Rtcc rtcc, @NonNull Native nativeInterface) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
    }

    @NonNull
    public Rtcc rtcc() {
        return this.rtcc;
    }

    /**
     * Posts a received out-of-band message.
     *
     * @param id   The id of the media the out-of-band data belongs to
     * @param uid  The uid of the sender
     * @param data The third-party data as sent by the sender
     */
    synchronized void handleOutBand(int id, String uid, byte[] data) {
        this.rtcc.bus.post(new DataChannelOutOfBandEvent(this, id, uid, data));
    }

    /**
     * Posts a received in-band message.
     *
     * @param data The in-band data
     */
    synchronized void handleInBand(byte[] data) {
        this.rtcc.bus.post(new DataChannelInBandEvent(this, data));
    }

    /**
     * Posts a received acknowledgement for a previous send operation
     *
     * @param sequence The sequence number representing the message
     * @param flag     The flag of the received message
     * @param sender   The uid of the sender
     */
    synchronized void handleAck(int sequence, int flag, String sender) {
        this.rtcc.bus.post(new DataChannelAckEvent(this, sequence, flag, sender));
    }

    /**
     * Send custom data out-of-band to {@code uid}
     * <p>
     * The data inputs can only be either a {@code String} or a {@code byte[]}.
     * <p>
     * <p><em>Conditions required:</em></p>
     * <ul>
     * <li>{@link Rtcc.Status#CONNECTED CONNECTED} the instance of {@code Rtcc} must be connected</li>
     * <li>{@link User.Status#REGISTERED REGISTERED} the {@link User} must be registered</li>
     * </ul>
     *
     * @param payload The payload to transmit. Size must not exceed {@value MAX_SIZE_DATA_CHANNEL} bytes
     * @param id      The id of the media the out-of-band data belongs to
     * @param uid     The id of the {@link User} recipient
     * @return {@code true} if function has succeeded (payload is queued for transmission), {@code false} otherwise
     * @throws NullPointerException     if {@code payload} is null or {@code uid} is null
     * @throws IllegalArgumentException if {@code payload} is too long or not String or byte[], or {@code uid} is in wrong format
     */
    @CheckResult
    public boolean send(@Size(max = MAX_SIZE_DATA_CHANNEL) Object payload, int id, String uid) {
        // The debug line runs before any check, so a null payload reaches payloadToString here,
        // which returns null rather than throwing.
        if (log.d) log.d("send(payload=%s, id=%d, uid=%s)", payloadToString(payload), id, uid);

        // Checks run in a fixed order: payload null, payload type, payload size, then uid; a call
        // with several bad arguments reports the first one in this order.
        if (payload == null) {
            throw RtccExceptions.newNullPointerException("[payload] must not be null");
        }

        if (!isValidMessageType(payload)) {
            // The message says String[] but the check accepts String or byte[]; only those two
            // types pass.
            throw RtccExceptions.newIllegalArgumentException("[payload] type must be String or String[]");
        }

        // A String is encoded with the platform default charset, so the limit applies to encoded
        // bytes, not characters: 1000 two-byte characters give 2000 bytes and are rejected.
        byte[] buff = payloadToByteArray(payload);
        // An empty payload (length 0) is accepted; only lengths above 1536 throw.
        if (buff.length > MAX_SIZE_DATA_CHANNEL) {
            throw RtccExceptions.newIllegalArgumentException(String.format(Locale.US,
                    "[payload] length must be in range [0 - %d] but is [%d]",
                    MAX_SIZE_DATA_CHANNEL, buff.length));
        }

        if (uid == null) {
            throw RtccExceptions.newNullPointerException("[uid] must not be null");
        }

        if (!Input.UID.isValid(uid)) {
            throw RtccExceptions.newIllegalArgumentException(String.format("[uid] must be [%s] but is [%s]", Input.UID, uid));
        }

        // Short-circuit order: a disconnected instance fails before the user status is read, and
        // the native send is only reached when both preconditions hold; each failure returns false
        // instead of throwing.
        return Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceUserStatus(log, this.rtcc.user(), User.Status.REGISTERED)
                && this.nativeInterface.send(buff, id, uid);
    }

    /**
     * Send custom data out-of-band to multiple {@code uids}
     * <p>
     * <p><em>Conditions required:</em></p>
     * <ul>
     * <li>{@link Rtcc.Status#CONNECTED CONNECTED} the instance of {@code Rtcc} must be connected</li>
     * <li>{@link User.Status#REGISTERED REGISTERED} the {@link User} must be registered</li>
     * </ul>
     *
     * @param payload  The payload to transmit. Size must not exceed {@value MAX_SIZE_DATA_CHANNEL} bytes
     * @param id      The id of the media the out-of-band data belongs to
     * @param uids     Array that contains the id of the {@link User} recipients
     * @return {@code true} if function has succeeded (payload is queued for transmission), {@code false} otherwise
     * @throws NullPointerException     if {@code payload} is null or {@code uids} is null or empty
     * @throws IllegalArgumentException if {@code payload} is too long or not String or byte[], or {@code uids} contains no valid uid
     */
    @CheckResult
    public boolean send(@Size(max = MAX_SIZE_DATA_CHANNEL) Object payload, int id, String... uids) {
        // The id is a single media id shared by every recipient.
        if (log.d) log.d("send(payload=%s, id=%d, uids=%s)", payloadToString(payload), id, Arrays.toString(uids));

        if (payload == null) {
            throw RtccExceptions.newNullPointerException("[payload] must not be null");
        }

        if (!isValidMessageType(payload)) {
            throw RtccExceptions.newIllegalArgumentException("[payload] type must be String or String[]");
        }

        byte[] buff = payloadToByteArray(payload);
        if (buff.length > MAX_SIZE_DATA_CHANNEL) {
            throw RtccExceptions.newIllegalArgumentException(String.format(Locale.US,
                    "[payload] length must be in range [0 - %d] but is [%d]",
                    MAX_SIZE_DATA_CHANNEL, buff.length));
        }

        // check varargs for mal-formatted input
        if (Utils.isVarargsNullOrEmpty(uids)) {
            // A null or empty varargs array is reported as NullPointerException, not
            // IllegalArgumentException.
            throw RtccExceptions.newNullPointerException("[uids] must not be null nor empty");
        }

        // consolidate and clean
        String[] _uids = Utils.consolidateUidInput(uids, log);

        // sanity check
        if (_uids == null || _uids.length == 0) {
            // Reached when every given uid was discarded during consolidation.
            throw RtccExceptions.newIllegalArgumentException("[uids] must contain at least one valid uid");
        }

        // The cleaned array, not the caller's varargs, is what reaches the native layer.
        return Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceUserStatus(log, this.rtcc.user(), User.Status.REGISTERED)
                && this.nativeInterface.send(buff, id, _uids);
    }

    /**
     * Send custom data in-band to the active call
     * <p>
     * <p><em>Conditions required:</em></p>
     * <ul>
     * <li>{@link Rtcc.Status#CONNECTED CONNECTED} the instance of {@code Rtcc} must be connected</li>
     * <li>The {@link Call} must be in {@link Call.Status#ACTIVE ACTIVE} status</li>
     * </ul>
     *
     * @param payload - The payload to transmit. Size must not exceed {@value MAX_SIZE_DATA_CHANNEL} bytes
     * @return {@code true} if function has succeeded (payload is queued for transmission), {@code false} otherwise
     * @throws NullPointerException     if {@code payload} is null
     * @throws IllegalArgumentException if {@code payload} is too long or not String or byte[]
     */
    @CheckResult
    public boolean sendInBand(@Size(max = MAX_SIZE_DATA_CHANNEL) Object payload) {
        if (log.d) log.d("sendInBand(payload=%s)", payloadToString(payload));

        if (payload == null) {
            throw RtccExceptions.newNullPointerException("[payload] must not be null");
        }

        if (!isValidMessageType(payload)) {
            throw RtccExceptions.newIllegalArgumentException("[payload] type must be String or String[]");
        }

        byte[] buff = payloadToByteArray(payload);
        if (buff.length > MAX_SIZE_DATA_CHANNEL) {
            throw RtccExceptions.newIllegalArgumentException(String.format(Locale.US,
                    "[payload] length must be in range [0 - %d] but is [%d]",
                    MAX_SIZE_DATA_CHANNEL, buff.length));
        }

        // Status is checked before the call is read, so a disconnected instance returns false
        // without touching the call.
        if (Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)) {
            // The call is read before enforceCall checks it, so it can be absent here;
            // enforceCallStatus is only reached once enforceCall has passed.
            Call call = this.rtcc.call().get();
            return Preconditions.enforceCall(log, this.rtcc)
                    && Preconditions.enforceCallStatus(log, call, Call.Status.ACTIVE)
                    && this.nativeInterface.sendInBand(buff);
        }

        // Reached only when the instance is not connected; size and type errors have already
        // thrown above.
        return false;
    }

    /**
     * Acknowledge reception of out-of-band message to the sender
     * <p>
     * <p><em>Conditions required:</em></p>
     * <ul>
     * <li>{@link Rtcc.Status#CONNECTED CONNECTED} the instance of {@code Rtcc} must be connected</li>
     * <li>{@link User.Status#REGISTERED REGISTERED} the {@link User} must be registered</li>
     * </ul>
     *
     * @param uid  The uid of the {@link User} recipient
     * @param seq  The sequence number of the incoming data
     * @param flag The flag of the incoming data
     * @return {@code true} if function has succeeded (acknowledgment is queued for transmission), {@code false} otherwise
     * @throws NullPointerException     if {@code uid} is null
     * @throws IllegalArgumentException if {@code uid} is in wrong format or {@code flag} out of range
     */
    @CheckResult
    public boolean ack(String uid, int seq, @IntRange(from = 0, to = 255) int flag) {
        // The sequence number is logged under the label id.
        if (log.d) log.d("ack(uid=%s, id=%d, flag=%d)", uid, seq, flag);

        if (uid == null) {
            throw RtccExceptions.newNullPointerException("[uid] must not be null");
        }

        if (!Input.UID.isValid(uid)) {
            throw RtccExceptions.newIllegalArgumentException(String.format("[uid] must be [%s] but is [%s]", Input.UID, uid));
        }

        // The flag must fit in one unsigned byte: 0 and 255 pass, -1 and 256 throw.
        if (flag > 255 || flag < 0) {
            throw RtccExceptions.newIllegalArgumentException(
                    String.format(Locale.ENGLISH,
                            "[flag] must be in range [0 - 255] but is [%d]", flag));
        }

        // uid and flag are validated before any status check, so bad arguments throw even while
        // disconnected.
        return Preconditions.enforceRtccStatus(log, this.rtcc, Rtcc.Status.CONNECTED)
                && Preconditions.enforceUserStatus(log, this.rtcc.user(), User.Status.REGISTERED)
                && this.nativeInterface.ack(uid, seq, flag);
    }

    /**
     * Checks if the input object is of valid type to be sent.
     *
     * @param o The input object
     * @return {@code true} if {@code o} is of valid type, {@code false} otherwise
     */
    private static boolean isValidMessageType(Object o) {
        return o instanceof String || o instanceof byte[];

    }

    /**
     * Converts an object of type String or byte[] to byte[]
     *
     * @param payload The object to convert
     * @return The converted value of payload in byte[] format or an empty array if an invalid type was given
     */
    @NonNull
    static byte[] payloadToByteArray(Object payload) {
        // A byte[] payload is returned as the same array, not a copy, so later changes by the
        // caller are seen by whoever holds the result. Other types yield the shared empty array.
        return payload instanceof String ? ((String) payload).getBytes()
                : payload instanceof byte[] ? ((byte[]) payload)
                : EMPTY_ARRAY;
    }

    /**
     * Converts an object of type String or byte[] to String
     *
     * @param payload The object to convert
     * @return The converted value of payload in String format or null if {@code payload} is null
     */
    static String payloadToString(Object payload) {
        // Used only for logging; byte payloads are decoded with the default charset, so binary
        // data may print as replacement characters.
        return payload == null
                ? null
                : payload instanceof byte[] ? new String((byte[]) payload)
                : String.valueOf(payload);
    }

    /**
     * Native interface
     */
    interface Native {

        /**
         * Instance
         */
        Native JNI = new Native() {

            // Default implementation that forwards each call to the matching native entry point;
            // the module takes a Native so another implementation can be supplied.
            @Override
            public boolean send(byte[] payload, int id, String recipient) {
                return Jni.nDataChannelSendOutOfBand(payload, id, recipient);
            }

            @Override
            public boolean send(byte[] payload, int id, String[] recipients) {
                return Jni.nDataChannelSendOutOfBandMulti(payload, id, recipients);
            }

            @Override
            public boolean sendInBand(byte[] payload) {
                return Jni.nDataChannelSendInBand(payload);
            }

            @Override
            public boolean ack(String recipient, int seq, int flag) {
                return Jni.nDataChannelAck(recipient, seq, flag);
            }
        };

        /**
         * Send custom data out-of-band to the specified uid
         *
         * @param payload The data payload. Must not exceed {@value MAX_SIZE_DATA_CHANNEL} bytes
         * @param id The id of the media the out-of-band data belongs to
         * @param recipient The uid of recipient
         * @return {@code true} if function has succeeded (payload is queued for transmission), {@code false} otherwise
         */
        boolean send(byte[] payload, int id, String recipient);

        /**
         * Send custom data out-of-band to multiple recipients
         *
         * @param payload The data payload. Must not exceed {@value MAX_SIZE_DATA_CHANNEL} bytes
         * @param id     The id of the media the out-of-band data belongs to
         * @param recipients Array that contains the id of the {@link User} recipients
         * @return {@code true} if function has succeeded (payload is queued for transmission), {@code false} otherwise
         */
        boolean send(byte[] payload, int id, String[] recipients);

        /**
         * Send custom data inband to the active call
         *
         * @param payload The data payload. Must not exceed {@value MAX_SIZE_DATA_CHANNEL} bytes
         * @return {@code true} if function has succeeded (payload is queued for transmission), {@code false} otherwise
         */
        boolean sendInBand(byte[] payload);

        /**
         * Acknowledge reception of out-of-band message to the sender
         *
         * @param recipient The uid of the {@link User} recipient
         * @param seq       The sequence number of the incoming data
         * @param flag      The flag of the incoming data
         * @return {@code true} if function has succeeded (acknowledgment is queued for transmission), {@code false} otherwise
         */
        boolean ack(String recipient, int seq, int flag);
    }
}
