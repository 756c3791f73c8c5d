/*
 * Holds one agent request built from an id, an estimated time and a raw status string, and maps
 * that string once, in the constructor, onto the Status enum. Callers read the parsed status or
 * ask isPending. The raw string is kept alongside, so an unrecognised value stays visible, for
 * example in toString.
 */
package com.lanmezo.universal.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class AgentRequest {

    @NonNull
    private final String id;

    private final int estimatedTime;

    @Nullable
    private final String rawStatus;

    @NonNull
    private final Status status;

    public AgentRequest(@NonNull String id, int estimatedTime, @Nullable String rawStatus) {
        this.id = id;
        this.estimatedTime = estimatedTime;
        this.rawStatus = rawStatus;
        // Parsing here means status is never null: a null or unmatched rawStatus becomes UNKNOWN.
        this.status = Status.parse(rawStatus);
    }

    public String id() {
        return id;
    }

    public int estimatedTime() {
        return estimatedTime;
    }

    @NonNull
    public Status status() {
        return status;
    }

    @Nullable
    public String rawStatus() {
        return rawStatus;
    }

    /**
     * UNKNOWN counts as pending, so a request whose status string is missing or unrecognised is
     * still treated as waiting; for example "waiting_time" gives true and "service_closed" gives
     * false.
     */
    public boolean isPending() {
        final boolean isPending;

        switch (status) {
            case UNKNOWN:
            case ATTENDEE_REQUEST:
            case WAITING_TIME:
                isPending = true;
                break;
            case SERVICE_CLOSED:
            case SERVICE_UNAVAILABLE:
            case AGENT_UNAVAILABLE:
                isPending = false;
                break;
            default:
                isPending = false;
                break;
        }
        return isPending;
    }

    @Override
    public String toString() {
        return "AgentRequest{" +
                "id='" + id + '\'' +
                ", estimatedTime=" + estimatedTime +
                ", rawStatus='" + rawStatus + '\'' +
                ", status=" + status +
                '}';
    }

    public enum Status {

        UNKNOWN(""),
        ATTENDEE_REQUEST("attendee_request"),
        SERVICE_CLOSED("service_closed"),
        SERVICE_UNAVAILABLE("service_unavailable"),
        AGENT_UNAVAILABLE("agent_unavailable"),
        WAITING_TIME("waiting_time");

        @NonNull
        private final String value;

        Status(@NonNull String value) {
            this.value = value;
        }

        /**
         * Compares each constant's value with equals, so matching is exact and case-sensitive;
         * null matches nothing and falls through to UNKNOWN, and the empty string matches UNKNOWN
         * directly.
         */
        @NonNull
        public static Status parse(String value) {
            for (final Status item : Status.values()) {
                if (item.value.equals(value)) {
                    return item;
                }
            }
            return UNKNOWN;
        }
    }
}
