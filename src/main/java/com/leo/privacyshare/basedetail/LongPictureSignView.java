/*
 * Draws the long_picture_sign bitmap as a strip along the bottom edge of the view, one bitmap tall
 * and as wide as the view. Every constructor calls init, which loads the bitmap once and wraps it
 * in a repeating shader. onDraw then only fills a rectangle, and the image tiles across the width.
 */
package com.leo.privacyshare.basedetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.leo.basesecret.R;

public class LongPictureSignView extends View {

    Bitmap mBitmap = null;
    BitmapShader mBitmapShader = null;
    Paint mPaint = null;

    public LongPictureSignView(Context context) {
        super(context);
        init();
    }

    public LongPictureSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LongPictureSignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The cast requires the resource to decode as a BitmapDrawable.
        mBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.long_picture_sign)).getBitmap();
        mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(mBitmapShader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) {
            int width = getWidth();
            int height = getHeight();
            // The shader repeats from the view's top-left corner, not from the strip. With a
            // 310-pixel view and a 20-pixel bitmap, the strip starts at y 290, which is bitmap row
            // 10.
            canvas.drawRect(0, height - mBitmap.getHeight(), width, height, mPaint);
        }
    }
}
