/*
 * Stand-in for the watch framework's swipe-to-dismiss layout, which android-all 15 lacks: a
 * FrameLayout that, while dismissable, calls OnDismissedListener.onDismissed when a touch swipe to
 * the right ends past half its width.
 */
package com.android.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeDismissLayout extends FrameLayout {
    public interface OnDismissedListener {
        void onDismissed(SwipeDismissLayout layout);
    }

    private OnDismissedListener mDismissedListener;
    private boolean mDismissable = true;
    private float mDownX;

    public SwipeDismissLayout(Context context) {
        super(context);
    }

    public SwipeDismissLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeDismissLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnDismissedListener(OnDismissedListener listener) {
        mDismissedListener = listener;
    }

    public void setDismissable(boolean dismissable) {
        mDismissable = dismissable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getRawX();
            return false;
        }
        // A move to the right past the touch slop is a swipe: this layout takes the gesture.
        return mDismissable && ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && ev.getRawX() - mDownX > ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getRawX();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDismissable
                && mDismissedListener != null && ev.getRawX() - mDownX > getWidth() / 2f) {
            mDismissedListener.onDismissed(this);
        }
        return true;
    }
}
