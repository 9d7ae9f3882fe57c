/*
 * Loads the page named by the "url" extra into a WebViewModule on a plain back-button screen. The
 * activity and its txtNumber view are published in static fields, so the WebViewClient built from
 * that instance can reach them while the screen exists.
 */
package com.fenvirix.midian;

import Api.StatusBarUtil;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import browser.WebViewClient;
import browser.WebViewModule;

/**
 * Shows the page of the extra "url" in the app's own browser; the page title goes into txtNumber
 * through browser.WebViewClient.
 */
public class ShowWebActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so other code sees null once this screen is gone.
     */
    public static ShowWebActivity that;
    public static TextView txtNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_showweb);
        StatusBarUtil.setStatusBarMode(this, true, R.color.white);
        that = this;
        txtNumber = findViewById(R.id.txtNumber);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebViewModule webview = findViewById(R.id.webview);
        // The client is given this instance, which is already stored in that.
        webview.setWebViewClient(new WebViewClient(that));
        webview.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        that = null;
    }
}
