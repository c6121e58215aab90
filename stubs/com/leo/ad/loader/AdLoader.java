/*
 * Stand-in for the maker's ad library (not rebuilt): the loader of one ad slot. There is no ad
 * service here, so every request answers, on the main thread, that no ad is available:
 * loadAd gives an item that never loads and its listener hears AdError.NO_FILL; load tells an
 * AdLoadListener failed(). cancel, release and destroy drop answers not yet given.
 */
package com.leo.ad.loader;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.leo.ad.loader.listener.AdListener;
import com.leo.ad.model.AdError;
import com.leo.ad.model.AdItem;

import java.util.List;

public class AdLoader {

    public interface AdLoadListener {
        void gotAd(ViewGroup adContainer, List<AdItem> adItems);

        void failed();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdListener listener;
    private AdLoadListener loadListener;

    AdLoader() {
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setListener(AdLoadListener listener) {
        this.loadListener = listener;
    }

    public AdItem loadAd() {
        final AdItem item = new AdItem();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onResult(item, AdError.NO_FILL);
                }
            }
        });
        return item;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadListener != null) {
                    loadListener.failed();
                }
            }
        });
    }

    public boolean isLoaded(AdItem item) {
        return false;
    }

    public void showAd(AdItem item, ViewGroup container) {
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }

    public void release() {
        cancel();
    }

    public void destroy() {
        cancel();
        listener = null;
        loadListener = null;
    }
}
