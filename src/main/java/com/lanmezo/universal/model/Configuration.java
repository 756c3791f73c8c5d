/*
 * Holds a flat set of mostly nullable settings that is built once through Builder, read through
 * per-field accessors and checked by validate against the Input constants that name each setting.
 * Builder seeds a few fields from Input default values, and the OrDefault accessors fall back to
 * those same defaults when a field is null. combine merges two instances field by field, and the
 * right-hand side wins wherever its value is non-null. Eight fields stay writable after
 * construction through Editor, which changes the instance in place. Instances travel as a
 * Parcelable, so writeToParcel and the Parcel constructor must handle the fields in the same
 * order.
 */
package com.lanmezo.universal.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.exception.IllegalConfigurationException;
import com.lanmezo.universal.internal.api.reference.Reference.Language;
import com.lanmezo.universal.internal.api.reference.Reference.Location;
import com.lanmezo.universal.internal.api.reference.Reference.Product;
import com.lanmezo.universal.internal.api.reference.Reference.Usecase;
import com.lanmezo.universal.internal.model.ConfigurationParser;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.model.SavePicture;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.model.Input.Mode;
import com.lanmezo.universal.model.Input.Role;
import com.lanmezo.universal.model.Input.VideoOut;
import com.lanmezo.universal.model.Input.VideoProfile;

import java.util.HashSet;
import java.util.Set;

import static com.lanmezo.universal.model.Input.ACD_MASK;
import static com.lanmezo.universal.model.Input.ACD_VALUE;
import static com.lanmezo.universal.model.Input.APP_ID;
import static com.lanmezo.universal.model.Input.CALLEE_ID;
import static com.lanmezo.universal.model.Input.MODE;
import static com.lanmezo.universal.model.Input.MPID;
import static com.lanmezo.universal.model.Input.PIN;
import static com.lanmezo.universal.model.Input.TOKEN;
import static com.lanmezo.universal.model.Input.UID;

/**
 * The Builder-taking constructor is private, so instances come from Builder.build, combine, the
 * parse methods or the Parcel constructor used by CREATOR.
 */
public class Configuration implements Parcelable {

    /**
     * Android reads this static field to rebuild instances from a Parcel. createFromParcel hands
     * off to the protected Parcel constructor, which reads the fields back in the order
     * writeToParcel wrote them.
     */
    public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
        @Override
        public Configuration createFromParcel(Parcel source) {
            return new Configuration(source);
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    };

    @Nullable
    private final String host;

    @Nullable
    private final String path;

    @Nullable
    private final Mode mode;

    @Nullable
    private final String appid;

    /**
     * Non-final because Editor.uid rewrites it after construction. token, suffix, calleeType,
     * mpid, rawReferrer, caseId and ignoreConsent are non-final for the same reason, and they are
     * the only fields Editor can change.
     */
    @Nullable
    private String uid;

    @Nullable
    private final String pin;

    @Nullable
    private String token;

    @Nullable
    private String suffix;

    @Nullable
    private final String hash;

    @Nullable
    private final String displayName;

    @Nullable
    private final String lanmezo;

    @Nullable
    private final String calleeId;

    @Nullable
    private Integer calleeType;

    @Nullable
    private final String externalToken;

    @Nullable
    private final String extraData;

    @Nullable
    private String mpid;

    @Nullable
    private final Integer timeout;

    @Nullable
    private final Long acdMask;

    @Nullable
    private final Long acdValue;

    @Nullable
    private final String tokenLiveSight;

    @Nullable
    private final String envLiveSight;

    @Nullable
    private final VideoProfile videoProfile;

    @Nullable
    private final VideoOut videoOut;

    @Nullable
    private final Boolean videoOutPointer;

    @Nullable
    private final Boolean videoOutWhilePicture;

    @Nullable
    private final Boolean videoOutStartup;

    @Nullable
    private final Boolean mute;

    @Nullable
    private final String buttons;

    @Nullable
    private final String buttonsRemote;

    @Nullable
    private final String sharedUrl;

    @Nullable
    private final String rawUri;

    @Nullable
    private final String rawApi;

    @Nullable
    private final String rawJson;

    @Nullable
    private String rawReferrer;

    @Nullable
    private final Survey survey;

    @Nullable
    private final Usecase usecase;

    @Nullable
    private final Product product;

    @Nullable
    private final Location location;

    @Nullable
    private final Language language;

    @Nullable
    private String caseId;

    @Nullable
    private final Role role;

    @Nullable
    private final Boolean isMobileAgent;

    @Nullable
    private final String partner;

    @Nullable
    private final RemoteState remoteState;

    @Nullable
    private final String customerId;

    @Nullable
    private final String phoneNumber;

    @Nullable
    private final Integer invitation;

    @Nullable
    private final Recording recording;

    @Nullable
    private final SavePicture savePicture;

    /**
     * A primitive, so it has no unset state. A Builder that never calls ocrRatio leaves it at
     * 0.0f, and combine always takes the right-hand value because a boxed float is never null.
     * ocrSafeArea behaves the same way.
     */
    private final float ocrRatio;

    private final float ocrSafeArea;

    @Nullable
    private final Boolean reportChatContent;

    private Boolean ignoreConsent;

    @Nullable
    public String host() {
        return host;
    }

    @Nullable
    public String path() {
        return path;
    }

    @Nullable
    public Mode mode() {
        return mode;
    }

    @Nullable
    public String appid() {
        return appid;
    }

    @Nullable
    public String uid() {
        return uid;
    }

    @Nullable
    public String pin() {
        return pin;
    }

    @Nullable
    public String token() {
        return token;
    }

    @Nullable
    public String suffix() {
        return suffix;
    }

    @Nullable
    public String hash() {
        return hash;
    }

    @Nullable
    public String displayName() {
        return displayName;
    }

    @Nullable
    public String lanmezo() {
        return lanmezo;
    }

    @Nullable
    public Integer timeout() {
        return timeout;
    }

    @Nullable
    public String calleeId() {
        return calleeId;
    }

    @Nullable
    public Integer calleeType() {
        return calleeType;
    }

    /**
     * Falls back in three steps: the field, then the Input.CALLEE_TYPE default, then 0. A Builder
     * that never touches calleeType already carries the Input default, so the fallback mainly
     * matters after calleeType(null) or Editor.calleeType(null). Example: calleeType cleared to
     * null with an Input default of null yields 0. The cast throws ClassCastException if that
     * default is not an Integer.
     */
    @NonNull
    public Integer calleeTypeOrDefault() {
        if (calleeType != null) {
            return calleeType;
        }
        Integer defaultValue = (Integer) Input.CALLEE_TYPE.defaultValue;
        return defaultValue != null ? defaultValue : 0;
    }

    @Nullable
    public String externalToken() {
        return externalToken;
    }

    @Nullable
    public String extraData() {
        return extraData;
    }

    @Nullable
    public String mpid() {
        return mpid;
    }

    @Nullable
    public Long acdMask() {
        return acdMask;
    }

    @Nullable
    public Long acdValue() {
        return acdValue;
    }

    @Nullable
    public String tokenLiveSight() {
        return tokenLiveSight;
    }

    @Nullable
    public String envLiveSight() {
        return envLiveSight;
    }

    @Nullable
    public VideoProfile videoProfile() {
        return videoProfile;
    }

    /**
     * Uses the same three-step fallback as calleeTypeOrDefault: the field, then the
     * Input.VIDEO_PROFILE default, then VideoProfile.SD when that default is null too.
     */
    @NonNull
    public VideoProfile videoProfileOrDefault() {
        if (videoProfile != null) {
            return videoProfile;
        }
        VideoProfile defaultValue = (VideoProfile) Input.VIDEO_PROFILE.defaultValue;
        return defaultValue != null ? defaultValue : VideoProfile.SD;
    }

    @Nullable
    public VideoOut videoOut() {
        return videoOut;
    }

    /**
     * Returns the field, then the Input.VIDEO_OUT default, and finally VideoOut.FRONT.
     */
    @NonNull
    public VideoOut videoOutOrDefault() {
        if (videoOut != null) {
            return videoOut;
        }
        VideoOut defaultValue = (VideoOut) Input.VIDEO_OUT.defaultValue;
        return defaultValue != null ? defaultValue : VideoOut.FRONT;
    }

    @Nullable
    public Boolean videoOutStartup() {
        return videoOutStartup;
    }

    /**
     * Unlike the other OrDefault accessors, this one has no hard-coded last resort. It reads the
     * Input default first and asserts that it is non-null, a check Java runs only when assertions
     * are enabled. The field wins whenever it is set, including an explicit false.
     */
    @NonNull
    public Boolean videoOutStartupOrDefault() {
        Boolean defaultValue = (Boolean) Input.VIDEO_OUT_STARTUP.defaultValue;
        assert defaultValue != null;
        return videoOutStartup != null
                ? videoOutStartup
                : defaultValue;
    }

    @Nullable
    public Boolean videoOutPointer() {
        return videoOutPointer;
    }

    @Nullable
    public Boolean videoOutWhilePicture() {
        return videoOutWhilePicture;
    }

    /**
     * Follows the same shape as videoOutStartupOrDefault: the Input.VIDEO_OUT_WHILE_PICTURE
     * default is read and asserted non-null up front, then used only when the field is null.
     */
    @NonNull
    public Boolean videoOutWhilePictureOrDefault() {
        Boolean defaultValue = (Boolean) Input.VIDEO_OUT_WHILE_PICTURE.defaultValue;
        assert defaultValue != null;
        return videoOutWhilePicture != null
                ? videoOutWhilePicture
                : defaultValue;
    }

    @Nullable
    public Boolean mute() {
        return mute;
    }

    /**
     * Returns the field, then the Input.MUTE default, then Boolean.FALSE. An explicit false in the
     * field is returned as is and is not replaced by the default.
     */
    @NonNull
    public Boolean muteOrDefault() {
        if (mute != null) {
            return mute;
        }
        Boolean defaultValue = (Boolean) Input.MUTE.defaultValue;
        return defaultValue != null ? defaultValue : Boolean.FALSE;
    }

    @Nullable
    public String buttons() {
        return buttons;
    }


    @Nullable
    public String buttonsRemote() {
        return buttonsRemote;
    }

    @Nullable
    public String sharedUrl() {
        return sharedUrl;
    }

    @Nullable
    public Survey survey() {
        return survey;
    }

    @Nullable
    public Usecase usecase() {
        return usecase;
    }

    @Nullable
    public Product product() {
        return product;
    }

    @Nullable
    public Location location() {
        return location;
    }

    @Nullable
    public Language language() {
        return language;
    }

    @Nullable
    public String caseId() {
        return caseId;
    }

    @Nullable
    public Role role() {
        return role;
    }

    @Nullable
    public Boolean isMobileAgent() {
        return isMobileAgent;
    }

    /**
     * Builder does not seed isMobileAgent, so a null field is the usual case here. In that case
     * the Input.MOBILE_AGENT default decides, and Boolean.FALSE is the answer when that default is
     * null as well.
     */
    @NonNull
    public Boolean isMobileAgentOrDefault() {
        if (isMobileAgent != null) {
            return isMobileAgent;
        }
        Boolean defaultValue = (Boolean) Input.MOBILE_AGENT.defaultValue;
        return defaultValue != null ? defaultValue : Boolean.FALSE;
    }

    @Nullable
    public String partner() {
        return partner;
    }

    @Nullable
    public String customerId() {
        return customerId;
    }

    @Nullable
    public String phoneNumber() {
        return phoneNumber;
    }

    @Nullable
    public RemoteState remoteState() {
        return remoteState;
    }

    /**
     * Builder seeds a fresh RemoteState, so a null field comes only from remoteState(null), from
     * combine of two nulls or from a parcel that held null. The last fallback creates a new
     * RemoteState on each call and does not store it, so changes to the returned object do not
     * reach this Configuration.
     */
    @NonNull
    public RemoteState remoteStateOrDefault() {
        if (remoteState != null) {
            return remoteState;
        }
        RemoteState defaultValue = (RemoteState) Input.REMOTE_STATE.defaultValue;
        return defaultValue != null ? defaultValue : new RemoteState();
    }

    @Nullable
    public Integer invitation() {
        return invitation;
    }

    @Nullable
    public Recording recording() {
        return recording;
    }

    @Nullable
    public SavePicture savePicture() {
        return savePicture;
    }

    @Nullable
    public String rawUri() {
        return rawUri;
    }

    @Nullable
    public String rawApi() {
        return rawApi;
    }

    @Nullable
    public String rawJson() {
        return rawJson;
    }

    @Nullable
    public String rawReferrer() {
        return rawReferrer;
    }

    @Nullable
    public Boolean reportChatContent() {
        return reportChatContent;
    }

    /**
     * A primitive, so there is no OrDefault variant: an unset value simply reads as 0.0f.
     */
    public float ocrRatio() {
        return ocrRatio;
    }

    public float ocrSafeArea() {
        return ocrSafeArea;
    }

    /**
     * Starts from the guest consent carried by usecase and drops it when role is HOST. A null
     * usecase gives null, and a null role or any other role keeps the usecase value. Example: a
     * usecase whose guestConsent is C gives null with role HOST and C with role null.
     */
    @Nullable
    public Consent consent() {
        Consent consent = usecase != null
                ? usecase.guestConsent
                : null;
        if (role != null) {
            switch (role) {
                case HOST:
                    consent = null;
                    break;
                default:
                    break;
            }
        }
        return consent;
    }

    @Nullable
    public Boolean ignoreConsent() {
        // Returns exactly what Builder or Editor stored; consent() does not read this flag.
        return ignoreConsent;
    }

    /**
     * Copies each Builder field without any checks; validation is a separate call to validate.
     * References such as survey or remoteState are shared with the Builder, so two build() calls
     * on one Builder give instances that hold the same objects.
     */
    private Configuration(Builder builder) {
        host = builder.host;
        path = builder.path;
        mode = builder.mode;
        appid = builder.appid;
        uid = builder.uid;
        pin = builder.pin;
        token = builder.token;
        suffix = builder.suffix;
        hash = builder.hash;
        displayName = builder.displayName;
        lanmezo = builder.lanmezo;
        timeout = builder.timeout;
        calleeId = builder.calleeId;
        calleeType = builder.calleeType;
        externalToken = builder.externalToken;
        extraData = builder.extraData;
        mpid = builder.mpid;
        acdMask = builder.acdMask;
        acdValue = builder.acdValue;
        tokenLiveSight = builder.tokenLiveSight;
        envLiveSight = builder.envLiveSight;
        videoProfile = builder.videoProfile;
        videoOut = builder.videoOut;
        videoOutStartup = builder.videoOutStartup;
        videoOutPointer = builder.videoOutPointer;
        videoOutWhilePicture = builder.videoOutWhilePicture;
        mute = builder.mute;
        buttons = builder.buttons;
        buttonsRemote = builder.buttonsRemote;
        sharedUrl = builder.sharedUrl;
        survey = builder.survey;
        usecase = builder.usecase;
        product = builder.product;
        location = builder.location;
        language = builder.language;
        caseId = builder.caseId;
        role = builder.role;
        isMobileAgent = builder.isMobileAgent;
        partner = builder.partner;
        remoteState = builder.remoteState;
        customerId = builder.customerId;
        phoneNumber = builder.phoneNumber;
        invitation = builder.invitation;
        recording = builder.recording;
        savePicture = builder.savePicture;
        rawUri = builder.rawUri;
        rawApi = builder.rawApi;
        rawJson = builder.rawJson;
        rawReferrer = builder.rawReferrer;
        reportChatContent = builder.reportChatContent;
        ocrRatio = builder.ocrRatio;
        ocrSafeArea = builder.ocrSafeArea;
        ignoreConsent = builder.ignoreConsent;
    }

    /**
     * Builds a fresh instance in which each field takes rhs's value if it is non-null and
     * otherwise lhs's. Every Builder setter is called, which overwrites the Builder's seeded
     * defaults: if both mute values are null, the result has null mute, not the Input default.
     * Example: lhs {appid "a", pin "1"} and rhs {pin "2"} give appid "a" and pin "2". Neither
     * argument may be null, because their fields are read directly. The result is not validated.
     */
    @NonNull
    public static Configuration combine(Configuration lhs, Configuration rhs) {
        Builder builder = new Builder();
        builder.host(combine(lhs.host, rhs.host));
        builder.path(combine(lhs.path, rhs.path));
        builder.mode(combine(lhs.mode, rhs.mode));
        builder.appid(combine(lhs.appid, rhs.appid));
        builder.uid(combine(lhs.uid, rhs.uid));
        builder.pin(combine(lhs.pin, rhs.pin));
        builder.token(combine(lhs.token, rhs.token));
        builder.suffix(combine(lhs.suffix, rhs.suffix));
        builder.hash(combine(lhs.hash, rhs.hash));
        builder.displayName(combine(lhs.displayName, rhs.displayName));
        builder.lanmezo(combine(lhs.lanmezo, rhs.lanmezo));
        builder.calleeId(combine(lhs.calleeId, rhs.calleeId));
        builder.calleeType(combine(lhs.calleeType, rhs.calleeType));
        builder.externalToken(combine(lhs.externalToken, rhs.externalToken));
        builder.extraData(combine(lhs.extraData, rhs.extraData));
        builder.mpid(combine(lhs.mpid, rhs.mpid));
        builder.timeout(combine(lhs.timeout, rhs.timeout));
        builder.acdMask(combine(lhs.acdMask, rhs.acdMask));
        builder.acdValue(combine(lhs.acdValue, rhs.acdValue));
        builder.tokenLiveSight(combine(lhs.tokenLiveSight, rhs.tokenLiveSight));
        builder.envLiveSight(combine(lhs.envLiveSight, rhs.envLiveSight));
        builder.videoProfile(combine(lhs.videoProfile, rhs.videoProfile));
        builder.videoOut(combine(lhs.videoOut, rhs.videoOut));
        builder.videoOutPointer(combine(lhs.videoOutPointer, rhs.videoOutPointer));
        builder.videoOutWhilePicture(combine(lhs.videoOutWhilePicture, rhs.videoOutWhilePicture));
        builder.videoOutStartup(combine(lhs.videoOutStartup, rhs.videoOutStartup));
        builder.mute(combine(lhs.mute, rhs.mute));
        builder.buttons(combine(lhs.buttons, rhs.buttons));
        builder.buttonsRemote(combine(lhs.buttonsRemote, rhs.buttonsRemote));
        builder.sharedUrl(combine(lhs.sharedUrl, rhs.sharedUrl));
        builder.rawUri(combine(lhs.rawUri, rhs.rawUri));
        builder.rawApi(combine(lhs.rawApi, rhs.rawApi));
        builder.rawJson(combine(lhs.rawJson, rhs.rawJson));
        builder.rawReferrer(combine(lhs.rawReferrer, rhs.rawReferrer));
        builder.survey(combine(lhs.survey, rhs.survey));
        builder.usecase(combine(lhs.usecase, rhs.usecase));
        builder.product(combine(lhs.product, rhs.product));
        builder.location(combine(lhs.location, rhs.location));
        builder.language(combine(lhs.language, rhs.language));
        builder.caseId(combine(lhs.caseId, rhs.caseId));
        builder.role(combine(lhs.role, rhs.role));
        builder.mobileAgent(combine(lhs.isMobileAgent, rhs.isMobileAgent));
        builder.partner(combine(lhs.partner, rhs.partner));
        builder.remoteState(combine(lhs.remoteState, rhs.remoteState));
        builder.customerId(combine(lhs.customerId, rhs.customerId));
        builder.phoneNumber(combine(lhs.phoneNumber, rhs.phoneNumber));
        builder.invitation(combine(lhs.invitation, rhs.invitation));
        builder.recording(combine(lhs.recording, rhs.recording));
        builder.savePicture(combine(lhs.savePicture, rhs.savePicture));
        builder.reportChatContent(combine(lhs.reportChatContent, rhs.reportChatContent));
        // The floats are autoboxed and are never null, so rhs's ocrRatio and ocrSafeArea are taken
        // even when they are 0.
        builder.ocrRatio(combine(lhs.ocrRatio, rhs.ocrRatio));
        builder.ocrSafeArea(combine(lhs.ocrSafeArea, rhs.ocrSafeArea));
        builder.ignoreConsent(combine(lhs.ignoreConsent, rhs.ignoreConsent));
        return builder.build();
    }

    /**
     * rhs wins whenever it is non-null, so an explicit false or 0 on the right still overrides the
     * left.
     */
    private static <T> T combine(T lhs, T rhs) {
        return rhs == null ? lhs : rhs;
    }

    /**
     * The Editor wraps this same instance, not a copy. Its changes are seen by every holder of
     * this Configuration and are not checked until validate runs again.
     */
    public Editor edit() {
        return new Editor(this);
    }

    /**
     * Collects every problem into one set before throwing, so a single
     * IllegalConfigurationException reports all invalid and missing inputs together. Checking
     * happens in two passes: general validity first, then the inputs each mode requires.
     */
    public void validate() throws IllegalConfigurationException {

        Set<Input> missing = new HashSet<>();

        // First pass: reads each Input's value through get and runs that Input's isValid only on
        // non-null values, so settings that were never supplied cannot fail here.
        for (Input input : Input.values()) {
            validateInput(get(input), input, missing);
        }

        // mode is required whatever the other values are, because the second pass branches on it.
        require(mode, MODE, missing);

        // Throws before the mode switch when anything is already wrong. This early exit is what
        // guarantees that mode is non-null at the assert below, and it keeps the switch from
        // running on a null mode.
        if (!missing.isEmpty()) {
            throw new IllegalConfigurationException(this, missing);
        }

        assert mode != null;

        // Second pass: adds each input the chosen mode needs but lacks. Example: SIX_DIGITS with
        // appid set and pin null leaves {PIN} and throws. AGENT_REGISTER is the only listed mode
        // that does not demand appid, and a mode with no case here adds no requirement.
        switch (mode) {
            case PHONE:
                require(appid, APP_ID, missing);
                require(uid, UID, missing);
                require(calleeId, CALLEE_ID, missing);
                break;

            case SIX_DIGITS:
                require(appid, APP_ID, missing);
                require(pin, PIN, missing);
                break;

            case JOIN_EXTERNAL:
                require(appid, APP_ID, missing);
                require(uid, UID, missing);
                require(mpid, MPID, missing);
                break;

            case JOIN_INTERNAL:
                require(appid, APP_ID, missing);
                require(token, TOKEN, missing);
                require(mpid, MPID, missing);
                break;

            case INTERNAL:
                require(appid, APP_ID, missing);
                require(token, TOKEN, missing);
                require(calleeId, CALLEE_ID, missing);
                break;

            case HOST:
                require(appid, APP_ID, missing);
                require(token, TOKEN, missing);
                require(mpid, MPID, missing);
                break;

            case WAIT_INTERNAL:
                require(appid, APP_ID, missing);
                require(token, TOKEN, missing);
                break;

            case WAIT_EXTERNAL:
                require(appid, APP_ID, missing);
                require(uid, UID, missing);
                break;

            case ACD_EXTERNAL:
                require(appid, APP_ID, missing);
                require(uid, UID, missing);
                require(acdMask, ACD_MASK, missing);
                require(acdValue, ACD_VALUE, missing);
                break;

            case AGENT_REGISTER:
                require(token, TOKEN, missing);
                require(pin, PIN, missing);
                break;
        }

        if (!missing.isEmpty()) {
            throw new IllegalConfigurationException(this, missing);
        }
    }

    /**
     * A null value counts as not supplied and is skipped. Invalid non-null values go into the same
     * set as missing ones, so the exception's set mixes both kinds.
     */
    private void validateInput(Object object, Input input, Set<Input> errors) {
        if (object != null && !input.isValid(object)) {
            errors.add(input);
        }
    }

    /**
     * Checks only for null; any non-null value, whatever its content, satisfies the requirement.
     */
    private void require(@Nullable Object object, Input input, @NonNull Set<Input> errors) {
        if (object == null) {
            errors.add(input);
        }
    }

    /**
     * Maps each Input constant to the field that backs it, and validate's first pass depends on
     * this mapping. An Input with no case here returns null, so validate treats it as unset and
     * never runs its isValid check. A new field with its own Input constant therefore needs a case
     * added here.
     */
    @Nullable
    public Object get(@NonNull Input input) {
        Object value = null;
        switch (input) {
            case HOST:
                value = host;
                break;

            case PATH:
                value = path;
                break;

            case MODE:
                value = mode;
                break;

            case APP_ID:
                value = appid;
                break;

            case UID:
                value = uid;
                break;

            case PIN:
                value = pin;
                break;

            case TOKEN:
                value = token;
                break;

            case SUFFIX:
                value = suffix;
                break;

            case HASH:
                value = hash;
                break;

            case DISPLAY_NAME:
                value = displayName;
                break;

            case LANMEZO:
                value = lanmezo;
                break;

            case CALLEE_ID:
                value = calleeId;
                break;

            case CALLEE_TYPE:
                value = calleeType;
                break;

            case EXTERNAL_TOKEN:
                value = externalToken;
                break;

            case EXTRA_DATA:
                value = extraData;
                break;

            case MPID:
                value = mpid;
                break;

            case TIMEOUT:
                value = timeout;
                break;

            case ACD_MASK:
                value = acdMask;
                break;

            case ACD_VALUE:
                value = acdValue;
                break;

            case TOKEN_LIVESIGHT:
                value = tokenLiveSight;
                break;

            case ENV_LIVESIGHT:
                value = envLiveSight;
                break;

            case VIDEO_PROFILE:
                value = videoProfile;
                break;

            case VIDEO_OUT:
                value = videoOut;
                break;

            case VIDEO_OUT_STARTUP:
                value = videoOutStartup;
                break;

            case VIDEO_OUT_POINTER:
                value = videoOutPointer;
                break;

            case VIDEO_OUT_WHILE_PICTURE:
                value = videoOutWhilePicture;
                break;

            case MUTE:
                value = mute;
                break;

            case BUTTONS:
                value = buttons;
                break;

            case BUTTONS_REMOTE:
                value = buttonsRemote;
                break;

            case SHARED_URL:
                value = sharedUrl;
                break;

            case SURVEY:
                value = survey;
                break;

            case USECASE:
                value = usecase;
                break;

            case PRODUCT:
                value = product;
                break;

            case LOCATION:
                value = location;
                break;

            case LANGUAGE:
                value = language;
                break;

            case CASE_ID:
                value = caseId;
                break;

            case ROLE:
                value = role;
                break;

            case MOBILE_AGENT:
                value = isMobileAgent;
                break;

            case PARTNER:
                value = partner;
                break;

            case REMOTE_STATE:
                value = remoteState;
                break;

            case CUSTOMER_ID:
                value = customerId;
                break;

            case PHONE_NUMBER:
                value = phoneNumber;
                break;

            case INVITATION:
                value = invitation;
                break;

            case RECORDING:
                value = recording;
                break;

            case SAVE_PICTURE:
                value = savePicture;
                break;

            case REPORT_CHAT_CONTENT:
                value = reportChatContent;
                break;
        }
        return value;
    }

    /**
     * Hands the string to ConfigurationParser. This method adds no validate call, so callers check
     * the result before relying on mode-specific fields.
     */
    public static Configuration parse(@NonNull String uri) {
        return ConfigurationParser.parse(uri);
    }

    /**
     * Same as the String overload but takes an android.net.Uri.
     */
    public static Configuration parse(@NonNull Uri uri) {
        return ConfigurationParser.parse(uri);
    }

    /**
     * Produces a debug string of most fields in declaration-like order. String fields are wrapped
     * in single quotes and null values print as null. toString prints only rawUri and rawApi
     * instead.
     */
    public String describe() {
        return "Configuration{" +
                "host='" + host + '\'' +
                ", path='" + path + '\'' +
                ", mode=" + mode +
                ", appid='" + appid + '\'' +
                ", uid='" + uid + '\'' +
                ", pin='" + pin + '\'' +
                ", token='" + token + '\'' +
                ", suffix='" + suffix + '\'' +
                ", hash='" + hash + '\'' +
                ", displayName='" + displayName + '\'' +
                ", lanmezo='" + lanmezo + '\'' +
                ", calleeId='" + calleeId + '\'' +
                ", calleeType=" + calleeType +
                ", externalToken='" + externalToken + '\'' +
                ", extraData='" + extraData + '\'' +
                ", mpid='" + mpid + '\'' +
                ", timeout=" + timeout +
                ", acdMask=" + acdMask +
                ", acdValue=" + acdValue +
                ", tokenLiveSight='" + tokenLiveSight + '\'' +
                ", envLiveSight='" + envLiveSight + '\'' +
                ", videoProfile=" + videoProfile +
                ", videoOut=" + videoOut +
                ", videoOutPointer=" + videoOutPointer +
                ", videoOutWhilePicture=" + videoOutWhilePicture +
                ", videoOutStartup=" + videoOutStartup +
                ", mute=" + mute +
                ", buttons='" + buttons + '\'' +
                ", buttonsRemote='" + buttonsRemote + '\'' +
                ", sharedUrl='" + sharedUrl + '\'' +
                ", rawUri='" + rawUri + '\'' +
                ", rawApi='" + rawApi + '\'' +
                ", survey=" + survey +
                ", usecase=" + usecase +
                ", product=" + product +
                ", location=" + location +
                ", language=" + language +
                ", caseId='" + caseId + '\'' +
                ", role=" + role +
                ", isMobileAgent=" + isMobileAgent +
                ", partner='" + partner + '\'' +
                ", remoteState=" + remoteState +
                ", customerId='" + customerId + '\'' +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", invitation=" + invitation +
                ", recording=" + recording +
                ", savePicture=" + savePicture +
                ", reportChatContent=" + reportChatContent +
                '}';
    }

    /**
     * Keeps the default string short by printing only the raw uri and api values; describe gives
     * the fuller listing.
     */
    @Override
    public String toString() {
        return "Configuration{" +
                "uri='" + rawUri + '\'' +
                ", api='" + rawApi + '\'' +
                '}';
    }

    /**
     * 0 means the flattened contents carry no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these writes is the wire format. The Parcel constructor reads in exactly this
     * sequence, so inserting, removing or moving a line here needs the same change there, or every
     * later field is read from the wrong slot. Boxed numbers and booleans go through writeValue,
     * which records a type tag and so keeps null distinct from 0 or false.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.host);
        dest.writeString(this.path);
        // Enums are stored as their ordinal, with -1 for null. The reader indexes values() with
        // that number, so both sides must use the same Mode declaration order.
        dest.writeInt(this.mode == null ? -1 : this.mode.ordinal());
        dest.writeString(this.appid);
        dest.writeString(this.uid);
        dest.writeString(this.pin);
        dest.writeString(this.token);
        dest.writeString(this.suffix);
        dest.writeString(this.hash);
        dest.writeString(this.displayName);
        dest.writeString(this.lanmezo);
        dest.writeString(this.calleeId);
        dest.writeValue(this.calleeType);
        dest.writeString(this.externalToken);
        dest.writeString(this.extraData);
        dest.writeString(this.mpid);
        dest.writeValue(this.timeout);
        dest.writeValue(this.acdMask);
        dest.writeValue(this.acdValue);
        dest.writeString(this.tokenLiveSight);
        dest.writeString(this.envLiveSight);
        dest.writeInt(this.videoProfile == null ? -1 : this.videoProfile.ordinal());
        dest.writeInt(this.videoOut == null ? -1 : this.videoOut.ordinal());
        dest.writeValue(this.videoOutPointer);
        dest.writeValue(this.videoOutWhilePicture);
        dest.writeValue(this.videoOutStartup);
        dest.writeValue(this.mute);
        dest.writeString(this.buttons);
        dest.writeString(this.buttonsRemote);
        dest.writeString(this.sharedUrl);
        dest.writeString(this.rawUri);
        dest.writeString(this.rawApi);
        dest.writeString(this.rawJson);
        dest.writeString(this.rawReferrer);
        // writeParcelable records a null marker for a null object, so the nested nullable objects
        // round-trip as null.
        dest.writeParcelable(this.survey, flags);
        dest.writeParcelable(this.usecase, flags);
        dest.writeParcelable(this.product, flags);
        dest.writeParcelable(this.location, flags);
        dest.writeParcelable(this.language, flags);
        dest.writeString(this.caseId);
        // Role uses the same ordinal encoding, with -1 for null, as mode and the video enums.
        dest.writeInt(this.role != null ? this.role.ordinal() : -1);
        dest.writeValue(this.isMobileAgent);
        dest.writeString(this.partner);
        dest.writeParcelable(this.remoteState, flags);
        dest.writeString(this.customerId);
        dest.writeString(this.phoneNumber);
        dest.writeValue(this.invitation);
        dest.writeParcelable(this.recording, flags);
        dest.writeParcelable(this.savePicture, flags);
        // Primitive floats are written directly because they cannot be null.
        dest.writeFloat(this.ocrRatio);
        dest.writeFloat(this.ocrSafeArea);
        dest.writeValue(this.reportChatContent);
        // Written last, so the Parcel constructor also reads it last.
        dest.writeValue(this.ignoreConsent);
    }

    /**
     * Mirrors writeToParcel step for step. Each readValue result is cast to the type that
     * writeValue was given, and a cast failure here is the usual sign that the two orders have
     * drifted apart. The class loaders passed to readParcelable let the nested Parcelable types be
     * found when they are rebuilt.
     */
    protected Configuration(Parcel in) {
        this.host = in.readString();
        this.path = in.readString();
        int tmpMode = in.readInt();
        // -1 maps back to null; any other value must be an ordinal that writeToParcel produced, or
        // values() indexing throws ArrayIndexOutOfBoundsException.
        this.mode = tmpMode == -1 ? null : Mode.values()[tmpMode];
        this.appid = in.readString();
        this.uid = in.readString();
        this.pin = in.readString();
        this.token = in.readString();
        this.suffix = in.readString();
        this.hash = in.readString();
        this.displayName = in.readString();
        this.lanmezo = in.readString();
        this.calleeId = in.readString();
        this.calleeType = (Integer) in.readValue(Integer.class.getClassLoader());
        this.externalToken = in.readString();
        this.extraData = in.readString();
        this.mpid = in.readString();
        this.timeout = (Integer) in.readValue(Integer.class.getClassLoader());
        this.acdMask = (Long) in.readValue(Long.class.getClassLoader());
        this.acdValue = (Long) in.readValue(Long.class.getClassLoader());
        this.tokenLiveSight = in.readString();
        this.envLiveSight = in.readString();
        int tmpVideoProfile = in.readInt();
        // VideoProfile and VideoOut decode the same way as mode: -1 becomes null and anything else
        // indexes values().
        this.videoProfile = tmpVideoProfile == -1 ? null : VideoProfile.values()[tmpVideoProfile];
        int tmpVideoOut = in.readInt();
        this.videoOut = tmpVideoOut == -1 ? null : VideoOut.values()[tmpVideoOut];
        this.videoOutPointer = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.videoOutWhilePicture = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.videoOutStartup = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mute = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.buttons = in.readString();
        this.buttonsRemote = in.readString();
        this.sharedUrl = in.readString();
        this.rawUri = in.readString();
        this.rawApi = in.readString();
        this.rawJson = in.readString();
        this.rawReferrer = in.readString();
        this.survey = in.readParcelable(Survey.class.getClassLoader());
        this.usecase = in.readParcelable(Usecase.class.getClassLoader());
        this.product = in.readParcelable(Product.class.getClassLoader());
        this.location = in.readParcelable(Location.class.getClassLoader());
        this.language = in.readParcelable(Language.class.getClassLoader());
        this.caseId = in.readString();
        int tmpRole = in.readInt();
        this.role = tmpRole == -1 ? null : Role.values()[tmpRole];
        this.isMobileAgent = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.partner = in.readString();
        this.remoteState = in.readParcelable(RemoteState.class.getClassLoader());
        this.customerId = in.readString();
        this.phoneNumber = in.readString();
        this.invitation = (Integer) in.readValue(Integer.class.getClassLoader());
        this.recording = in.readParcelable(Recording.class.getClassLoader());
        this.savePicture = in.readParcelable(SavePicture.class.getClassLoader());
        // Read with readFloat to match the writeFloat calls, in the same relative position.
        this.ocrRatio = in.readFloat();
        this.ocrSafeArea = in.readFloat();
        this.reportChatContent = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.ignoreConsent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Collects values through chained setters, each of which returns this. Fields left alone stay
     * null, except the ones seeded from Input defaults, remoteState and the two floats, which
     * start at 0.0f. build performs no checks.
     */
    public static class Builder {

        private String host;
        private String path;
        private Mode mode;
        private String appid;
        private String uid;
        private String pin;
        private String token;
        private String suffix;
        private String hash;
        private String displayName;
        private String lanmezo;
        private Integer timeout;
        private String calleeId;
        /**
         * Seeded from Input defaults when the Builder is created, so a Configuration built without
         * touching these already holds the defaults. Passing null to the setter clears them, and
         * combine does exactly that when both sides are null.
         */
        private Integer calleeType = (Integer) Input.CALLEE_TYPE.defaultValue;
        private String externalToken;
        private String extraData;
        private String mpid;
        private Long acdMask;
        private Long acdValue;
        private String tokenLiveSight;
        private String envLiveSight;
        private VideoProfile videoProfile = (VideoProfile) Input.VIDEO_PROFILE.defaultValue;
        private VideoOut videoOut = (VideoOut) Input.VIDEO_OUT.defaultValue;
        private Boolean videoOutStartup = (Boolean) Input.VIDEO_OUT_STARTUP.defaultValue;
        private Boolean videoOutPointer = (Boolean) Input.VIDEO_OUT_POINTER.defaultValue;
        private Boolean videoOutWhilePicture = (Boolean) Input.VIDEO_OUT_WHILE_PICTURE.defaultValue;
        private Boolean mute = (Boolean) Input.MUTE.defaultValue;
        private String buttons;
        private String buttonsRemote;
        private String sharedUrl;
        private String rawUri;
        private String rawApi;
        private String rawJson;
        private String rawReferrer;
        private Survey survey;
        private Usecase usecase;
        private Product product;
        private Location location;
        private Language language;
        private String caseId;
        private Role role;
        private Boolean isMobileAgent;
        private String partner;
        /**
         * A new RemoteState for each Builder, so separate Builders never share it, though two
         * build() calls on one Builder do.
         */
        private RemoteState remoteState = new RemoteState();
        private String customerId;
        private String phoneNumber;
        private Integer invitation;
        private Recording recording;
        private SavePicture savePicture;
        /**
         * Both floats start at 0.0f and are copied as-is; no range is enforced here.
         */
        private float ocrRatio;
        private float ocrSafeArea;
        private Boolean reportChatContent;
        private Boolean ignoreConsent;

        public Builder host(String host) {
            this.host = host;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder mode(Mode mode) {
            this.mode = mode;
            return this;
        }

        public Builder appid(String appid) {
            this.appid = appid;
            return this;
        }

        public Builder uid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder pin(String pin) {
            this.pin = pin;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder suffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public Builder hash(String hash) {
            this.hash = hash;
            return this;
        }

        public Builder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder lanmezo(String lanmezo) {
            this.lanmezo = lanmezo;
            return this;
        }

        public Builder timeout(Integer timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder calleeId(String calleeId) {
            this.calleeId = calleeId;
            return this;
        }

        public Builder calleeType(Integer calleeType) {
            this.calleeType = calleeType;
            return this;
        }

        public Builder externalToken(String externalToken) {
            this.externalToken = externalToken;
            return this;
        }

        public Builder extraData(String extraData) {
            this.extraData = extraData;
            return this;
        }

        public Builder mpid(String mpid) {
            this.mpid = mpid;
            return this;
        }

        public Builder acdMask(Long acdMask) {
            this.acdMask = acdMask;
            return this;
        }

        public Builder acdValue(Long acdValue) {
            this.acdValue = acdValue;
            return this;
        }

        public Builder tokenLiveSight(String tokenLiveSight) {
            this.tokenLiveSight = tokenLiveSight;
            return this;
        }

        public Builder envLiveSight(String envLiveSight) {
            this.envLiveSight = envLiveSight;
            return this;
        }

        public Builder videoProfile(VideoProfile videoProfile) {
            this.videoProfile = videoProfile;
            return this;
        }

        public Builder videoOut(VideoOut videoOut) {
            this.videoOut = videoOut;
            return this;
        }

        public Builder videoOutStartup(Boolean videoOutStartup) {
            this.videoOutStartup = videoOutStartup;
            return this;
        }

        public Builder videoOutPointer(Boolean videoOutPointer) {
            this.videoOutPointer = videoOutPointer;
            return this;
        }

        public Builder videoOutWhilePicture(Boolean videoOutWhilePicture) {
            this.videoOutWhilePicture = videoOutWhilePicture;
            return this;
        }

        public Builder mute(Boolean mute) {
            this.mute = mute;
            return this;
        }

        public Builder buttons(String buttons) {
            this.buttons = buttons;
            return this;
        }

        /**
         * Writes buttonsRemote even though the parameter is named buttons; the buttons field is
         * left unchanged.
         */
        public Builder buttonsRemote(String buttons) {
            this.buttonsRemote = buttons;
            return this;
        }

        public Builder sharedUrl(String url) {
            this.sharedUrl = url;
            return this;
        }

        public Builder survey(Survey survey) {
            this.survey = survey;
            return this;
        }

        public Builder usecase(Usecase usecase) {
            this.usecase = usecase;
            return this;
        }

        public Builder product(Product product) {
            this.product = product;
            return this;
        }

        public Builder location(Location location) {
            this.location = location;
            return this;
        }

        public Builder language(Language language) {
            this.language = language;
            return this;
        }

        public Builder remoteState(RemoteState remoteState) {
            this.remoteState = remoteState;
            return this;
        }

        public Builder rawUri(String rawUri) {
            this.rawUri = rawUri;
            return this;
        }

        public Builder caseId(String caseId) {
            this.caseId = caseId;
            return this;
        }

        public Builder role(Role role) {
            this.role = role;
            return this;
        }

        /**
         * Named mobileAgent although it writes isMobileAgent; combine calls it under this name.
         */
        public Builder mobileAgent(Boolean isMobileAgent) {
            this.isMobileAgent = isMobileAgent;
            return this;
        }

        public Builder partner(String partner) {
            this.partner = partner;
            return this;
        }

        public Builder customerId(String customerId) {
            this.customerId = customerId;
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder invitation(Integer invitation) {
            this.invitation = invitation;
            return this;
        }

        public Builder recording(Recording recording) {
            this.recording = recording;
            return this;
        }

        public Builder savePicture(SavePicture savePicture) {
            this.savePicture = savePicture;
            return this;
        }

        public Builder rawApi(String rawApi) {
            this.rawApi = rawApi;
            return this;
        }

        public Builder rawJson(String rawJson) {
            this.rawJson = rawJson;
            return this;
        }

        public Builder rawReferrer(String rawReferrer) {
            this.rawReferrer = rawReferrer;
            return this;
        }

        public Builder reportChatContent(Boolean reportChatContent) {
            this.reportChatContent = reportChatContent;
            return this;
        }

        public Builder ocrRatio(float ocrRatio) {
            this.ocrRatio = ocrRatio;
            return this;
        }

        public Builder ocrSafeArea(float ocrSafeArea) {
            this.ocrSafeArea = ocrSafeArea;
            return this;
        }

        public Builder ignoreConsent(Boolean ignoreConsent) {
            this.ignoreConsent = ignoreConsent;
            return this;
        }

        /**
         * Hands this Builder to the private constructor, which copies its fields; call validate on
         * the result before use.
         */
        public Configuration build() {
            return new Configuration(this);
        }
    }

    /**
     * Changes the wrapped Configuration directly, with no commit step: each setter takes effect at
     * once. It covers exactly the eight non-final fields, and nothing re-runs validate after an
     * edit.
     */
    public static class Editor {

        private final Configuration configuration;

        /**
         * Private, so edit() is the only way to obtain an Editor, and each Editor is bound to the
         * instance that created it.
         */
        private Editor(Configuration configuration) {
            this.configuration = configuration;
        }

        /**
         * Example: after config.edit().token("t").mpid("m"), a JOIN_INTERNAL configuration with an
         * appid passes validate's mode requirements.
         */
        public Editor token(String token) {
            configuration.token = token;
            return this;
        }

        /**
         * Setting null here makes calleeType() return null, while calleeTypeOrDefault falls back
         * to the Input default or 0.
         */
        public Editor calleeType(Integer calleeType) {
            configuration.calleeType = calleeType;
            return this;
        }

        public Editor mpid(String mpid) {
            configuration.mpid = mpid;
            return this;
        }

        public Editor uid(String uid) {
            configuration.uid = uid;
            return this;
        }

        public Editor suffix(String suffix) {
            configuration.suffix = suffix;
            return this;
        }

        public Editor caseId(String caseId) {
            configuration.caseId = caseId;
            return this;
        }

        public Editor rawReferrer(String rawReferrer) {
            configuration.rawReferrer = rawReferrer;
            return this;
        }

        /**
         * Setting null returns ignoreConsent to its unset state, the same as a Builder that never
         * called ignoreConsent.
         */
        public Editor ignoreConsent(Boolean ignoreConsent) {
            configuration.ignoreConsent = ignoreConsent;
            return this;
        }
    }
}
