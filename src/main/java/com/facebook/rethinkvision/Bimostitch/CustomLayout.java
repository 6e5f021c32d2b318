package com.facebook.rethinkvision.Bimostitch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Runs an action on every touch that passes through it, and lets the touch go on to its children.
 */
public class CustomLayout extends FrameLayout {
    public Runnable onTouchIntercepted;

    public CustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchIntercepted(Runnable action) {
        onTouchIntercepted = action;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (onTouchIntercepted != null)
            onTouchIntercepted.run();
        return false;
    }
}
