/*
 * A full-screen loading cover placed over an activity's content. The view is inflated once against
 * the activity's content FrameLayout and is added or removed on show and hide. Whether it is
 * showing is read from whether the view has a parent, so repeated show or hide calls do nothing
 * extra. A do-nothing click listener makes the cover consume taps so the views beneath do not get
 * them.
 */
package com.leo.privacyshare.widget.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.leo.basesecret.R;

public final class LoadingOverlay {
    private View        loadingView;
    private ViewGroup parent;

    public LoadingOverlay(Activity activity) {
        FrameLayout container =
                (FrameLayout) activity.findViewById(android.R.id.content);
        // attachToRoot is false, so the container supplies layout params but the view stays
        // detached until show.
        loadingView =
                LayoutInflater.from(activity).inflate(R.layout.dialog_loading, container, false);
        loadingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The empty handler still marks the view clickable, so touches stop here.
                return;
            }
        });

        this.parent = container;
    }

    public void show() {
        if (!isShowing()) {
            parent.addView(loadingView);
        }
    }
    
    public void setBackgroundStyle(boolean isWhite){
        // true picks color c1 and false picks cm.
        loadingView.setBackgroundResource(isWhite ? R.color.c1 : R.color.cm);
    }

    public boolean isShowing() {
        // A parent means the view was added; this also returns true if some other code attached it
        // elsewhere.
        return loadingView.getParent() != null;
    }

    public void hide() {
        if (isShowing()) {
            parent.removeView(loadingView);
        }
    }
}
