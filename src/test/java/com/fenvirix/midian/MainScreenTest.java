package com.fenvirix.midian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import Api.MD5Utils;
import Api.WebSocketUtil;
import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J1 (unread badge), J6 (M key and settings key on the main screen), J7 (PIN pad). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    static final String PIN = "123456";

    @Before
    public void reset() {
        WebSocketUtil.stop();
        App.PushId = null;
        App.FriendPass = false;
    }

    // ---- shared with FriendTest ----

    static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The next screen that the app started, from any of its contexts. */
    static Intent next() {
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent next(Class<?> screen) {
        Intent intent = next();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    static void press(Activity a, int key) {
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, key, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t + 50, KeyEvent.ACTION_UP, key, 0));
    }

    /** Down, the repeat that the system marks as long press, up. */
    static void longPress(Activity a, int key) {
        long t = SystemClock.uptimeMillis();
        KeyEvent down = new KeyEvent(t, t, KeyEvent.ACTION_DOWN, key, 0);
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(KeyEvent.changeTimeRepeat(down, t + 500, 1, KeyEvent.FLAG_LONG_PRESS));
        a.dispatchKeyEvent(new KeyEvent(t, t + 600, KeyEvent.ACTION_UP, key, 0));
    }

    static DialActivity dial(Intent intent, int type) {
        assertEquals(DialActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getIntExtra("type", 0));
        return Robolectric.buildActivity(DialActivity.class, intent).setup().get();
    }

    /** Clicks the pad's keys by their labels ("Del", "AC", "提交" or digits). */
    static void type(String... keys) {
        for (String key : keys) {
            boolean found = false;
            for (int i = 0; i < DialActivity.RecyclerView_Dial.getChildCount(); i++) {
                View item = DialActivity.RecyclerView_Dial.getChildAt(i);
                if (((TextView) item.findViewById(R.id.number)).getText().toString().equals(key)) {
                    item.performClick();
                    found = true;
                }
            }
            assertTrue("no key " + key, found);
        }
    }

    static void typeDigits(String digits) {
        for (char c : digits.toCharArray()) type(String.valueOf(c));
    }

    static void addChat(int from, int to, String text) {
        App.db.execSQL("insert into chat(MessageId,ToUid,FromUid,Message,Inputtime,IsRead) values (0,?,?,?,0,0)", new Object[]{to, from, text});
    }

    static long chatRows(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, "chat");
    }

    /** A message from one member to another, numbered by the stand-in as send_msg numbers it, sent over the sender's socket. */
    static void sendChat(WebSocket ws, Harness.Member from, Harness.Member to, String text) throws Exception {
        int id = Harness.post(Harness.WEB + "?data=midian&file=message&func=send_msg", "friend_uid", "" + to.uid, "uid", "" + from.uid,
                "message", text, "yingyong", "", "inputtime", "" + System.currentTimeMillis() / 1000, "do", "do").getInt("messageId");
        ws.send(new JSONObject().put("type", "ChatMessage").put("messageid", id).put("fromuid", from.uid).put("uid", to.uid)
                .put("chatId", to.uid).put("yingyong", "").put("mediaurl", "").put("message", text).put("inputtime", 0).toString());
    }

    // ---- J1 ----

    @Test
    public void unreadBadgeFollowsTheSocket() throws Exception {
        Harness.Member me = Harness.signIn(), friend = Harness.signUp();
        App.editor.putBoolean("OpenSound", false).putBoolean("OpenVibrate", false).commit();
        startMain();
        Harness.waitFor(() -> String.valueOf(me.uid).equals(App.PushId));
        assertEquals(View.GONE, MainActivity.message_number.getVisibility());
        BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        WebSocket ws = Harness.socket(friend, frames);
        sendChat(ws, friend, me, "one");
        sendChat(ws, friend, me, "two");
        Harness.waitFor(() -> MainActivity.message_number.getVisibility() == View.VISIBLE
                && "2".equals(MainActivity.message_number.getText().toString()));
        ws.close(1000, null);
    }

    // ---- J6 ----

    @Test
    public void mKeyOpensByVerificationModeAndTheSettingsKeyThePad() {
        Harness.signIn();
        App.editor.putInt("friend_uid", 41).putInt("friend_userid", 80000041).commit();
        MainActivity main = startMain();

        App.editor.putInt("setting_yanzhengmode", 1).commit();
        press(main, KeyEvent.KEYCODE_M);
        dial(next(), 1);

        App.editor.putInt("setting_yanzhengmode", 2).putInt("setting_clickmkey", 1).commit();
        press(main, KeyEvent.KEYCODE_M);
        next(FriendActivity.class);
        assertTrue(App.FriendPass);

        App.FriendPass = false;
        App.editor.putInt("setting_yanzhengmode", 3).commit();
        press(main, KeyEvent.KEYCODE_M);
        Intent chat = next(ChatActivity.class);
        assertEquals(41, chat.getIntExtra("uid", 0));
        assertEquals(80000041, chat.getIntExtra("userid", 0));
        assertTrue(App.FriendPass);

        press(main, KeyEvent.KEYCODE_S);
        dial(next(), 2);
    }

    @Test
    public void fingerprintModeEntersWhenTheSensorAcceptsElseThePinPad() {
        Harness.signIn();
        App.editor.putInt("setting_clickmkey", 1).commit();
        MainActivity main = startMain();
        ShadowFingerprintManager sensor = Shadow.extract(main.getSystemService(FingerprintManager.class));

        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(false);
        press(main, KeyEvent.KEYCODE_M);
        dial(next(), 1);
        assertEquals("本机未录入指纹，请使用密码验证", ShadowToast.getTextOfLatestToast());

        sensor.setDefaultFingerprints(1);
        press(main, KeyEvent.KEYCODE_M);
        assertNull(next());
        sensor.authenticationFails();
        assertNull(next());
        assertEquals("指纹验证失败，请重试", ShadowToast.getTextOfLatestToast());
        sensor.authenticationSucceeds();
        next(FriendActivity.class);
        assertTrue(App.FriendPass);
    }

    @Test
    public void longPressMDeletesTheChatByModeAfterABackupAndIsNoClick() {
        Harness.Member me = Harness.signIn();
        MainActivity main = startMain();
        addChat(7, me.uid, "a");
        addChat(me.uid, 7, "b");

        longPress(main, KeyEvent.KEYCODE_M);
        assertEquals(2, chatRows(App.db));
        assertNull(next());

        App.editor.putInt("setting_longclickmkey", 1).commit();
        longPress(main, KeyEvent.KEYCODE_M);
        assertEquals(0, chatRows(App.db));
        assertNull(next());

        addChat(7, me.uid, "c");
        java.io.FilenameFilter backups = (d, name) -> name.startsWith("midian_backup_");
        File[] before = new File(App.Folder).listFiles(backups);
        App.editor.putInt("setting_longclickmkey", 2).commit();
        longPress(main, KeyEvent.KEYCODE_M);
        assertEquals(0, chatRows(App.db));
        File[] after = new File(App.Folder).listFiles(backups);
        assertEquals((before == null ? 0 : before.length) + 1, after.length);
        File backup = after[0];
        for (File f : after) if (f.lastModified() > backup.lastModified()) backup = f;
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, chatRows(copy));
        copy.close();
    }

    // ---- J7 ----

    @Test
    public void pinOpensFriendsOrTheLastChatAndTheSettings() {
        Harness.signIn();
        App.editor.putString("password", MD5Utils.stringToMD5(PIN)).putInt("setting_yanzhengmode", 1)
                .putInt("setting_clickmkey", 1).commit();
        MainActivity main = startMain();

        press(main, KeyEvent.KEYCODE_M);
        DialActivity pad = dial(next(), 1);
        typeDigits("12345");
        assertEquals("*****", DialActivity.txtNumber.getText().toString());
        assertNull(next());
        typeDigits("6");
        next(FriendActivity.class);
        assertTrue(App.FriendPass && pad.isFinishing());

        App.editor.putInt("setting_clickmkey", 0).putInt("friend_uid", 41).putInt("friend_userid", 80000041).commit();
        press(main, KeyEvent.KEYCODE_M);
        dial(next(), 1);
        typeDigits(PIN);
        Intent chat = next(ChatActivity.class);
        assertEquals(41, chat.getIntExtra("uid", 0));
        assertEquals(80000041, chat.getIntExtra("userid", 0));

        press(main, KeyEvent.KEYCODE_S);
        dial(next(), 2);
        typeDigits(PIN);
        next(SettingActivity.class);
    }

    @Test
    public void delAndAcEditTheEnteredPin() {
        Harness.signIn();
        App.editor.putString("password", MD5Utils.stringToMD5(PIN)).putInt("setting_clickmkey", 1).commit();
        dial(new Intent(RuntimeEnvironment.getApplication(), DialActivity.class).putExtra("type", 1), 1);
        typeDigits("19");
        type("AC");
        assertEquals("", DialActivity.txtNumber.getText().toString());
        typeDigits("1239");
        type("Del");
        assertEquals("***", DialActivity.txtNumber.getText().toString());
        assertNull(next());
        typeDigits("456");
        next(FriendActivity.class);
    }

    @Test
    public void deleteCodeWipesTheChat() {
        Harness.Member me = Harness.signIn();
        App.editor.putString("password", MD5Utils.stringToMD5(PIN)).putInt("setting_deletecode", 2580).commit();
        addChat(7, me.uid, "a");
        DialActivity pad = dial(new Intent(RuntimeEnvironment.getApplication(), DialActivity.class).putExtra("type", 2), 2);
        typeDigits("258");
        assertEquals(1, chatRows(App.db));
        typeDigits("0");
        assertEquals(0, chatRows(App.db));
        assertTrue(pad.isFinishing());
        assertNull(next());
        assertEquals("输入错误，请重新输入", ShadowToast.getTextOfLatestToast());
    }
}
