// Stand-in for the floating-window library, which is not available from Maven Central.
// Written from this app's calls only (MediaActivity); not the library's code.
package com.petterp.floatingx;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.petterp.floatingx.assist.helper.FxAppHelper;

/**
 * One installed floating view. While shown, it sits in the content frame of the resumed activity
 * (unless that activity is black-listed), can be dragged within the border margins, and calls the
 * helper's click listener when tapped.
 */
public class FxAppControl {
    final FxAppHelper helper;
    private boolean shown;
    private View view;
    private Activity host;
    private float savedX = Float.NaN;
    private float savedY = Float.NaN;

    FxAppControl(FxAppHelper helper) {
        this.helper = helper;
    }

    /** Hides the view; it stays hidden in every activity until installed again. */
    public void hide() {
        shown = false;
        View old = view;
        if (old == null) return;
        host = null;
        view = null;
        if (helper.enableAnimation && helper.animationImpl != null && old.isAttachedToWindow()) {
            helper.animationImpl.toAnimator(old, new Runnable() {
                @Override
                public void run() {
                    removeFromParent(old);
                }
            });
        } else {
            removeFromParent(old);
        }
    }

    void show(Activity activity) {
        shown = true;
        if (activity != null) attach(activity);
    }

    /** Removes the view for good (replaced by a new helper with the same tag). */
    void remove() {
        shown = false;
        if (view != null) removeFromParent(view);
        view = null;
        host = null;
    }

    void attach(Activity activity) {
        if (!shown || activity == host || !helper.isAllowed(activity)) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        if (view != null) removeFromParent(view);
        view = LayoutInflater.from(activity).inflate(helper.layoutId, content, false);
        host = activity;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = helper.gravity.layoutGravity;
        lp.setMargins((int) helper.leftBorderMargin, (int) helper.topBorderMargin,
                (int) helper.rightBorderMargin, (int) helper.bottomBorderMargin);
        view.setOnClickListener(helper.clickListener);
        view.setOnTouchListener(new DragListener());
        content.addView(view, lp);
        if (!Float.isNaN(savedX)) {
            // A position dragged to in an earlier activity is kept.
            View placed = view;
            placed.post(new Runnable() {
                @Override
                public void run() {
                    moveTo(placed, savedX, savedY);
                }
            });
        }
        if (helper.enableAnimation && helper.animationImpl != null) {
            helper.animationImpl.fromAnimator(view);
        }
    }

    void detach(Activity activity) {
        if (host != activity) return;
        if (view != null) removeFromParent(view);
        view = null;
        host = null;
    }

    private static void removeFromParent(View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /** Places v at (x, y) in its parent, kept inside the border margins. */
    private void moveTo(View v, float x, float y) {
        View parent = (View) v.getParent();
        if (parent == null) return;
        float maxX = parent.getWidth() - helper.rightBorderMargin - v.getWidth();
        float maxY = parent.getHeight() - helper.bottomBorderMargin - v.getHeight();
        v.setX(Math.max(helper.leftBorderMargin, Math.min(x, maxX)));
        v.setY(Math.max(helper.topBorderMargin, Math.min(y, maxY)));
    }

    /** Drags the view with the finger; a touch that does not move past the touch slop is a click. */
    private class DragListener implements View.OnTouchListener {
        private float downRawX, downRawY, startX, startY;
        private boolean dragging;

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downRawX = event.getRawX();
                    downRawY = event.getRawY();
                    startX = v.getX();
                    startY = v.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    float dx = event.getRawX() - downRawX;
                    float dy = event.getRawY() - downRawY;
                    int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    if (!dragging && Math.hypot(dx, dy) > slop) dragging = true;
                    if (dragging) moveTo(v, startX + dx, startY + dy);
                    return true;
                case MotionEvent.ACTION_UP:
                    if (dragging) {
                        savedX = v.getX();
                        savedY = v.getY();
                    } else {
                        v.performClick();
                    }
                    return true;
                default:
                    return true;
            }
        }
    }
}
