package net.midanex.sdk.internal;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.util.Locale;

import net.midanex.sdk.Call;
import net.midanex.sdk.ConferenceModule;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.Sink;
import net.midanex.sdk.User;
import net.midanex.sdk.util.Logger;
import net.midanex.sdk.util.Permission;

/**
 * Defines a set of specific preconditions for various API components.
 *
 * 定义一组针对各种API组件的特定前提条件
 */
public final class Preconditions {
    /**
     * Static-only holder of checks; the private constructor keeps it from being instantiated.
     */
    private Preconditions() {
    }

    /**
     * Checks whether the required permissions are declared in [AndroidManifest.xml].
     * Throws an {@code IllegalStateException} if the permissions are not present.
     *
     * @param logger      The logger to use.
     * @param context     The Android application context.
     * @param tag         An identifier to include in log messages.
     * @param permissions The permissions to check for.
     * @throws IllegalStateException if the permissions are not present.
     */
    public static void enforcePermissions(@NonNull Logger logger, @NonNull Context context, @NonNull String tag, @NonNull Permission... permissions) {
        // Every permission is checked before failing, so one message lists all missing entries
        // instead of stopping at the first.
        boolean missingPermission = false;
        // The application context is used for the grant check and the toast so neither depends on
        // the lifetime of the caller's context.
        Context appContext = context.getApplicationContext();
        StringBuilder error = new StringBuilder();
        for (Permission permission : permissions) {
            if (!permission.isGranted(appContext)) {
                missingPermission = true;
                // Each missing permission adds a line of the form "\n<value>: <description>"; an
                // empty varargs list adds nothing and the method returns normally.
                error.append("\n").append(permission.value()).append(": ").append(permission.description(context));
            }
        }
        // Only this check throws; the other checks in this class log a warning and return false
        // for the caller to handle.
        if (missingPermission) {
            // Example: tag "Video" with one missing permission gives "Video requires the following
            // permissions to be declared in [AndroidManifest.xml]:\n<value>: <description>".
            String message = tag + " requires the following permissions to be declared in [AndroidManifest.xml]:" + error.toString();
            // The message is logged, shown as a long toast, and then thrown, so it reaches logcat,
            // the screen and the caller's stack in that order.
            logger.e(message);
            // Toast.show must run on a thread with a Looper, so calling this from a plain worker
            // thread can fail here before the intended exception is thrown.
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
            // The exception comes from RtccExceptions so that frames from the internal package are
            // masked in its stack trace.
            throw RtccExceptions.newIllegalStateException(message);
        }
    }

    /**
     * Checks whether the specified {@link Rtcc} instance is not {@code null}.
     *
     * @param logger The logger to use.
     * @param rtcc   The {@link Rtcc} instance to check for being not {@code null}.
     * @return Whether the specified {@link Rtcc} instance is not {@code null}.
     */
    public static boolean enforceRtcc(@NonNull Logger logger, @Nullable Rtcc rtcc) {
        // A null instance is reported as a failed precondition, not an exception, so callers can
        // return quietly.
        if (rtcc == null) {
            logger.w("Precondition: Rtcc must not be null");
            return false;
        }
        return true;
    }

    /**
     * Checks whether the specified {@link Rtcc} instance is in the specified {@link Rtcc.Status}.
     *
     * @param logger         The logger to use.
     * @param rtcc           The {@link Rtcc} instance to check
     * @param requiredStatus The required {@link Rtcc.Status}.
     * @return Whether the specified {@link Rtcc} instance is in the specified {@link Rtcc.Status}.
     */
    public static boolean enforceRtccStatus(@NonNull Logger logger, @NonNull Rtcc rtcc, @NonNull Rtcc.Status requiredStatus) {
        // The status is read once so the comparison and the log message refer to the same value
        // even if it changes concurrently.
        Rtcc.Status status = rtcc.status();
        if (status != requiredStatus) {
            logger.w("Precondition: Rtcc must be [%s] but is [%s]", requiredStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the specified {@link Rtcc} instance is in the specified {@link Rtcc.Status}.
     *
     * @param logger         The logger to use.
     * @param rtcc           The {@link Rtcc} instance to check
     * @param requiredStatus The required {@link Rtcc.Status}.
     * @param moreStatus     Another required {@link Rtcc.Status}.
     * @return Whether the specified {@link Rtcc} instance is in the specified {@link Rtcc.Status}.
     */
    public static boolean enforceRtccStatus(@NonNull Logger logger, @NonNull Rtcc rtcc,
                                            @NonNull Rtcc.Status requiredStatus, @NonNull Rtcc.Status moreStatus) {
        Rtcc.Status status = rtcc.status();
        // Passes when the status equals either argument; passing the same status twice behaves
        // like the single-status overload.
        if (status != requiredStatus && status != moreStatus) {
            logger.w("Precondition: Rtcc must be [%s] or [%s] but is [%s]", requiredStatus, moreStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the specified {@link Rtcc} instance is in the specified {@link Rtcc.Status}.
     *
     * @param logger         The logger to use.
     * @param rtcc           The {@link Rtcc} instance to check
     * @param requiredStatus The required {@link Rtcc.Status}.
     * @param moreStatus     Another required {@link Rtcc.Status}.
     * @return Whether the specified {@link Rtcc} instance is in the specified {@link Rtcc.Status}.
     */
    public static boolean enforceRtccStatus(@NonNull Logger logger, @NonNull Rtcc rtcc,
                                            @NonNull Rtcc.Status requiredStatus, @NonNull Rtcc.Status moreStatus,
                                            @NonNull Rtcc.Status yetAnotherStatus) {
        Rtcc.Status status = rtcc.status();
        // Passes when the status equals any one of the three arguments.
        if (status != requiredStatus && status != moreStatus && status != yetAnotherStatus) {
            logger.w("Precondition: Rtcc must be [%s] or [%s] or [%s] but is [%s]", requiredStatus, moreStatus,
                    yetAnotherStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the specified {@link Rtcc} instance is in the specified {@link Rtcc.Status}.
     *
     * @param logger         The logger to use.
     * @param rtcc           The {@link Rtcc} instance to check
     * @param requiredStatus The required {@link Rtcc.Status}.
     * @param moreStatus     Another required {@link Rtcc.Status}.
     * @return Whether the specified {@link Rtcc} instance is in the specified {@link Rtcc.Status}.
     */
    public static boolean enforceRtccStatus(@NonNull Logger logger, @NonNull Rtcc rtcc,
                                            @NonNull Rtcc.Status requiredStatus, @NonNull Rtcc.Status moreStatus,
                                            @NonNull Rtcc.Status yetAnotherStatus, @NonNull Rtcc.Status finalStatus) {
        Rtcc.Status status = rtcc.status();
        // Passes when the status equals any one of the four arguments.
        if (status != requiredStatus && status != moreStatus && status != yetAnotherStatus && status != finalStatus) {
            logger.w("Precondition: Rtcc must be [%s] or [%s] or [%s] or [%s] but is [%s]", requiredStatus, moreStatus,
                    yetAnotherStatus, finalStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the specified {@link Rtcc} is in the required state.
     *
     * @param logger The logger to use.
     * @param rtcc   The {@link Rtcc} instance to check.
     * @param inBack The flag to check for
     * @return Whether the specified {@link Rtcc} instance is in foreground/background as required.
     */
    public static boolean enforceBackground(@NonNull Logger logger, @NonNull Rtcc rtcc, boolean inBack) {
        // Passes only when the background flag matches; the message assumes the current state is
        // the opposite of the requested one.
        if (rtcc.isInBackground() == inBack) return true;
        logger.w("Precondition: Rtcc must be in [%s] but is in [%s]", (inBack ? "background" : "foreground"), (inBack ? "foreground" : "background"));
        return false;
    }

    /**
     * Checks whether there is no {@link Call} instance in the {@link Rtcc} SDK.
     *
     * @param logger The logger to use.
     * @param rtcc   The {@link Rtcc} instance to check
     * @return Whether there is no {@link Call} instance in the {@link Rtcc} SDK.
     */
    public static boolean enforceNoCall(@NonNull Logger logger, @NonNull Rtcc rtcc) {
        // Checks the call held by the SDK, not a call passed in, and passes only when none is set.
        if (rtcc.call().get() == null) return true;
        logger.w("Precondition: A [call] must not exist");
        return false;
    }

    /**
     * Checks whether the specified {@link Call} instance exists.
     *
     * @param logger The logger to use.
     * @param call   The {@link Call} instance to check
     * @return Whether the specified {@link Call} instance is not {@code null}.
     */
    public static boolean enforceCall(@NonNull Logger logger, @Nullable Call call) {
        // Same check as the Rtcc overload below, but for a call the caller already holds.
        if (call != null) return true;
        logger.w("Precondition: A [call] must exist");
        return false;
    }

    /**
     * Checks whether there is a {@link Call} instance in the {@link Rtcc} SDK.
     *
     * @param logger The logger to use.
     * @param rtcc   The {@link Rtcc} instance to check
     * @return Whether there is a {@link Call} instance in the {@link Rtcc} SDK.
     */
    public static boolean enforceCall(@NonNull Logger logger, @NonNull Rtcc rtcc) {
        // Passes only when the SDK currently holds a call.
        if (rtcc.call().get() != null) return true;
        logger.w("Precondition: A [call] must exist");
        return false;
    }

    /**
     * Checks whether the {@link Call} is in the specified {@link Call.Status}.
     *
     * @param logger         The logger to use.
     * @param call           The {@link Call} instance to check
     * @param requiredStatus The required {@link Call.Status}
     * @return Whether the {@link Call} is in the specified {@link Call.Status}.
     */
    public static boolean enforceCallStatus(@NonNull Logger logger, @NonNull Call call, @NonNull Call.Status requiredStatus) {
        // The status is read once so the comparison and the log message agree.
        Call.Status status = call.status();
        if (status != requiredStatus) {
            logger.w("Precondition: The [call] must be [%s] but is [%s]", requiredStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the {@link Call} is in the specified {@link Call.Status}.
     *
     * @param logger         The logger to use.
     * @param call           The {@link Call} instance to check
     * @param requiredStatus The required {@link Call.Status}
     * @param moreStatus     Another required {@link Call.Status}
     * @return Whether the {@link Call} is in the specified {@link Call.Status}.
     */
    public static boolean enforceCallStatus(@NonNull Logger logger, @NonNull Call call, @NonNull Call.Status requiredStatus, @NonNull Call.Status moreStatus) {
        Call.Status status = call.status();
        // Passes when the call status equals either argument.
        if (status != requiredStatus && status != moreStatus) {
            logger.w("Precondition: The [call] must be [%s] or [%s] but is [%s]", requiredStatus, moreStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the {@link Call} is in the specified {@link Call.Status}.
     *
     * @param logger         The logger to use.
     * @param call           The {@link Call} instance to check
     * @param requiredStatus The required {@link Call.Status}
     * @param moreStatus     Another required {@link Call.Status}
     * @return Whether the {@link Call} is in the specified {@link Call.Status}.
     */
    public static boolean enforceCallStatus(@NonNull Logger logger, @NonNull Call call, @NonNull Call.Status requiredStatus, @NonNull Call.Status moreStatus,
                                            @NonNull Call.Status yetAnotherStatus) {
        Call.Status status = call.status();
        // Passes when the call status equals any one of the three arguments.
        if (status != requiredStatus && status != moreStatus && status != yetAnotherStatus) {
            logger.w("Precondition: The [call] must be [%s] or [%s] or [%s] but is [%s]", requiredStatus, moreStatus, yetAnotherStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the {@link Call} is in the specified {@link Call.Status}.
     *
     * @param logger         The logger to use.
     * @param call           The {@link Call} instance to check
     * @param requiredStatus The required {@link Call.Status}
     * @param moreStatus     Another required {@link Call.Status}
     * @return Whether the {@link Call} is in the specified {@link Call.Status}.
     */
    public static boolean enforceCallStatus(@NonNull Logger logger, @NonNull Call call, @NonNull Call.Status requiredStatus, @NonNull Call.Status moreStatus,
                                            @NonNull Call.Status yetAnotherStatus, @NonNull Call.Status finalStatus) {
        Call.Status status = call.status();
        // Passes when the call status equals any one of the four arguments.
        if (status != requiredStatus && status != moreStatus && status != yetAnotherStatus && status != finalStatus) {
            logger.w("Precondition: The [call] must be [%s] or [%s] or [%s] or [%s] but is [%s]", requiredStatus, moreStatus, yetAnotherStatus, finalStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the specified {@link MeetingPoint} configuration object is of the required type.
     *
     * @param logger         The logger to use.
     * @param config         The {@link MeetingPoint} configuration object to check.
     * @param requiredType   The required type of the specified {@link MeetingPoint} configuration object.
     * @param moreType       The required type of the specified {@link MeetingPoint} configuration object.
     * @param yetAnotherType The required type of the specified {@link MeetingPoint} configuration object.
     * @return Whether the specified {@link MeetingPoint} configuration object is of the required type.
     */
    public static boolean enforceMeetingPointConfigType(@NonNull Logger logger, @NonNull MeetingPoint.Config config, @NonNull Class<?> requiredType,
                                                        @NonNull Class<?> moreType, @NonNull Class<?> yetAnotherType) {
        // isAssignableFrom accepts subclasses of each type, so a subclass of a listed config type
        // also passes; getClass() requires a non-null config.
        if (!requiredType.isAssignableFrom(config.getClass()) && !moreType.isAssignableFrom(config.getClass())
                && !yetAnotherType.isAssignableFrom(config.getClass())) {
            // The required types are logged through Class.toString, so they read as "class <name>"
            // or "interface <name>".
            logger.w("Precondition: Config must be [%s] or [%s] or [%s] but is [%s]", requiredType, moreType, yetAnotherType, config.getClass().toString());
            return false;
        }
        return true;
    }

    /**
     * Checks whether the {@link MeetingPoint} is in the specified {@link MeetingPoint.Status}.
     *
     * @param logger         The logger to use.
     * @param mp             The {@link MeetingPoint} instance to check
     * @param requiredStatus The required {@link MeetingPoint.Status}
     * @return Whether the {@link MeetingPoint} is in the required state.
     */
    public static boolean enforceMeetingPointStatus(@NonNull Logger logger, @NonNull MeetingPoint mp, @NonNull MeetingPoint.Status requiredStatus) {
        // The status is read once so the comparison and the log message agree.
        MeetingPoint.Status status = mp.status();
        if (status != requiredStatus) {
            logger.w("Precondition: MeetingPoint status must be [%s] but is [%s]", requiredStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the {@link MeetingPoint} is in the specified {@link MeetingPoint.Status}.
     *
     * @param logger         The logger to use.
     * @param mp             The {@link MeetingPoint} instance to check.
     * @param requiredStatus The required {@link MeetingPoint.Status}.
     * @param moreStatus     Another required {@link MeetingPoint.Status}.
     * @return Whether the {@link MeetingPoint} is in the required state.
     */
    public static boolean enforceMeetingPointStatus(@NonNull Logger logger, @NonNull MeetingPoint mp, @NonNull MeetingPoint.Status requiredStatus, @NonNull MeetingPoint.Status moreStatus) {
        MeetingPoint.Status status = mp.status();
        // Passes when the meeting point status equals either argument.
        if (status != requiredStatus && status != moreStatus) {
            logger.w("Precondition: MeetingPoint status must be [%s] or [%s] but is [%s]", requiredStatus, moreStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the {@link MeetingPoint} is in the specified {@link MeetingPoint.Status}.
     *
     * @param logger         The logger to use.
     * @param mp             The {@link MeetingPoint} instance to check.
     * @param requiredStatus The required {@link MeetingPoint.Status}.
     * @param moreStatus     Another required {@link MeetingPoint.Status}.
     * @return Whether the {@link MeetingPoint} is in the required state.
     */
    public static boolean enforceMeetingPointStatus(@NonNull Logger logger, @NonNull MeetingPoint mp,
                                                    @NonNull MeetingPoint.Status requiredStatus, @NonNull MeetingPoint.Status moreStatus, @NonNull MeetingPoint.Status yetAnotherStatus) {
        MeetingPoint.Status status = mp.status();
        // Passes when the meeting point status equals any one of the three arguments.
        if (status != requiredStatus && status != moreStatus && status != yetAnotherStatus) {
            logger.w("Precondition: MeetingPoint status must be [%s] or [%s] or [%s] but is [%s]", requiredStatus, moreStatus, yetAnotherStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the {@link MeetingPoint} instance is created by the user.
     *
     * @param logger The logger to use.
     * @param mp     The {@link MeetingPoint} instance to check.
     * @return Whether the {@link MeetingPoint} instance is created by the user.
     */
    public static boolean enforceMeetingPointHost(@NonNull Logger logger, @NonNull MeetingPoint mp) {
        // Host and attendee checks are exact complements based on isHost, so every meeting point
        // passes exactly one of them.
        if (mp.isHost()) return true;
        logger.w("Precondition: User must be [host] of this MeetingPoint");
        return false;
    }

    /**
     * Checks whether the {@link MeetingPoint} instance was not created by the user.
     *
     * @param logger The logger to use.
     * @param mp     The {@link MeetingPoint} instance to check.
     * @return Whether the {@link MeetingPoint} instance was not created by the user.
     */
    public static boolean enforceMeetingPointAttendee(@NonNull Logger logger, @NonNull MeetingPoint mp) {
        // Passes for any meeting point whose isHost returns false.
        if (!mp.isHost()) return true;
        logger.w("Precondition: User must be [attendee] of this MeetingPoint");
        return false;
    }

    /**
     * Checks whether the current {@link User} is an administrator of a conference.
     *
     * @param logger     The logger to use.
     * @param conference The {@link ConferenceModule} instance to check against.
     * @return Whether the current {@link User} is an administrator of a conference.
     */
    public static boolean enforceConferenceAdmin(@NonNull Logger logger, @NonNull ConferenceModule conference) {
        // Relies on the conference returning a non-null myself(); only the admin flag is checked
        // here.
        if (conference.myself().isAdmin()) return true;
        logger.w("Precondition: User must be [admin] of this conference");
        return false;
    }

    /**
     * Checks whether the status of the specified {@link User} instance is the specified {@link User.Status}.
     *
     * @param logger         The logger to use.
     * @param user           The {@link User} instance to perform the check on.
     * @param requiredStatus The required {@link User.Status}.
     * @return Whether the status of the specified {@link User} instance is the specified {@link User.Status}.
     */
    public static boolean enforceUserStatus(@NonNull Logger logger, @Nullable User user, @NonNull User.Status requiredStatus) {
        // Unlike most checks here, a null user is accepted as input and reported as a failure
        // instead of causing an exception.
        if (user == null) {
            logger.w("Precondition: User is null");
            return false;
        }
        // The status is read once so the comparison and the log message agree.
        User.Status status = user.status();
        if (status != requiredStatus) {
            logger.w("Precondition: User registration status must be [%s] but is [%s]", requiredStatus, status);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the specified {@link User} instance is of a certain type.
     *
     * @param logger       The logger to use.
     * @param user         The {@link User} instance to perform the check on.
     * @param requiredType The required type of the specified {@link User} instance.
     * @return Whether the specified {@link User} instance is of a certain type.
     */
    public static boolean enforceUserType(@NonNull Logger logger, @NonNull User user, @NonNull Class<?> requiredType) {
        // A subclass of requiredType also passes, because the check uses isAssignableFrom rather
        // than class equality.
        if (!requiredType.isAssignableFrom(user.getClass())) {
            logger.w("Precondition: User must be [%s] but is [%s]", requiredType, user.getClass().toString());
            return false;
        }
        return true;
    }

    /**
     * Checks whether the specified {@link User} instance is of a certain type.
     *
     * @param logger       The logger to use.
     * @param user         The {@link User} instance to perform the check on.
     * @param requiredType The required type of the specified {@link User} instance.
     * @param moreType     Another required type of the specified {@link User} instance.
     * @return Whether the specified {@link User} instance is of a certain type.
     */
    public static boolean enforceUserType(@NonNull Logger logger, @NonNull User user, @NonNull Class<?> requiredType, @NonNull Class<?> moreType) {
        // Passes when the user's class is assignable to either type.
        if (!requiredType.isAssignableFrom(user.getClass()) && !moreType.isAssignableFrom(user.getClass())) {
            logger.w("Precondition: User must be [%s] or [%s] but is [%s]", requiredType, moreType, user.getClass().toString());
            return false;
        }
        return true;
    }

    /**
     * Checks whether the highest supported share resolution is met.
     *
     * @param logger The logger to use.
     * @param width  The width to check
     * @param height The height to check
     * @return Whether the highest supported share resolution is met.
     */
    public static boolean enforceShareSize(@NonNull Logger logger, int width, int height) {
        // Zero or negative dimensions are rejected before multiplying, so the area check below
        // only sees positive values.
        if (width <= 0 || height <= 0) {
            // Locale.US keeps the digits in the message in ASCII regardless of the device locale.
            logger.w(String.format(Locale.US, "Share size width and height must be > 0 but are [%dx%d]", width, height));
            return false;
        }
        // The int product can overflow for very large dimensions (for example 65536x65536 wraps to
        // 0) and would then pass the limit check.
        int size = width * height;
        // The limit is a pixel count, not a width and height pair. 2073600 is 1920x1080, so
        // 1080x1920 also passes, while 2000x1100 = 2200000 fails.
        if (size > Sink.Screenshare.MAX_RESOLUTION) {
            logger.w("Precondition: Share size must not be above [%d] but is [%d] (%dx%d)", Sink.Screenshare.MAX_RESOLUTION, size, width, height);
            return false;
        }
        return true;
    }

    /**
     * Checks whether the highest supported video resolution is met.
     *
     * @param logger The logger to use.
     * @param width  The width to check
     * @param height The height to check
     * @return Whether the highest supported video resolution is met.
     */
    public static boolean enforceVideoSize(@NonNull Logger logger, int width, int height) {
        // Zero or negative dimensions are rejected before multiplying, so the area check below
        // only sees positive values.
        if (width <= 0 || height <= 0) {
            logger.w(String.format(Locale.US, "Video size width and height must be > 0 but are [%dx%d]", width, height));
            return false;
        }
        // The int product can overflow for very large dimensions and would then pass the limit
        // check.
        int size = width * height;
        // The limit is a pixel count, not a width and height pair. 921600 is 1280x720, so 720x1280
        // passes, while 1280x800 = 1024000 fails.
        if (size > Sink.Video.MAX_RESOLUTION) {
            logger.w("Precondition: Video size must not be above [%d] but is [%d] (%dx%d)", Sink.Video.MAX_RESOLUTION, size, width, height);
            return false;
        }
        return true;
    }
}
