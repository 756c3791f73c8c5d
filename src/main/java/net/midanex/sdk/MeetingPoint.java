package net.midanex.sdk;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.Size;

import java.util.Arrays;

import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.internal.RtccExceptions;
import net.midanex.sdk.internal.util.Utils;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

/**
 * One meeting point known to this SDK instance. Fields are filled from three sources: a Config
 * when creating as host, an id with a host or attendee role, or a DataControl received for an
 * unknown mpid. Native callbacks refine them later through handle(...), updateStatus and
 * updateLock.
 */
public class MeetingPoint {

    private static final Logger log = Logger.MEETING_POINT;

    @NonNull
    private final Rtcc rtcc;

    @NonNull
    private final Native nativeInterface;
    public boolean isHost;
    Status status = Status.CREATING;
    private String id;
    private Type type = Type.UNKNOWN;
    private String title;
    private String location;
    private int startTime;
    private int endTime;
    private String hostUrl;
    private String attendeeUrl;
    private Lock lock = Lock.UNKNOWN;

    // region Constructors

    protected MeetingPoint(@NonNull Rtcc rtcc, @NonNull Native nativeInterface, @NonNull String mpid, boolean asHost) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
        id = mpid;
        isHost = asHost;
        status = Status.CREATED;
    }

    /**
     * Creating from a Config always makes the local side host with the DEFAULT lock. The id stays
     * null and status stays CREATING until a DataUrl or DataDetails arrives. Start and end times
     * are copied only for Scheduled configs and stay 0 otherwise.
     */
    protected MeetingPoint(@NonNull Rtcc rtcc, @NonNull Native nativeInterface, @NonNull Config config) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
        type = config.type;
        lock = Lock.DEFAULT;
        isHost = true;
        title = config.title;
        location = config.location;
        if (config instanceof Config.Scheduled) {
            endTime = ((Config.Scheduled) config).endTime;
            startTime = ((Config.Scheduled) config).startTime;
        }
    }

    /**
     * Built from an incoming control event, so isHost keeps its default false and this instance
     * acts as attendee. Type and lock stay UNKNOWN until details arrive.
     */
    protected MeetingPoint(@NonNull Rtcc rtcc, @NonNull Native nativeInterface, @NonNull DataControl control) {
        this.rtcc = rtcc;
        this.nativeInterface = nativeInterface;
        id = control.mpid;
        status = Status.CREATED;
    }

    // endregion

    /**
     * The instance of Rtcc this MeetingPoint belongs to
     *
     * @return instance of Rtcc
     */
    @NonNull
    public Rtcc rtcc() {
        return rtcc;
    }

    /**
     * A null argument is ignored. Otherwise the id is overwritten by the server's mpid, which is
     * how a meeting point created from a Config gets its id.
     */
    void handle(@Nullable DataUrl url) {
        if (url != null) {
            log.d(url.toString());
            id = url.mpid;
            hostUrl = url.hostUrl;
            attendeeUrl = url.attendeeUrl;
        }
    }

    /**
     * Replaces every descriptive field, including type. A later update(Config) then compares
     * against the type reported here.
     */
    void handle(@Nullable DataDetails details) {
        if (details != null) {
            log.d(details.toString());
            id = details.mpid;
            title = details.title;
            location = details.location;
            startTime = details.startTime;
            endTime = details.endTime;
            type = details.type;
        }
    }

    // region Status

    void updateStatus(@NonNull Status status) {
        this.status = status;
    }

    // endregion

    // region Lock

    void updateLock(int lock) {
        // Native lock codes 8, 9 and 10 map to LOCKED, AUTO_ACCEPT and DEFAULT. Code 7 and any
        // unlisted code fall back to UNKNOWN. These incoming codes do not match the outgoing
        // Control values, where LOCK is 7, AUTOACCEPT is 8 and DEFAULT is 9, so the two tables
        // must not be merged.
        switch (lock) {
            case Constants.MeetingPointControl.LOCKED:
                this.lock = Lock.LOCKED;
                break;
            case Constants.MeetingPointControl.AUTOACCEPT:
                this.lock = Lock.AUTO_ACCEPT;
                break;
            case Constants.MeetingPointControl.DEFAULT:
                this.lock = Lock.DEFAULT;
                break;
            case 7:
            default:
                this.lock = Lock.UNKNOWN;
        }
    }

    // endregion

    /**
     * The id of this MeetingPoint
     *
     * @return A nullable String
     */
    @Nullable
    public String id() {
        return id;
    }

    // region Attribute Getters

    /**
     * The status of this MeetingPoint
     *
     * @return The status of this MeetingPoint
     */
    @NonNull
    public Status status() {
        return status;
    }

    /**
     * The type of this MeetingPoint
     *
     * @return The type of this MeetingPoint
     */
    @NonNull
    public Type type() {
        return type;
    }

    /**
     * The title of this MeetingPoint
     *
     * @return The title of this MeetingPoint. Can be null when this instance only knows the {@see #id() id}.
     * The value will be read from the server if a valid description is available
     */
    @Nullable
    public String title() {
        return title;
    }

    /**
     * The location of this MeetingPoint
     *
     * @return The location of this MeetingPoint. Can be null when this instance only knows the {@see #id() id}.
     * The value will be read from the server if a valid description is available
     */
    @Nullable
    public String location() {
        return location;
    }

    /**
     * The Unix timestamp when this MeetingPoint starts
     *
     * @return The Unix timestamp when this MeetingPoint starts. Will be 0 when this instance only knows the {@see #id() id}.
     */
    public int startTime() {
        return startTime;
    }

    /**
     * The Unix timestamp when this MeetingPoint ends
     *
     * @return The Unix timestamp when this MeetingPoint ends. Will be 0 when this instance only knows the {@see #id() id}.
     */
    public int endTime() {
        return endTime;
    }

    /**
     * The link to join this MeetingPoint as Host
     *
     * @return The link to join this MeetingPoint as Host
     */
    @Nullable
    public String urlOfHost() {
        return hostUrl;
    }

    /**
     * The link to join this MeetingPoint as Attendee
     *
     * @return The link to join this MeetingPoint as Attendee
     */
    @Nullable
    public String urlOfAttendee() {
        return attendeeUrl;
    }

    /**
     * The current {@see Lock state} of this MeetingPoint.
     *
     * @return The current {@see Lock state} of this MeetingPoint.
     */
    @NonNull
    public Lock lock() {
        return lock;
    }

    /**
     * @return True when local UID is Host of this MeetingPoint
     */
    public boolean isHost() {
        return isHost;
    }

    /**
     * @return True when local UID is Attendee of this MeetingPoint
     */
    public boolean isAttendee() {
        return !isHost;
    }

    // endregion

    /**
     * Update the MeetingPoint with the given {@see Config config}.  The {@see Type type} of a MeetingPoint cannot be changed.
     * A SCHEDULED MeetingPoint must stay a SCHEDULED MeetingPoint. However the attributes of a MeetingPoint may be changed.
     * Pass the argument with all values that you want to remain in the configuration of the MeetingPoint.
     * @param config The {@see Config} at least containing the {@see Type type} of the MeetingPoint as well as all
     *               the values you want to remain in your configuration of the MeetingPoint
     */
    public void update(Config config) {
        if (log.d) {
            log.d("update(%s)", config);
        }
        if (config == null) {
            throw RtccExceptions.newNullPointerException("[config] must not be null");
        }
        // These checks log and return false instead of throwing, so a call made in the wrong state
        // is silently dropped after logging. Only a null config throws.
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)
                || !Preconditions.enforceMeetingPointHost(log, this)
                || !Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            return;
        }
        // The type cannot change, so a Config of another type is rejected with a log entry rather
        // than an exception. For example, a SCHEDULED meeting point refuses Config.adhoc(...).
        if (type != config.type) {
            log.e("Config type must be [%s] but is [%s]", type, config.type);
            return;
        }
        // Non-scheduled configs send 0 for both times, which replaces any times stored on the
        // server. Every value the caller wants to keep must therefore be in the config.
        if (config instanceof Config.Permanent || config instanceof Config.Adhoc) {
            nativeInterface.update(id, config.title, config.location, 0, 0);
        } else if (config instanceof Config.Scheduled) {
            nativeInterface.update(id, config.title, config.location, ((Config.Scheduled) config).startTime, ((Config.Scheduled) config).endTime);
        }
    }

    /**
     * Request details of this MeetingPoint.
     */
    public void details() {
        log.d("details()");
        // Unlike the other host actions, details may also be requested while still CREATING.
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.enforceMeetingPointHost(log, this)
                && Preconditions.enforceMeetingPointStatus(log, this, Status.CREATING, Status.HOSTED, Status.CREATED)) {
            nativeInterface.get(id);
        }
    }

    /**
     * As Host request to host this MeetingPoint
     */
    public void host() {
        log.d("host()");
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.enforceMeetingPointHost(log, this)
                && Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            nativeInterface.control(id, Control.HOST);
        }
    }

    /**
     * As Attendee request to join this MeetingPoint as attendee
     */
    public void join() {
        log.d("join()");
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.enforceMeetingPointAttendee(log, this)
                && Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            nativeInterface.control(id, Control.JOIN);
        }
    }

    /**
     * As Attendee request to join this MeetingPoint as attendee using the given hash.
     *
     * @param hash      The hash value in string format.
     */
    public void join(String hash) {
        log.d("join(%s)", hash);
        // An invalid hash throws before any state check. This differs from accept, deny and
        // cancel(uid), which only log an invalid uid.
        if (!Input.HASH.isValid(hash)) {
            throw new IllegalArgumentException(String.format("[hash] must be [%s] but is [%s]", Input.HASH, hash));
        }
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.enforceMeetingPointAttendee(log, this)
                && Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            nativeInterface.control(id, Control.JOIN_WITH_HASH, hash);
        }
    }

    /**
     * As Host request a list of attendees of this MeetingPoint
     */
    public void list() {
        log.d("list()");
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.enforceMeetingPointHost(log, this)
                && Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            nativeInterface.control(id, Control.LIST);
        }
    }

    /**
     * Request to invite the list of supplied accounts to participate in this MeetingPoint.
     *
     * @param uids varargs of valid accounts to invite
     */
    public void invite(@Size(min = 1) String... uids) {
        if (log.d) {
            log.d("invite(%s)", Arrays.toString(uids));
        }
        // Both a null and an empty varargs array throw here. Emptiness after consolidation is only
        // logged further down.
        if (Utils.isVarargsNullOrEmpty(uids)) {
            throw RtccExceptions.newNullPointerException("[uids] must not be null");
        }
        // No host or attendee check is made here, so either role may send invitations.
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) || !Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            return;
        }
        String[] consolidatedUids = Utils.consolidateUidInput(uids, log);
        if (consolidatedUids == null) {
            log.e("[uids] must not be null");
        } else if (consolidatedUids.length == 0) {
            log.e("[uids] must not be empty");
        } else {
            // One native INVITE is sent per uid. Nothing here stops part of the list from being
            // sent if a later call fails.
            for (String uid : consolidatedUids) {
                nativeInterface.control(id, Control.INVITE, uid);
            }
        }
    }

    /**
     * Accept an Attendee requesting to join this MeetingPoint.  The UID must be valid.
     *
     * @param uid a valid account to accept
     */
    public void accept(String uid) {
        if (log.d) {
            log.d("accept(%s)", uid);
        }
        if (uid == null) {
            throw RtccExceptions.newNullPointerException("[uid] must not be null");
        }
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) || !Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            return;
        }
        if (!Input.UID.isValid(uid)) {
            log.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
        } else {
            nativeInterface.control(id, Control.ACCEPT, uid);
        }
    }

    /**
     * Deny an Attendee requesting to join this MeetingPoint.  The UID must be valid.
     *
     * @param uid a valid account to deny
     */
    public void deny(String uid) {
        if (log.d) {
            log.d("deny(%s)", uid);
        }
        if (uid == null) {
            throw RtccExceptions.newNullPointerException("[uid] must not be null");
        }
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) || !Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            return;
        }
        if (!Input.UID.isValid(uid)) {
            log.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
        } else {
            nativeInterface.control(id, Control.DENY, uid);
        }
    }

    /**
     * Cancel the current state of this MeetingPoint
     */
    public void cancel() {
        log.d("cancel()");
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            nativeInterface.control(id, Control.CANCEL);
        }
    }

    /**
     * Cancel for the given account in this MeetingPoint.
     *
     * @param uid a valid account
     */
    public void cancel(String uid) {
        if (log.d) {
            log.d("cancel(%s)", uid);
        }
        if (uid == null) {
            throw RtccExceptions.newNullPointerException("[uid] must not be null");
        }
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) || !Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            return;
        }
        if (!Input.UID.isValid(uid)) {
            log.e("[uid] must be [%s] but is [%s]", Input.UID, uid);
        } else {
            nativeInterface.control(id, Control.CANCEL, uid);
        }
    }

    /**
     * As Host update the {@see Lock state} of this MeetingPoint.
     *
     * @param lock one of the supplied {@see Lock states}
     */
    public void lock(Lock lock) {
        if (log.d) {
            log.d("lock(%s)", lock);
        }
        if (lock == null) {
            throw RtccExceptions.newNullPointerException("[lock] must not be null");
        }
        if (!Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) || !Preconditions.enforceMeetingPointHost(log, this) ||
                !Preconditions.enforceMeetingPointStatus(log, this, Status.HOSTED, Status.CREATED)) {
            return;
        }
        // Lock.UNKNOWN matches no case and sends nothing, even after all checks pass.
        switch (lock) {
            case DEFAULT:
                nativeInterface.control(id, Control.DEFAULT);
                break;
            case LOCKED:
                nativeInterface.control(id, Control.LOCK);
                break;
            case AUTO_ACCEPT:
                nativeInterface.control(id, Control.AUTOACCEPT);
        }
    }

    /**
     * Start a call for this MeetingPoint with default parameters.
     */
    public void call() {
        // No status checks are made here; any validation is left to the call creation path.
        rtcc.call().create(this, new Call.Parameters());
    }

    /**
     * Start a call for this MeetingPoint.
     *
     * @param parameters the parameters of the call
     */
    public void call(Call.Parameters parameters) {
        if (parameters == null) {
            throw RtccExceptions.newNullPointerException("[parameters] must not be null");
        }
        rtcc.call().create(this, parameters);
    }

    /**
     * As Host stop this MeetingPoint
     */
    public void stop() {
        log.d("stop()");
        // Stop has no meeting point status check, so it is sent in any status while connected and
        // hosting.
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.enforceMeetingPointHost(log, this)) {
            nativeInterface.control(id, Control.STOP);
        }
    }

    /**
     * As Host delete this MeetingPoint
     */
    public void delete() {
        log.d("delete()");
        if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED) && Preconditions.enforceMeetingPointHost(log, this)
                && Preconditions.enforceMeetingPointStatus(log, this, Status.CREATED, Status.HOSTED)) {
            nativeInterface.delete(id);
        }
    }

    /**
     * States of a MeetingPoint
     *
     */
    public enum Status {
        /**
         * MeetingPoint is in state of request to be created
         */
        CREATING,
        /**
         * MeetingPoint is in state of being created
         */
        CREATED,
        /**
         * MeetingPoint is in a conference state of being hosted
         */
        HOSTED,
        /**
         * MeetingPoint is in a conference state of being stopped
         */
        STOPPED,
        /**
         * MeetingPoint has been deleted
         */
        DELETED;
    }

    /**
     * Seam over the JNI entry points. JNI is the production implementation, and another
     * implementation can be passed to the constructors.
     */
    interface Native {
        Native JNI = new Native() {
            @Override
            public void get(String mpid) {
                Jni.nGetMeetingPoint(mpid);
            }

            @Override
            public void control(String mpid, Control ctrl) {
                // The one-argument control form always passes a null parameter to native.
                Jni.nControlMeetingPoint(mpid, ctrl.value, null);
            }

            @Override
            public void control(String mpid, Control ctrl, String param) {
                Jni.nControlMeetingPoint(mpid, ctrl.value, param);
            }

            @Override
            public void update(String mpid, String title, String location, int startTime, int endTime) {
                Jni.nUpdateMeetingPoint(mpid, title, location, startTime, endTime);
            }

            @Override
            public void delete(String mpid) {
                Jni.nDeleteMeetingPoint(mpid);
            }
        };

        void get(String mpid);

        void control(String mpid, Control ctrl);

        void control(String mpid, Control ctrl, String param);

        void update(String mpid, String title, String location, int startTime, int endTime);

        void delete(String mpid);
    }

    @Keep
    public static final class DataUrl {
        public final String mpid;
        final String hostUrl;
        final String attendeeUrl;

        @Keep
        protected DataUrl(String mpid, String urlOfHost, String attendeeUrl) {
            this.mpid = mpid;
            this.hostUrl = urlOfHost;
            this.attendeeUrl = attendeeUrl;
        }

        @Override
        public String toString() {
            return "DataUrl{" +
                    "mpid='" + mpid + '\'' +
                    ", urlOfHost='" + hostUrl + '\'' +
                    ", attendeeUrl='" + attendeeUrl + '\'' +
                    '}';
        }
    }

    /**
     * The type arrives as a raw native int and is mapped to Type in the constructor.
     */
    @Keep
    public static final class DataDetails {
        public final String mpid;
        final Type type;
        final String title;
        final String location;
        final int startTime;
        final int endTime;

        @Keep
        protected DataDetails(String mpid, int type, String title, String location, int startTime, int endTime) {
            this.mpid = mpid;
            this.title = title;
            this.location = location;
            this.startTime = startTime;
            this.endTime = endTime;
            // Native type code 1 means SCHEDULED and 2 means ADHOC. Every other code, including 0,
            // becomes PERMANENT, never UNKNOWN.
            switch (type) {
                case Constants.MeetingPointType.SCHEDULED:
                    this.type = Type.SCHEDULED;
                    break;
                case Constants.MeetingPointType.ADHOC:
                    this.type = Type.ADHOC;
                    break;
                default:
                    this.type = Type.PERMANENT;
            }
        }

        @Override
        public String toString() {
            return "DataDetails{" +
                    "mpid='" + mpid + '\'' +
                    ", type=" + type +
                    ", title='" + title + '\'' +
                    ", location='" + location + '\'' +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    '}';
        }
    }

    @Keep
    public static final class DataControl {
        public final String mpid;
        public final String uid;
        public final String displayname;

        @Keep
        protected DataControl(String mpid, String uid, String displayname) {
            this.mpid = mpid;
            this.uid = uid;
            this.displayname = displayname;
        }

        @Override
        public String toString() {
            return "DataControl{" +
                    "mpid='" + mpid + '\'' +
                    ", uid='" + uid + '\'' +
                    ", displayname='" + displayname + '\'' +
                    '}';
        }
    }

    /**
     * The values are the wire codes passed to native control and must not be renumbered.
     * JOIN_WITH_HASH is 17 and sits out of order in the list.
     */
    private enum Control {
        HOST(0),
        JOIN(1),
        JOIN_WITH_HASH(17),
        ACCEPT(2),
        DENY(3),
        CANCEL(4),
        STOP(5),
        INVITE(6),
        LOCK(7),
        AUTOACCEPT(8),
        DEFAULT(9),
        LIST(10);

        public final int value;

        Control(int value) {
            this.value = value;
        }
    }

    /**
     * Types of MeetingPoint
     *
     */
    public enum Type {
        /**
         * Unknown type
         */
        UNKNOWN,
        ADHOC,
        PERMANENT,
        SCHEDULED;
    }

    /**
     * States to lock a meetingpoint
     *
     */
    public enum Lock {
        UNKNOWN,
        DEFAULT,
        LOCKED,
        AUTO_ACCEPT;
    }

    /**
     * Instances are created only through the adhoc, permanent and scheduled factories, since all
     * constructors are private. The type always matches the subclass.
     */
    public static class Config {
        public final Type type;
        public final String title;
        public final String location;

        private Config(Type type, String title, String location) {
            this.type = type;
            this.title = title;
            this.location = location;
        }

        public static Adhoc adhoc(String title, String location) {
            return new Adhoc(title, location);
        }

        public static Permanent permanent(String title, String location) {
            return new Permanent(title, location);
        }

        public static Scheduled scheduled(String title, String location, int startTime, int endTime) {
            return new Scheduled(title, location, startTime, endTime);
        }

        public static class Adhoc extends Config {
            private Adhoc(String title, String location) {
                super(Type.ADHOC, title, location);
            }

            @Override
            public String toString() {
                return "Adhoc{" +
                        "type=" + type +
                        ", title='" + title + '\'' +
                        ", location='" + location + '\'' +
                        '}';
            }
        }

        public static class Permanent extends Config {
            private Permanent(String title, String location) {
                super(Type.PERMANENT, title, location);
            }

            @Override
            public String toString() {
                return "Permanent{" +
                        "type=" + type +
                        ", title='" + title + '\'' +
                        ", location='" + location + '\'' +
                        '}';
            }
        }

        /**
         * Start and end times are stored as given, in the same int Unix-timestamp form that
         * startTime() and endTime() return. No ordering between them is checked here.
         */
        public static class Scheduled extends Config {
            public final int startTime;
            public final int endTime;

            private Scheduled(String title, String location, int startTime, int endTime) {
                super(Type.SCHEDULED, title, location);
                this.startTime = startTime;
                this.endTime = endTime;
            }

            @Override
            public String toString() {
                return "Scheduled{" +
                        "type=" + type +
                        ", title='" + title + '\'' +
                        ", location='" + location + '\'' +
                        ", startTime=" + startTime +
                        ", endTime=" + endTime +
                        '}';
            }
        }
    }
}
