/*
 * Draws nine dots in a square grid centred in the view and, during one touch gesture, records each
 * dot the finger reaches in first-visit order. The touch handler keeps that list and the latest
 * finger position. onDraw reads both to draw the joined segments, a trailing line to the finger
 * and the highlighted dots. When the finger lifts, the list becomes a digit string for the
 * listener and is cleared; a cancel clears it without reporting anything.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.leo.basesecret.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The gesture pad of the app lock: a 3x3 grid of dots that the finger joins into a pattern. When
 * the finger lifts, the pattern goes to the listener as the dot numbers (0-8, row by row) in order.
 */
public class GestureView extends View {

    public interface OnPatternListener {
        void onPatternEntered(String pattern);
    }

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final List<Integer> path = new ArrayList<>();
    private OnPatternListener listener;
    private float touchX;
    private float touchY;

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(getResources().getColor(R.color.c1));
        linePaint.setStrokeWidth(6);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /**
     * The side of one grid cell is a third of the view's shorter side, which keeps the grid
     * square; in a 300x400 view a cell is 100.
     */
    private float cell() {
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int dot) {
        // The grid is centred along the longer side. For dot 4 in a 300x400 view, x = 0 + 1.5*100
        // = 150, and centerY gives 50 + 1.5*100 = 200.
        return (getWidth() - 3 * cell()) / 2 + (dot % 3 + 0.5f) * cell();
    }

    private float centerY(int dot) {
        return (getHeight() - 3 * cell()) / 2 + (dot / 3 + 0.5f) * cell();
    }

    /** The dot under (x, y), or -1 when the point is not near a dot. */
    private int dotAt(float x, float y) {
        for (int dot = 0; dot < 9; dot++) {
            // The hit radius is a third of a cell (about 33 for a 100 cell), larger than the drawn
            // dot of cell/8. Only dots under a reported touch position are added, so a fast move
            // can skip a dot it passes over.
            if (Math.hypot(x - centerX(dot), y - centerY(dot)) < cell() / 3) {
                return dot;
            }
        }
        return -1;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 1; i < path.size(); i++) {
            canvas.drawLine(centerX(path.get(i - 1)), centerY(path.get(i - 1)), centerX(path.get(i)), centerY(path.get(i)), linePaint);
        }
        if (!path.isEmpty()) {
            int last = path.get(path.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, linePaint);
        }
        for (int dot = 0; dot < 9; dot++) {
            dotPaint.setColor(getResources().getColor(path.contains(dot) ? R.color.c1 : R.color.c9));
            canvas.drawCircle(centerX(dot), centerY(dot), cell() / 8, dotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A new press starts a fresh pattern and drops anything left from before.
            path.clear();
        }
        int dot = dotAt(touchX, touchY);
        // Each dot counts once; passing over it again neither adds it a second time nor changes
        // the order.
        if (dot >= 0 && !path.contains(dot)) {
            path.add(dot);
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            StringBuilder pattern = new StringBuilder();
            for (int d : path) {
                pattern.append(d);
            }
            path.clear();
            // ACTION_CANCEL has already cleared the path here, so a cancelled gesture is never
            // reported. An up that touched no dot gives an empty string and is not reported
            // either.
            if (action == MotionEvent.ACTION_UP && pattern.length() > 0 && listener != null) {
                listener.onPatternEntered(pattern.toString());
            }
        }
        invalidate();
        // Returning true claims the whole gesture, so the MOVE and UP events keep arriving here.
        return true;
    }
}
