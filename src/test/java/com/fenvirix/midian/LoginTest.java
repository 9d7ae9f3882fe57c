/*
 * Drives the login screen under Robolectric against the member server that Harness talks to. Each
 * test reaches LoginActivity through MainActivity's start with no uid, fills the mobile, code and
 * terms checkbox, clicks a button, then checks toasts, button text, the next started activity and
 * what App.sh holds. Local refusals appear as toasts after one main-looper idle. Server answers
 * are polled for with Harness.waitFor instead. The last tests use the socket login and the media
 * screen to show that a second login of the same mobile clears uid, sign and userid from the
 * prefs.
 */
package com.fenvirix.midian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import Api.Dialog;
import Api.WebSocketUtil;
import browser.WebViewModule;

/** SMS code, log in, privacy consent, account check. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * The get-code endpoint. Tests post to it directly to issue a code for a mobile before typing
     * that code in, as the app's own button would.
     */
    private static final String SMS = "https://member.example/?data=member&file=sms&func=get_sms_code";

    /** The app's start without a uid: MainActivity opens LoginActivity. */
    private static LoginActivity openLogin() {
        // Building MainActivity while no uid is stored is what starts LoginActivity. The
        // controller is dropped because only the started screen is used.
        Robolectric.buildActivity(MainActivity.class).setup();
        return Harness.follow(LoginActivity.class);
    }

    /**
     * Sets all three inputs on every call, so each call fully replaces the previous state,
     * including unticking the terms.
     */
    private static void fill(LoginActivity login, String mobile, String code, boolean agreed) {
        ((EditText) login.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) login.findViewById(R.id.password)).setText(code);
        ((CheckBox) login.findViewById(R.id.loginCheck)).setChecked(agreed);
    }

    /**
     * Clicks, then idles the main looper once so a toast posted by the click handler is shown. The
     * toast text doubles as the assertion message, so a failure names the expected toast.
     */
    private static void refused(LoginActivity login, int button, String toast) {
        login.findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(toast, ShadowToast.showedToast(toast));
    }

    @Test
    public void getCodeCountsDownStoresTheMemberAndOpensTheMainScreen() throws Exception {
        LoginActivity login = openLogin();
        String mobile = Harness.newMobile();
        fill(login, mobile, "", true);
        TextView getcode = login.findViewById(R.id.btn_getcode);
        getcode.performClick();
        // The label turns into a seconds countdown only after the code request went through; the
        // refusals in the next test leave the original label in place.
        Harness.waitFor(() -> getcode.getText().toString().matches("\\d+s后重发"));
        Harness.next(MainActivity.class);
        // The login screen finishes two seconds after the main screen starts, so the looper is
        // advanced by that much before isFinishing is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(login.isFinishing());
        assertTrue(ShadowToast.showedToast("验证码已发送"));
        assertNotNull(Harness.smsCode(mobile));
        // The uid in prefs must agree with App.UID and with the member the server returns for that
        // uid and sign.
        int uid = App.sh.getInt("uid", 0);
        JSONObject member = Harness.memberOnServer(uid, App.sh.getString("sign", "")).getJSONObject("member");
        assertEquals(uid, App.UID);
        assertEquals(App.sh.getString("sign", ""), member.getString("sign"));
        assertEquals(member.getString("nickname"), App.sh.getString("nickname", ""));
    }

    @Test
    public void getCodeRefusesNoNetworkShortNumberAndUntickedTerms() {
        LoginActivity login = openLogin();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved, then set to null to stand for no connection, and put back
        // before the next case so later requests can reach the server.
        NetworkInfo up = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        fill(login, Harness.newMobile(), "", true);
        refused(login, R.id.btn_getcode, "网络未连接，请检查网络连接");
        shadowOf(cm).setActiveNetworkInfo(up);
        // Ten digits, refused locally with the same toast as an empty number.
        fill(login, "1391234567", "", true);
        refused(login, R.id.btn_getcode, "请输入您的手机号码");
        fill(login, Harness.newMobile(), "", false);
        refused(login, R.id.btn_getcode, "请认真阅读相关条款并同意条款");
        // None of the three refusals started a countdown or stored a uid.
        assertEquals("获取验证码", ((TextView) login.findViewById(R.id.btn_getcode)).getText().toString());
        assertEquals(0, App.sh.getInt("uid", 0));
        fill(login, "+8613912345", "", true); // 11 characters, which the server refuses
        login.findViewById(R.id.btn_getcode).performClick();
        // A server-side refusal is shown on the login button's text, not as a toast, and no screen
        // starts.
        Harness.waitFor(() -> ((TextView) login.findViewById(R.id.btn_login)).getText().toString().equals("手机号码格式不正确"));
        assertNull(Harness.next());
    }

    @Test
    public void loginWithTheIssuedCodeStoresTheMemberAndOpensTheMainScreen() throws Exception {
        LoginActivity login = openLogin();
        String mobile = Harness.newMobile();
        // Issues a code for this mobile from the test itself so Harness.smsCode can read it back
        // for the login form.
        Harness.post(SMS, "do", "do", "mobile", mobile);
        fill(login, mobile, Harness.smsCode(mobile), true);
        login.findViewById(R.id.btn_login).performClick();
        Harness.next(MainActivity.class);
        assertFalse(login.isFinishing()); // the login screen stays live and closes two seconds later
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(login.isFinishing());
        int uid = App.sh.getInt("uid", 0);
        JSONObject one = Harness.memberOnServer(uid, App.sh.getString("sign", ""));
        JSONObject member = one.getJSONObject("member");
        assertEquals(App.sh.getString("sign", ""), member.getString("sign"));
        assertEquals(member.getString("nickname"), App.sh.getString("nickname", ""));
        // userid is stored from the server's number field and vip from the member's viptime; the
        // avatar path is built from App.Folder and the uid.
        assertEquals(one.getString("number"), App.sh.getString("userid", ""));
        assertEquals(member.getInt("viptime"), App.sh.getInt("vip", -1));
        assertEquals(App.Folder + "/member-" + uid + ".png", App.sh.getString("image", ""));
        assertEquals(uid, App.UID);
    }

    @Test
    public void loginRefusesMissingFieldsAndUntickedTermsAndAWrongCodeFails() {
        LoginActivity login = openLogin();
        String mobile = Harness.newMobile();
        fill(login, "", "123456", true);
        refused(login, R.id.btn_login, "请输入您的手机号码");
        fill(login, mobile, "", true);
        refused(login, R.id.btn_login, "请输入手机短信中的验证码");
        fill(login, mobile, "123456", false);
        refused(login, R.id.btn_login, "请认真阅读相关条款并同意条款");
        Harness.post(SMS, "do", "do", "mobile", mobile);
        fill(login, mobile, "000000", true); // codes are 100000..999999
        TextView button = login.findViewById(R.id.btn_login);
        button.performClick();
        // A wrong code is reported on the button text; nothing starts and no sign is stored.
        Harness.waitFor(() -> button.getText().toString().equals("登录失败，用户名或密码错误"));
        assertNull(Harness.next());
        assertFalse(App.sh.contains("sign"));
    }

    @Test
    public void privacyConsentLinksOpenTheBrowserAndConfirmIsStored() {
        LoginActivity login = openLogin();
        // The consent dialog shows because the consent pref is still 0. Its message must hold
        // exactly two clickable links, and the second opens the web page with id 260.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(R.id.dialog_message);
        ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[1].onClick(message);
        ShowWebActivity page = Harness.follow(ShowWebActivity.class);
        assertEquals("https://info.example/?app=home&func=show&id=260", shadowOf((WebViewModule) page.findViewById(R.id.webview)).getLastLoadedUrl());
        Dialog.btnConfirm.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, App.sh.getInt("yingsizhengce", 0));
    }

    @Test
    public void privacyConsentIsAskedAgainUntilConfirmed() {
        openLogin();
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling stores nothing, so the next login screen asks again with a new dialog. After
        // confirming, a third login screen shows no dialog, leaving the second as the latest.
        Dialog.btnCancel.performClick();
        assertFalse(first.isShowing());
        assertEquals(0, App.sh.getInt("yingsizhengce", 0));
        openLogin();
        AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(first, second);
        Dialog.btnConfirm.performClick();
        openLogin();
        assertSame(second, ShadowDialog.getLatestDialog());
    }

    @Test
    public void socketLoginRefreshesTheMemberAndALoginElsewhereLogsOut() {
        Harness.Member me = Harness.signIn();
        // Stale nickname and userid are written first, so the wait can only pass once the socket
        // login has refreshed both from the server.
        App.editor.putString("nickname", "old").putString("userid", "0").commit();
        MainActivity main = Harness.main(me);
        Harness.waitFor(() -> me.nickname.equals(App.sh.getString("nickname", "")) && me.userid.equals(App.sh.getString("userid", "")));
        // Logging the same mobile in again stands for a login on another device.
        Harness.login(me.mobile);
        // the network comes back: NetworkChangeReceiver logs the socket in again
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The reconnect finds the session taken and logs out: uid, sign and userid leave the
        // prefs, App.UID drops to 0, the socket refuses to send and the login screen opens.
        Harness.waitFor(() -> !App.sh.contains("uid") && main.isFinishing());
        assertFalse(App.sh.contains("sign"));
        assertFalse(App.sh.contains("userid"));
        assertEquals(0, App.UID);
        assertFalse(WebSocketUtil.webSocket.send("{}"));
        Harness.next(LoginActivity.class);
    }

    @Test
    public void mediaScreenChecksTheMemberAndAStaleSignClearsThePrefs() {
        Harness.Member me = Harness.signIn();
        // A stale nickname shows whether the media screen's member check ran.
        App.editor.putString("nickname", "old").commit();
        Robolectric.buildActivity(MediaActivity.class).setup();
        Harness.waitFor(() -> me.nickname.equals(App.sh.getString("nickname", "")));
        assertEquals(me.sign, App.sh.getString("sign", ""));
        // No log line may contain the sign.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains(me.sign));
        Harness.login(me.mobile);
        Robolectric.buildActivity(MediaActivity.class).setup();
        Harness.waitFor(() -> !App.sh.contains("uid")); // then System.exit, a SecurityException here
        assertFalse(App.sh.contains("sign"));
    }

    @Test
    public void theSocketLoginStoresTheMemberWhenNoSignIsStored() {
        Harness.Member me = Harness.signIn();
        // With sign removed, the socket login must store it again along with the refreshed
        // nickname.
        App.editor.remove("sign").putString("nickname", "old").commit();
        Harness.main(me);
        Harness.waitFor(() -> me.nickname.equals(App.sh.getString("nickname", "")) && App.sh.contains("sign"));
    }
}
