/*
 * Offers two actions besides back. One requests the runtime permissions for the running Android
 * version. The other opens the system notification settings for this package. The request result
 * comes back in onRequestPermissionsResult, which counts the refusals and shows one toast.
 */
package com.fenvirix.midian;

import Api.ShowMessage;
import Api.StatusBarUtil;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Permission screen: asks for the runtime permissions that the app declares and opens the
 * system page of the app's notification settings.
 */
public class permissionAcitivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        StatusBarUtil.setStatusBarMode(this, true, R.color.white);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Button btnPermission = findViewById(R.id.btnPermission);
        btnPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is not checked in the result handler, so every result of this
                // screen is counted the same way.
                ActivityCompat.requestPermissions(permissionAcitivity.this, RuntimePermissions(), 1);
            }
        });
        Button toNotificaton = findViewById(R.id.toNotificaton);
        toNotificaton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This settings action reads the package name from EXTRA_APP_PACKAGE, and exists
                // from Android 8.0 (API 26).
                Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivity(intent);
            }
        });
    }

    //需要运行时授权的权限（按系统版本）
    private static String[] RuntimePermissions() {
        List<String> list = new ArrayList<>();
        list.add(Manifest.permission.CAMERA);
        list.add(Manifest.permission.RECORD_AUDIO);
        // From API 33 the media read permissions and POST_NOTIFICATIONS replace the storage read
        // permission. API 33 gives five entries, API 30 three, and API 28 four.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.READ_MEDIA_IMAGES);
            list.add(Manifest.permission.READ_MEDIA_VIDEO);
            list.add(Manifest.permission.POST_NOTIFICATIONS);
        } else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            // The write permission is only added up to Android 9 (API 28).
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        return list.toArray(new String[0]);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults leaves the count at 0, so the all-granted toast is shown.
        int denied = 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                denied++;
            }
        }
        // Only the number of refusals is reported, not which permissions were refused.
        if (denied == 0) {
            ShowMessage.ShowToast("所需权限均已开启");
        } else {
            ShowMessage.ShowToast("有 " + denied + " 项权限未开启，部分功能将无法使用");
        }
    }
}
