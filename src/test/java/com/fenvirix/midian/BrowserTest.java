/*
 * Exercises WebPlayer, the main screen's WebViewModule and ShowWebActivity under Robolectric,
 * reading loaded URLs, evaluated JavaScript and registered clients through ShadowWebView. Player
 * tests start WebPlayer directly with its extras and wait until its service check either loads the
 * player page or shows an error dialog. Browser tests call the WebViewClient and WebChromeClient
 * callbacks by hand through loaded(), tap() and the shadow, as a real WebView would. Results are
 * read from the activities' static fields, so each assertion refers to the screen the test has
 * just built.
 */
package com.fenvirix.midian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import browser.StringControl;
import browser.WebViewModule;

/** The web player and the in-app browser. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * Service list URL passed as the "url" extra; it returns URL-encoded at the end of the player
     * page's query.
     */
    static final String LIST = "https://video.service.example:1901/?data=hei&file=index&func=get_service&cid=68";

    /** Nothing in the app starts WebPlayer, so it is started with the extras that it reads. */
    static WebPlayer player(String sign) {
        // serviceId 68 and videoId 101 become the j and v parameters of the loaded page, as the
        // first test asserts.
        Intent intent = new Intent(App.AppContext, WebPlayer.class).putExtra("serviceId", 68).putExtra("videoId", 101)
                .putExtra("sign", sign).putExtra("url", LIST).putExtra("thumb", "");
        return Robolectric.buildActivity(WebPlayer.class, intent).setup().get();
    }

    @Test
    public void knownSignLoadsThePlayerPageWhichGoesFullScreen() {
        Harness.Member me = Harness.signIn();
        WebPlayer player = player("svc68k3m");
        // The page is loaded only after the sign has been checked asynchronously, so the test
        // polls for a loaded URL.
        Harness.waitFor(() -> shadowOf(WebPlayer.webview).getLastLoadedUrl() != null);
        assertEquals("https://video-service.example/?app=home&func=showappvideo&j=68&v=101&uid=" + me.uid + "&sign=" + me.sign
                + "&service_sign=svc68k3m&url=" + URLEncoder.encode(LIST), shadowOf(WebPlayer.webview).getLastLoadedUrl());
        assertEquals("轻音乐", WebPlayer.servicename);

        // Entering full screen must move the given view into VideoFullScreen, hide the web view
        // and request landscape. Leaving must undo all of it and call the callback passed with the
        // view.
        WebChromeClient chrome = shadowOf(WebPlayer.webview).getWebChromeClient();
        View video = new View(player);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertTrue(WebPlayer.isFullScreen);
        assertSame(video, WebPlayer.VideoFullScreen.getChildAt(0));
        assertEquals(View.GONE, WebPlayer.webview.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        chrome.onHideCustomView();
        assertFalse(WebPlayer.isFullScreen);
        assertEquals(0, WebPlayer.VideoFullScreen.getChildCount());
        assertEquals(View.VISIBLE, WebPlayer.webview.getVisibility());
        assertTrue(hidden[0]);
    }

    @Test
    public void unknownSignShowsTheDialogWhoseOkClosesThePlayer() {
        Harness.signIn();
        WebPlayer player = player("nosuchsign");
        // An unknown sign makes the player show a framework AlertDialog instead of loading. The
        // test waits until the dialog is on screen.
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Harness.waitFor(player::isFinishing);
        // Nothing was loaded, because the dialog replaced the page load.
        assertNull(shadowOf(WebPlayer.webview).getLastLoadedUrl());
    }

    @Test
    public void vipCountsOnlyForAPaidMemberOnAStateThreeService() {
        Harness.Member me = Harness.signIn();
        // isVip is static and can keep a value from an earlier test, so it is reset first.
        WebPlayer.isVip = 0;
        player("svc68k3m");
        Harness.waitFor(() -> shadowOf(WebPlayer.webview).getLastLoadedUrl() != null);
        assertEquals(0, WebPlayer.isVip);
        // Once the member is paid, svc69q7w still leaves isVip at 0 while setting hidead to 1.
        // Only svc68k3m then sets isVip to 1, so the flag depends on the service as well as the
        // member.
        Harness.vip(me);
        player("svc69q7w");
        Harness.waitFor(() -> shadowOf(WebPlayer.webview).getLastLoadedUrl() != null);
        assertEquals(0, WebPlayer.isVip);
        assertEquals(1, App.sh.getInt("hidead", 0));
        player("svc68k3m");
        Harness.waitFor(() -> shadowOf(WebPlayer.webview).getLastLoadedUrl() != null);
        assertEquals(1, WebPlayer.isVip);
    }

    @Test
    public void linksOpenShowWebAndPageTitlesGoToTheFrontScreen() {
        Harness.Member me = Harness.signIn();
        // The static that field can still hold a screen from an earlier test, so it is cleared
        // first.
        ShowWebActivity.that = null;
        // The homepage pref decides which URL the main web view loads first.
        App.editor.putString("setting_homepage", "https://web.example/?app=home").commit();
        Harness.main(me);
        WebView web = MainActivity.webview;
        // Calls onPageFinished, which copies the page's URL into the main screen's txtNumber.
        loaded(web);
        assertEquals("https://web.example/?app=home", MainActivity.txtNumber.getText().toString());
        // an http link opens ShowWebActivity, which loads it and shows its title
        String link = "https://web.example/?app=news&id=3";
        WebViewClient client = shadowOf(web).getWebViewClient();
        // True means the main WebView does not load the link itself. Its ShowWebActivity intent is
        // taken from Harness.next and the activity is built here.
        assertTrue(client.shouldOverrideUrlLoading(web, link));
        ActivityController<ShowWebActivity> controller = Robolectric.buildActivity(ShowWebActivity.class, Harness.next(ShowWebActivity.class)).setup();
        WebView page = controller.get().findViewById(R.id.webview);
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
        loaded(page);
        assertEquals(link, ShowWebActivity.txtNumber.getText().toString());
        // The main screen keeps its own URL while ShowWebActivity shows the link.
        assertEquals("https://web.example/?app=home", MainActivity.txtNumber.getText().toString());
        // other schemes are swallowed
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        // The tel: link was handled, but no activity was started for it.
        assertNull(Harness.next());
        // back closes it; the main browser's titles are its own again
        controller.get().findViewById(R.id.btnBack).performClick();
        assertTrue(controller.get().isFinishing());
        // After ShowWebActivity is destroyed, page-finished events on the main web view update
        // MainActivity.txtNumber again.
        controller.pause().stop().destroy();
        web.loadUrl("https://web.example/?app=home&p=2");
        loaded(web);
        assertEquals("https://web.example/?app=home&p=2", MainActivity.txtNumber.getText().toString());
    }

    @Test
    public void selectionMenuIsCopyAndPaste() {
        Harness.main(Harness.signIn());
        WebViewModule web = MainActivity.webview;
        boolean[] closed = {false};
        // WebViewModule builds the menu itself: it holds only copy and paste, and the "分享" item
        // this callback adds is not among them.
        ActionMode mode = web.startActionMode(new ActionMode.Callback() {
            @Override public boolean onCreateActionMode(ActionMode m, Menu menu) { menu.add("分享"); return true; }
            @Override public boolean onPrepareActionMode(ActionMode m, Menu menu) { return false; }
            @Override public boolean onActionItemClicked(ActionMode m, MenuItem item) { return false; }
            @Override public void onDestroyActionMode(ActionMode m) { closed[0] = true; }
        }, ActionMode.TYPE_FLOATING);
        Menu menu = mode.getMenu();
        assertEquals(2, menu.size());
        assertEquals("复制", menu.getItem(0).getTitle().toString());
        assertEquals("粘贴", menu.getItem(1).getTitle().toString());
        // copy hands the selection to the page (action 0)
        tap(menu.getItem(0));
        // Copy does not read the selection itself. It runs JavaScript with id "0", and the page
        // answers through the StringControl interface.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("var id = \"0\""));
        // the page's call on the registered StringControl puts the selection on the clipboard
        ((StringControl) shadowOf(web).getJavascriptInterface("StringControl")).ActionSelecCopy("selected words");
        ClipboardManager clipboard = (ClipboardManager) App.AppContext.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("selected words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // paste writes the clipboard text, quoted, into the focused field; the menu closes a second later
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "it's \"x\""));
        tap(menu.getItem(1));
        // The text it's "x" is written into a double-quoted JavaScript literal: each double quote
        // is escaped as \" and the single quote stays as is.
        assertEquals("javascript:var x = document.activeElement;x.value=\"it's \\\"x\\\"\"", shadowOf(web).getLastEvaluatedJavascript());
        assertFalse(closed[0]);
        // The menu closes one second after paste, so it is still open until the looper is advanced
        // by that second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(closed[0]);
    }

    @Test
    public void aLongPressOnALinkReportsWhereItWasTouched() {
        Harness.main(Harness.signIn());
        WebViewModule web = MainActivity.webview;
        int[] at = {0, 0};
        web.setOnSelectItemListener(new WebViewModule.onSelectItemListener() {
            @Override public void onImgSelected(int x, int y, int type, String extra) { }
            @Override public void onLinkImgSelected(int x, int y, int type, String extra) { }
            @Override public void onLinkSelected(int x, int y, int type, String extra) { at[0] = x; at[1] = y; }
        });
        // A SRC_ANCHOR_TYPE hit result makes the long press count as a link, so onLinkSelected is
        // the callback that fires.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, Harness.WEB));
        // The ACTION_DOWN at (30,40) is the touch point the long-press handler later reports.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
        assertTrue(shadowOf(web).getOnLongClickListener().onLongClick(web)); // as WebView's long press delivers it
        assertArrayEquals(new int[]{30, 40}, at);
    }

    /** The web view reports its page loaded, as WebView does when the page has finished. */
    static void loaded(WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
    }

    /** A tap on a menu item, as the selection toolbar delivers it. */
    static void tap(MenuItem item) {
        try {
            // MenuItem has no public click method, so the implementation's invoke() is called by
            // reflection. If it is missing, the test fails with an AssertionError.
            item.getClass().getMethod("invoke").invoke(item);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
