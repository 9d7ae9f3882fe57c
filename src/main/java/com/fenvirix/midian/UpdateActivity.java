/*
 * Checks for and installs a newer app version. onCreate stores its views in static fields before
 * DataUtil.GET_VERSION runs, which then fills them and sets newVersionCode and newVersionName.
 * Download uses those two values for the file name and URL. It streams the package on an OkHttp
 * thread and reports each chunk through onDownload. Once the file is written, it calls Install on
 * the main thread.
 */
package com.fenvirix.midian;

import Api.DataUtil;
import Api.DownloadListener;
import Api.StatusBarUtil;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Version screen. DataUtil.GET_VERSION fills txtVer, txtContent, btnUpdate and the new version;
 * btnUpdate downloads the package into App.Folder and hands it to the installer.
 */
public class UpdateActivity extends AppCompatActivity implements DownloadListener {
    public static UpdateActivity that;
    public static TextView txtVer;
    public static TextView txtContent;
    public static Button btnUpdate;
    /**
     * These keep their defaults until GET_VERSION sets them. A download started earlier would use
     * versionCode=0 and the file name midian_v.apk.
     */
    public static int newVersionCode = 0;
    public static String newVersionName = "";

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        StatusBarUtil.setStatusBarMode(this, true, R.color.white);
        that = this;
        txtVer = findViewById(R.id.txtVer);
        txtContent = findViewById(R.id.txtContent);
        btnUpdate = findViewById(R.id.btnUpdate);
        progressBar = findViewById(R.id.progressBar);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Download();
            }
        });
        // The checked exception from GET_VERSION is only logged, and the views keep their layout
        // text.
        try {
            DataUtil.GET_VERSION();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MSG", "ERROR:" + e.getMessage());
        }
    }

    //下载新版本安装包
    private void Download() {
        progressBar.setVisibility(View.VISIBLE);
        File dir = new File(App.Folder);
        // Creates any missing parent folders. The result is not checked, and an existing folder is
        // left as it is.
        dir.mkdirs();
        // For example, newVersionName "2.1" gives midian_v2.1.apk. FileOutputStream overwrites an
        // older file of the same name.
        File apk = new File(dir, "midian_v" + newVersionName + ".apk");
        String url = App.DefaultUrl + "?data=content&file=version&func=download&versionCode=" + newVersionCode;
        new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.e("MSG", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The total byte count comes from the response and is narrowed to int for
                // onDownload.
                int total = (int) response.body().contentLength();
                // try-with-resources closes both streams before Install runs, so the installer
                // gets a fully flushed file.
                try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(apk)) {
                    byte[] buffer = new byte[8192];
                    int done = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        // Passes the running total after every read, so up to one UI update is
                        // posted per 8192-byte chunk.
                        onDownload(done, total);
                    }
                }
                // The callback runs on an OkHttp thread, so Install is moved to the main thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Install(apk);
                    }
                });
            }
        });
    }

    //下载进度：progress 已下载字节数，totalSize 总字节数
    @Override
    public void onDownload(int progress, int totalSize) {
        // The long multiply keeps progress * 100 from overflowing int for files above about 21 MB.
        // For example, 5000000 of 20000000 bytes gives step 25.
        final int step = (int) (progress * 100L / totalSize);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(step);
                btnUpdate.setText("正在下载 " + step + "%");
            }
        });
    }

    //用系统安装器打开安装包
    private void Install(File apk) {
        // The authority must match the FileProvider declared for the app. The content URI lets the
        // installer read a file in the app's folder.
        Uri uri = FileProvider.getUriForFile(App.AppContext, "com.fenvirix.midian.fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the URI. NEW_TASK is needed because the intent is
        // started from the application context rather than an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        App.AppContext.startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        that = null;
    }
}
