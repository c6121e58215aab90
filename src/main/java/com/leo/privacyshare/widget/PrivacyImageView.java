/*
 * Draws its image the way an ImageView does and then, if a bitmap has been given, paints that
 * bitmap unscaled over the centre. setExposeBitmap stores the reference and requests a redraw.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of a base the viewer may not see (shown blurred), with an optional bitmap exposed
 * over its centre; setExposeBitmap(null) shows the picture alone.
 */
public class PrivacyImageView extends ImageView {

    private Bitmap exposeBitmap;

    public PrivacyImageView(Context context) {
        super(context);
    }

    public PrivacyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExposeBitmap(Bitmap bitmap) {
        exposeBitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (exposeBitmap != null) {
            // Each offset is half the size difference: a 100 px wide bitmap in a 300 px wide view
            // starts at x = 100. A bitmap larger than the view gets negative offsets and overhangs
            // both sides equally.
            canvas.drawBitmap(exposeBitmap, (getWidth() - exposeBitmap.getWidth()) / 2f,
                    (getHeight() - exposeBitmap.getHeight()) / 2f, null);
        }
    }
}
