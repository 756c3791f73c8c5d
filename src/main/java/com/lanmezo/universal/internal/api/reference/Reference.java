/*
 * Parses a JSON document whose "reference" object holds ids that point into arrays at the root:
 * usecases, providers, products, locations, languages and customizations. It resolves each id into
 * an immutable value class, and every one except Button is Parcelable. valueOf is the entry point:
 * it parses the raw text, then resolves each part on its own. A missing or malformed part
 * therefore becomes null without failing the whole reference; only the reference object and its id
 * are required. toConfiguration then combines those parts with the caller's role and pin into a
 * new Configuration. It chooses the call mode, the per-role media settings, the encoded button
 * bars and the remote camera state, and packs product, location and language numbers through
 * acdMask and acdValue. Each Parcelable class writes its fields in one fixed order, and its Parcel
 * constructor must read them back in that same order.
 */
package com.lanmezo.universal.internal.api.reference;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanmezo.universal.consent.Consent;
import com.lanmezo.universal.internal.api.Presence;
import com.lanmezo.universal.internal.model.PropositionTemplate;
import com.lanmezo.universal.internal.model.RemoteState;
import com.lanmezo.universal.internal.model.SavePicture;
import com.lanmezo.universal.internal.model.Survey;
import com.lanmezo.universal.internal.view.CallButtonImageView.Type;
import com.lanmezo.universal.model.Configuration;
import com.lanmezo.universal.model.Input;
import com.lanmezo.universal.model.Recording;
import com.lanmezo.universal.util.Trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.midanex.sdk.VideoModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one parsed reference. All fields are final, and any part except id may be null when its
 * section is missing or malformed.
 */
public final class Reference {

    /**
     * A product resolved from root["products"]. id is the value the reference points at, and nb is
     * that entry's "product_number", which acdMask and acdValue turn into a bit position.
     */
    public static final class Product implements Parcelable {
        public final int id;
        public final int nb;

        public Product(int id, int nb) {
            this.id = id;
            this.nb = nb;
        }

        @Override
        public String toString() {
            return "Product{" +
                    "id=" + id +
                    ", nb=" + nb +
                    '}';
        }

        /**
         * Reads the product id from reference["product"] and returns the first entry of
         * root["products"] with that id, so later duplicates are never seen. A missing key or bad
         * value throws JSONException inside the try, and the empty catch swallows it. The result
         * is therefore null both when nothing matches and when the JSON is malformed. That
         * includes a malformed entry that comes before a valid match.
         */
        @Nullable
        public static Product valueOf(JSONObject root, JSONObject reference) {
            try {
                final int productId = reference.getInt("product");
                final JSONArray products = root.getJSONArray("products");
                for (int i = 0; i < products.length(); i++) {
                    final JSONObject product = products.getJSONObject(i);
                    if (productId == product.getInt("id")) {
                        // The matched entry must also carry "product_number". Without it the
                        // lookup yields null rather than a product with a default number.
                        return new Product(productId, product.getInt("product_number"));
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * Rebuilds instances through the protected Parcel constructor, which must read fields in
         * the order writeToParcel writes them.
         */
        public static final Creator<Product> CREATOR = new Creator<Product>() {
            @Override
            public Product createFromParcel(Parcel in) {
                return new Product(in);
            }

            @Override
            public Product[] newArray(int size) {
                return new Product[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes id and then nb. The Parcel constructor below reads them back in exactly this
         * order, so any new field must be added to both in the same place.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(nb);
        }

        protected Product(Parcel in) {
            id = in.readInt();
            nb = in.readInt();
        }
    }

    /**
     * Same shape as Product, but resolved from root["locations"] through reference["location"],
     * with nb taken from "location_number". acdMask ignores nb, while acdValue uses it.
     */
    public static final class Location implements Parcelable {
        public final int id;
        public final int nb;

        public Location(int id, int nb) {
            this.id = id;
            this.nb = nb;
        }

        @Override
        public String toString() {
            return "Location{" +
                    "id=" + id +
                    ", nb=" + nb +
                    '}';
        }

        /**
         * Uses the same first-match lookup as Product.valueOf. A missing "location" key, a missing
         * "locations" array or any unreadable entry met before the match ends in null, because the
         * JSONException is swallowed.
         */
        @Nullable
        public static Location valueOf(JSONObject root, JSONObject reference) {
            try {
                final int locationId = reference.getInt("location");
                final JSONArray products = root.getJSONArray("locations");
                for (int i = 0; i < products.length(); i++) {
                    final JSONObject product = products.getJSONObject(i);
                    if (locationId == product.getInt("id")) {
                        return new Location(locationId, product.getInt("location_number"));
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        public static final Creator<Location> CREATOR = new Creator<Location>() {
            @Override
            public Location createFromParcel(Parcel in) {
                return new Location(in);
            }

            @Override
            public Location[] newArray(int size) {
                return new Location[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(nb);
        }

        protected Location(Parcel in) {
            id = in.readInt();
            nb = in.readInt();
        }
    }

    /**
     * Resolved from root["languages"] through reference["language"], with nb taken from
     * "language_number". acdMask and acdValue both set bit 5 + nb from it.
     */
    public static final class Language implements Parcelable {
        public final int id;
        public final int nb;

        public Language(int id, int nb) {
            this.id = id;
            this.nb = nb;
        }

        @Override
        public String toString() {
            return "Language{" +
                    "id=" + id +
                    ", nb=" + nb +
                    '}';
        }

        /**
         * Same first-match lookup as the other two. An entry without an "id", or one that is not
         * an object, aborts the loop and gives null even when a valid match follows later in the
         * array.
         */
        @Nullable
        public static Language valueOf(JSONObject root, JSONObject reference) {
            try {
                final int languageId = reference.getInt("language");
                final JSONArray products = root.getJSONArray("languages");
                for (int i = 0; i < products.length(); i++) {
                    final JSONObject product = products.getJSONObject(i);
                    if (languageId == product.getInt("id")) {
                        return new Language(languageId, product.getInt("language_number"));
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        public static final Creator<Language> CREATOR = new Creator<Language>() {
            @Override
            public Language createFromParcel(Parcel in) {
                return new Language(in);
            }

            @Override
            public Language[] newArray(int size) {
                return new Language[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(nb);
        }

        protected Language(Parcel in) {
            id = in.readInt();
            nb = in.readInt();
        }
    }

    /**
     * A named key/value pair taken from root["customizations"]. toConfiguration acts only on
     * entries whose name is "attendee_acd_external", and passes their value to the builder's
     * partner setting.
     */
    public static final class Customization implements Parcelable {
        public final int id;
        @NonNull
        public final String name;
        public final String value;

        public Customization(int id, @NonNull String name, String value) {
            this.id = id;
            this.name = name;
            this.value = value;
        }

        /**
         * Returns null when the reference has no "customizations" array. Otherwise it returns a
         * list, possibly empty, of the root entries whose "id" appears in that array. The list
         * follows root order, not reference order: reference [5, 2] with root ids 2, 3 and 5
         * yields the entries with ids 2 and 5, in that order. No exception escapes, because only
         * the opt accessors are used.
         */
        @Nullable
        public static List<Customization> valuesOf(JSONObject root, JSONObject reference) {
            List<Customization> customizations = null;
            final JSONArray references = reference.optJSONArray("customizations");
            if (references != null) {
                // Copies the referenced ids into an int array first, so the inner loop below does
                // not read JSON again. An element that cannot be read as an int becomes 0 through
                // optInt.
                final int[] refs = new int[references.length()];
                customizations = new ArrayList<Customization>(refs.length);
                for (int i = 0; i < refs.length; i++) {
                    refs[i] = references.optInt(i);
                }
                // Root may lack a customizations array even when the reference has one; array is
                // then null here and no customization is added.
                final JSONArray array = root.optJSONArray("customizations");
                for (int i = 0; i < (array != null ? array.length() : 0); i++) {
                    final JSONObject customization = array.optJSONObject(i);
                    if (customization != null) {
                        // An entry without an "id" also reads as 0 here, so it matches a reference
                        // element that became 0.
                        final int id = customization.optInt("id");
                        // Stops at the first equal ref, so one root entry is added only once even
                        // when the reference lists its id twice. Two root entries that share an id
                        // are both added.
                        for (int ref : refs) {
                            if (ref == id) {
                                final String name = customization.optString("name");
                                if (name != null) {
                                    // optString gives an empty string when "value" is absent, so
                                    // value holds "" in that case.
                                    final String value = customization.optString("value");
                                    final Customization item = new Customization(id, name, value);
                                    Trace.d(item.toString());
                                    customizations.add(item);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            return customizations;
        }

        @Override
        public String toString() {
            return "Customization{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }

        public static final Creator<Customization> CREATOR = new Creator<Customization>() {
            @Override
            public Customization createFromParcel(Parcel in) {
                return new Customization(in);
            }

            @Override
            public Customization[] newArray(int size) {
                return new Customization[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The Parcel layout is id, name, value, and the Parcel constructor reads the same three
         * fields in that order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(name);
            dest.writeString(value);
        }

        protected Customization(Parcel in) {
            id = in.readInt();
            name = in.readString();
            value = in.readString();
        }
    }

    /**
     * Connection details resolved from root["providers"]: appid comes from "webapp_id", host is a
     * fixed literal, path is built from "env" and "hap_path", and the flag is set from
     * "chat_transcript". toConfiguration copies each non-null one into the builder.
     */
    public static final class Provider implements Parcelable {
        public final int id;
        public final String appid;
        public final String host;
        public final String path;
        public final boolean reportChatContent;

        public Provider(int id, String appid, String host, String path, boolean reportChatContent) {
            this.id = id;
            this.appid = appid;
            this.host = host;
            this.path = path;
            this.reportChatContent = reportChatContent;
        }

        @Override
        public String toString() {
            return "Provider{" +
                    "id=" + id +
                    ", appid='" + appid + '\'' +
                    ", host='" + host + '\'' +
                    ", path='" + path + '\'' +
                    ", reportChatContent=" + reportChatContent +
                    '}';
        }

        /**
         * Returns the first provider whose id equals reference["provider"]. "webapp_id" is read
         * with getString, so an entry without it gives a null result through the swallowed
         * JSONException; env, hap_path and chat_transcript are optional.
         */
        @Nullable
        public static Provider valueOf(JSONObject root, JSONObject reference) {
            try {
                final int providerId = reference.getInt("provider");
                final JSONArray providers = root.getJSONArray("providers");
                for (int i = 0; i < providers.length(); i++) {
                    final JSONObject provider = providers.getJSONObject(i);
                    if (providerId == provider.getInt("id")) {
                        final String appid = provider.getString("webapp_id");
                        // The host is this literal whatever the JSON holds, so a provider built
                        // here never has a null host.
                        final String host = "rtcc";
                        final String path = extractHap(provider.optString("env"), provider.optString("hap_path"));
                        // Only the integer 1 enables chat reporting. A missing key, which optInt
                        // reads as 0, leaves it off.
                        final boolean reportChatContent = 1 == provider.optInt("chat_transcript");
                        return new Provider(providerId, appid, host, path, reportChatContent);
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * Joins env and hap_path into one path that starts with a single slash, or returns null
         * when both are empty or null. For example, env "a" with hap_path "b" gives "/a/b". An
         * empty env with hap_path "/b" first gives "//b", which the final replace reduces to "/b".
         */
        @Nullable
        private static String extractHap(String env, String hap_path) {
            boolean noEnv = TextUtils.isEmpty(env);
            boolean noHapPath = TextUtils.isEmpty(hap_path);
            if (noEnv && noHapPath) {
                return null;
            }
            final String result;
            if (noEnv) {
                result = "/" + hap_path;
            } else if (noHapPath) {
                result = "/" + env;
            } else {
                result = "/" + env + "/" + hap_path;
            }
            // Only the leading run of slashes collapses. A slash further in stays as it is: env
            // "a" with hap_path "/b" gives "/a//b".
            return result.replaceAll("^/+", "/");
        }

        public static final Creator<Provider> CREATOR = new Creator<Provider>() {
            @Override
            public Provider createFromParcel(Parcel in) {
                return new Provider(in);
            }

            @Override
            public Provider[] newArray(int size) {
                return new Provider[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The boolean is sent as one byte, 1 or 0, and the constructor below treats any non-zero
         * byte as true. The order id, appid, host, path, flag must match on both sides.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(appid);
            dest.writeString(host);
            dest.writeString(path);
            dest.writeByte((byte) (reportChatContent ? 1 : 0));
        }

        protected Provider(Parcel in) {
            id = in.readInt();
            appid = in.readString();
            host = in.readString();
            path = in.readString();
            reportChatContent = in.readByte() != 0;
        }
    }

    /**
     * The call scenario resolved from root["usecases"]. It combines the agent, guest and optional
     * conference settings the usecase points at with optional recording, picture-saving,
     * proposition and consent sections. toConfiguration reads its per-role fields to configure the
     * local side.
     */
    public static final class Usecase implements Parcelable {

        /**
         * Settings used when the local role is HOST. They cover capture and profile strings,
         * tri-state ints where -1 means the key was absent and only 0 or 1 are acted on, an
         * optional survey, and the local and remote button bars encoded by findButtons.
         */
        public static class Agent implements Parcelable {

            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int videoPointerOut;
            public final int mute;
            public final int videoOutWhilePicture;
            public final Survey survey;
            public final String buttonsLocal;
            public final String buttonsRemote;

            public Agent(String videoOut, int videoOutStartup, String videoProfile, int videoPointerOut, int mute, int videoOutWhilePicture, Survey survey, String buttonsLocal, String buttonsRemote) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.videoPointerOut = videoPointerOut;
                this.mute = mute;
                this.videoOutWhilePicture = videoOutWhilePicture;
                this.survey = survey;
                this.buttonsLocal = buttonsLocal;
                this.buttonsRemote = buttonsRemote;
            }

            @Override
            public String toString() {
                return "Agent{" +
                        "videoOut='" + videoOut + '\'' +
                        ", videoOutStartup=" + videoOutStartup +
                        ", videoProfile='" + videoProfile + '\'' +
                        ", videoPointerOut=" + videoPointerOut +
                        ", mute=" + mute +
                        ", videoOutWhilePicture=" + videoOutWhilePicture +
                        ", survey=" + survey +
                        ", buttonsLocal='" + buttonsLocal + '\'' +
                        ", buttonsRemote='" + buttonsRemote + '\'' +
                        '}';
            }

            public static final Creator<Agent> CREATOR = new Creator<Agent>() {
                @Override
                public Agent createFromParcel(Parcel in) {
                    return new Agent(in);
                }

                @Override
                public Agent[] newArray(int size) {
                    return new Agent[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * Writes nine fields. survey goes through writeParcelable, which also records a null
             * survey, and the constructor reads everything back in the same order using Survey's
             * class loader.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(videoOut);
                dest.writeInt(videoOutStartup);
                dest.writeString(videoProfile);
                dest.writeInt(videoPointerOut);
                dest.writeInt(mute);
                dest.writeInt(videoOutWhilePicture);
                dest.writeParcelable(survey, flags);
                dest.writeString(buttonsLocal);
                dest.writeString(buttonsRemote);
            }

            protected Agent(Parcel in) {
                videoOut = in.readString();
                videoOutStartup = in.readInt();
                videoProfile = in.readString();
                videoPointerOut = in.readInt();
                mute = in.readInt();
                videoOutWhilePicture = in.readInt();
                survey = in.readParcelable(Survey.class.getClassLoader());
                buttonsLocal = in.readString();
                buttonsRemote = in.readString();
            }
        }

        /**
         * Settings for the guest side. toConfiguration also uses them for any role that is neither
         * HOST nor an attendee with conference data. Unlike Agent, Guest has no remote bar, but it
         * carries the chat overlay timeout and the quick-actions flag.
         */
        public static class Guest implements Parcelable {

            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int videoPointerOut;
            public final int mute;
            public final int videoOutWhilePicture;
            public final Survey survey;
            public final String buttonsLocal;
            /**
             * Read with optInt and no fallback, so a missing "chat_message_overlay_timeout" gives
             * 0 rather than -1.
             */
            public final int chatMessageOverlayTimeout;
            public final boolean chatQuickActions;

            public Guest(String videoOut, int videoOutStartup, String videoProfile, int videoPointerOut, int mute, int videoOutWhilePicture, Survey survey, String buttonsLocal, int chatMessageOverlayTimeout, boolean chatQuickActions) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.videoPointerOut = videoPointerOut;
                this.mute = mute;
                this.videoOutWhilePicture = videoOutWhilePicture;
                this.survey = survey;
                this.buttonsLocal = buttonsLocal;
                this.chatMessageOverlayTimeout = chatMessageOverlayTimeout;
                this.chatQuickActions = chatQuickActions;
            }

            @Override
            public String toString() {
                return "Guest{" +
                        "videoOut='" + videoOut + '\'' +
                        ", videoOutStartup=" + videoOutStartup +
                        ", videoProfile='" + videoProfile + '\'' +
                        ", videoPointerOut=" + videoPointerOut +
                        ", mute=" + mute +
                        ", videoOutWhilePicture=" + videoOutWhilePicture +
                        ", survey=" + survey +
                        ", buttonsLocal='" + buttonsLocal + '\'' +
                        ", chatMessageOverlayTimeout=" + chatMessageOverlayTimeout +
                        ", chatQuickActions=" + chatQuickActions +
                        '}';
            }

            public static final Creator<Guest> CREATOR = new Creator<Guest>() {
                @Override
                public Guest createFromParcel(Parcel in) {
                    return new Guest(in);
                }

                @Override
                public Guest[] newArray(int size) {
                    return new Guest[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            /**
             * The layout ends with the timeout int and the quick-actions byte. The Parcel
             * constructor must stay in step with it field for field.
             */
            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(videoOut);
                dest.writeInt(videoOutStartup);
                dest.writeString(videoProfile);
                dest.writeInt(videoPointerOut);
                dest.writeInt(mute);
                dest.writeInt(videoOutWhilePicture);
                dest.writeParcelable(survey, flags);
                dest.writeString(buttonsLocal);
                dest.writeInt(chatMessageOverlayTimeout);
                dest.writeByte((byte) (chatQuickActions ? 1 : 0));
            }

            protected Guest(Parcel in) {
                videoOut = in.readString();
                videoOutStartup = in.readInt();
                videoProfile = in.readString();
                videoPointerOut = in.readInt();
                mute = in.readInt();
                videoOutWhilePicture = in.readInt();
                survey = in.readParcelable(Survey.class.getClassLoader());
                buttonsLocal = in.readString();
                chatMessageOverlayTimeout = in.readInt();
                chatQuickActions = in.readByte() != 0;
            }
        }

        /**
         * Settings for a conference attendee, built only when the usecase's conference entry
         * exists. Attendee has no pointer, survey or while-picture values, so toConfiguration uses
         * the guest's values for those.
         */
        public static class Attendee implements Parcelable {

            public final String videoOut;
            public final int videoOutStartup;
            public final String videoProfile;
            public final int mute;
            public final String buttonsLocal;

            public Attendee(String videoOut, int videoOutStartup, String videoProfile, int mute, String buttonsLocal) {
                this.videoOut = videoOut;
                this.videoOutStartup = videoOutStartup;
                this.videoProfile = videoProfile;
                this.mute = mute;
                this.buttonsLocal = buttonsLocal;
            }

            @Override
            public String toString() {
                return "Attendee{" +
                        "videoOut='" + videoOut + '\'' +
                        ", videoOutStartup=" + videoOutStartup +
                        ", videoProfile='" + videoProfile + '\'' +
                        ", mute=" + mute +
                        ", buttonsLocal='" + buttonsLocal + '\'' +
                        '}';
            }

            public static final Creator<Attendee> CREATOR = new Creator<Attendee>() {
                @Override
                public Attendee createFromParcel(Parcel in) {
                    return new Attendee(in);
                }

                @Override
                public Attendee[] newArray(int size) {
                    return new Attendee[size];
                }
            };

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                dest.writeString(videoOut);
                dest.writeInt(videoOutStartup);
                dest.writeString(videoProfile);
                dest.writeInt(mute);
                dest.writeString(buttonsLocal);
            }

            protected Attendee(Parcel in) {
                videoOut = in.readString();
                videoOutStartup = in.readInt();
                videoProfile = in.readString();
                mute = in.readInt();
                buttonsLocal = in.readString();
            }
        }

        public final int id;
        public final int mode; // call_distribution
        public final String name;
        public final String sharedUrl;
        public final boolean isMobileAgent;
        public final boolean isAgentToAgent;
        public final Agent agent;
        public final Guest guest;
        public final Attendee attendee;
        public final Recording recording;
        public final SavePicture savePicture;
        public final PropositionTemplate propositionTemplate;
        /**
         * Both OCR values come from optDouble, which yields NaN for a missing key, so they can be
         * NaN rather than 0.
         */
        public final float ocrRatio;
        public final float ocrSafeArea;
        public final Consent guestConsent;

        public Usecase(int id, int mode, String name, String sharedUrl, boolean isMobileAgent, boolean isAgentToAgent, Agent agent, Guest guest, Attendee attendee, Recording recording, SavePicture savePicture, PropositionTemplate propositionTemplate, float ocrRatio, float ocrSafeArea, Consent guestConsent) {

            this.id = id;
            this.mode = mode;
            this.name = name;
            this.sharedUrl = sharedUrl;
            this.isMobileAgent = isMobileAgent;
            this.isAgentToAgent = isAgentToAgent;
            this.agent = agent;
            this.guest = guest;
            this.attendee = attendee;
            this.recording = recording;
            this.savePicture = savePicture;
            this.propositionTemplate = propositionTemplate;
            this.ocrRatio = ocrRatio;
            this.ocrSafeArea = ocrSafeArea;
            this.guestConsent = guestConsent;
        }

        /**
         * Resolves the usecase and its guest, agent and conference entries, then builds Agent,
         * Guest, the optional Attendee and the optional sections. A missing usecase, guest or
         * agent, or a missing "id" or "call_distribution", throws JSONException; the exception is
         * logged and the result is null. Every other missing value falls back to a default.
         */
        @Nullable
        public static Usecase valueOf(JSONObject root, JSONObject reference) {
            Usecase usecase = null;
            try {
                // The order matters: findGuest, findAgent and findAttendee need the usecase
                // object. findGuest and findAgent throw when their entry is absent, which aborts
                // the usecase before anything is built.
                final JSONObject jUsecase = findUsecase(root, reference);
                final JSONObject jGuest = findGuest(root, jUsecase);
                final JSONObject jAgent = findAgent(root, jUsecase);
                final JSONObject jConference = findAttendee(root, jUsecase);

                final int id = jUsecase.getInt("id");
                final int mode = jUsecase.getInt("call_distribution");
                final String name = jUsecase.optString("name");

                // optString yields "" for a missing key. toConfiguration forwards sharedUrl only
                // when it is non-empty.
                final String partnerUrl = jGuest.optString("customer_cb_default_url");

                // The -1 fallback makes a missing "mobile" key count as false. Only the integer 1
                // sets the flag.
                final boolean isMobileAgent = jUsecase.optInt("mobile", -1) == 1;
                final boolean isAgentToAgent = "agent_to_agent".equals(jUsecase.optString("mobile_type"));

                // -1 marks an absent key. toConfiguration acts only on 0 and 1, so -1 or any other
                // number leaves the builder value untouched.
                final int guestVideoOutStartup = jGuest.optInt("customer_camera", -1);
                final String guestVideoProfile = jGuest.optString("customer_video_profile");
                final int guestVideoPointerOut = jGuest.optInt("customer_pointer", -1);
                final int guestMute = jGuest.optInt("customer_muted", -1);
                final String guestVideoOut = jGuest.optString("mobile_video_capture");
                final Survey guestSurvey = findSurvey(jGuest);
                // The guest and attendee bars get a hang-up button appended when their configured
                // bar has none. The agent's remote bar never does, because it passes false.
                final String guestButtonsLocal = findButtons(root, jGuest, "mobile-bar", true);
                // The guest value is read from the agent object with the same key as
                // agentVideoOutWhilePicture, so both always hold the same number.
                final int guestVideoOutWhilePicture = jAgent.optInt("console_guest_video_while_take_picture", -1);
                final int guestChatMessageOverlayTimeout = jGuest.optInt("chat_message_overlay_timeout");
                final boolean guestChatQuickActions = 1 == jGuest.optInt("chat_quickbar");

                final int agentVideoOutStartup = jAgent.optInt("agent_camera", -1);
                final String agentVideoProfile = jAgent.optString("agent_video_profile");
                final int agentVideoPointerOut = jAgent.optInt("agent_pointer", -1);
                final int agentMute = jAgent.optInt("agent_muted", -1);
                final String agentVideoOut = jAgent.optString("agent_video_capture");
                final Survey agentSurvey = findSurvey(jAgent);
                final String agentButtonsLocal = findButtons(root, jAgent, "local-bar", true);
                final String agentButtonsRemote = findButtons(root, jAgent, "remote-bar", false);
                final int agentVideoOutWhilePicture = jAgent.optInt("console_guest_video_while_take_picture", -1);

                // The conference entry is optional. Without it every attendee value stays at its
                // -1 or null default, and attendee is left null.
                final boolean isConferenceEmpty = jConference == null;

                final int attendeeVideoOutStartup = isConferenceEmpty ? -1 : jConference.optInt("attendee_camera", -1);
                final String attendeeVideoProfile = isConferenceEmpty ? null : jConference.optString("attendee_video_profile");
                final int attendeeMute = isConferenceEmpty ? -1 : jConference.optInt("attendee_muted", -1);
                final String attendeeVideoOut = isConferenceEmpty ? null : jConference.optString("attendee_mobile_video_capture");
                final String attendeeButtonsLocal = isConferenceEmpty ? null : findButtons(root, jConference, "attendee-bar", true);

                final Agent agent = new Agent(agentVideoOut,
                        agentVideoOutStartup,
                        agentVideoProfile,
                        agentVideoPointerOut,
                        agentMute,
                        agentVideoOutWhilePicture,
                        agentSurvey,
                        agentButtonsLocal,
                        agentButtonsRemote);
                final Guest guest = new Guest(guestVideoOut,
                        guestVideoOutStartup,
                        guestVideoProfile,
                        guestVideoPointerOut,
                        guestMute,
                        guestVideoOutWhilePicture,
                        guestSurvey,
                        guestButtonsLocal,
                        guestChatMessageOverlayTimeout,
                        guestChatQuickActions);

                final Attendee attendee;
                if (isConferenceEmpty) {
                    attendee = null;
                } else {
                    attendee = new Attendee(attendeeVideoOut,
                            attendeeVideoOutStartup,
                            attendeeVideoProfile,
                            attendeeMute,
                            attendeeButtonsLocal);
                }

                // Each of these optional sections swallows its own JSONException and returns null,
                // so a broken section never discards the usecase.
                final Recording recording = findRecording(jUsecase, root);
                final SavePicture savePicture = findSavePicture(jUsecase, root);
                final PropositionTemplate propositionTemplate = findPropositionTemplate(jUsecase, root);

                final float ocrRatio = (float) jUsecase.optDouble("ocr_collimator_ratio");
                final float ocrSafeArea = (float) jUsecase.optDouble("ocr_safe_area");

                // Consent is resolved inline. Like the sections above, it is null when
                // "guest_consent" is missing or its entry lacks any required text.
                usecase = new Usecase(id, mode, name, partnerUrl, isMobileAgent, isAgentToAgent, agent, guest, attendee, recording, savePicture, propositionTemplate, ocrRatio, ocrSafeArea, findConsent(jUsecase, root));
            } catch (JSONException e) {
                Trace.e(e);
            }
            return usecase;
        }

        /**
         * Returns a Recording only for the conference whose id equals usecase["conference"] and
         * whose "recording" is 1. For example, active_speaker "guest", recording_autostart 1 and
         * recording_media "audio_only" give autostart true, audio-only true, host false and guest
         * true. A matching entry without "recording_autostart" yields null.
         */
        private static Recording findRecording(JSONObject usecase, JSONObject root) {
            try {
                final int conference = usecase.getInt("conference");
                final JSONArray conferences = root.getJSONArray("conferences");
                for (int i = 0; i < conferences.length(); i++) {
                    final JSONObject jConference = conferences.getJSONObject(i);
                    if (jConference.getInt("id") == conference) {
                        if (jConference.getInt("recording") == 1) {
                            final String activeSpeaker = jConference.optString("active_speaker");
                            final boolean autostart = jConference.getInt("recording_autostart") == 1;
                            final boolean audioOnly = "audio_only".equals(jConference.optString("recording_media"));
                            return new Recording(
                                    autostart,
                                    audioOnly,
                                    "host".equals(activeSpeaker),
                                    "guest".equals(activeSpeaker));
                        } else {
                            // A match with recording off returns at once, so later conference
                            // entries with the same id are never checked.
                            return null;
                        }
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * Finds the root["savePictures"] entry named by usecase["save_picture"] and builds a
         * SavePicture from its export target and picture type. Any missing array, key or id gives
         * null.
         */
        private static SavePicture findSavePicture(JSONObject usecase, JSONObject root) {
            try {
                final int savePicture = usecase.getInt("save_picture");
                final JSONArray savePictures = root.getJSONArray("savePictures");
                for (int i = 0; i < savePictures.length(); i++) {
                    final JSONObject jSavePicture = savePictures.getJSONObject(i);
                    if (jSavePicture.getInt("id") == savePicture) {
                        final SavePicture.Export export = SavePicture.Export.parse(jSavePicture.optString("save_media"));
                        SavePicture.Extension extension = SavePicture.Extension.parse(jSavePicture.optString("picture_type"));
                        // The export target overrides the configured type: LOCAL always becomes
                        // JPG and CLOUD always becomes PNG. Only other export values keep the type
                        // parsed from "picture_type".
                        switch (export) {
                            case LOCAL:
                                extension = SavePicture.Extension.JPG;
                                break;
                            case CLOUD:
                                extension = SavePicture.Extension.PNG;
                                break;
                        }
                        return new SavePicture(export, extension);
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * Returns the proposition whose id equals usecase["proposition"]. Title and label fall
         * back to "" through optString, and acceptSignature is true only when "signature" is the
         * integer 1.
         */
        private static PropositionTemplate findPropositionTemplate(JSONObject usecase, JSONObject root) {
            try {
                final int proposition = usecase.getInt("proposition");
                final JSONArray propositions = root.getJSONArray("usecasePropositions");
                for (int i = 0; i < propositions.length(); i++) {
                    final JSONObject jProposition = propositions.getJSONObject(i);
                    if (jProposition.getInt("id") == proposition) {
                        final String title = jProposition.optString("title");
                        final String label = jProposition.optString("accept_label");
                        final boolean acceptSignature = jProposition.optInt("signature") == 1;
                        return new PropositionTemplate(title, label, acceptSignature);
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * Builds a Survey from "survey_mode". "manual" uses the popup message, button label and
         * url, while "auto" uses only the url. "none", a missing key (read as "") or any other
         * text returns null.
         */
        private static Survey findSurvey(JSONObject jRole) {
            Survey survey = null;
            final String mode = jRole.optString("survey_mode");
            final String url = jRole.optString("survey_url");
            final String message = jRole.optString("survey_popup_label");
            final String label = jRole.optString("survey_button_label");
            switch (mode) {
                case "none":
                    break;
                case "manual":
                    survey = new Survey(message, label, url);
                    break;
                case "auto":
                    survey = new Survey(url);
                    break;
            }
            return survey;
        }

        /**
         * Encodes one named bar as Type ordinals, each followed by Type.SEPARATOR, in ascending
         * button position. When hangup is true and the bar lacks HANGUP, the HANGUP ordinal is
         * appended last with no separator after it. Any JSONException, such as a missing "buttons"
         * array or no bar of that name, yields "". Nothing is appended until the loop has
         * finished, so even the hang-up is absent in that case.
         */
        private static String findButtons(JSONObject root, JSONObject agentOrGuest, String name, boolean hangup) {
            boolean hasHangup = false;
            final StringBuilder buttonList = new StringBuilder();
            try {
                final JSONArray buttons = root.getJSONArray("buttons");
                final List<Button> list = new ArrayList<Button>();
                // findBar throws when the role lists no bar with this name. The exception lands in
                // the empty catch below.
                final JSONArray bars = findBar(root, agentOrGuest, name).getJSONArray("buttons");
                for (int i = 0; i < bars.length(); i++) {
                    final int barId = bars.getInt(i);
                    // An id that matches no button, or a button whose name parseButton does not
                    // know, gives null and is skipped rather than failing the bar.
                    final Button button = findButton(buttons, barId);
                    if (button != null) {
                        if (button.type == Type.HANGUP) {
                            hasHangup = true;
                        }
                        list.add(button);
                    }
                }
                // Sorts by position before encoding. Collections.sort is stable, so equal
                // positions keep the bar's order. Example: ids [7, 9], where 7 is "local-hangup"
                // at position 2 and 9 is "open-chat" at position 1, encode MESSAGES and then
                // HANGUP, and no extra hang-up is added.
                Collections.sort(list);
                for (Button button : list) {
                    buttonList.append(button.type.ordinal()).append(Type.SEPARATOR);
                }
                if (hangup && !hasHangup) {
                    buttonList.append(Type.HANGUP.ordinal());
                }
            } catch (JSONException e) {
            }
            return buttonList.toString();
        }

        /**
         * Scans root["buttons"] for this id and returns null when nothing matches or the name is
         * unknown. A known button without "position" throws JSONException up to findButtons.
         */
        private static Button findButton(JSONArray buttons, int barId) throws JSONException {
            for (int j = 0; j < buttons.length(); j++) {
                final JSONObject button = buttons.getJSONObject(j);
                if (barId == button.getInt("id")) {
                    final Type type = parseButton(button);
                    return type == null ? null : new Button(type, button.getInt("position"));
                }
            }
            return null;
        }

        /**
         * Pairs a button type with its configured position, so findButtons can order the buttons
         * before encoding them.
         */
        public static final class Button implements Comparable<Button> {
            final Type type;
            final int position;

            public Button(Type type, int position) {
                this.type = type;
                this.position = position;
            }

            @Override
            public int compareTo(@NonNull Button another) {
                // Plain subtraction of positions makes smaller positions sort first.
                return position - another.position;
            }
        }

        /**
         * Maps a button "name" to a Type, with several names sharing one type; for example,
         * "local-video" and "remote-video" both give VIDEO. Unknown names are logged as a warning
         * and give null, and a missing "name" throws from getString.
         */
        @Nullable
        private static Type parseButton(JSONObject button) throws JSONException {
            Type type = null;
            final String name = button.getString("name");
            switch (name != null ? name : "") {
                case "remote-screencast":
                    type = Type.SCREENCAST;
                    break;
                case "remote-picker":
                    // fallthrough
                case "local-share":
                    type = Type.SHARE_MEDIA;
                    break;
                case "remote-gallery-picture":
                    type = Type.SHARE_PICTURE;
                    break;
                case "mobile-geoloc":
                    type = Type.GEOLOCATION;
                    break;
                case "local-hangup":
                    type = Type.HANGUP;
                    break;
                case "remote-snapshot":
                    type = Type.SNAPSHOT;
                    break;
                case "remote-save":
                    type = Type.SAVE_MEDIA;
                    break;
                case "remote-erase":
                    // fallthrough
                case "local-erase":
                    type = Type.ERASE;
                    break;
                case "local-record":
                    type = Type.RECORDING_PAUSE_RESUME;
                    break;
                case "local-video":
                    // fallthrough
                case "remote-video":
                    type = Type.VIDEO;
                    break;
                case "local-sound":
                    // fallthrough
                case "remote-sound":
                    type = Type.MICRO;
                    break;
                case "remote-photo":
                    type = Type.SHARE_PHOTO;
                    break;
                case "remote-pause":
                    // fallthrough
                case "local-pause":
                    type = Type.VIDEO_PAUSE_RESUME;
                    break;
                case "toggle-speaker":
                    // fallthrough
                case "local-speaker":
                    type = Type.AUDIO_SOURCE;
                    break;
                case "toggle-camera":
                    // fallthrough
                case "local-layout":
                    // fallthrough
                case "remote-layout":
                    type = Type.VIDEO_SOURCE;
                    break;
                case "local-light":
                    // fallthrough
                case "remote-light":
                    type = Type.FLASH;
                    break;
                case "open-chat":
                    type = Type.MESSAGES;
                    break;
                default:
                    Trace.w("Unknown button: " + name);
                    break;
            }
            return type;
        }

        /**
         * Walks the role's "bars" ids in the role's order. For each id it scans root["bars"] for
         * an entry with that id and the wanted name, and returns the first hit. If two listed bars
         * share the name, the one the role lists first wins; finding none throws JSONException.
         */
        @NonNull
        private static JSONObject findBar(JSONObject root, JSONObject agentOrGuest, @NonNull String name) throws JSONException {
            final JSONArray bars = root.getJSONArray("bars");
            final JSONArray userBars = agentOrGuest.getJSONArray("bars");
            for (int i = 0; i < userBars.length(); i++) {
                final int userBarId = userBars.getInt(i);
                for (int j = 0; j < bars.length(); j++) {
                    final JSONObject bar = bars.getJSONObject(j);
                    if ((userBarId == bar.getInt("id")) && (name.equals(bar.getString("name")))) {
                        return bar;
                    }
                }
            }

            throw new JSONException("missing bar: " + name);
        }

        /**
         * Returns the first root["guests"] entry whose id equals usecase["guest"]. Unlike
         * findAttendee it throws when there is none, because the guest settings are required.
         */
        @NonNull
        private static JSONObject findGuest(JSONObject root, JSONObject usecase) throws JSONException {
            final int guestRef = usecase.getInt("guest");
            final JSONArray guests = root.getJSONArray("guests");
            for (int i = 0; i < guests.length(); i++) {
                final JSONObject guest = guests.getJSONObject(i);
                if (guestRef == guest.getInt("id")) {
                    return guest;
                }
            }
            throw new JSONException("missing guest with id " + guestRef);
        }

        /**
         * Same contract as findGuest, applied to root["agents"] and usecase["agent"]. A missing
         * agent aborts Usecase.valueOf.
         */
        @NonNull
        private static JSONObject findAgent(JSONObject root, JSONObject usecase) throws JSONException {
            final int agentRef = usecase.getInt("agent");
            final JSONArray agents = root.getJSONArray("agents");
            for (int i = 0; i < agents.length(); i++) {
                final JSONObject agent = agents.getJSONObject(i);
                if (agentRef == agent.getInt("id")) {
                    return agent;
                }
            }
            throw new JSONException("missing agent with id " + agentRef);
        }

        /**
         * A lenient lookup. With no "conference" key the id reads as 0, so only a conference whose
         * id is 0 or absent matches. A missing array or no match returns null, which means no
         * attendee settings.
         */
        @Nullable
        private static JSONObject findAttendee(JSONObject root, JSONObject usecase) {
            final int conferenceId = usecase.optInt("conference");
            final JSONArray conferences = root.optJSONArray("conferences");
            if (conferences != null) {
                for (int i = 0; i < conferences.length(); i++) {
                    final JSONObject conference = conferences.optJSONObject(i);
                    if (conference != null && conferenceId == conference.optInt("id")) {
                        return conference;
                    }
                }
            }
            return null;
        }

        /**
         * reference["usecase"] must name an entry of root["usecases"]; otherwise the JSONException
         * ends Usecase.valueOf with a null usecase.
         */
        @NonNull
        private static JSONObject findUsecase(JSONObject root, JSONObject reference) throws JSONException {
            final int usecaseRef = reference.getInt("usecase");
            final JSONArray usecases = root.getJSONArray("usecases");
            for (int i = 0; i < (usecases != null ? usecases.length() : 0); i++) {
                final JSONObject usecase = usecases.getJSONObject(i);
                if (usecaseRef == usecase.getInt("id")) {
                    return usecase;
                }
            }
            throw new JSONException("missing usecase with id " + usecaseRef);
        }

        /**
         * Builds a Consent from the root["guestConsents"] entry named by usecase["guest_consent"].
         * All six texts are read with getString, so any missing one gives null rather than a
         * partial consent.
         */
        @Nullable
        private static Consent findConsent(JSONObject usecase, JSONObject root) {
            try {
                final int guest_consent = usecase.getInt("guest_consent");
                final JSONArray guestConsents = root.getJSONArray("guestConsents");
                for (int i = 0; i < guestConsents.length(); i++) {
                    final JSONObject guestConsent = guestConsents.getJSONObject(i);
                    if (guestConsent.getInt("id") == guest_consent) {
                        return new Consent.Builder(guest_consent)
                                .title(guestConsent.getString("title"))
                                .message(guestConsent.getString("description"))
                                .termsLabel(guestConsent.getString("link_label"))
                                .termsUrl(guestConsent.getString("eula_link"))
                                .positiveButton(guestConsent.getString("accept_label"))
                                .negativeButton(guestConsent.getString("decline_label"))
                                .build();
                    }
                }
            } catch (JSONException ignored) {}
            return null;
        }

        /**
         * The log form lists identity, flags, role settings and consent, but leaves out the
         * recording, picture, proposition and OCR values.
         */
        @Override
        public String toString() {
            return "Usecase{" +
                    "id=" + id +
                    ", mode=" + mode +
                    ", name='" + name + '\'' +
                    ", sharedUrl='" + sharedUrl + '\'' +
                    ", isMobileAgent=" + isMobileAgent +
                    ", isAgentToAgent=" + isAgentToAgent +
                    ", agent=" + agent +
                    ", guest=" + guest +
                    ", attendee=" + attendee +
                    ", guestConsent=" + guestConsent +
                    '}';
        }

        public static final Creator<Usecase> CREATOR = new Creator<Usecase>() {
            @Override
            public Usecase createFromParcel(Parcel in) {
                return new Usecase(in);
            }

            @Override
            public Usecase[] newArray(int size) {
                return new Usecase[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The nested objects go through writeParcelable, so a null attendee, recording, picture,
         * proposition or consent is written as a null marker and read back as null. The
         * constructor below must read in this same order, using each class's loader.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeInt(mode);
            dest.writeString(name);
            dest.writeString(sharedUrl);
            dest.writeByte((byte) (isMobileAgent ? 1 : 0));
            dest.writeByte((byte) (isAgentToAgent ? 1 : 0));
            dest.writeParcelable(agent, flags);
            dest.writeParcelable(guest, flags);
            dest.writeParcelable(attendee, flags);
            dest.writeParcelable(recording, flags);
            dest.writeParcelable(savePicture, flags);
            dest.writeParcelable(propositionTemplate, flags);
            dest.writeFloat(ocrRatio);
            dest.writeFloat(ocrSafeArea);
            dest.writeParcelable(guestConsent, flags);
        }

        protected Usecase(Parcel in) {
            id = in.readInt();
            mode = in.readInt();
            name = in.readString();
            sharedUrl = in.readString();
            isMobileAgent = in.readByte() != 0;
            isAgentToAgent = in.readByte() != 0;
            agent = in.readParcelable(Agent.class.getClassLoader());
            guest = in.readParcelable(Guest.class.getClassLoader());
            attendee = in.readParcelable(Attendee.class.getClassLoader());
            recording = in.readParcelable(Recording.class.getClassLoader());
            savePicture = in.readParcelable(SavePicture.class.getClassLoader());
            propositionTemplate = in.readParcelable(PropositionTemplate.class.getClassLoader());
            ocrRatio = in.readFloat();
            ocrSafeArea = in.readFloat();
            guestConsent = in.readParcelable(Consent.class.getClassLoader());
        }
    }

    /**
     * uri and raw are kept so toConfiguration can hand the request address and the original JSON
     * text to the builder.
     */
    final String uri;
    final String raw;
    final String id;
    final Usecase usecase;
    final Provider provider;
    final Product product;
    final Location location;
    final Language language;
    final List<Customization> customizations;

    /**
     * Throws when raw is not valid JSON, or when it lacks a "reference" object or that object's
     * "id". Each later part reads only root and reference, is resolved independently, and may be
     * null without affecting the others.
     */
    @NonNull
    public static Reference valueOf(@NonNull String uri, @NonNull String raw) throws Exception {
        final JSONObject root = new JSONObject(raw);
        final JSONObject reference = root.getJSONObject("reference");
        final String id = reference.getString("id");
        final Usecase usecase = Usecase.valueOf(root, reference);
        final Provider provider = Provider.valueOf(root, reference);
        final Product product = Product.valueOf(root, reference);
        final Location location = Location.valueOf(root, reference);
        final Language language = Language.valueOf(root, reference);
        final List<Customization> customizations = Customization.valuesOf(root, reference);
        return new Reference(uri, raw, id, usecase, provider, product, location, language, customizations);
    }

    /**
     * Builds the mask from four parts. A product sets bit 13 + nb, and a language sets bit 5 + nb.
     * A present location adds the fixed 0x1E whatever its nb. Presence.ONLINE's ordinal is added
     * last. Example: product nb 2 and language nb 1 with no location give 32768 + 64, plus that
     * ordinal.
     */
    public long acdMask() {
        final long productMask;
        if (product == null) {
            productMask = 0;
        } else {
            // The 1L literal makes this a long shift, so positions above 31 are representable. For
            // example, nb 2 gives 1L << 15 = 32768.
            productMask = 1L << (13 + product.nb);
        }

        final long locationMask;
        if (location == null) {
            locationMask = 0;
        } else {
            locationMask = 0x1E;
        }

        final long languageMask;
        if (language == null) {
            languageMask = 0;
        } else {
            languageMask = 1L << (5 + language.nb);
        }

        // The parts are added rather than OR-ed. The sum equals their bitwise union only while the
        // language bit 5 + nb stays apart from the product bit 13 + nb and neither touches the
        // location constant's bits.
        return productMask + locationMask + languageMask + Presence.ONLINE.ordinal();
    }

    /**
     * Uses the same layout as acdMask except for location, whose part here is location.nb shifted
     * left by one. So nb 3 gives 6, where the mask uses the fixed 0x1E.
     */
    public long acdValue() {
        final long productValue;
        if (product == null) {
            productValue = 0;
        } else {
            productValue = 1L << (13 + product.nb);
        }

        final long locationValue;
        if (location == null) {
            locationValue = 0;
        } else {
            // The shift runs in int and is widened to long only when it is assigned.
            locationValue = location.nb << 1;
        }

        final long languageValue;
        if (language == null) {
            languageValue = 0;
        } else {
            languageValue = 1L << (5 + language.nb);
        }

        return productValue + locationValue + languageValue + Presence.ONLINE.ordinal();
    }

    /**
     * Builds a new Configuration from this reference and reads only role() and pin() from the one
     * passed in. HOST takes the agent's values, and ATTENDEE takes the attendee's values when the
     * usecase has conference data. Every other case, including a null role, takes the guest's
     * values. A setting whose source is absent or out of range is not set on the builder.
     */
    @NonNull
    public Configuration toConfiguration(@NonNull Configuration configuration) {
        final Configuration.Builder builder = new Configuration.Builder();
        final Input.Role role = configuration.role();
        final RemoteState remoteState = new RemoteState();

        builder.rawApi(uri != null ? uri : null);
        builder.rawJson(raw != null ? raw : null);

        final boolean host = role == Input.Role.HOST;
        // An ATTENDEE role without attendee data leaves this false, so that caller is treated as a
        // guest everywhere below.
        final boolean attendee = (role == Input.Role.ATTENDEE) && (usecase != null) && (usecase.attendee != null);

        // Provider values are copied only when non-null, so the builder's defaults survive a
        // partial provider.
        if (provider != null) {
            if (provider.host != null) {
                builder.host(provider.host);
            }
            if (provider.appid != null) {
                builder.appid(provider.appid);
            }
            if (provider.path != null) {
                builder.path(provider.path);
            }
            builder.reportChatContent(provider.reportChatContent);
        }

        builder.lanmezo(id);

        // Both ACD numbers are always set. With no product, location or language they reduce to
        // Presence.ONLINE's ordinal.
        final long acdMask = acdMask();
        builder.acdMask(acdMask);

        final long acdValue = acdValue();
        builder.acdValue(acdValue);

        if (usecase != null) {
            final int mode = usecase.mode;

            builder.usecase(usecase);

            builder.mobileAgent(usecase.isMobileAgent);

            builder.recording(usecase.recording);

            builder.savePicture(usecase.savePicture);

            // Attendees always get JOIN_EXTERNAL, whatever the call distribution. Otherwise the
            // distribution value chooses the mode, and values other than 0, 2, 3 and 4 leave the
            // mode unset.
            if (attendee) {
                builder.mode(Input.Mode.JOIN_EXTERNAL);
            } else {
                switch (mode) {
                    // Distribution 3 chooses SIX_DIGITS when the caller supplied a pin, and PHONE
                    // when the pin is empty or null.
                    case 3:
                        if (TextUtils.isEmpty(configuration.pin())) {
                            builder.mode(Input.Mode.PHONE);
                        } else {
                            builder.mode(Input.Mode.SIX_DIGITS);
                        }
                        break;
                    // Distribution 4 falls back to PHONE unless the usecase is a mobile-agent one
                    // and the role is known. Then HOST waits internally with timeout 60 for
                    // agent-to-agent calls and goes INTERNAL otherwise. GUEST is the reverse:
                    // INTERNAL for agent-to-agent calls, and WAIT_EXTERNAL with 60 otherwise. An
                    // ATTENDEE reaching this point sets no mode.
                    case 4:
                        if (!usecase.isMobileAgent || (role == null)) {
                            builder.mode(Input.Mode.PHONE);
                        } else {
                            switch (role) {
                                case HOST:
                                    if (usecase.isAgentToAgent) {
                                        builder.mode(Input.Mode.WAIT_INTERNAL);
                                        builder.timeout(60);
                                    } else {
                                        builder.mode(Input.Mode.INTERNAL);
                                    }
                                    break;
                                case GUEST:
                                    if (usecase.isAgentToAgent) {
                                        builder.mode(Input.Mode.INTERNAL);
                                    } else {
                                        builder.mode(Input.Mode.WAIT_EXTERNAL);
                                        builder.timeout(60);
                                    }
                                    break;
                            }
                        }
                        break;
                    case 2:
                        builder.mode(Input.Mode.SIX_DIGITS);
                        break;
                    // Distribution 0 also fixes the uid to the literal "acd_external".
                    case 0:
                        builder.mode(Input.Mode.ACD_EXTERNAL);
                        builder.uid("acd_external");
                        break;
                }
            }

            // Only "sd" and "md" set a profile. The "" from a missing key, or any other text, sets
            // none.
            final String videoProfile = host ? usecase.agent.videoProfile : (attendee ? usecase.attendee.videoProfile : usecase.guest.videoProfile);
            if (videoProfile != null) {
                switch (videoProfile) {
                    case "sd":
                        builder.videoProfile(Input.VideoProfile.SD);
                        break;
                    case "md":
                        builder.videoProfile(Input.VideoProfile.MD);
                        break;
                }
            }

            // Only "no", "front" and "rear" map to a video output. Anything else leaves the
            // builder's value as it is.
            final String videoOut = host ? usecase.agent.videoOut : (attendee ? usecase.attendee.videoOut : usecase.guest.videoOut);
            if (videoOut != null) {
                switch (videoOut) {
                    case "no":
                        builder.videoOut(Input.VideoOut.NO);
                        break;
                    case "front":
                        builder.videoOut(Input.VideoOut.FRONT);
                        break;
                    case "rear":
                        builder.videoOut(Input.VideoOut.REAR);
                        break;
                }
            }

            // Startup camera, pointer, mute and the while-picture flag act only on 0 or 1. The -1
            // default for a missing key leaves each builder value untouched.
            switch (host ? usecase.agent.videoOutStartup : (attendee ? usecase.attendee.videoOutStartup : usecase.guest.videoOutStartup)) {
                case 0: builder.videoOutStartup(false); break;
                case 1: builder.videoOutStartup(true); break;
            }

            // There is no attendee pointer value, so an attendee receives the guest's pointer
            // setting. The survey and the while-picture flag below work the same way.
            switch (host ? usecase.agent.videoPointerOut : usecase.guest.videoPointerOut) {
                case 0: builder.videoOutPointer(false); break;
                case 1: builder.videoOutPointer(true); break;
            }

            switch (host ? usecase.agent.mute : (attendee ? usecase.attendee.mute : usecase.guest.mute)) {
                case 0: builder.mute(false); break;
                case 1: builder.mute(true); break;
            }

            // The host also gets the agent's remote bar. Guests and attendees set only their local
            // bar.
            builder.buttons(host ? usecase.agent.buttonsLocal : (attendee ? usecase.attendee.buttonsLocal : usecase.guest.buttonsLocal));
            if (host) {
                builder.buttonsRemote(usecase.agent.buttonsRemote);
            }

            if (!TextUtils.isEmpty(usecase.sharedUrl)) {
                builder.sharedUrl(usecase.sharedUrl);
            }

            builder.survey(host ? usecase.agent.survey : usecase.guest.survey);

            switch (host ? usecase.agent.videoOutWhilePicture : usecase.guest.videoOutWhilePicture) {
                case 0: builder.videoOutWhilePicture(false); break;
                case 1: builder.videoOutWhilePicture(true); break;
            }

            // The OCR values are passed on even when they are NaN because their keys were missing.
            builder.ocrRatio(usecase.ocrRatio);
            builder.ocrSafeArea(usecase.ocrSafeArea);
        }

        if (product != null) {
            builder.product(product);
        }

        if (location != null) {
            builder.location(location);
        }

        if (language != null) {
            builder.language(language);
        }

        // Only customizations named "attendee_acd_external" are used. With several such entries,
        // partner is set once per entry in list order, so the last one is the final call.
        if (customizations != null) {
            if (!customizations.isEmpty()) {
                for (Customization customization : customizations) {
                    switch (customization.name) {
                        case "attendee_acd_external":
                            builder.partner(customization.value);
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        if (usecase != null) {
            // the remote side's camera is the other party's video output
            final String videoOut = host ? usecase.guest.videoOut : usecase.agent.videoOut;
            // A null value or an unrecognized one, such as "no", leaves the remote camera source
            // unset. "rear" maps to BACK. A guest or attendee always reads the agent's value.
            switch (videoOut != null ? videoOut : "") {
                case "front":
                    remoteState.cameraSource(VideoModule.CameraSource.FRONT);
                    break;
                case "rear":
                    remoteState.cameraSource(VideoModule.CameraSource.BACK);
                    break;
            }
        }

        // remoteState is always attached, even when there is no usecase and it was never changed.
        builder.remoteState(remoteState);
        return builder.build();
    }

    /**
     * Only valueOf creates instances. The parts are stored as given, and the customizations list
     * is kept by reference.
     */
    private Reference(String uri, String raw, String id, Usecase usecase, Provider provider, Product product, Location location, Language language, List<Customization> customizations) {
        this.uri = uri;
        this.raw = raw;
        this.id = id;
        this.usecase = usecase;
        this.provider = provider;
        this.product = product;
        this.location = location;
        this.language = language;
        this.customizations = customizations;
    }
}
