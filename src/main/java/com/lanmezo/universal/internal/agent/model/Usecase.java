/*
 * Plain use-case descriptor with an id, a name, a call-distribution mode and a mobile type, plus
 * enums that map wire values back to constants.
 */
package com.lanmezo.universal.internal.agent.model;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

@Keep
public class Usecase {
    public final int id;
    public final CallDistribution distribution;
    public final String name;
    public final MobileType mobileType;

    /**
     * The argument order puts name before distribution, unlike the field order.
     */
    public Usecase(int id, String name, CallDistribution distribution, MobileType mobileType) {
        this.id = id;
        this.distribution = distribution;
        this.name = name;
        this.mobileType = mobileType;
    }

    public enum CallDistribution {
        DIRECT(0x04),
        ACD(0x00);

        private int value;

        CallDistribution(int value) {
            this.value = value;
        }

        /**
         * Linear search over the constants. An unmatched code returns null, so callers must handle
         * that case.
         */
        @Nullable
        public static CallDistribution find(int value) {
            for (CallDistribution distribution : values()) {
                if (distribution.value == value) {
                    return distribution;
                }
            }
            return null;
        }
    }

    public enum MobileType {
        A2A("agent_to_agent"),
        A2G("agent_to_guest");

        private String value;

        MobileType(@NonNull String value) {
            this.value = value;
        }

        /**
         * Calls equals on the constant's own string, so a null argument matches nothing and
         * returns null instead of throwing.
         */
        @Nullable
        public static MobileType find(@Nullable String value) {
            for (MobileType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return null;
        }
    }
}
