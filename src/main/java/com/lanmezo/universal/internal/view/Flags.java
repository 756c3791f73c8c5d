package com.lanmezo.universal.internal.view;

import android.support.annotation.NonNull;

import com.lanmezo.universal.internal.model.DataChannelAction;

/**
 * UI action identifiers. DRAW and DROP are bit values, while POINTER is 0 and MOVE and ERASE are
 * plain numbers. Combining them as a mask would be ambiguous, because 14 and 15 overlap both bits.
 */
public final class Flags {

    /**
     * Flag for UI pointer.
     */
    public static final int FLAG_POINTER = 0;

    /**
     * Flag for UI draw.
     */
    public static final int FLAG_DRAW = 1 << 0;

    /**
     * Flag for UI drop.
     */
    public static final int FLAG_DROP = 1 << 1;

    /**
     * Flag for UI move pointer.
     */
    public static final int FLAG_MOVE = 14;

    /**
     * Flag for UI erase draw.
     */
    public static final int FLAG_ERASE = 15;

    /**
     * Returns a ui action identifier for the given action.
     *
     * @param action an action
     * @return the identifier of the given action
     */
    public static int ofAction(@NonNull DataChannelAction action) {
        switch (action) {
            case POINTER:
                return FLAG_POINTER;
            case DRAW:
                return FLAG_DRAW;
            case DROP:
                return FLAG_DROP;
            case ERASE:
                return FLAG_ERASE;
            default:
                // Any action without a mapping, including one added to DataChannelAction later,
                // fails here at run time. MOVE has no action mapped to it.
                throw new IllegalStateException("Invalid action: " + action);
        }
    }
}
