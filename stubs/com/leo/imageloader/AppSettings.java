/*
 * Stand-in for the maker's image loader (not served here): display options, handed on to
 * Universal Image Loader's DisplayImageOptions.
 */
package com.leo.imageloader;

import android.graphics.Bitmap;

import com.leo.imageloader.core.ImageScaleType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

public final class AppSettings {

    private final DisplayImageOptions options;

    private AppSettings(DisplayImageOptions options) {
        this.options = options;
    }

    public DisplayImageOptions toOptions() {
        return options;
    }

    public static final class Builder {
        private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

        public Builder setLoadingRes(int res) {
            builder.showImageOnLoading(res);
            return this;
        }

        public Builder setErrorRes(int res) {
            builder.showImageOnFail(res);
            return this;
        }

        public Builder setEmptyRes(int res) {
            builder.showImageForEmptyUri(res);
            return this;
        }

        public Builder setCenterCrop(boolean centerCrop) {
            return setScaleType(centerCrop ? ImageScaleType.EXACTLY : ImageScaleType.DEFAULT);
        }

        public Builder setScaleType(ImageScaleType scaleType) {
            builder.imageScaleType(scaleType.toScaleType());
            return this;
        }

        public Builder setSkipMemoryCache(boolean skip) {
            builder.cacheInMemory(!skip);
            return this;
        }

        public Builder setCircleCrop(boolean circle) {
            if (circle) {
                builder.displayer(new CircleBitmapDisplayer());
            }
            return this;
        }

        /** How the loaded bitmap is shown: a FadeTransition, or a core.BitmapDisplayer. */
        public Builder setTransformation(BitmapDisplayer displayer) {
            builder.displayer(displayer);
            return this;
        }

        public Builder setDiskCache(boolean diskCache) {
            builder.cacheOnDisk(diskCache);
            return this;
        }

        public Builder setPixelFormat(Bitmap.Config config) {
            builder.bitmapConfig(config);
            return this;
        }

        /** Turns JPEG files the right way up by their EXIF orientation. */
        public Builder considerExifParams(boolean consider) {
            builder.considerExifParams(consider);
            return this;
        }

        /** Clears the view (or shows the loading image) before a load starts. */
        public Builder resetViewBeforeLoading(boolean reset) {
            builder.resetViewBeforeLoading(reset);
            return this;
        }

        public AppSettings build() {
            return new AppSettings(builder.build());
        }
    }
}
