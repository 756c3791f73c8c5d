package com.lanmezo.universal.internal.view;

/**
 * Mutable width and height pair filled by the measuring helpers of {@link ViewUtils}; the same
 * holder as the SDK's own {@link net.midanex.sdk.util.ViewUtils.Dimension}.
 */
public class Dimension extends net.midanex.sdk.util.ViewUtils.Dimension {

    /**
     * An empty holder for a measuring helper to fill.
     */
    public Dimension() {
    }

    public Dimension(int width, int height) {
        super(width, height);
    }
}
