/*
 * Scales the bitmap so its shorter side exactly fills a centred square frame, and lets drags shift
 * it by offsetX and offsetY. imageRect clamps those offsets every time it runs, so the picture
 * always covers the frame. onDraw paints the picture, then a dimming path with the frame cut out,
 * then the frame outline. clip maps the frame back into bitmap pixels with the same scale and
 * offsets. setImage must come first: onDraw skips a null bitmap, but clip reads it directly.
 */
package com.leo.privacyshare.imageCrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture under a square crop frame (a circle for shape 1), the rest dimmed; dragging
 * moves the picture under the frame. clip() gives the part inside the frame.
 */
public class ClipView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused for the dim overlay and rebuilt on every draw.
     */
    private final Path mask = new Path();
    private Bitmap bitmap;
    private boolean circle;
    /**
     * Picture offset from centred, in view pixels. A drag may push it out of range; imageRect
     * clamps it.
     */
    private float offsetX;
    private float offsetY;
    /**
     * Last touch position, so each move adds only the distance since the previous event.
     */
    private float lastX;
    private float lastY;

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        // Translucent black over everything outside the frame.
        maskPaint.setColor(0x99000000);
    }

    public void setImage(Bitmap bitmap, boolean circle) {
        this.bitmap = bitmap;
        this.circle = circle;
        // A new image starts centred.
        offsetX = 0;
        offsetY = 0;
        invalidate();
    }

    /** The crop frame: a centred square, 80% of the shorter side. */
    private RectF frame() {
        // For example, a 1000x1600 view gives a side of 800 at (100, 400).
        float side = Math.min(getWidth(), getHeight()) * 0.8f;
        float left = (getWidth() - side) / 2;
        float top = (getHeight() - side) / 2;
        return new RectF(left, top, left + side, top + side);
    }

    /** View pixels per picture pixel: the picture's shorter side fills the frame. */
    private float scale(RectF frame) {
        // For example, a 2000x1000 bitmap in an 800 frame gives 0.8 and is drawn 1600x800: the
        // height fits the frame and the width overhangs by 800.
        return frame.width() / Math.min(bitmap.getWidth(), bitmap.getHeight());
    }

    /** Where the picture lies on screen, kept covering the frame. */
    private RectF imageRect() {
        RectF frame = frame();
        float scale = scale(frame);
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        // Clamped to half the overhang each way. In the example offsetX stays within -400..400,
        // and offsetY is forced to 0 because the height has no overhang.
        offsetX = Math.max(-(width - frame.width()) / 2, Math.min((width - frame.width()) / 2, offsetX));
        offsetY = Math.max(-(height - frame.height()) / 2, Math.min((height - frame.height()) / 2, offsetY));
        float left = frame.centerX() - width / 2 + offsetX;
        float top = frame.centerY() - height / 2 + offsetY;
        return new RectF(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        RectF frame = frame();
        canvas.drawBitmap(bitmap, null, imageRect(), paint);
        mask.reset();
        // The outer rectangle is clockwise and the frame counter-clockwise. Under the default
        // winding fill the opposite directions cancel inside the frame, so only the outside is
        // dimmed.
        mask.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        if (circle) {
            mask.addCircle(frame.centerX(), frame.centerY(), frame.width() / 2, Path.Direction.CCW);
        } else {
            mask.addRect(frame, Path.Direction.CCW);
        }
        canvas.drawPath(mask, maskPaint);
        if (circle) {
            canvas.drawCircle(frame.centerX(), frame.centerY(), frame.width() / 2, framePaint);
        } else {
            canvas.drawRect(frame, framePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only moves shift the picture; a down only records the start, so the first move measures
        // from where the finger landed.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            offsetX += event.getX() - lastX;
            offsetY += event.getY() - lastY;
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        // Claims every event so the moves keep arriving.
        return true;
    }

    /**
     * The picture inside the frame, size x size pixels (the centre square before the view is laid
     * out).
     */
    public Bitmap clip(int size) {
        Rect source;
        // Before layout there is no frame, so the centred square of the bitmap is used.
        if (getWidth() == 0) {
            int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int left = (bitmap.getWidth() - side) / 2;
            int top = (bitmap.getHeight() - side) / 2;
            source = new Rect(left, top, left + side, top + side);
        } else {
            RectF frame = frame();
            RectF image = imageRect();
            float scale = scale(frame);
            // The frame's offset from the picture's corner, divided by the scale, gives bitmap
            // pixels. In the 0.8 example at offset 0 the image left is -300, so left is
            // (100+300)/0.8 = 500, top is (400-400)/0.8 = 0 and side is 800/0.8 = 1000.
            int left = Math.round((frame.left - image.left) / scale);
            int top = Math.round((frame.top - image.top) / scale);
            int side = Math.round(frame.width() / scale);
            // Right and bottom are capped at the bitmap size in case rounding pushes them past the
            // edge.
            source = new Rect(left, top, Math.min(bitmap.getWidth(), left + side), Math.min(bitmap.getHeight(), top + side));
        }
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Scales the source square to size x size with filtering; in the example, 1000 bitmap
        // pixels become 400.
        new Canvas(out).drawBitmap(bitmap, source, new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
        return out;
    }
}
