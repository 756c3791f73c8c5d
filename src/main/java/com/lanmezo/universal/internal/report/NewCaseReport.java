/*
 * Assembles a report object whose fields map to JSON keys through Gson's @SerializedName,
 * describing one step of a case: an invite, a reference fetch, a connection, a call starting or
 * ending, an action, a chat message, consent or a location. A static factory picks a Data.State
 * and fills only the fields that step needs, leaving the rest null. The whole result sits under
 * the "case-report" key. consent and location then write values onto whichever host, guest or
 * attendee objects already exist, so they must be called after the factory or an asHost, asGuest
 * or asAttendee call. Both return this, so calls can be chained.
 */
package com.lanmezo.universal.internal.report;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.lanmezo.universal.agent.model.GuestInvite;
import com.lanmezo.universal.internal.api.reference.Reference;
import com.lanmezo.universal.model.Configuration;

import net.midanex.sdk.Call;

/**
 * The new-case report.
 */
class NewCaseReport {

    /**
     * One flat object holds every field that any state may carry; the grouping comments mark its
     * root, reference, call-ending and user parts. Only state is fixed at construction, and every
     * other field stays null unless a factory sets it. With Gson's default settings, null fields
     * are left out of the output.
     */
    static class Data {

        //root payload
        @SerializedName("state")
        final State state;
        @SerializedName("invitation")
        Integer invitation;
        @SerializedName("call")
        String call;
        @SerializedName("chat-message")
        String message;
        @SerializedName("consent")
        @Nullable
        Integer consent;
        @SerializedName("display_consent")
        @Nullable
        Boolean showConsent;

        // reference payload
        @SerializedName("reference")
        String reference;
        @SerializedName("product")
        Integer product;
        @SerializedName("language")
        Integer language;
        @SerializedName("location")
        Integer location;
        @SerializedName("usecase")
        Integer usecase;
        @SerializedName("id")
        String id;
        /**
         * The pin is wrapped in PinCode so that it is written as an object {"value": ...} rather
         * than a bare string.
         */
        @SerializedName("pincode")
        PinCode pincode;
        /**
         * The suffix is written as an object holding its value and, for an invite, a notification
         * describing how the invite was sent.
         */
        @SerializedName("suffix")
        Suffix suffix;

        // call ending payload
        @SerializedName("reason")
        Reason reason;

        // users
        @SerializedName("guest")
        User guest;
        @SerializedName("host")
        User host;
        /**
         * Because Attendee extends User, consent and location fill it the same way as host and
         * guest. It also carries its own invitation number.
         */
        @SerializedName("attendee")
        User.Attendee attendee;

        Data(State state) {
            this.state = state;
        }

        enum State {

            @SerializedName("suffix-created")
            SUFFIX_CREATED,
            @SerializedName("agent-mobileapp")
            AGENT_REFERENCE_FETCHED,
            @SerializedName("guest-mobileapp")
            GUEST_REFERENCE_FETCHED,
            @SerializedName("received-notification")
            GUEST_READY_NOTIFICATION,
            @SerializedName("host-connected")
            HOST_CONNECTED,
            @SerializedName("guest-connected")
            GUEST_CONNECTED,
            @SerializedName("attendee-connected")
            ATTENDEE_CONNECTED,
            @SerializedName("call-accepted")
            AGENT_CALL_ACCEPTED,
            @SerializedName("call-declined")
            AGENT_CALL_DECLINED,
            @SerializedName("call-started")
            CALL_STARTED,
            @SerializedName("attendee-joined")
            ATTENDEE_JOINED,
            @SerializedName("action-pushed")
            ACTION,
            @SerializedName("call-terminated")
            CALL_TERMINATED,
            @SerializedName("attendee-left")
            ATTENDEE_LEFT,
            @SerializedName("suffix-deleted")
            SUFFIX_DELETED,
            @SerializedName("chat-message-sent")
            CHAT_MESSAGE_SENT,
            @SerializedName("consent-accepted")
            CONSENT_ACCEPTED,
            @SerializedName("consent-denied")
            CONSENT_DENIED,
            @SerializedName("gps-sent")
            USER_LOCATION;

            /**
             * Starts a report that has this state and no other fields set.
             */
            public NewCaseReport report() {
                return new NewCaseReport(this);
            }

        }

        /**
         * Only CALL_TERMINATED reports carry a reason. callEndedAsHost and callEndedAsGuest map
         * the SDK's Call.EndReason onto these three values.
         */
        enum Reason {

            @SerializedName("localHangup")
            LOCAL,
            @SerializedName("remoteHangup")
            REMOTE,
            @SerializedName("guest-network-issue")
            DEAD_PARTY

        }

        /**
         * One participant's entry. In the factories below, sid comes from the SDK user on connect
         * and url from the configuration's raw referrer. action and locations are always
         * one-element arrays.
         */
        static class User {

            @SerializedName("gps")
            Location[] locations;
            @SerializedName("actions")
            Action[] action;
            @SerializedName("sid")
            String sid;
            @SerializedName("consent")
            Integer consent;
            @SerializedName("url")
            String url;

            static class Location {

                @SerializedName("latitude")
                double latitude;
                @SerializedName("longitude")
                double longitude;
                @SerializedName("accuracy")
                int accuracy;

                /**
                 * Accuracy is rounded to the nearest whole number because the JSON field is an
                 * int. For example, 12.6f becomes 13 and 12.4f becomes 12.
                 */
                public Location(double latitude, double longitude, float accuracy) {
                    this.latitude = latitude;
                    this.longitude = longitude;
                    this.accuracy = Math.round(accuracy);
                }

            }

            static class Action {

                /**
                 * The field is named key in Java but is written under "name".
                 */
                @SerializedName("name")
                String key;

                @SerializedName("value")
                String value;

                Action(String key, String value) {
                    this.key = key;
                    this.value = value;
                }

            }

            static class Attendee extends User {

                @SerializedName("invitation")
                Integer invitation;

            }

        }

        static class PinCode {

            @SerializedName("value")
            final String value;

            PinCode(String value) {
                this.value = value;
            }

        }

        static class Suffix {

            @SerializedName("value")
            String value;
            /**
             * Only suffixCreated fills this in; the guest-suffix reference report leaves it null.
             */
            @SerializedName("notification")
            Notification notification;

            static class Notification {

                @SerializedName("contact")
                @Nullable
                String contact;
                @SerializedName("media")
                Media media;

                /**
                 * suffixCreated assigns only SMS or EMAIL, so URL is not produced by the shown
                 * factories.
                 */
                enum Media {

                    @SerializedName("sms")
                    SMS,
                    @SerializedName("email")
                    EMAIL,
                    @SerializedName("url")
                    URL,

                }

            }

            Suffix(String value) {
                this.value = value;
            }

        }

    }

    /**
     * The payload nests under one object, for example
     * {"case-report":{"state":"call-started","call":"..."}}.
     */
    @SerializedName("case-report")
    final Data data;

    NewCaseReport(Data.State state) {
        this.data = new Data(state);
    }

    /**
     * Add an empty host user.
     */
    NewCaseReport asHost() {
        // Any host set by a factory is replaced, so calling this after connectedAsHost would drop
        // the sid.
        this.data.host = new Data.User();
        return this;
    }

    /**
     * Add an empty guest user.
     */
    NewCaseReport asGuest() {
        this.data.guest = new Data.User();
        return this;
    }

    /**
     * Add an empty attendee user.
     */
    NewCaseReport asAttendee(@Nullable Integer invitation) {
        // invitation may be null, in which case the attendee object carries no invitation.
        this.data.attendee = new Data.User.Attendee();
        this.data.attendee.invitation = invitation;
        return this;
    }

    static NewCaseReport suffixCreated(GuestInvite invite) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.SUFFIX_CREATED);
        // The usecase id and reference come straight from the invite, and the suffix is recorded
        // together with its notification details.
        report.data.usecase = invite.usecase().id();
        report.data.reference = invite.reference();
        report.data.suffix = new NewCaseReport.Data.Suffix(invite.suffix());
        report.data.suffix.value = invite.suffix();
        NewCaseReport.Data.Suffix.Notification notification = new NewCaseReport.Data.Suffix.Notification();
        // Only SMS and email invites set media. Any other GuestInvite type leaves media null,
        // although the invitee is still recorded as the contact.
        if (invite instanceof GuestInvite.SmsInvite) {
            notification.media = NewCaseReport.Data.Suffix.Notification.Media.SMS;
        } else if (invite instanceof GuestInvite.EmailInvite) {
            notification.media = NewCaseReport.Data.Suffix.Notification.Media.EMAIL;
        }
        notification.contact = invite.invitee();
        report.data.suffix.notification = notification;
        return report;
    }

    static NewCaseReport suffixDeleted(String suffix) {
        return new NewCaseReport(NewCaseReport.Data.State.SUFFIX_DELETED);
    }

    static NewCaseReport actionHost(String actionName, String actionValue) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.ACTION);
        // The action goes into a one-element array on a fresh host, so one report carries exactly
        // one action.
        report.data.host = action(new NewCaseReport.Data.User(), actionName, actionValue);
        return report;
    }

    static NewCaseReport actionGuest(String actionName, String actionValue) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.ACTION);
        report.data.guest = action(new NewCaseReport.Data.User(), actionName, actionValue);
        return report;
    }

    static NewCaseReport actionAttendee(String actionName, String actionValue, int invitation) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.ACTION);
        // The generic helper returns an Attendee here, so its invitation can be set on the next
        // line without a cast.
        report.data.attendee = action(new NewCaseReport.Data.User.Attendee(), actionName, actionValue);
        report.data.attendee.invitation = invitation;
        return report;
    }

    /**
     * Returns the same user instance it receives, typed as the caller's subtype.
     */
    private static <U extends NewCaseReport.Data.User> U action(U user, String actionName, String actionValue) {
        user.action = new NewCaseReport.Data.User.Action[]{new NewCaseReport.Data.User.Action(actionName, actionValue)};
        return user;
    }

    static NewCaseReport referenceFetchedAsHost() {
        return new NewCaseReport(NewCaseReport.Data.State.AGENT_REFERENCE_FETCHED);
    }

    @NonNull
    private static NewCaseReport referenceFetchedAsGuest(Configuration configuration) {
        return new NewCaseReport(NewCaseReport.Data.State.GUEST_REFERENCE_FETCHED);
    }

    /**
     * The three guest reference variants share the state, usecase, reference and guest url. They
     * differ in one extra part: a pin code here, a suffix in the suffix variant, and product,
     * language and location in the ACD variant.
     */
    static NewCaseReport referenceFetchedAsGuestCode(Configuration configuration) {
        final NewCaseReport report = referenceFetchedAsGuest(configuration);
        final Reference.Usecase usecase = configuration.usecase();
        // A missing usecase is sent as 0, whereas a missing product, language or location further
        // down stays null.
        report.data.usecase = usecase != null ? usecase.id : 0;
        report.data.reference = configuration.displayName();
        report.data.pincode = new NewCaseReport.Data.PinCode(configuration.pin());
        report.data.guest = new NewCaseReport.Data.User();
        report.data.guest.url = configuration.rawReferrer();
        return report;
    }

    static NewCaseReport referenceFetchedAsGuestSuffix(Configuration configuration) {
        final NewCaseReport report = referenceFetchedAsGuest(configuration);
        final Reference.Usecase usecase = configuration.usecase();
        report.data.usecase = usecase != null ? usecase.id : 0;
        report.data.reference = configuration.displayName();
        report.data.suffix = new NewCaseReport.Data.Suffix(configuration.suffix());
        report.data.guest = new NewCaseReport.Data.User();
        report.data.guest.url = configuration.rawReferrer();
        return report;
    }

    static NewCaseReport referenceFetchedAsGuestAcd(Configuration configuration) {
        final NewCaseReport report = referenceFetchedAsGuest(configuration);
        final Reference.Usecase usecase = configuration.usecase();
        report.data.usecase = usecase != null ? usecase.id : 0;
        report.data.reference = configuration.displayName();
        final Reference.Product product = configuration.product();
        report.data.product = product != null ? product.id : null;
        final Reference.Language language = configuration.language();
        report.data.language = language != null ? language.id : null;
        final Reference.Location location = configuration.location();
        report.data.location = location != null ? location.id : null;
        report.data.guest = new NewCaseReport.Data.User();
        report.data.guest.url = configuration.rawReferrer();
        return report;
    }

    /**
     * A direct reference sends exactly the same fields as an ACD reference.
     */
    static NewCaseReport referenceFetchedAsGuestDirect(Configuration configuration) {
        return referenceFetchedAsGuestAcd(configuration);
    }

    /**
     * No usecase or reference is set here. Instead, the root invitation number and an attendee
     * carrying the referrer url are recorded.
     */
    static NewCaseReport referenceFetchedAsAttendee(Configuration configuration) {
        final NewCaseReport report = referenceFetchedAsGuest(configuration);
        report.data.invitation = configuration.invitation();
        report.data.attendee = new NewCaseReport.Data.User.Attendee();
        report.data.attendee.url = configuration.rawReferrer();
        return report;
    }

    static NewCaseReport notificationReceived() {
        return new NewCaseReport(NewCaseReport.Data.State.GUEST_READY_NOTIFICATION);
    }

    /**
     * The host is identified only by the sid of the SDK user.
     */
    static NewCaseReport connectedAsHost(Configuration configuration, net.midanex.sdk.User user) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.HOST_CONNECTED);
        report.data.host = new NewCaseReport.Data.User();
        report.data.host.sid = user.sid();
        return report;
    }

    static NewCaseReport connectedAsGuest(Configuration configuration, net.midanex.sdk.User user) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.GUEST_CONNECTED);
        report.data.guest = new NewCaseReport.Data.User();
        report.data.guest.sid = user.sid();
        return report;
    }

    static NewCaseReport connectedAsAttendee(Configuration configuration, net.midanex.sdk.User user) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.ATTENDEE_CONNECTED);
        report.data.attendee = new NewCaseReport.Data.User.Attendee();
        report.data.attendee.sid = user.sid();
        // The invitation number is taken from the configuration, as in the other attendee reports.
        report.data.attendee.invitation = configuration.invitation();
        return report;
    }

    static NewCaseReport callAccepted() {
        return new NewCaseReport(NewCaseReport.Data.State.AGENT_CALL_ACCEPTED);
    }

    static NewCaseReport callDeclined() {
        return new NewCaseReport(NewCaseReport.Data.State.AGENT_CALL_DECLINED);
    }

    static NewCaseReport callActive(Call call) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.CALL_STARTED);
        // The call is identified by its SIP id, written under "call".
        report.data.call = call.sipId();
        return report;
    }

    static NewCaseReport callActiveAsAttendee(Configuration configuration, Call call) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.ATTENDEE_JOINED);
        report.data.call = call.sipId();
        report.data.attendee = new NewCaseReport.Data.User.Attendee();
        report.data.attendee.invitation = configuration.invitation();
        return report;
    }

    /**
     * LOCAL and DEAD_PARTY keep their own values, and every other SDK reason is reported as
     * REMOTE.
     */
    static NewCaseReport callEndedAsHost(Call.EndReason reason) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.CALL_TERMINATED);
        switch (reason) {
            case LOCAL:
                report.data.reason = NewCaseReport.Data.Reason.LOCAL;
                break;
            case DEAD_PARTY:
                report.data.reason = NewCaseReport.Data.Reason.DEAD_PARTY;
                break;
            default:
                report.data.reason = NewCaseReport.Data.Reason.REMOTE;
                break;
        }
        return report;
    }

    /**
     * Only LOCAL is kept apart here. DEAD_PARTY and every other reason are reported as REMOTE.
     */
    static NewCaseReport callEndedAsGuest(Call.EndReason reason) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.CALL_TERMINATED);
        switch (reason) {
            case LOCAL:
                report.data.reason = NewCaseReport.Data.Reason.LOCAL;
                break;
            default:
                report.data.reason = NewCaseReport.Data.Reason.REMOTE;
                break;
        }
        return report;
    }

    static NewCaseReport callEndedAsAttendee(Configuration configuration, Call.EndReason reason) {
        // The attendee leaving is reported by its invitation number alone, with no reason field.
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.ATTENDEE_LEFT);
        report.data.attendee = new NewCaseReport.Data.User.Attendee();
        report.data.attendee.invitation = configuration.invitation();
        return report;
    }

    static NewCaseReport messageSent(String uuid) {
        final NewCaseReport report = new NewCaseReport(NewCaseReport.Data.State.CHAT_MESSAGE_SENT);
        // The message's uuid is written under "chat-message".
        report.data.message = uuid;
        return report;
    }

    /**
     * Add consent to every user present in an existing report.
     */
    public NewCaseReport consent(int consent) {
        // Only users already present receive the value; a report without host, guest or attendee
        // gains nothing.
        if (this.data.host != null) {
            this.data.host.consent = consent;
        }
        if (this.data.guest != null) {
            this.data.guest.consent = consent;
        }
        if (this.data.attendee != null) {
            this.data.attendee.consent = consent;
        }
        return this;
    }

    /**
     * Add location to every user present in an existing report.
     */
    public NewCaseReport location(android.location.Location location) {
        // One Location array is built, and the same array instance is assigned to each user that
        // is present.
        final NewCaseReport.Data.User.Location[] locations = new NewCaseReport.Data.User.Location[]{new NewCaseReport.Data.User.Location(location.getLatitude(), location.getLongitude(), location.getAccuracy())};
        if (this.data.host != null) {
            this.data.host.locations = locations;
        }
        if (this.data.guest != null) {
            this.data.guest.locations = locations;
        }
        if (this.data.attendee != null) {
            this.data.attendee.locations = locations;
        }
        return this;
    }

}
