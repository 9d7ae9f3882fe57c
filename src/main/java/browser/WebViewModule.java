/*
 * Extends WebView with browsing settings, a long-press handler that reports links and images to a
 * listener, and a text-selection menu reduced to copy and paste. Long presses report the touch
 * point saved on the last ACTION_DOWN, so onTouchEvent must keep recording it before the listener
 * reads touchX and touchY. Copy runs a script that reads the page selection and calls back into
 * the StringControl JavaScript interface. Paste writes the clipboard text into the focused page
 * element through evaluateJavascript.
 */
package browser;

import Api.Net;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.fenvirix.midian.App;

import org.json.JSONObject;

public class WebViewModule extends WebView
{

    private OnScrollChangeListener mOnScrollChangeListener;
    private onSelectItemListener mOnSelectItemListener;
    private ViewGroup viewGroup;
    /**
     * Touch position in view pixels, truncated to int, refreshed on each ACTION_DOWN and handed to
     * the onSelectItemListener callbacks.
     */
    private int touchX = 0;
    private int touchY = 0;
    float x1 = 0.0F;
    float x2 = 0.0F;
    float y1 = 0.0F;
    float y2 = 0.0F;
    private WebViewModule that;

    public WebViewModule(Context context)
    {
        super(context);
    }

    public WebViewModule(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        that = this;

        //允许https页面加载http内容（兼容模式）
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        WebSettings settings = getSettings();
        settings.setUseWideViewPort(true);

        if (Net.getAPNType() == 0)
        {
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);          //无网络时优先使用缓存
        } else
        {
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);          //默认缓存策略
        }

        getSettings().setDomStorageEnabled(true);                      //用于存储适量的键/值对数据,它替代了传统的Cookie机制,H5的最大优势就在于脱机加载
        getSettings().setJavaScriptEnabled(true);                      //run javascript
        getSettings().setSupportZoom(true);                            //设置WebView是否支持使用屏幕控件或手势进行缩放
        getSettings().setDisplayZoomControls(false);
        getSettings().setBuiltInZoomControls(true);                    //设置WebView使用内置的缩放机制
        getSettings().setDatabaseEnabled(true);
        getSettings().setGeolocationEnabled(true);
        getSettings().setAllowFileAccess(true);                        //允许访问文件

        //设置UserAgent
        getSettings().setUserAgentString(App.MOBILE_MODEL);
        getSettings().setAllowContentAccess(true);

        //定位数据库路径
        getSettings().setGeolocationDatabasePath(App.Folder + "/database");
        getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        getSettings().setLoadWithOverviewMode(true);

        //设置媒体播放是否需要用户手势
        getSettings().setMediaPlaybackRequiresUserGesture(false);

        //启动长按弹出窗口
        setLongClickable(true);

        // Pages can call methods of StringControl as a global of that name; the selection script
        // in getSelectedData depends on this registration.
        addJavascriptInterface(new StringControl(), "StringControl");

        // Only this two-argument constructor applies the settings above, registers StringControl
        // and installs the long-press listener, so views built with the other constructors get
        // none of them.
        longClick();
    }

    public WebViewModule(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        // getContentHeight is in CSS pixels, so it is multiplied by getScale to compare with the
        // on-screen height plus scroll offset; for example, content 1000 at scale 2.0 gives 2000,
        // which equals height 800 plus scrollY 1200 at the bottom.
        if (Math.abs((getContentHeight() * getScale()) - (getHeight() + getScrollY())) < 1)
        {
            //已经处于底端
        } else if (getScrollY() == 0)
        {
            //已经处于顶端
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        //记录按下的位置，长按时交给监听器
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            touchX = (int) event.getX();
            touchY = (int) event.getY();
        }
        // Every event still goes to WebView, so scrolling, zoom and text selection behave as
        // usual.
        return super.onTouchEvent(event);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener onScrollChangeListener)
    {
        this.mOnScrollChangeListener = onScrollChangeListener;
    }

    public void setOnSelectItemListener(onSelectItemListener onSelectItemListener)
    {
        this.mOnSelectItemListener = onSelectItemListener;
    }

    private void longClick()
    {
        this.setOnLongClickListener(new OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // The hit result describes what lies under the last touch, and its extra holds the
                // link or image URL. Returning true consumes the long press so WebView runs no
                // default handling; returning false lets that handling proceed.
                HitTestResult result = getHitTestResult();
                if (null == result)
                {
                    return false;
                }

                int type = result.getType();

                String extra = result.getExtra();

                switch (type)
                {
                    // Unknown hits are reported as images only when extra is a valid URL, but they
                    // still return false, so the default long-press handling runs.
                    case HitTestResult.UNKNOWN_TYPE:
                        if (null != mOnSelectItemListener && extra != null && URLUtil.isValidUrl(extra))
                        {
                            mOnSelectItemListener.onImgSelected(touchX, touchY, result.getType(), extra);
                        }
                        return false;

                    case HitTestResult.SRC_ANCHOR_TYPE:
                        if (null != mOnSelectItemListener)
                        {
                            mOnSelectItemListener.onLinkSelected(touchX, touchY, result.getType(), extra);
                        }
                        return true;

                    case HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                        if (null != mOnSelectItemListener && HitTestResult.SRC_IMAGE_ANCHOR_TYPE == result.getType())
                        {
                            mOnSelectItemListener.onLinkImgSelected(touchX, touchY, result.getType(), extra);
                        }
                        return true;

                    // Image hits need a non-null extra that URLUtil accepts as a URL; otherwise
                    // nothing is reported, but the press is still consumed.
                    case HitTestResult.IMAGE_TYPE:
                        if (null != mOnSelectItemListener && extra != null && URLUtil.isValidUrl(extra))
                        {
                            mOnSelectItemListener.onImgSelected(touchX, touchY, result.getType(), extra);

                        }
                        return true;

                    default:
                        break;
                }

                return false;
            }

        });
    }

    /**
     * The action mode last adjusted by resolveMode, kept so that releaseActionMode can finish it
     * once.
     */
    private ActionMode mActionMode;

    /**
     * Replaces whatever items the system put in the selection menu with two entries, index 0 copy
     * and index 1 paste, and returns the same mode. A null mode from the super call passes through
     * unchanged.
     */
    public ActionMode resolveMode(ActionMode mode)
    {
        if (mode != null)
        {
            Menu menu = mode.getMenu();
            menu.clear();
            String[] arrName = {"复制", "粘贴"};

            for (int j = 0; j < arrName.length; j++)
            {
                menu.add(arrName[j]);
            }


            for (int i = 0; i < arrName.length; i++)
            {
                // A final copy of the index lets each anonymous listener know which entry it
                // belongs to.
                final int MenuId = i;

                menu.getItem(i).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem item)
                    {
                        if (MenuId == 1)
                        {
                            pasteText();
                        }
                        else
                        {
                            getSelectedData(MenuId);
                        }

                        // The menu closes 1000 ms after a click. The copy and paste scripts above
                        // are started asynchronously by evaluateJavascript and may still be
                        // running when this callback returns.
                        WebViewModule.this.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                releaseActionMode();
                            }
                        }, 1000);

                        return true;
                    }
                });

            }
            mActionMode = mode;
        }
        return mode;
    }

    /**
     * Finishing clears the field, so a second call, such as a delayed one after the mode was
     * already released, does nothing.
     */
    public void releaseActionMode()
    {
        if (mActionMode != null)
        {
            mActionMode.finish();
            mActionMode = null;
        }
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback)
    {
        // Both startActionMode overloads pass the system's mode through resolveMode, so every
        // selection menu started on this view gets the same two items.
        ActionMode mode = super.startActionMode(callback);
        mode = resolveMode(mode);
        return mode;
    }

    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type)
    {
        ActionMode mode = super.startActionMode(callback, type);
        mode = resolveMode(mode);
        return mode;
    }

    private void pasteText()
    {
        ClipboardManager clipboard = (ClipboardManager) App.AppContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData primaryClip = clipboard.getPrimaryClip();
        if (primaryClip != null && primaryClip.getItemCount() > 0)
        {
            // getText can return null for a non-text clip, and String.valueOf then yields the four
            // letters "null", which get pasted.
            String clipText = String.valueOf(primaryClip.getItemAt(0).getText());

            //剪贴板内容作为转义后的JS字符串写入
            String command = "var x = document.activeElement;" + "x.value=" + JSONObject.quote(clipText);
            this.evaluateJavascript("javascript:" + command, null);
        }
    }

    private void getSelectedData(int id)
    {
        // id picks the page-side action (0 copy, 2 search, 3 ActionJianbao, 4 share) on the
        // StringControl object registered in the constructor, and only id 0 arrives from the menu
        // because index 1 pastes instead.
        this.evaluateJavascript("javascript:(function getSelectedText() {var txt;var id = \"" + id + "\";if (window.getSelection) {txt = window.getSelection().toString();} else if (window.document.getSelection) {txt = window.document.getSelection().toString();} else if (window.document.selection) {txt = window.document.selection.createRange().text;}if(id==0) StringControl.ActionSelecCopy(txt);if(id==2) StringControl.ActionSearch(txt);if(id==3) StringControl.ActionJianbao(txt);if(id==4) StringControl.ActionShare(txt);})()", null);
    }

    public interface OnScrollChangeListener
    {
        public void onPageEnd(int l, int t, int oldl, int oldt);

        public void onPageTop(int l, int t, int oldl, int oldt);

        public void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    /**
     * Callbacks receive the saved touch position, the HitTestResult type and its extra string,
     * which is the URL of the link or image.
     */
    public interface onSelectItemListener
    {
        void onImgSelected(int x, int y, int type, String extra);

        void onLinkImgSelected(int x, int y, int type, String extra);

        void onLinkSelected(int x, int y, int type, String extra);
    }
}
