/*
 * Routes navigation inside the app's WebViews. URLs carrying "service::" or "video::" open
 * MediaActivity with four fields parsed from the URL, and other http or https links open in
 * ShowWebActivity. When a page finishes, its title is copied into a text view. Both screens are
 * started through App.AppContext with FLAG_ACTIVITY_NEW_TASK, which a non-Activity context needs
 * in order to start an activity. Certificate errors cancel the load.
 */
package browser;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.fenvirix.midian.App;
import com.fenvirix.midian.MainActivity;
import com.fenvirix.midian.MediaActivity;
import com.fenvirix.midian.ShowWebActivity;

import java.util.ArrayList;
import java.util.List;

public class WebViewClient extends android.webkit.WebViewClient
{
    private int isDownTag = 0;
    private Activity activity = null;
    private List arrUrl = new ArrayList();
    private CookieManager cookieManager = null;

    public WebViewClient(Activity activity)
    {
        this.activity = activity;
        this.cookieManager = CookieManager.getInstance();
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {

        super.onPageFinished(view, url);

        // The title goes to ShowWebActivity's text view whenever its static that is set, and
        // otherwise to MainActivity's.
        if (ShowWebActivity.that != null)
        {
            ShowWebActivity.txtNumber.setText(view.getTitle());
        } else
        {
            MainActivity.txtNumber.setText(view.getTitle());
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    {
        //证书错误时不继续加载
        handler.cancel();
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale)
    {
        super.onScaleChanged(view, oldScale, newScale);
    }

    @Override
    public void onLoadResource(WebView view, String url)
    {
        super.onLoadResource(view, url);
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        Log.e("WEBVIEW", "URL=" + url);

        // Navigation is intercepted only when getHitTestResult returns a result; a null result
        // returns false, so the WebView loads the URL itself.
        WebView.HitTestResult hit = view.getHitTestResult();

        if (hit != null)
        {
            if (url.contains("service::") || url.contains("video::"))
            {
                //service::-->参数解析
                String[] params = url.split("::");
                String[] args = params[1].split("@");

                int serviceId = Integer.parseInt(args[0]);
                String sign = args[1];
                String listUrl = args[2];
                int id = Integer.parseInt(args[3]);

                //播放视频页面
                Intent intent = new Intent();
                intent.setClass(App.AppContext, MediaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putInt("serviceId", serviceId);
                bundle.putString("sign", sign);
                bundle.putString("url", listUrl);
                bundle.putInt("videoId", id);
                intent.putExtras(bundle);
                App.AppContext.startActivity(intent);
            }
            else if (url.contains("http://") || url.contains("https://"))
            {
                //其他网页一律通过ShowWebActivity打开
                Intent intent = new Intent();
                intent.setClass(App.AppContext, ShowWebActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtras(bundle);
                App.AppContext.startActivity(intent);
            }
            // True is returned for every intercepted URL, so a URL matching neither branch, such
            // as a tel: link, is dropped without loading anything.
            return true;
        }

        return false;
    }
}
