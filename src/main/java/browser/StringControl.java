package browser;

import Api.ShowMessage;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JavascriptInterface;

import com.fenvirix.midian.App;

/**
 * The page-side "StringControl" object of WebViewModule's selection menu: 复制 puts the
 * selected text on the clipboard.
 */
public class StringControl
{
    @JavascriptInterface
    public void ActionSelecCopy(String text)
    {
        ClipboardManager clipboardManager = (ClipboardManager) App.AppContext.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("label", text));
        ShowMessage.ShowToast("已成功复制");
    }
}
