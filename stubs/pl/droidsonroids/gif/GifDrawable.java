/*
 * Stand-in for android-gif-drawable's GifDrawable: the served library decodes GIFs in native code
 * built for Android devices, which can't load on the JVM. This one decodes the GIF's first frame
 * and shows it still; start() and stop() only mark it running or not. The app's obfuscated calls
 * b() and a() are isRecycled() and recycle().
 */
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Extends BitmapDrawable, where the library's GifDrawable extends Drawable, so it sizes and draws
 * like a plain bitmap drawable.
 */
public class GifDrawable extends BitmapDrawable implements Animatable {

    private boolean running;

    public GifDrawable(File file) throws IOException {
        super(Resources.getSystem(), firstFrame(file));
    }

    private static Bitmap firstFrame(File file) throws IOException {
        Bitmap frame;
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            frame = BitmapFactory.decodeStream(in);
        }
        if (frame == null) {
            // An undecodable file gives a plain IOException here, where the library throws its
            // GifIOException.
            throw new IOException("Cannot decode " + file);
        }
        return frame;
    }

    @Override
    public void start() {
        running = !isRecycled();
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    public boolean isRecycled() {
        return getBitmap().isRecycled();
    }

    /** Frees the frame; the drawable draws nothing afterwards. */
    public void recycle() {
        running = false;
        getBitmap().recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isRecycled()) {
            super.draw(canvas);
        }
    }
}
