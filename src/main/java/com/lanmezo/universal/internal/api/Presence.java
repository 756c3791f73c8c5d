package com.lanmezo.universal.internal.api;

/**
 * Agent presence. The ordinal is added to the ACD mask and value, so ONLINE (1) is bit 0.
 */
public enum Presence {
    OFFLINE,
    ONLINE
}
