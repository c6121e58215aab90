/*
 * Stand-in for the maker's image loader (not served here): display options, handed on to
 * Universal Image Loader's DisplayImageOptions.
 */
package com.leo.imageloader;

import android.graphics.Bitmap;

import com.leo.imageloader.assist.FadeTransition;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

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
            builder.imageScaleType(centerCrop ? com.nostra13.universalimageloader.core.assist.ImageScaleType.EXACTLY
                    : com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2);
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

        public Builder setTransformation(FadeTransition transition) {
            builder.displayer(new FadeInBitmapDisplayer(transition.getDuration()));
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

        public AppSettings build() {
            return new AppSettings(builder.build());
        }
    }
}
