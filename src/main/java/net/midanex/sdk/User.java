/*
 * Models a user identity of three kinds: token-based (Internal), uid plus suffix (External) and
 * pin plus suffix (SixDigits). Callers fill a kind-specific builder, and with() checks every field
 * and then builds the user. A built user starts NOT_REGISTERED and unbound. The Rtcc side calls
 * onBind, handleRegistration and onUnbind to attach it, track its registration and detach it. The
 * display name can change later, and it reaches the native layer only while an Rtcc is bound and
 * CONNECTED.
 */
package net.midanex.sdk;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.security.SecureRandom;

import net.midanex.sdk.event.presence.RegistrationEvent;
import net.midanex.sdk.internal.Constants;
import net.midanex.sdk.internal.Preconditions;
import net.midanex.sdk.util.Input;
import net.midanex.sdk.util.Logger;

@SuppressWarnings({ "unused", "WeakerAccess" })
public abstract class User {
    public static final Logger log = Logger.USER;

    // Bridge to native calls for the display name and the sid; with() always passes Native.JNI
    // here.
    @NonNull
    private final Native nativeInterface;

    @NonNull
    private final String appid;

    // Copied from the builder as is; with() never validates it.
    @Nullable
    private final String hap;

    // Set by with() from the builder after construction, and afterwards changed only by
    // displayName(String) when the new value passes Input.DISPLAY_NAME.
    private String displayName;

    // Filled once from the builder's bundle by with(); extras() returns this same object, so a
    // caller's changes to it stay on the user.
    @NonNull
    private final Bundle extras = new Bundle();

    // Changed by handleRegistration from native codes and reset by onUnbind.
    @NonNull
    private Status status = Status.NOT_REGISTERED;

    // Set only through the package-private ip(String); nothing here checks its format.
    @Nullable
    private String ip;

    // Non-null only between onBind and onUnbind; updateDisplayName and handleRegistration talk to
    // the engine only while it is set.
    @Nullable
    private Rtcc rtcc;

    // Validation happens in with(), not here, so a subclass built straight through its public
    // constructor skips every Input check.
    User(@NonNull final Native nativeInterface, @NonNull final String appid, @Nullable String hap) {
        super();
        this.nativeInterface = nativeInterface;
        this.appid = appid;
        this.hap = hap;
    }

    // The three factories only create builders; nothing is checked until the builder reaches
    // with().
    public static Internal.Builder internal(@NonNull final String appid, @NonNull final String token) {
        return new Internal.Builder(appid, token);
    }

    // The returned builder already holds a random 16-character suffix, which suffix(String) can
    // replace.
    public static External.Builder external(@NonNull final String appid, @NonNull final String uid) {
        return new External.Builder(appid, uid);
    }

    public static SixDigits.Builder sixDigits(@NonNull final String appid, @NonNull final String pin) {
        return new SixDigits.Builder(appid, pin);
    }

    // Checks appid and displayName, which all kinds share, then branches on the builder's runtime
    // class to check the kind-specific fields and construct the matching subclass. Any failed
    // check throws IllegalArgumentException, naming the expected Input rule and the rejected
    // value. The unchecked cast to U holds because each Builder subclass binds U to the class
    // built in its branch, e.g. External.Builder yields External.
    @SuppressWarnings("unchecked")
    @NonNull
    static <U extends User> U with(@NonNull final Builder<U, ?> builder) throws IllegalArgumentException {
        // A null builder throws IllegalArgumentException rather than NullPointerException,
        // matching the declared throws clause.
        if (builder == null) {
            throw new IllegalArgumentException("[user] must not be null");
        } else {
            // Validation de l'appid
            final String appid = builder.appid();
            if (!Input.APP_ID.isValid(appid)) {
                throw new IllegalArgumentException(String.format("[appid] must be [%s] but is [%s]", Input.APP_ID, appid));
            }

            // Validation du displayName
            final String displayName = builder.displayName();
            if (!Input.DISPLAY_NAME.isValid(displayName)) {
                throw new IllegalArgumentException(String.format("[displayName] must be [%s] but is [%s]", Input.DISPLAY_NAME, displayName));
            }

            // Build user
            final User user;
            final String hap = builder.hap();
            if (builder instanceof Internal.Builder) {
                final String token = ((Internal.Builder) builder).token();
                if (!Input.TOKEN.isValid(token)) {
                    throw new IllegalArgumentException(String.format("[token] must be [%s] but is [%s]", Input.TOKEN, token));
                } else {
                    user = new Internal(Native.JNI, appid, hap, token);
                }
            } else if (builder instanceof External.Builder) {
                final String uid = ((External.Builder) builder).uid();
                if (!Input.UID.isValid(uid)) {
                    throw new IllegalArgumentException(String.format("[uid] must be [%s] but is [%s]", Input.UID, uid));
                }

                // The suffix is null when the caller passed null to suffix(String); Input.SUFFIX
                // then decides whether that is accepted.
                final String suffix = ((External.Builder) builder).suffix();
                if (!Input.SUFFIX.isValid(suffix)) {
                    throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", Input.SUFFIX, suffix));
                }

                // Reads uid() and suffix() from the builder again; these getters return the fields
                // just validated.
                user = new External(Native.JNI, appid, hap, ((External.Builder) builder).uid(), ((External.Builder) builder).suffix());
            } else if (builder instanceof SixDigits.Builder) {
                final String pin = ((SixDigits.Builder) builder).pin();
                if (!Input.PIN.isValid(pin)) {
                    throw new IllegalArgumentException(String.format("[pin] must be [%s] but is [%s]", Input.PIN, pin));
                }

                final String suffix = ((SixDigits.Builder) builder).suffix();
                if (!Input.SUFFIX.isValid(suffix)) {
                    throw new IllegalArgumentException(String.format("[suffix] must be [%s] but is [%s]", Input.SUFFIX, suffix));
                }

                user = new SixDigits(Native.JNI, appid, hap, ((SixDigits.Builder) builder).pin(), ((SixDigits.Builder) builder).suffix());
            } else {
                // Reached by any User.Builder subclass other than the three nested ones.
                throw new IllegalArgumentException(String.format("[%s] class is invalid for a user builder", builder.getClass().toString()));
            }

            // Constructors take neither the display name nor the extras, so both are copied here;
            // putAll copies the mappings, so keys added to the builder's bundle later do not reach
            // the user.
            user.displayName = builder.displayName();
            user.extras.putAll(builder.extras());

            return (U) user;
        }
    }

    // Only stores the instance; status stays as it was until the next handleRegistration.
    void onBind(@NonNull final Rtcc rtcc) {
        this.rtcc = rtcc;
    }

    @Nullable
    public Rtcc rtcc() {
        return rtcc;
    }

    // Resets status to NOT_REGISTERED without posting a RegistrationEvent, because rtcc is already
    // cleared.
    void onUnbind() {
        this.rtcc = null;
        this.status = Status.NOT_REGISTERED;
    }

    // Maps native codes onto Status: UNREGISTERED becomes NOT_REGISTERED, while REGISTERED and
    // ALREADY_REGISTERED both become REGISTERED. An unknown code leaves status as it was, yet the
    // event below still fires with that status and the given reason.
    void handleRegistration(int status, int reason) {
        // native registration codes: 0 = not registered, 1 and 2 = registered
        switch (status) {
            case Constants.RegistrationStatus.UNREGISTERED:
                this.status = Status.NOT_REGISTERED;
                break;
            case Constants.RegistrationStatus.REGISTERED:
            case Constants.RegistrationStatus.ALREADY_REGISTERED:
                this.status = Status.REGISTERED;
                break;
            default:
                break;
        }

        // Without a bound Rtcc the status still changes, but no event is posted.
        if (rtcc != null) {
            rtcc.bus.post(new RegistrationEvent(this.status, reason));
        }
    }

    @NonNull
    public String appid() {
        return appid;
    }

    @Nullable
    public String displayName() {
        return displayName;
    }

    @NonNull
    public Status status() {
        return status;
    }

    @Nullable
    public String hap() {
        return hap;
    }

    @Nullable
    public String ip() {
        return ip;
    }

    void ip(@Nullable String ip) {
        this.ip = ip;
    }

    // Asks the native layer on every call; the sid is not cached here.
    @Nullable
    public String sid() {
        return nativeInterface.getSid();
    }

    @NonNull
    public Bundle extras() {
        return extras;
    }

    // An invalid name is logged and dropped, leaving the field unchanged; unlike with(), this
    // setter never throws.
    public void displayName(@Nullable String displayName) {
        log.d("displayName(%s)", displayName);

        if (!Input.DISPLAY_NAME.isValid(displayName)) {
            log.e("[displayName] must be [%s] but is [%s]", Input.DISPLAY_NAME, displayName);
        } else {
            // The field is updated before the push, so while disconnected the new name is kept
            // locally and a later updateDisplayName call can send it.
            this.displayName = displayName;
            updateDisplayName();
        }
    }

    // Sends the current name only when rtcc is set and CONNECTED; a null name is sent as an empty
    // string.
    void updateDisplayName() {
        if (Preconditions.enforceRtcc(log, rtcc)) {
            if (Preconditions.enforceRtccStatus(log, rtcc, Rtcc.Status.CONNECTED)) {
                nativeInterface.setDisplayName(displayName != null ? displayName : "");
            }
        }
    }

    // Builds a 16-character string, drawing each character independently from the alphabet
    // literal. External and SixDigits builders call it once per instance, in their suffix field
    // initializer.
    @SuppressLint("TrulyRandom")
    private static String generateRandomSuffix() {
        // legal characters
        final char[] alphabet = "0123456789azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN".toCharArray();
        // A new SecureRandom is created on each call.
        final SecureRandom random = new SecureRandom();

        // build random String
        final int length = 16;
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; ++i) {
            builder.append(alphabet[random.nextInt(alphabet.length)]);
        }

        return builder.toString();
    }

    /*****************************************************************************************************************
     **************************************************** TO STRING **************************************************
     *****************************************************************************************************************/

    @Override
    public abstract String toString();

    /**
     * Builder public class (1st level).
     */
    public static abstract class Builder<U extends User, B extends Builder<U, B>> {
        /**
         * Final and never checked here; with() checks it against Input.APP_ID.
         */
        protected final String appid;

        protected String displayName;

        protected String hap;

        /**
         * Callers add entries through extras(); with() copies them into the user's own bundle.
         */
        protected final Bundle extras = new Bundle();

        public Builder(@NonNull final String appid) {
            super();
            this.appid = appid;
        }

        @NonNull
        public final String appid() {
            return appid;
        }

        @Nullable
        public final String displayName() {
            return displayName;
        }

        @Nullable
        public final String hap() {
            return hap;
        }

        @NonNull
        public final Bundle extras() {
            return extras;
        }

        /**
         * Returning the self type B keeps chaining on the subclass, e.g. User.external(appid,
         * uid).displayName("x").suffix("y") compiles because displayName returns External.Builder.
         */
        public final B displayName(@Nullable final String displayName) {
            this.displayName = displayName;
            @SuppressWarnings("unchecked") B builder = (B) this;
            return builder;
        }

        /**
         * Stored as given, null included; with() passes it straight to the user.
         */
        public final B hap(@Nullable final String hap) {
            this.hap = hap;
            @SuppressWarnings("unchecked") B builder = (B) this;
            return builder;
        }

        /**
         * hap is not included in this text.
         */
        @Override
        public String toString() {
            return "Builder{" +
                    "appid='" + appid + '\'' +
                    ", displayName='" + displayName + '\'' +
                    ", extras=" + extras +
                    '}';
        }
    }

    /**
     * Internal public class (2nd level).
     */
    public static class Internal extends User {
        /**
         * Held as given once with() checks it against Input.TOKEN.
         */
        private final String token;

        public Internal(@NonNull final Native nativeInterface,
                        @NonNull final String appid,
                        @Nullable String hap,
                        @NonNull final String token) {
            super(nativeInterface, appid, hap);
            this.token = token;
        }

        public String token() {
            return token;
        }

        @Override
        public String toString() {
            return "Internal{token='" + token + '\'' + '}';
        }

        /**
         * Builder public class (2nd level).
         */
        public static class Builder extends User.Builder<Internal, Builder> {
            protected final String token;

            public Builder(@NonNull final String appid, @NonNull final String token) {
                super(appid);
                this.token = token;
            }

            public final String token() {
                return token;
            }

            @Override
            public String toString() {
                return "Builder-Internal{" +
                        "appid='" + appid + '\'' +
                        ", token='" + token + '\'' +
                        ", displayName='" + displayName + '\'' +
                        ", extras=" + extras +
                        '}';
            }
        }
    }

    /**
     * External public class (2nd level).
     */
    public static class External extends User {
        private final String uid;
        private final String suffix;

        public External(@NonNull final Native nativeInterface,
                        @NonNull final String appid,
                        @Nullable String hap,
                        @NonNull final String uid,
                        @NonNull final String suffix
        ) {
            super(nativeInterface, appid, hap);
            this.uid = uid;
            this.suffix = suffix;
        }

        public String uid() {
            return uid;
        }

        public String suffix() {
            return suffix;
        }

        @Override
        public String toString() {
            return "External{uid='" + uid + '\'' + ", suffix='" + suffix + '\'' + '}';
        }

        /**
         * Builder public class (2nd level).
         */
        public static class Builder extends User.Builder<External, Builder> {
            /**
             * Each builder gets its own random default; suffix(String) may overwrite it with any
             * value, null included, and with() judges it.
             */
            protected String suffix = generateRandomSuffix();

            protected final String uid;

            public Builder(@NonNull final String appid, @NonNull final String uid) {
                super(appid);
                this.uid = uid;
            }

            public final String uid() {
                return uid;
            }

            public final String suffix() {
                return suffix;
            }

            /**
             * Returns Builder directly instead of B, because this class fixes B to itself.
             */
            public final Builder suffix(@Nullable final String suffix) {
                this.suffix = suffix;
                return this;
            }

            @Override
            public String toString() {
                return "Builder-External{" +
                        "appid='" + appid + '\'' +
                        ", uid='" + uid + '\'' +
                        ", suffix='" + suffix + '\'' +
                        ", displayName='" + displayName + '\'' +
                        ", extras=" + extras +
                        '}';
            }
        }
    }

    /**
     * Six digits public class (2nd level).
     */
    public static class SixDigits extends User {
        private final String pin;
        private final String suffix;

        public SixDigits(@NonNull final Native nativeInterface,
                         @NonNull final String appid,
                         @Nullable String hap,
                         @NonNull final String pin,
                         @NonNull final String suffix
        ) {
            super(nativeInterface, appid, hap);
            this.pin = pin;
            this.suffix = suffix;
        }

        public String pin() {
            return pin;
        }

        public String suffix() {
            return suffix;
        }

        @Override
        public String toString() {
            return "SixDigits{" +
                    "pin='" + pin + '\'' +
                    ", suffix='" + suffix + '\'' +
                    '}';
        }

        /**
         * Builder public class (2nd level).
         */
        public static class Builder extends User.Builder<SixDigits, Builder> {
            /**
             * Same default as in External.Builder: a fresh random suffix per builder, replaceable
             * through suffix(String).
             */
            protected String suffix = generateRandomSuffix();

            protected final String pin;

            public Builder(@NonNull final String appid, @NonNull final String pin) {
                super(appid);
                this.pin = pin;
            }

            public final String pin() {
                return pin;
            }

            public final String suffix() {
                return suffix;
            }

            public final Builder suffix(@Nullable final String suffix) {
                this.suffix = suffix;
                return this;
            }

            @Override
            public String toString() {
                return "Builder-SixDigits{" +
                        "appid='" + appid + '\'' +
                        ", pin='" + pin + '\'' +
                        ", suffix='" + suffix + '\'' +
                        ", displayName='" + displayName + '\'' +
                        ", extras=" + extras +
                        '}';
            }
        }
    }

    /**
     * Status public enum (1st level).
     */
    public enum Status {
        /** Registered status. */
        REGISTERED,
        /** Not registered status. */
        NOT_REGISTERED
    }

    /**
     * Native interface (1st level).
     */
    interface Native {
        /**
         * Default bridge, passing each call straight to the matching static Jni method.
         */
        Native JNI = new Native() {
            @Override
            public void setDisplayName(String displayName) {
                Jni.nSetDisplayName(displayName);
            }

            @Override
            public String getSid() {
                return Jni.nGetSid();
            }
        };

        void setDisplayName(String displayName);

        String getSid();
    }
}
