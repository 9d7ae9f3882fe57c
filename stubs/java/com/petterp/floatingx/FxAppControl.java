// Stand-in for the floating-window library, which is not available from Maven Central.
// Written from this app's calls only (MediaActivity); not the library's code.
package com.petterp.floatingx;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.petterp.floatingx.assist.helper.FxAppHelper;

/**
 * One installed floating view. While shown, it sits in the content frame of the resumed activity
 * (unless that activity is black-listed), at the helper's gravity and border margins, and calls the
 * helper's click listener when tapped.
 */
public class FxAppControl {
    final FxAppHelper helper;
    private boolean shown;
    private View view;
    private Activity host;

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
        content.addView(view, lp);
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
}
