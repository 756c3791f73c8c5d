/*
 * Models chat messages as an immutable base of timestamp, uid and content, with two final
 * subclasses that each add one mutable flag: read state for incoming messages and success for
 * outgoing ones. The constructors are private, so messages are created only through the nested
 * builders returned by the static factories. Each builder subclass overrides the fluent setters to
 * return its own type, so a chain keeps access to read() or success(), and build() returns the
 * matching message subclass.
 */
package com.lanmezo.universal.internal.messaging;

public abstract class Message {

    public static Builder.Incoming newIncomingMessage() {
        return new Builder.Incoming();
    }

    public static Builder.Outgoing newOutgoingMessage() {
        return new Builder.Outgoing();
    }

    /**
     * These three values are set once in the constructor and only read afterwards; the subclass
     * flags are the only state that changes.
     */
    protected final long timestamp;
    protected final String uid;
    protected final String content;

    private Message(long timestamp, String uid, String content) {
        this.timestamp = timestamp;
        this.uid = uid;
        this.content = content;
    }

    public long timestamp() {
        return timestamp;
    }

    public String uid() {
        return uid;
    }

    public String content() {
        return content;
    }

    public abstract static class Builder {
        protected long timestamp;
        protected String content;
        protected String uid;

        /**
         * Defaults the timestamp to the wall-clock time at which the builder is created. A message
         * built without calling timestamp(...) is therefore stamped with that moment, not with the
         * time build() runs.
         */
        public Builder() {
            this.timestamp = System.currentTimeMillis();
        }

        public Builder timestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder uid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public abstract Message build();

        public final static class Outgoing extends Builder {

            /**
             * Starts false, so an outgoing message built without calling success(...) reports
             * isSuccess() as false.
             */
            private boolean success;

            @Override
            public Builder.Outgoing timestamp(long timestamp) {
                super.timestamp(timestamp);
                return this;
            }

            @Override
            public Builder.Outgoing uid(String uid) {
                super.uid(uid);
                return this;
            }

            @Override
            public Builder.Outgoing content(String content) {
                super.content(content);
                return this;
            }

            public Builder.Outgoing success(boolean success) {
                this.success = success;
                return this;
            }

            @Override
            public Message.Outgoing build() {
                // Creates a new instance on every call from the builder's current state. One
                // builder can therefore produce several independent messages.
                final Message.Outgoing outgoing = new Message.Outgoing(timestamp, uid, content);
                outgoing.success = success;
                return outgoing;
            }

        }

        public final static class Incoming extends Builder {

            private boolean read;

            public Incoming() {
                this.read = false;
            }

            @Override
            public Builder.Incoming timestamp(long timestamp) {
                super.timestamp(timestamp);
                return this;
            }

            @Override
            public Builder.Incoming uid(String uid) {
                super.uid(uid);
                return this;
            }

            @Override
            public Builder.Incoming content(String content) {
                super.content(content);
                return this;
            }

            public Builder.Incoming read(boolean read) {
                this.read = read;
                return this;
            }

            @Override
            public Message.Incoming build() {
                // The constructor starts the message as unread, and the next line replaces that
                // with the builder's value, which defaults to false.
                Message.Incoming incoming = new Message.Incoming(timestamp, uid, content);
                incoming.read = read;
                return incoming;
            }

        }

    }

    public final static class Incoming extends Message {

        private boolean read;

        private Incoming(long timestamp, String uid, String content) {
            super(timestamp, uid, content);
            this.read = false;
        }

        public boolean isRead() {
            return read;
        }

        /**
         * Mutable after construction; the dialog fragment calls read(true) on each received
         * message before showing it.
         */
        public void read(boolean read) {
            this.read = read;
        }

        @Override
        public String toString() {
            return "Incoming{" +
                    "timestamp=" + timestamp +
                    ", content='" + content + '\'' +
                    ", uid='" + uid + '\'' +
                    ", read=" + read +
                    '}';
        }
    }

    public final static class Outgoing extends Message {

        private boolean success;

        /**
         * success stays false here and is set only by Builder.Outgoing.build or by a later
         * success(...) call.
         */
        private Outgoing(long timestamp, String uid, String content) {
            super(timestamp, uid, content);
        }

        public boolean isSuccess() {
            return success;
        }

        public void success(boolean success) {
            this.success = success;
        }

    }

}
