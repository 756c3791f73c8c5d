package com.lanmezo.universal.internal.util;

/**
 * The SDK's text table for the logs, under the universal package's name.
 */
public final class FlipTable extends net.midanex.sdk.internal.util.FlipTable {
}
