/*
 * Stand-in for the maker's image loader (not served here): how far a decoded image is scaled down
 * to its target size, as Universal Image Loader's ImageScaleType.
 */
package com.leo.imageloader.core;

public enum ImageScaleType {
    /** Halved while it stays larger than the target. */
    DEFAULT(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2),
    /** Scaled down to the target size exactly. */
    EXACTLY(com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY);

    private final com.nostra13.universalimageloader.core.assist.ImageScaleType type;

    ImageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType type) {
        this.type = type;
    }

    public com.nostra13.universalimageloader.core.assist.ImageScaleType toScaleType() {
        return type;
    }
}
