/*
 * Lists the named inputs the program accepts, each paired with a Validator that decides whether a
 * supplied value is acceptable, and an optional default. Regex-validated inputs need String
 * values; boolean, integer and long inputs need boxed values of exactly that type; ignore() inputs
 * accept anything. isValid simply delegates to the validator.
 */
package com.lanmezo.universal.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.internal.model.RemoteState;

import java.util.EnumSet;

public enum Input {

    HOST(Validator.ofRegex("\\p{Alnum}*")),
    /**
     * Accepts an empty string, "/a/b" or "/a/b/", but not "a" or "//", since each segment must be
     * a slash followed by one or more non-slash characters.
     */
    PATH(Validator.ofRegex("(/[^/]+)*/?")),
    MODE(Validator.ofEnum(EnumSet.allOf(Mode.class))),
    APP_ID(Validator.ofRegex("\\p{Alnum}+")),
    UID(Validator.ofRegex(".{3,}")),
    /**
     * Exactly six digits: "123456" passes, while "12345" and "12a456" fail.
     */
    PIN(Validator.ofRegex("\\p{Digit}{6}")),
    TOKEN(Validator.ofRegex(".*")),
    SUFFIX(Validator.ofRegex("\\p{Alnum}*")),
    HASH(Validator.ofRegex("\\p{XDigit}{40}")),
    DISPLAY_NAME(Validator.ofRegex(".*")),
    LANMEZO(Validator.ofRegex(".+")),
    CALLEE_ID(Validator.ofRegex(".{3,}")),
    /**
     * The default 0 is boxed to Integer, which is the type IntegerValidator requires.
     */
    CALLEE_TYPE(Validator.ofInteger(), 0),
    EXTERNAL_TOKEN(Validator.ofRegex(".*")),
    EXTRA_DATA(Validator.ofRegex(".*")),
    MPID(Validator.ofRegex("\\p{Alnum}{30}")),
    TIMEOUT(Validator.ofInteger()),
    /**
     * LongValidator rejects boxed Integer values, so a caller must pass a Long here even for small
     * numbers.
     */
    ACD_MASK(Validator.ofLong()),
    ACD_VALUE(Validator.ofLong()),
    @Deprecated TOKEN_LIVESIGHT(Validator.ofRegex(".+")), // Obsolete.
    ENV_LIVESIGHT(Validator.ofRegex(".*")),
    VIDEO_PROFILE(Validator.ofEnum(EnumSet.allOf(VideoProfile.class)), VideoProfile.SD),
    VIDEO_OUT(Validator.ofEnum(EnumSet.allOf(VideoOut.class)), VideoOut.FRONT),
    VIDEO_OUT_STARTUP(Validator.ofBoolean(), true),
    VIDEO_OUT_POINTER(Validator.ofBoolean(), false),
    VIDEO_OUT_WHILE_PICTURE(Validator.ofBoolean(), true),
    MUTE(Validator.ofBoolean(), false),
    BUTTONS(Validator.ignore()), // no validation
    BUTTONS_REMOTE(Validator.ignore()), // no validation
    SHARED_URL(Validator.ofRegex(".*")),
    SURVEY(Validator.ignore()), // no validation
    USECASE(Validator.ignore()), // no validation
    PRODUCT(Validator.ignore()), // no validation
    LOCATION(Validator.ignore()), // no validation
    LANGUAGE(Validator.ignore()), // no validation
    CASE_ID(Validator.ignore()), // no validation
    ROLE(Validator.ofEnum(EnumSet.allOf(Role.class))),
    MOBILE_AGENT(Validator.ofBoolean(), false),
    PARTNER(Validator.ignore()), // no validation
    /**
     * This RemoteState is created once when the enum initialises, so every reader of defaultValue
     * gets that same instance.
     */
    REMOTE_STATE(Validator.ignore(), new RemoteState()),
    RECORDING(Validator.ignore()),
    SAVE_PICTURE(Validator.ignore()),
    CUSTOMER_ID(Validator.ignore()),
    PHONE_NUMBER(Validator.ignore()),
    INVITATION(Validator.ofInteger()),
    REPORT_CHAT_CONTENT(Validator.ofBoolean()),
    ;

    @NonNull
    public final Validator validator;

    @Nullable
    public final Object defaultValue;

    Input(@NonNull Validator validator) {
        this.validator = validator;
        // Single-argument constants therefore have a null default.
        this.defaultValue = null;
    }

    Input(@NonNull Validator validator, @Nullable Object defaultValue) {
        this.validator = validator;
        this.defaultValue = defaultValue;
    }

    public boolean isValid(@NonNull Object value) {
        return validator.isValid(value);
    }

    public enum Mode {PHONE, SIX_DIGITS, JOIN_EXTERNAL, JOIN_INTERNAL, INTERNAL, HOST, WAIT_INTERNAL, WAIT_EXTERNAL, ACD_EXTERNAL, AGENT_REGISTER}
    public enum VideoProfile {SD, MD}
    public enum VideoOut {FRONT, REAR, NO}
    public enum Role {HOST, GUEST, ATTENDEE}
}
