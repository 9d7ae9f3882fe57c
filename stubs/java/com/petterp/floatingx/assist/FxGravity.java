// Stand-in for the floating-window library, which is not available from Maven Central.
// Written from this app's calls only (MediaActivity); not the library's code.
package com.petterp.floatingx.assist;

import android.view.Gravity;

/**
 * The corner the floating view starts from.
 */
public enum FxGravity {
    LEFT_OR_TOP(Gravity.LEFT | Gravity.TOP);

    /** The FrameLayout gravity that places the view. */
    public final int layoutGravity;

    FxGravity(int layoutGravity) {
        this.layoutGravity = layoutGravity;
    }
}
