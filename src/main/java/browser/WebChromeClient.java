/*
 * Shows the page's full-screen video in WebPlayer.VideoFullScreen and later puts the page back.
 * onShowCustomView keeps the view and callback, hides WebPlayer.webview, sets the full-screen
 * window flag and forces landscape. onHideCustomView undoes each of these steps and then tells the
 * page through the stored callback. Both methods set WebPlayer.isFullScreen, which the rest of
 * WebPlayer shares.
 */
package browser;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.fenvirix.midian.WebPlayer;

/**
 * Full-screen video for WebPlayer: the page's video view is shown in WebPlayer.VideoFullScreen
 * in landscape, over the web view, until the page leaves full screen.
 */
public class WebChromeClient extends android.webkit.WebChromeClient
{
    private Activity activity = null;
    private View customView = null;
    private CustomViewCallback customViewCallback = null;
    private int orientationBefore = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public WebChromeClient(Activity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback)
    {
        customView = view;
        customViewCallback = callback;
        WebPlayer.VideoFullScreen.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        WebPlayer.VideoFullScreen.setVisibility(View.VISIBLE);
        WebPlayer.webview.setVisibility(View.GONE);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The requested orientation is saved before landscape is forced, so that onHideCustomView
        // can restore it.
        orientationBefore = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        WebPlayer.isFullScreen = true;
    }

    @Override
    public void onHideCustomView()
    {
        // When no view is shown there is nothing to remove, and the stored callback is not used.
        if (customView == null) return;
        WebPlayer.VideoFullScreen.removeView(customView);
        WebPlayer.VideoFullScreen.setVisibility(View.GONE);
        WebPlayer.webview.setVisibility(View.VISIBLE);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity.setRequestedOrientation(orientationBefore);
        WebPlayer.isFullScreen = false;
        customView = null;
        // The page is told last, after the layout, window flag and orientation are restored.
        customViewCallback.onCustomViewHidden();
    }
}
