/*
 * Stand-in for the maker's image loader (not served here): a target size in pixels.
 */
package com.leo.imageloader.core;

public final class ImageSize {

    private final int width;
    private final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public com.nostra13.universalimageloader.core.assist.ImageSize toSize() {
        return new com.nostra13.universalimageloader.core.assist.ImageSize(width, height);
    }
}
