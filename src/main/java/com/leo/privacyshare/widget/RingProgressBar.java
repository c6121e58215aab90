/*
 * Keeps one clamped progress value and repaints on every change. Each draw paints a full grey
 * ring, then a coloured arc over it whose sweep is proportional to progress, then the number with
 * a percent sign centred inside.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.leo.basesecret.R;

/**
 * Ring that fills clockwise from the top as progress goes from 0 to 100, with the percentage in
 * its middle.
 */
public class RingProgressBar extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progress;

    public RingProgressBar(Context context) {
        this(context, null);
    }

    public RingProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(16 * density);
        textPaint.setColor(getResources().getColor(R.color.c13));
    }

    /**
     * Values outside 0..100 are clamped.
     */
    public void setProgress(int progress) {
        // For example, 150 becomes 100 and -5 becomes 0, so the arc never sweeps more than a full
        // circle.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = ringPaint.getStrokeWidth() / 2;
        // Insetting by half the stroke width keeps the whole stroke inside the view; at 4 dp and
        // density 2.0 the inset is 4 px.
        bounds.set(half, half, getWidth() - half, getHeight() - half);
        ringPaint.setColor(getResources().getColor(R.color.cgray4));
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        ringPaint.setColor(getResources().getColor(R.color.c8));
        // -90 degrees is twelve o'clock and the sweep is progress * 3.6. A progress of 25
        // therefore draws a 90 degree arc clockwise to three o'clock.
        canvas.drawArc(bounds, -90, progress * 3.6f, false, ringPaint);
        // ascent is negative, so subtracting the midpoint of ascent and descent moves the baseline
        // down until the glyphs sit vertically centred.
        float y = getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(progress + "%", getWidth() / 2f, y, textPaint);
    }
}
