/*
 * Start screen that also starts the background parts the chat needs. onCreate sends a device with
 * no stored uid to LoginActivity. Otherwise it loads the home page, starts the chat socket when it
 * is not yet open, starts AssistService, registers a connectivity receiver and checks the app
 * version. The M key is tracked so a tap and a long press can be told apart: a tap verifies, or
 * skips verification, and then opens a chat or the friend list; a long press deletes table chat,
 * optionally after copying the database file. The badge and banner views sit in static fields so
 * ChatUtils can update them from other threads.
 */
package com.fenvirix.midian;

import Api.DataUtil;
import Api.ShowMessage;
import Api.StatusBarUtil;
import Api.WebSocketUtil;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import browser.WebViewClient;
import browser.WebViewModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import Receiver.NetworkChangeReceiver;
import service.AssistService;

/**
 * The start screen: a plain browser on the home page. The M key opens the chat by the verification
 * mode chosen in the settings, a long press on M clears the chat, and S opens the settings behind
 * the PIN pad.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set in onCreate and onResume; ChatUtils posts badge refreshes to this instance.
     */
    public static MainActivity that;
    public static TextView txtNumber;
    public static TextView top_tis;
    public static TextView message_number;
    public static WebViewModule webview;

    private NetworkChangeReceiver networkChangeReceiver;
    private CancellationSignal cancellationSignal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //未登录时进入登录界面
        if (App.sh.getInt("uid", 0) <= 0) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivity(intent);
            finish();
            // Returning here leaves that and the views unset, which is why onResume checks
            // isFinishing before touching them.
            return;
        }
        setContentView(R.layout.activity_main);
        StatusBarUtil.setStatusBarMode(this, true, R.color.white);
        that = this;

        txtNumber = findViewById(R.id.txtNumber);
        top_tis = findViewById(R.id.top_tis);
        message_number = findViewById(R.id.message_number);
        webview = findViewById(R.id.webview);
        webview.setWebViewClient(new WebViewClient(that));
        // The home page comes from the settings, with a fixed start page when none is stored.
        webview.loadUrl(App.sh.getString("setting_homepage", "https://start.example/?app=home"));

        //连接聊天服务器，连上之后WebSocketUtil隐藏"正在连接"
        if (WebSocketUtil.openWebSocket) {
            top_tis.setVisibility(View.GONE);
        } else {
            top_tis.setVisibility(View.VISIBLE);
            App.webSocketUtil.start();
        }

        //保活服务
        App.intent_AssistService = new Intent(App.AppContext, AssistService.class);
        startService(App.intent_AssistService);

        //网络变化监听
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The flag argument exists from Android 13 on; RECEIVER_NOT_EXPORTED still lets system
        // broadcasts such as connectivity changes arrive.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(networkChangeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkChangeReceiver, filter);
        }

        //检查版本（已停止支持的版本会提示升级）
        try {
            // The exception is only logged, so the screen opens even when the version check cannot
            // run.
            DataUtil.GET_VERSION();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("MSG", "ERROR:" + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //未登录时onCreate已结束本界面
        if (!isFinishing()) {
            that = this;
            // The badge is refreshed on every resume, which picks up counts that changed while
            // another screen was on top.
            ShowMessageNumber();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen cancels a pending fingerprint request. The resulting canceled error
        // is filtered out in onAuthenticationError, so no toast appears.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the login path, where onCreate returned before registering.
        if (networkChangeReceiver != null) {
            unregisterReceiver(networkChangeReceiver);
            networkChangeReceiver = null;
        }
    }

    //未读消息数
    public static void ShowMessageNumber() {
        // Counts unread rows addressed to App.UID across all friends; 3 unread rows show "3", and
        // 0 hides the badge.
        long count = DatabaseUtils.longForQuery(App.db, "select count(*) from chat where IsRead=0 and ToUid=?",
                new String[]{String.valueOf(App.UID)});
        if (count > 0) {
            message_number.setVisibility(View.VISIBLE);
            message_number.setText(count + "");
        } else {
            message_number.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_M) {
            //跟踪按键，长按时回调onKeyLongPress
            event.startTracking();
            // Consuming the down event keeps the default handling away from M, so only the tracked
            // long press and the up event act on it.
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_S) {
            OpenDial(2);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_M) {
            //长按之后的抬起不再算点击
            if (!event.isCanceled() && (event.getFlags() & KeyEvent.FLAG_CANCELED_LONG_PRESS) == 0) {
                ClickMKey();
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_M) {
            LongClickMKey();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    //点击M键：0指纹验证，1密码验证，2直接进入，3直接进入聊天界面
    private void ClickMKey() {
        // Any mode other than 0, 1 or 2 takes the last branch; a stored 5, for example, opens the
        // last chat without verification.
        int mode = App.sh.getInt("setting_yanzhengmode", 0);
        if (mode == 0) {
            Fingerprint();
        } else if (mode == 1) {
            OpenDial(1);
        } else if (mode == 2) {
            Enter();
        } else {
            OpenLastChat();
        }
    }

    //长按M键：1删除所有聊天记录，2备份后删除
    private void LongClickMKey() {
        int mode = App.sh.getInt("setting_longclickmkey", 0);
        // In mode 2 the backup must succeed first, and a failed copy leaves table chat untouched;
        // mode 0 and other values delete nothing.
        if (mode == 2 && !BackupDatabase()) {
            ShowMessage.ShowToast("备份失败，聊天记录未删除");
            return;
        }
        if (mode == 1 || mode == 2) {
            App.db.execSQL("DELETE FROM chat");
            // After the delete no unread rows remain, so the badge is hidden.
            ShowMessageNumber();
        }
    }

    /**
     * The calls here pass type 1 for verification before the chat and type 2 for the settings.
     */
    private void OpenDial(int type) {
        Intent intent = new Intent();
        intent.setClass(that, DialActivity.class);
        Bundle b = new Bundle();
        b.putInt("type", type);
        intent.putExtras(b);
        startActivity(intent);
    }

    //验证通过后按 setting_clickmkey 进入：0最近好友聊天，1通讯录
    private void Enter() {
        if (App.sh.getInt("setting_clickmkey", 0) == 1) {
            OpenFriend();
        } else {
            OpenLastChat();
        }
    }

    private void OpenFriend() {
        // FriendPass is set on both routes into the chat screens that start here.
        App.FriendPass = true;
        Intent intent = new Intent();
        intent.setClass(that, FriendActivity.class);
        startActivity(intent);
    }

    private void OpenLastChat() {
        // The ids are the ones Adapter_Friend stored on its last tap; 0 is passed when none has
        // been stored yet.
        int FriendUID = App.sh.getInt("friend_uid", 0);
        int FriendUSERID = App.sh.getInt("friend_userid", 0);
        App.FriendPass = true;
        Intent intent = new Intent();
        intent.setClass(that, ChatActivity.class);
        Bundle b = new Bundle();
        b.putInt("userid", FriendUSERID);
        b.putInt("uid", FriendUID);
        intent.putExtras(b);
        startActivity(intent);
    }

    //指纹验证，设备没有指纹时改用密码验证
    private void Fingerprint() {
        FingerprintManager fm = (FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);
        // A missing service, missing hardware or no enrolled fingerprints all fall back to the PIN
        // pad with type 1.
        if (fm == null || !fm.isHardwareDetected() || !fm.hasEnrolledFingerprints()) {
            ShowMessage.ShowToast("本机未录入指纹，请使用密码验证");
            OpenDial(1);
            return;
        }
        // A request still pending from an earlier press is canceled, so only one authentication
        // runs at a time.
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        }
        cancellationSignal = new CancellationSignal();
        ShowMessage.ShowToast("请验证指纹");
        // No crypto object is passed, so success only reports a matching finger and unlocks no
        // key.
        fm.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                cancellationSignal = null;
                Enter();
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that does not match keeps the request open, so the user can try again
                // without pressing M.
                ShowMessage.ShowToast("指纹验证失败，请重试");
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Canceled errors come from onPause or a new press and stay silent; other errors
                // show the system's message.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    ShowMessage.ShowToast(errString + "");
                }
            }
        }, null);
    }

    //把数据库文件复制到 App.Folder
    private boolean BackupDatabase() {
        //把预写日志写回数据库文件
        Cursor cursor = App.db.rawQuery("PRAGMA wal_checkpoint(FULL)", null);
        // rawQuery does not run the statement until the cursor is read, so moveToFirst is what
        // carries out the checkpoint.
        cursor.moveToFirst();
        cursor.close();
        File dir = new File(App.Folder);
        // The result of mkdirs is not checked; a folder that could not be created surfaces as an
        // IOException when the output is opened.
        dir.mkdirs();
        // A timestamp with seconds gives each backup its own file name.
        String time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date());
        File backup = new File(dir, "midian_backup_" + time + ".db");
        try (InputStream in = new FileInputStream(App.db.getPath()); OutputStream out = new FileOutputStream(backup)) {
            byte[] buffer = new byte[8192];
            int n;
            // The file is copied in 8 KB chunks until read returns -1 at the end; both streams
            // close through try-with-resources.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e("MSG", "ERROR:" + e.getMessage());
            return false;
        }
    }
}
