/*
 * Tests SettingActivity as it is opened over a signed-in MainActivity: the options it saves, the
 * options reserved for paid members, the copy, report, cancel and web links, the disguise icon,
 * and exit. settings builds a fresh screen with the starting intent, so each new screen shows what
 * the previous one stored. pick drives a row's choice dialog and then drains the main looper, and
 * becomeVip makes a member paid through the app's own member refresh. The checks read preferences
 * through App.sh and component states through PackageManager.
 */
package com.fenvirix.midian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import Api.DataUtil;
import Api.Dialog;
import Api.WebSocketUtil;
import service.AssistService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Settings, disguise icon, exit: SettingActivity as DialActivity type 2 opens it, over MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    static final String PKG = "com.fenvirix.midian";
    /**
     * The launcher component that the disguise test disables and enables.
     */
    static final ComponentName MAIN = new ComponentName(PKG, PKG + ".MainActivity");

    static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /** The settings screen with the intent that DialActivity starts it with. */
    static SettingActivity settings() {
        // NEW_TASK matches the intent the screen is normally started with from a non-activity
        // context.
        Intent intent = new Intent(App.AppContext, SettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** A paid member on the stand-in (its control path), taken by the app's own member refresh. */
    static void becomeVip(Harness.Member me) {
        Harness.vip(me);
        DataUtil.GetUser("midian", me.uid);
        // GetUser refreshes the member asynchronously, so the test polls until the app's paid flag
        // turns true.
        Harness.waitFor(DataUtil::GetVipStatic);
    }

    static void pick(Activity a, int row, int item) {
        a.findViewById(row).performClick();
        // Item is the zero-based index in the latest dialog's list; idling the looper lets the
        // choice handler finish before any checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void everyOptionIsSavedAndShownAgain() {
        Harness.Member me = Harness.signIn();
        Harness.main(me);
        SettingActivity s = settings();
        type(s, R.id.Password, "246810");
        type(s, R.id.DeleteCode, "13579");
        type(s, R.id.HomePage, "https://web.example/?app=mine");
        pick(s, R.id.yanzheng, 1);
        pick(s, R.id.clickMkey, 1);
        pick(s, R.id.suoping, 2);
        // The stored value differs from the typed 246810, so the preference does not hold the
        // password as typed.
        assertEquals("b6f24a512bcc402b1d8be93f40ccd927", App.sh.getString("password", ""));

        // A new screen shows only what the earlier one saved, so the rows below prove each choice
        // was stored.
        s = settings();
        assertEquals("拨号验证", text(s, R.id.yanzheng_tis));
        assertEquals("进入通讯录", text(s, R.id.clickmkey_tis));
        assertEquals("锁屏返回主页", text(s, R.id.suoping_tis));
        // Rows that were never picked show their default text.
        assertEquals("不做任何操作", text(s, R.id.longclickmkey_tis));
        assertEquals("不自动销毁聊天记录", text(s, R.id.DeleteTime_tis));
        assertEquals("13579", text(s, R.id.DeleteCode));
        assertEquals("https://web.example/?app=mine", text(s, R.id.HomePage));
        assertEquals(me.userid, text(s, R.id.number_txt));

        // the header's back saves as the back key does; a code that is no int keeps the stored one
        type(s, R.id.HomePage, "https://web.example/?app=back");
        // 13800138000 is larger than Integer.MAX_VALUE (2147483647), so it cannot be parsed as an
        // int and the stored 13579 remains.
        type(s, R.id.DeleteCode, "13800138000");
        s.findViewById(R.id.btnBack).performClick();
        assertTrue(s.isFinishing());
        assertEquals("https://web.example/?app=back", App.sh.getString("setting_homepage", ""));
        assertEquals(13579, App.sh.getInt("setting_deletecode", 0));
        s = settings();
        // An empty code is treated the same way: the back key leaves 13579 stored.
        type(s, R.id.DeleteCode, "");
        s.onBackPressed();
        assertEquals(13579, App.sh.getInt("setting_deletecode", 0));
    }

    @Test
    public void vipOnlyChoicesAreRefusedWithoutVipAndTakenWithIt() {
        Harness.Member me = Harness.signIn();
        Harness.main(me);
        SettingActivity s = settings();
        // Without paid status, the delete-time and yywz rows are hidden.
        assertEquals(View.GONE, s.findViewById(R.id.DeleteTime).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.yywz).getVisibility());
        pick(s, R.id.clickMkey, 1);
        pick(s, R.id.clickMkey, 0);
        pick(s, R.id.LongClickMkey, 2);
        pick(s, R.id.suoping, 3);
        Switch hide = s.findViewById(R.id.switch_hidechat);
        hide.performClick();
        s.findViewById(R.id.remidianhome).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, App.sh.getInt("setting_clickmkey", -1));
        assertEquals(0, App.sh.getInt("setting_longclickmkey", -1));
        assertEquals(0, App.sh.getInt("setting_suopingmode", -1));
        assertFalse(hide.isChecked());
        // The refused switch is turned back off and writes no key at all.
        assertFalse(App.sh.contains("switch_hidechat"));
        assertTrue(ShadowToast.showedToast("本功能仅限高级用户使用,请升级后再试"));
        assertTrue(ShadowToast.showedToast("本功能订阅会员专享"));
        assertTrue(ShadowToast.showedToast("本功能仅限于高级用户，请升级后再试。"));

        becomeVip(me);
        s = settings();
        assertEquals(View.VISIBLE, s.findViewById(R.id.DeleteTime).getVisibility());
        assertEquals(View.VISIBLE, s.findViewById(R.id.yywz).getVisibility());
        pick(s, R.id.clickMkey, 0);
        pick(s, R.id.LongClickMkey, 2);
        pick(s, R.id.suoping, 5);
        // Item 8 is read back at 505 as a message containing the hour 7.
        pick(s, R.id.DeleteTime, 8);
        ((Switch) s.findViewById(R.id.switch_hidechat)).performClick();
        // The switch stores an int, 1, rather than a boolean.
        assertEquals(1, App.sh.getInt("switch_hidechat", 0));

        s = settings();
        assertEquals("进入最近好友聊天界面（VIP)", text(s, R.id.clickmkey_tis));
        assertEquals("备份并删除所有聊天记录", text(s, R.id.longclickmkey_tis));
        assertEquals("锁屏返回桌面并销毁聊天记录", text(s, R.id.suoping_tis));
        assertEquals("每天 7 时自动销毁记录", text(s, R.id.DeleteTime_tis));
        assertTrue(((Switch) s.findViewById(R.id.switch_hidechat)).isChecked());
    }

    @Test
    public void copyNumberReportCancelTermsAndPrivacy() {
        Harness.Member me = Harness.signIn();
        Harness.main(me);
        SettingActivity s = settings();
        app().clearNextStartedActivities();
        s.findViewById(R.id.copy_number).performClick();
        ClipboardManager clip = (ClipboardManager) s.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the member's userid, the same value number_txt shows.
        assertEquals(me.userid, clip.getPrimaryClip().getItemAt(0).getText().toString());

        s.findViewById(R.id.btnJubao).performClick();
        assertEquals("举报违法信息", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        s.findViewById(R.id.btnZhuxiao).performClick();
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("注销账号", shadowOf(cancel).getTitle().toString());
        // The negative button dismisses the cancel dialog and takes no further action.
        cancel.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(cancel.isShowing());

        s.findViewById(R.id.btnXieyi).performClick();
        ShowWebActivity web = Harness.follow(ShowWebActivity.class);
        // Terms opens ShowWebActivity, which loads the page with id 258; privacy passes id 260 in
        // its "url" extra.
        assertEquals("https://info.example/?app=home&func=show&id=258", shadowOf((android.webkit.WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
        s.findViewById(R.id.btnYingsi).performClick();
        assertEquals("https://info.example/?app=home&func=show&id=260", Harness.next(ShowWebActivity.class).getStringExtra("url"));
    }

    @Test
    public void aDisguiseSiteEnablesItsAliasHidesTheMainIconAndRestarts() {
        Harness.Member me = Harness.signIn();
        Harness.main(me);
        becomeVip(me);
        SettingActivity s = settings();
        app().clearNextStartedActivities();
        PackageManager pm = s.getPackageManager();
        ComponentName toutiao = new ComponentName(PKG, PKG + ".Activity_Toutiao");

        s.findViewById(R.id.remidianhome).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Choosing disguise item 1 enables the Activity_Toutiao alias and disables the main
        // launcher component.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(toutiao));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(MAIN));
        assertEquals(AssistService.class.getName(), app().getNextStoppedService().getComponent().getClassName());
        // the pick is stored before the restart, which waits for the click handler to return
        assertEquals(1, App.sh.getInt("setting_appitem", 0));
        assertEquals("https://m.toutiao.com", App.sh.getString("setting_homepage", ""));
        // Before the looper runs, nothing has been started and the process is still alive.
        assertNull(app().peekNextStartedActivity());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // After the restart, the disguise alias is the activity that was started.
        assertEquals(toutiao.getClassName(), app().getNextStartedActivity().getComponent().getClassName());

        // the main icon shown and hidden again by hand
        s = settings();
        // The show-icon button is visible while a disguise is active, and each click toggles
        // MAIN's enabled state.
        View showIcon = s.findViewById(R.id.btn_showicon);
        assertEquals(View.VISIBLE, showIcon.getVisibility());
        showIcon.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(MAIN));
        showIcon.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(MAIN));

        // back to the app's own site: main icon on, disguise off
        s.findViewById(R.id.remidianhome).performClick();
        // Item 0 reverses the disguise: MAIN is enabled again and the alias is disabled.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(MAIN));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(toutiao));
    }

    @Test
    public void exitLogsOutClearsPrefsAndStopsTheSocketAndService() {
        Harness.Member me = Harness.signIn();
        Harness.main(me);
        assertTrue(WebSocketUtil.openWebSocket);
        SettingActivity s = settings();
        s.findViewById(R.id.btnExit).performClick();
        Dialog.btnCancel.performClick();
        // Cancel leaves the stored uid in place.
        assertEquals(me.uid, App.sh.getInt("uid", 0));

        s.findViewById(R.id.btnExit).performClick();
        Dialog.btnConfirm.performClick();
        // Confirm clears every preference, resets App.UID to 0 and closes the socket; this
        // completes asynchronously, so the test polls.
        Harness.waitFor(() -> App.sh.getAll().isEmpty() && App.UID == 0 && !WebSocketUtil.openWebSocket);
        Harness.waitFor(() -> {
            // Each call takes the next stopped service, so polling works through them until
            // AssistService appears.
            Intent stopped = app().getNextStoppedService();
            return stopped != null && AssistService.class.getName().equals(stopped.getComponent().getClassName());
        });
    }
}
