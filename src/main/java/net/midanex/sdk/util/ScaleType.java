package net.midanex.sdk.util;

/**
 * How a frame is fitted into a view: FIT shows it whole, CROP fills the view and cuts the overflow, FILL stretches it.
 */
public enum ScaleType {
    /**
     * Unlike FILL, FIT keeps the frame's proportions, so the view may show bands beside it.
     */
    FIT,
    CROP,
    FILL
}
