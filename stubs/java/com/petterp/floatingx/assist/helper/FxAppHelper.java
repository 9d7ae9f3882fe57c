// Stand-in for the floating-window library, which is not available from Maven Central.
// Written from this app's calls only (MediaActivity); not the library's code.
package com.petterp.floatingx.assist.helper;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;

import com.petterp.floatingx.FloatingX;
import com.petterp.floatingx.app.simple.FxAnimationImpl;
import com.petterp.floatingx.assist.FxGravity;
import com.petterp.floatingx.assist.FxScopeType;

import java.util.HashSet;
import java.util.Set;

/**
 * The configuration of one app-wide floating view, made with builder()...build() and shown with
 * FloatingX.install(helper).
 */
public class FxAppHelper {
    public final Application application;
    public final String tag;
    public final boolean enableAnimation;
    public final FxAnimationImpl animationImpl;
    public final int layoutId;
    public final FxGravity gravity;
    public final float topBorderMargin;
    public final float bottomBorderMargin;
    public final float leftBorderMargin;
    public final float rightBorderMargin;
    public final Set<Class<?>> blackClasses;
    public final View.OnClickListener clickListener;

    private FxAppHelper(Builder b) {
        application = (Application) b.context.getApplicationContext();
        tag = b.tag;
        enableAnimation = b.enableAnimation;
        animationImpl = b.animationImpl;
        layoutId = b.layoutId;
        gravity = b.gravity;
        topBorderMargin = b.topBorderMargin;
        bottomBorderMargin = b.bottomBorderMargin;
        leftBorderMargin = b.leftBorderMargin;
        rightBorderMargin = b.rightBorderMargin;
        blackClasses = b.blackClasses;
        clickListener = b.clickListener;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Whether the view may be shown over this activity. */
    public boolean isAllowed(Activity activity) {
        return !blackClasses.contains(activity.getClass());
    }

    public static class Builder {
        private Context context;
        private String tag = "FloatingX";
        private boolean enableAnimation;
        private FxAnimationImpl animationImpl;
        private int layoutId;
        private FxGravity gravity = FxGravity.LEFT_OR_TOP;
        private float topBorderMargin;
        private float bottomBorderMargin;
        private float leftBorderMargin;
        private float rightBorderMargin;
        private final Set<Class<?>> blackClasses = new HashSet<>();
        private View.OnClickListener clickListener;

        /** Any context of the app; its Application is used. */
        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** Names the floating view; installing a helper with the same tag replaces the old view. */
        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setEnableAnimation(boolean enableAnimation) {
            this.enableAnimation = enableAnimation;
            return this;
        }

        public Builder setAnimationImpl(FxAnimationImpl animationImpl) {
            this.animationImpl = animationImpl;
            return this;
        }

        /** The layout inflated as the floating view. */
        public Builder setLayout(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        /** Only FxScopeType.APP exists here, so there is nothing to keep. */
        public Builder setScopeType(FxScopeType scopeType) {
            return this;
        }

        /** The corner the view starts from, at the border margins. */
        public Builder setGravity(FxGravity gravity) {
            this.gravity = gravity;
            return this;
        }

        /** Border margins in pixels: where the view is placed. */
        public Builder setTopBorderMargin(float margin) {
            this.topBorderMargin = margin;
            return this;
        }

        public Builder setBottomBorderMargin(float margin) {
            this.bottomBorderMargin = margin;
            return this;
        }

        public Builder setLeftBorderMargin(float margin) {
            this.leftBorderMargin = margin;
            return this;
        }

        public Builder setRightBorderMargin(float margin) {
            this.rightBorderMargin = margin;
            return this;
        }

        /** Activities over which the view is never shown. */
        public Builder addInstallBlackClass(Class<?>... classes) {
            for (Class<?> c : classes) {
                blackClasses.add(c);
            }
            return this;
        }

        /** Called when the view is tapped. */
        public Builder setOnClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }

        /**
         * Starts following the app's activities, so that a later install can show the view over
         * the activity in front.
         */
        public FxAppHelper build() {
            FxAppHelper helper = new FxAppHelper(this);
            FloatingX.track(helper.application);
            return helper;
        }
    }
}
