/*
 * Describes a guest invitation sent by SMS, by email, or as a bare URL. All three kinds share a
 * use case, a suffix, a display name and a reference. The static factories sms, email and url each
 * return the matching builder. The shared InviteBuilder setters fill the optional fields, and
 * build() creates the concrete subclass. Each builder begins with a random suffix from
 * LanmeZoClient, which suffix() can replace. invitee() returns the contact value for the channel:
 * a phone number, an email address, or null for a URL invite.
 */
package com.lanmezo.universal.agent.model;

import com.lanmezo.universal.internal.api.LanmeZoClient;

public abstract class GuestInvite {
    private final GuestUsecase usecase;
    private final String suffix;
    private final String displayName;
    private final String reference;

    /**
     * Stores every value as given, with no null checks, so a builder whose displayName or
     * reference was never set produces nulls here.
     */
    public GuestInvite(GuestUsecase usecase, String suffix, String displayName, String reference) {
        this.usecase = usecase;
        this.suffix = suffix;
        this.displayName = displayName;
        this.reference = reference;
    }

    public GuestUsecase usecase() {
        return usecase;
    }

    public String displayName() {
        return displayName;
    }

    public String reference() {
        return reference;
    }

    public String suffix() {
        return suffix;
    }

    /**
     * The phone number is fixed at builder creation; the other fields are set through the
     * InviteBuilder setters before build().
     */
    public static SmsInvite.Builder sms(GuestUsecase usecase, String phoneNumber) {
        return new SmsInvite.Builder(usecase, phoneNumber);
    }

    public static EmailInvite.Builder email(GuestUsecase usecase, String email) {
        return new EmailInvite.Builder(usecase, email);
    }

    public static UrlInvite.Builder url(GuestUsecase usecase) {
        return new UrlInvite.Builder(usecase);
    }

    /**
     * Contact value for the channel. Callers must handle null, because UrlInvite returns it.
     */
    public abstract String invitee();

    public static class UrlInvite extends GuestInvite {

        public UrlInvite(GuestUsecase usecase, String suffix, String displayName, String reference) {
            super(usecase, suffix, displayName, reference);
        }

        @Override
        public String invitee() {
            // A URL invite has no phone number or email address, so there is no invitee to return.
            return null;
        }

        /**
         * The only required input is the use case; build() passes along whatever suffix,
         * displayName and reference the chain set.
         */
        public static class Builder extends InviteBuilder {

            public Builder(GuestUsecase usecase) {
                super(usecase);
            }

            @Override
            public UrlInvite build() {
                return new UrlInvite(usecase, suffix, displayName, reference);
            }
        }
    }

    public static class EmailInvite extends GuestInvite {
        private final String email;

        /**
         * The email sits third, between suffix and displayName, and Builder.build() passes its
         * arguments in that exact order.
         */
        public EmailInvite(GuestUsecase usecase, String suffix, String email, String displayName, String reference) {
            super(usecase, suffix, displayName, reference);
            this.email = email;
        }

        public String email() {
            return email;
        }

        @Override
        public String invitee() {
            return email;
        }

        public static class Builder extends InviteBuilder {
            private final String email;

            public Builder(GuestUsecase usecase, String email) {
                super(usecase);
                this.email = email;
            }

            @Override
            public EmailInvite build() {
                return new EmailInvite(usecase, suffix, email, displayName, reference);
            }
        }
    }

    public static class SmsInvite extends GuestInvite {
        private final String phoneNumber;

        public SmsInvite(GuestUsecase usecase, String suffix, String phoneNumber, String displayName, String reference) {
            super(usecase, suffix, displayName, reference);
            this.phoneNumber = phoneNumber;
        }

        public String phoneNumber() {
            return phoneNumber;
        }

        @Override
        public String invitee() {
            return phoneNumber;
        }

        public static class Builder extends InviteBuilder {
            private final String phoneNumber;

            public Builder(GuestUsecase usecase, String phoneNumber) {
                super(usecase);
                this.phoneNumber = phoneNumber;
            }

            @Override
            public SmsInvite build() {
                return new SmsInvite(usecase, suffix, phoneNumber, displayName, reference);
            }
        }
    }

    /**
     * The setters return InviteBuilder rather than the concrete builder. So a chained call such as
     * sms(u, p).reference(r).build() is typed as GuestInvite. Call build() on the concrete builder
     * variable to keep the subclass type.
     */
    public static abstract class InviteBuilder {
        protected final GuestUsecase usecase;
        protected String displayName;
        protected String reference;
        /**
         * The initializer runs on each builder construction, so every builder gets a fresh random
         * suffix, even one that suffix() later overwrites. Passing null to suffix() stores null.
         */
        protected String suffix = LanmeZoClient.generateRandomSuffix();

        protected InviteBuilder(GuestUsecase usecase) {
            this.usecase = usecase;
        }

        public InviteBuilder displayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public InviteBuilder reference(String reference) {
            this.reference = reference;
            return this;
        }

        public InviteBuilder suffix(String suffix) {
            this.suffix = suffix;
            return this;
        }

        public abstract GuestInvite build();
    }
}
