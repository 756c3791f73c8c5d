/*
 * Holds a survey link template and renders it into a Uri for the current device and session. The
 * raw template contains ${...} placeholders. update() gathers session values (display name, agent
 * login, network, use case, case id) into a private Bundle. uri() substitutes those extras along
 * with device and locale values computed on the spot, so update() must run first or session
 * placeholders render empty. The object, extras included, travels as a Parcelable.
 */
package com.lanmezo.universal.internal.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanmezo.universal.internal.api.model.LanmeZoSession;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.internal.util.Util;
import com.lanmezo.universal.model.Configuration;

import java.util.Locale;

import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;

public class Survey implements Parcelable {
    /**
     * Bundle keys shared by update(), which stores the values, and the Replacements constants,
     * which read them back.
     */
    private static final String EXTRA_DISPLAY_NAME = "extra.displayname";
    private static final String EXTRA_AGENT_LOGIN = "extra.agentlogin";
    private static final String EXTRA_NETWORK_TYPE = "extra.networktype";
    private static final String EXTRA_NETWORK_CARRIER = "extra.networkcarrier";
    private static final String EXTRA_USECASE_NAME = "extra.usecasename";
    private static final String EXTRA_CASE_REPORT_ID = "extra.casereportid";

    public final boolean immediate;
    public final String title;
    public final String button;
    public final String raw;

    @NonNull
    private final Bundle extras;

    /**
     * Used for a survey shown with a title and a button; immediate is false.
     */
    public Survey(String title, String button, String raw) {
        this.immediate = false;
        this.title = title;
        this.button = button;
        this.raw = raw;
        this.extras = new Bundle();
    }

    /**
     * Builds a link-only survey, flagged immediate, with no title or button.
     */
    public Survey(String raw) {
        this.immediate = true;
        this.title = null;
        this.button = null;
        this.raw = raw;
        this.extras = new Bundle();
    }

    /**
     * Null or empty raw is invalid. uri() returns null only for null raw; an empty raw still
     * parses.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(raw);
    }

    public void putExtra(@NonNull String key, String value) {
        this.extras.putString(key, value);
    }

    public String getExtra(@NonNull String key) {
        return this.extras.getString(key);
    }

    /**
     * Each placeholder is replaced with its URI-encoded value, with null values becoming empty.
     * Only after that does the lazy regex remove any ${...} left over. For example,
     * "a?os=${os_type}&x=${foo}" becomes "a?os=android&x=". Stripping first would erase every
     * placeholder before substitution.
     */
    @Nullable
    public Uri uri(@NonNull Context context) {
        if (this.raw == null) {
            return null;
        } else {
            String uri = this.raw;
            for (Replacements replacement : Replacements.values()) {
                uri = uri.replace(replacement.target, notNull(android.net.Uri.encode(replacement.value(context, this))));
            }
            uri = uri.replaceAll("\\$\\{.*?\\}", "");
            return Uri.parse(uri);
        }
    }

    /**
     * Requires a non-null configuration, which is dereferenced directly. The display name is
     * stored only when present, and the agent login only for internal users with a stored session.
     * Network type and carrier are written on every call, the carrier even when null. A later call
     * overwrites earlier values.
     */
    public void update(Context context, Configuration configuration) {
        final Rtcc rtcc = Rtcc.instance();
        final User user = rtcc.user();
        if (user != null) {
            String displayName = user.displayName();
            if (displayName != null) {
                this.putExtra(EXTRA_DISPLAY_NAME, displayName);
            }

            if (user instanceof User.Internal) {
                LanmeZoSession lanmeZoSession = LanmeZoSession.get(context);
                if (lanmeZoSession != null) {
                    this.putExtra(EXTRA_AGENT_LOGIN, lanmeZoSession.login);
                }
            }
        }

        this.putExtra(EXTRA_NETWORK_TYPE, Util.networkType(context).name());
        this.putExtra(EXTRA_NETWORK_CARRIER, Util.networkCarrier(context));

        Reference.Usecase usecase = configuration.usecase();
        if (usecase != null) {
            this.putExtra(EXTRA_USECASE_NAME, usecase.name);
        }

        String reportId = configuration.caseId();
        if (reportId != null) {
            this.putExtra(EXTRA_CASE_REPORT_ID, reportId);
        }
    }

    /**
     * Uri.encode returns null for null input. This keeps String.replace from receiving a null
     * replacement, which would throw.
     */
    private static String notNull(@Nullable String s) {
        return s == null ? "" : s;
    }

    @Override
    public String toString() {
        return "Survey{" +
                "immediate=" + immediate +
                ", title='" + title + '\'' +
                ", button='" + button + '\'' +
                ", raw='" + raw + '\'' +
                ", extras=" + extras.toString() +
                '}';
    }

    /**
     * Each constant pairs a literal placeholder with the way its value is produced. Device and
     * locale values are read fresh on each uri() call, while the others come from the extras
     * filled by update().
     */
    private enum Replacements {
        OS_TYPE("${os_type}") {
            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return "android";
            }
        },
        OS_VERSION("${os_version}") {
            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return String.valueOf(android.os.Build.VERSION.SDK_INT);
            }
        },
        COUNTRY_CODE("${country_code}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return Locale.getDefault().getCountry();
            }
        },
        LANGUAGE_CODE("${language_code}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return Locale.getDefault().getLanguage();
            }
        },
        DEVICE_TYPE("${device_type}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return Util.deviceType(context);
            }
        },
        DEVICE_NAME("${device_name}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return Util.deviceName();
            }
        },
        APP_VERSION("${app_version}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return com.lanmezo.universal.util.Util.getApplicationVersionName(context);
            }
        },
        DISPLAY_NAME("${display_name}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return survey.getExtra(EXTRA_DISPLAY_NAME);
            }
        },
        REFERENCE("${reference}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return survey.getExtra(EXTRA_DISPLAY_NAME);
            }
        },
        NETWORK_TYPE("${network_type}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return survey.getExtra(EXTRA_NETWORK_TYPE);
            }
        },
        NETWORK_CARRIER("${network_carrier}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return survey.getExtra(EXTRA_NETWORK_CARRIER);
            }
        },
        AGENT_LOGIN("${login}") {

            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return survey.getExtra(EXTRA_AGENT_LOGIN);
            }
        },
        CASE_REPORT_ID("${case_id}") {
            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return survey.getExtra(EXTRA_CASE_REPORT_ID);
            }
        },
        USECASE_NAME("${usecase_name}") {
            @Nullable
            @Override
            public String value(Context context, Survey survey) {
                return survey.getExtra(EXTRA_USECASE_NAME);
            }
        };

        private final String target;

        Replacements(String target) {
            this.target = target;
        }

        @Nullable
        public abstract String value(Context context, Survey survey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // immediate is stored as one byte, 1 for true, and read back as true for any non-zero
        // byte.
        dest.writeByte(this.immediate ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
        dest.writeString(this.button);
        dest.writeString(this.raw);
        dest.writeBundle(this.extras);
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. The extras Bundle is read with
     * this class's loader.
     */
    protected Survey(Parcel in) {
        this.immediate = in.readByte() != 0;
        this.title = in.readString();
        this.button = in.readString();
        this.raw = in.readString();
        this.extras = in.readBundle(getClass().getClassLoader());
    }

    public static final Parcelable.Creator<Survey> CREATOR = new Parcelable.Creator<Survey>() {
        @Override
        public Survey createFromParcel(Parcel source) {
            return new Survey(source);
        }

        @Override
        public Survey[] newArray(int size) {
            return new Survey[size];
        }
    };
}
