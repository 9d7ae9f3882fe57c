// Stand-in for the floating-window library, which is not available from Maven Central.
// Written from this app's calls only (MediaActivity); not the library's code.
package com.petterp.floatingx.app.simple;

import android.view.View;

/**
 * Show and hide animation of the floating view: fade and scale in, fade and scale out.
 */
public class FxAnimationImpl {
    private static final long DURATION = 200;

    /** Animates a just-attached view in. */
    public void fromAnimator(View view) {
        view.setAlpha(0f);
        view.setScaleX(0.8f);
        view.setScaleY(0.8f);
        view.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(DURATION).start();
    }

    /** Animates the view out, then runs endAction (which removes it). */
    public void toAnimator(View view, Runnable endAction) {
        view.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setDuration(DURATION).withEndAction(endAction).start();
    }
}
