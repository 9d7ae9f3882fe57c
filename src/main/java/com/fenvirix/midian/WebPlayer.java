/*
 * Opens a video page in a WebView after checking a service sign with a remote endpoint. onCreate
 * reads serviceId, videoId, sign, url and thumb from the intent extras, then posts the sign and
 * App.UID to the checksign endpoint. The OkHttp callback parses the JSON reply into static fields
 * and stores "hidead" in the "setting" preferences. A code of 0 shows a dialog that finishes the
 * activity; any other code builds the page address from the parsed values and loads it on the UI
 * thread. Static fields expose the views, the current instance and the parsed values outside this
 * class.
 */
package com.fenvirix.midian;

import Api.StatusBarUtil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import browser.WebChromeClient;
import browser.WebViewClient;
import browser.WebViewModule;

import java.io.IOException;
import java.net.URLEncoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebPlayer extends AppCompatActivity {

    private AlertDialog.Builder builder = null;
    private AlertDialog alertDialog = null;
    /**
     * Static so the network callback and the UI runnable read the same address; it is replaced on
     * each successful check.
     */
    private static String webUrl = "";
    public static WebViewModule webview;
    public static RelativeLayout webbox;

    public static TextView DownloadTis;
    public static WebPlayer that;

    private static String url = "";

    public static int inTatingId;
    public static int MasterId;
    public static int VipTime;
    public static int isVip;
    public static int State;
    public static String servicename;
    public static int serviceId;
    public static int videoId;
    public static String service_sign = "";

    public static boolean isFullScreen;

    public static FrameLayout VideoFullScreen;
    public static String thumb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webplayer);
        that = this;
        StatusBarUtil.setStatusBarMode(this, true, R.color.black);
        Window window = that.getWindow();
        // Light background with black system bars, the same settings as the non-dark branch of
        // initWindow.
        that.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(that, R.color.white));
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.setNavigationBarColor(Color.BLACK);
        window.setStatusBarColor(Color.BLACK);
        webbox = findViewById(R.id.Webbox);
        DownloadTis = findViewById(R.id.DownloadTis);
        VideoFullScreen = findViewById(R.id.VideoFullScreen);
        webview = findViewById(R.id.webview);
        // Both browser clients receive this activity as their context.
        webview.setWebViewClient(new WebViewClient(that));
        webview.setWebChromeClient(new WebChromeClient(that));

        webview.setLongClickable(false);
        Bundle bundle = this.getIntent().getExtras();
        // Without extras nothing is requested, so the WebView stays empty.
        if (bundle != null) {
            serviceId = bundle.getInt("serviceId");
            videoId = bundle.getInt("videoId");
            service_sign = bundle.getString("sign");
            url = bundle.getString("url");
            thumb = bundle.getString("thumb");

            FormBody body = new FormBody.Builder()
                    .add("sign", service_sign)
                    .add("uid", "" + App.UID)
                    .build();
            String host = "https://video-service.example";
            String addres = "/?data=hei&file=index&func=checksign";
            String checksign = host + addres;
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url(checksign).post(body).build();
            // enqueue runs the call on an OkHttp background thread, so both callbacks run off the
            // UI thread and any view work must go through runOnUiThread.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // A network failure is only logged; no dialog is shown and no page is loaded.
                    Log.e("MSG", "onFailure: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        // Each getInt or getString throws JSONException when its key is missing or
                        // of the wrong type, which skips every later step, including the page
                        // load.
                        int code = jsonObject.getInt("code");
                        inTatingId = jsonObject.getInt("inTatingId");
                        MasterId = jsonObject.getInt("uid");
                        VipTime = jsonObject.getInt("vip");
                        State = jsonObject.getInt("state");
                        servicename = jsonObject.getString("servicename");
                        thumb = jsonObject.getString("thumb");
                        String list_s = jsonObject.getString("list");
                        // The list field holds a JSON array encoded as a string, so it is parsed a
                        // second time; a malformed value throws here.
                        JSONArray jsonArray = new JSONArray(list_s);

                        SharedPreferences sh = App.AppContext.getSharedPreferences("setting", 0);
                        SharedPreferences.Editor sharedata = sh.edit();
                        sharedata.putInt("hidead", jsonObject.getInt("hidead"));
                        // commit() writes synchronously, which is acceptable here because this
                        // runs on the network thread.
                        sharedata.commit();

                        // VIP needs State 3 and a vip expiry, in seconds, later than now: vip 1000
                        // with now 900 gives isVip 1. This code only sets it to 1 and does not
                        // clear it.
                        if (State == 3 && VipTime > (System.currentTimeMillis() / 1000)) {
                            isVip = 1;
                        }

                        String query = "select * from service where sign=? and onlymp3=1";
                        // Looks up local service rows with this sign that are marked onlymp3.
                        Cursor cursor = App.db.rawQuery(query, new String[]{String.valueOf(service_sign)});
                        if (cursor.getCount() > 0) {
                            that.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                        // Closed before the branch below, so the cursor is not left open on either
                        // path.
                        cursor.close();
                        if (code == 0) {
                            // Runs on the network thread, so the dialog is shown on the UI thread
                            that.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    builder = new AlertDialog.Builder(that);
                                    builder.setMessage(getResources().getString(R.string.video_no_sign));
                                    builder.setPositiveButton(getResources().getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                                    alertDialog = builder.create();
                                    // Outside touches do not dismiss the dialog, so OK, which
                                    // finishes the activity, is the intended way out.
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.show();
                                }
                            });
                        } else {
                            // The user's stored sign, distinct from service_sign; it defaults to
                            // an empty string when none was saved.
                            String sign = App.sh.getString("sign", "");
                            // Only url is URL-encoded; the other values are inserted as they are.
                            // For example, "a b&c" becomes "a+b%26c", so its ampersand cannot
                            // split the query. encode without a charset uses the platform default
                            // encoding.
                            webUrl = "https://video-service.example/?app=home&func=showappvideo&j=" + inTatingId + "&v=" + videoId + "&uid=" + App.UID + "&sign=" + sign + "&service_sign=" + service_sign + "&url=" + URLEncoder.encode(url);
                            that.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // webUrl is read when the runnable runs on the UI thread,
                                    // after it was set above.
                                    webview.loadUrl(webUrl);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A malformed reply is only logged; the user sees neither the dialog nor
                        // the page.
                        Log.e("MSG", "ERROR:" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Switches between an immersive full-screen layout with a black background and transparent
     * bars, and the normal layout with a white background and black bars. The show-when-locked and
     * dismiss-keyguard flags are added in both cases.
     */
    private void initWindow(boolean isDarkTheme) {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        if (isDarkTheme) {
            getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.black));
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            //透明导航栏
            window.setNavigationBarColor(Color.TRANSPARENT);
            window.setStatusBarColor(Color.TRANSPARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Clearing the translucent status flag and enabling system bar background drawing
                // lets the transparent status bar colour set above take effect.
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        } else {
            getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.setNavigationBarColor(Color.BLACK);
            window.setStatusBarColor(Color.BLACK);
        }
    }
}
