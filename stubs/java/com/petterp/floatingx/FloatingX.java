// Stand-in for the floating-window library, which is not available from Maven Central.
// Written from this app's calls only (MediaActivity); not the library's code.
package com.petterp.floatingx;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.petterp.floatingx.assist.helper.FxAppHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Entry point. Follows the app's activities through ActivityLifecycleCallbacks and moves each
 * installed floating view into whichever allowed activity is resumed.
 */
public class FloatingX {
    private static final Map<String, FxAppControl> controls = new HashMap<>();
    private static final Set<Application> tracked = new HashSet<>();
    private static WeakReference<Activity> resumed = new WeakReference<>(null);

    /**
     * Shows the helper's floating view app-wide, from the activity in front on, and returns its
     * control. A helper with the tag of an installed one replaces that one; installing the same
     * helper again returns the same control and shows the view again.
     */
    public static FxAppControl install(FxAppHelper helper) {
        track(helper.application);
        FxAppControl control = controls.get(helper.tag);
        if (control == null || control.helper != helper) {
            if (control != null) control.remove();
            control = new FxAppControl(helper);
            controls.put(helper.tag, control);
        }
        control.show(resumed.get());
        return control;
    }

    /** Starts following the activities of app (once per Application). */
    public static void track(Application app) {
        if (!tracked.add(app)) return;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed = new WeakReference<>(activity);
                for (FxAppControl control : controls.values()) {
                    control.attach(activity);
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (resumed.get() == activity) resumed = new WeakReference<>(null);
                for (FxAppControl control : controls.values()) {
                    control.detach(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
