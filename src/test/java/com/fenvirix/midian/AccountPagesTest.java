/*
 * Drives the account screens under Robolectric as a signed-in member: the update check and
 * download, nickname editing, the bind code, permission requests and the gesture password. Each
 * test signs in through Harness and usually opens its screen from the settings page, using
 * settings(), text() and type() from SettingTest's static imports. It then follows the started
 * activity and waits on or asserts its static views, prefs, toasts, clipboard or saved files. The
 * version data set through setVersion is read by every test, so a test that changes it sets
 * version 2 "1.0.1" back before it ends.
 */
package com.fenvirix.midian;

import static com.fenvirix.midian.SettingTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;


import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Version and update, own nickname, bind code, permissions, gesture password. */
@RunWith(RobolectricTestRunner.class)
public class AccountPagesTest {
    /** The stand-in's version data through its control path (shared by every test run: kept short). */
    static void setVersion(int code, String name, long endtime) {
        // Posts the fields as key/value pairs, turning code and endtime into strings by
        // concatenating them with "". endtime is in seconds, as the expiry test computes it from
        // currentTimeMillis()/1000.
        Harness.post(Harness.WEB + "?data=test&func=set_version", "versionCode", "" + code, "versionName", name,
                "content", "1. 修复已知问题", "endtime", "" + endtime);
    }

    @Test
    public void aNewerVersionIsShownAndDownloadedWithProgressThenOpenedByTheInstaller() throws Exception {
        Harness.main(Harness.signIn());
        // Version 2 with an endtime far ahead is newer than the running build and not expired, so
        // settings should show the update hint rather than the expiry warning.
        setVersion(2, "1.0.1", 2000000000L); // the stand-in's own data file
        SettingActivity s = settings();
        // The version check answers asynchronously, so waitFor polls until the hint text is
        // filled.
        Harness.waitFor(() -> text(s, R.id.updatetis).equals("发现新版本:v1.0.1,点击这里更新版本"));
        s.findViewById(R.id.btn_update).performClick();
        UpdateActivity u = Harness.follow(UpdateActivity.class);
        Harness.waitFor(() -> UpdateActivity.btnUpdate.getVisibility() == View.VISIBLE);
        assertEquals("1. 修复已知问题", UpdateActivity.txtContent.getText().toString());

        // Records every text the download button shows, so the progress steps can be checked after
        // the download ends.
        List<String> shown = new ArrayList<>();
        UpdateActivity.btnUpdate.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence c, int a, int b, int d) { }
            public void onTextChanged(CharSequence c, int a, int b, int d) { shown.add(c.toString()); }
            public void afterTextChanged(Editable e) { }
        });
        UpdateActivity.btnUpdate.performClick();
        // A one-element array lets the lambda keep the intent it polls for, since Harness.next
        // gives null until an activity has been started.
        Intent[] install = {null};
        Harness.waitFor(() -> (install[0] = Harness.next()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("com.fenvirix.midian.fileprovider", install[0].getData().getAuthority());
        // More than two percentage texts prove progress was reported in steps, not only once at
        // the end, and 100% must be among them.
        assertTrue(shown.toString(), shown.stream().filter(x -> x.matches("正在下载 \\d+%")).count() > 2 && shown.contains("正在下载 100%"));
        assertEquals(100, ((ProgressBar) u.findViewById(R.id.progressBar)).getProgress());
        byte[] apk = Files.readAllBytes(new File(App.Folder, "midian_v1.0.1.apk").toPath());
        // 256 * 1024 is 262144 bytes. The file saved under App.Folder must have that full length,
        // and its first 60 bytes must carry the version header.
        assertEquals(256 * 1024, apk.length);
        assertTrue(new String(apk, 0, 60).startsWith("update package versionCode=2 versionName=1.0.1"));
    }

    @Test
    public void theSameVersionShowsLatestAndAnExpiredBuildIsWarnedOverMain() {
        Harness.signIn();
        // An endtime 3600 s before now marks the build as expired, while version 1 "1.0" equals
        // the installed one, so the update page should report no newer version.
        setVersion(1, "1.0", System.currentTimeMillis() / 1000 - 3600);
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // The expiry warning is an AndroidX AlertDialog shown over MainActivity, so the test
            // polls until it is the latest dialog.
            Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
            androidx.appcompat.app.AlertDialog warning = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(warning.isShowing());
            // The positive button leads to UpdateActivity. Idling the main looper lets that start
            // run before it is followed.
            warning.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Harness.follow(UpdateActivity.class);
            Harness.waitFor(() -> UpdateActivity.txtVer.getText().toString().equals("目前版本为最新版，无需更新"));
            assertEquals(View.GONE, UpdateActivity.btnUpdate.getVisibility());
        } finally {
            // Runs even when an assertion fails, so later tests still see version 2.
            setVersion(2, "1.0.1", 2000000000L);
        }
    }

    @Test
    public void ownNicknameIsSavedOnTheServerAndInPrefs() throws Exception {
        Harness.Member me = Harness.signIn();
        settings().findViewById(R.id.btnNickname).performClick();
        SetMemberActivity m = Harness.follow(SetMemberActivity.class);
        assertEquals(me.nickname, text(m, R.id.nickname));
        assertEquals("您还不是VIP会员", text(m, R.id.viptime));
        // A single space must count as empty and be refused with a toast, with nothing saved.
        type(m, R.id.nickname, " ");
        m.findViewById(R.id.btn_save).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("请输入昵称"));

        // Appending the uid ties the nickname to this member, so the server read-back matches only
        // this write.
        type(m, R.id.nickname, "新昵称" + me.uid);
        m.findViewById(R.id.btn_save).performClick();
        // Saving waits for the server: the pref is written and the screen finishes only after the
        // answer. The server copy is then read back.
        Harness.waitFor(() -> App.sh.getString("nickname", "").equals("新昵称" + me.uid) && m.isFinishing());
        assertEquals("新昵称" + me.uid, Harness.memberOnServer(me.uid, me.sign).getJSONObject("member").getString("nickname"));
    }

    @Test
    public void bindCodeFromTheServerIsShownAndTheSignCopied() {
        Harness.Member me = Harness.signIn();
        settings().findViewById(R.id.btn_bangding).performClick();
        BangdingActivity b = Harness.follow(BangdingActivity.class);
        // Fetches the bind code from the server directly, so the expected value is the one the
        // app's own call receives.
        String code = Harness.post("https://member.example/?data=member&file=member&func=get_bindcode", "uid", "" + me.uid).optString("bind_code");
        Harness.waitFor(() -> text(b, R.id.bianshima).equals(code)); // "------" until the app's call answers
        b.findViewById(R.id.button).performClick();
        ClipboardManager clip = (ClipboardManager) b.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy button puts the member's sign on the clipboard, not the bind code that is
        // shown.
        assertEquals(me.sign, clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void permissionsAreRequestedAndTheNotificationPageOpens() {
        Harness.signIn();
        settings().findViewById(R.id.btn_permission).performClick();
        permissionAcitivity p = Harness.follow(permissionAcitivity.class);
        p.findViewById(R.id.btnPermission).performClick();
        String[] asked = shadowOf(p).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)));
        // A zero-filled result array means every permission is PERMISSION_GRANTED (0), giving the
        // all-granted toast. The next call denies one permission, so the toast must count 1.
        p.onRequestPermissionsResult(1, asked, new int[asked.length]); // all granted
        p.onRequestPermissionsResult(1, new String[]{asked[0]}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("所需权限均已开启"));
        assertTrue(ShadowToast.showedToast("有 1 项权限未开启，部分功能将无法使用"));

        // The notification link opens the system notification settings for this app's package.
        p.findViewById(R.id.toNotificaton).performClick();
        Intent page = Harness.next();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.getAction());
        assertEquals("com.fenvirix.midian", page.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void aDrawnGestureIsSavedToTheLibraryFile() {
        UpdatePasswordActivity u = Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        GestureOverlayView overlay = u.findViewById(R.id.gestures);
        // All events share downTime t. The 20 moves run 10 ms apart from (40,102) to (420,140),
        // and ACTION_UP ends the stroke there at t+220.
        long t = SystemClock.uptimeMillis();
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 100, 0));
        for (int i = 1; i <= 20; i++)
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 20, 100 + i * 2, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 420, 140, 0));
        // Advances the main looper by one second so callbacks the overlay delays after ACTION_UP
        // run before Save is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        u.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("手势保存成功"));
        // Reloads the library file from external storage and expects exactly one gesture under the
        // name "Password".
        GestureLibrary saved = GestureLibraries.fromFile(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.fenvirix.midian/files/Gesture");
        assertTrue(saved.load());
        assertEquals(1, saved.getGestures("Password").size());
    }

    @Test
    public void saveWithNothingDrawnKeepsTheGestureAndANewOneReplacesIt() {
        // Reuses the previous test to store a first gesture.
        aDrawnGestureIsSavedToTheLibraryFile();
        // A fresh screen with nothing drawn must report failure. The second drawing must then
        // still leave exactly one "Password" gesture, so a new one replaces the old rather than
        // adding to it.
        Robolectric.buildActivity(UpdatePasswordActivity.class).setup().get().findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("手势保存失败"));
        aDrawnGestureIsSavedToTheLibraryFile();
    }
}
