/*
 * Checks what MainActivity's M and S keys do under different setting_* prefs and how
 * DialActivity's PIN pad answers typed digits. Each test signs in through Harness and writes the
 * relevant prefs through App.editor before pressing a key. It then reads the started intent with
 * next() and checks App.FriendPass, the chat rows or the backup files. The stored password is the
 * MD5 of PIN, so typing PIN's digits is what opens the pad.
 */
package com.fenvirix.midian;

import static com.fenvirix.midian.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.view.KeyEvent;

import java.io.File;

import Api.MD5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** The M key on the main screen; the PIN pad and the settings key. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Typed as digits on the pad; only its MD5 is stored as the password pref.
     */
    static final String PIN = "123456";

    // ---- M key ----

    @Test
    public void mKeyOpensFriendsOrTheLastChatDirectlyByMode() {
        Harness.Member me = Harness.signIn();
        // friend_uid and friend_userid name the chat that the last-chat paths open.
        App.editor.putInt("friend_uid", 41).putInt("friend_userid", 80000041).commit();
        MainActivity main = main(me);

        // Mode 2 opens the friends list with no check. Mode 3 opens the last chat with no check,
        // even though setting_clickmkey still asks for friends.
        App.editor.putInt("setting_yanzhengmode", 2).putInt("setting_clickmkey", 1).commit();
        press(main, KeyEvent.KEYCODE_M);
        next(FriendActivity.class);
        assertTrue(App.FriendPass);

        // FriendPass is reset so that the next assertion can only pass if the chat path sets it
        // again.
        App.FriendPass = false;
        App.editor.putInt("setting_yanzhengmode", 3).commit();
        press(main, KeyEvent.KEYCODE_M);
        Intent chat = next(ChatActivity.class);
        assertEquals(41, chat.getIntExtra("uid", 0));
        assertEquals(80000041, chat.getIntExtra("userid", 0));
        assertTrue(App.FriendPass);
    }

    @Test
    public void fingerprintModeEntersWhenTheSensorAcceptsElseThePinPad() {
        // No setting_yanzhengmode is written, so this runs in the mode the test expects for an
        // absent pref: fingerprint.
        Harness.Member me = Harness.signIn();
        App.editor.putInt("setting_clickmkey", 1).commit();
        MainActivity main = main(me);
        ShadowFingerprintManager sensor = Shadow.extract(main.getSystemService(FingerprintManager.class));

        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(false);
        press(main, KeyEvent.KEYCODE_M);
        // Hardware present but no print enrolled: the pad opens in mode 1 and a toast explains
        // why.
        dial(next(), 1);
        assertTrue(ShadowToast.showedToast("本机未录入指纹，请使用密码验证"));

        // With one print enrolled, pressing M starts nothing until the sensor answers. A failed
        // match only shows a toast; a successful one opens friends.
        sensor.setDefaultFingerprints(1);
        press(main, KeyEvent.KEYCODE_M);
        assertNull(next());
        sensor.authenticationFails();
        assertNull(next());
        assertTrue(ShadowToast.showedToast("指纹验证失败，请重试"));
        sensor.authenticationSucceeds();
        next(FriendActivity.class);
        assertTrue(App.FriendPass);
    }

    @Test
    public void longPressMDeletesTheChatByModeAfterABackupAndIsNoClick() {
        Harness.Member me = Harness.signIn();
        MainActivity main = main(me);
        // One chat row in each direction between the member and uid 7.
        addChat(7, me.uid, "a");
        addChat(me.uid, 7, "b");

        // With setting_longclickmkey unset, a long press keeps both rows and starts nothing, so it
        // is not taken as a click.
        longPress(main, KeyEvent.KEYCODE_M);
        assertEquals(2, chatRows(App.db));
        assertNull(next());

        App.editor.putInt("setting_longclickmkey", 1).commit();
        longPress(main, KeyEvent.KEYCODE_M);
        assertEquals(0, chatRows(App.db));
        assertNull(next());

        addChat(7, me.uid, "c");
        java.io.FilenameFilter backups = (d, name) -> name.startsWith("midian_backup_");
        // Backups are counted before and after because the folder may already hold some.
        File[] before = new File(App.Folder).listFiles(backups);
        App.editor.putInt("setting_longclickmkey", 2).commit();
        longPress(main, KeyEvent.KEYCODE_M);
        assertEquals(0, chatRows(App.db));
        File[] after = new File(App.Folder).listFiles(backups);
        // Exactly one new backup must appear. The newest by modification time must still hold the
        // single row that existed before the delete.
        assertEquals((before == null ? 0 : before.length) + 1, after.length);
        File backup = after[0];
        for (File f : after) if (f.lastModified() > backup.lastModified()) backup = f;
        SQLiteDatabase copy = SQLiteDatabase.openDatabase(backup.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, chatRows(copy));
        copy.close();
    }

    // ---- PIN pad ----

    @Test
    public void pinOpensFriendsOrTheLastChatAndTheSettings() {
        Harness.Member me = Harness.signIn();
        App.editor.putString("password", MD5Utils.stringToMD5(PIN)).putInt("setting_yanzhengmode", 1)
                .putInt("setting_clickmkey", 1).commit();
        MainActivity main = main(me);

        press(main, KeyEvent.KEYCODE_M);
        // Five digits show five stars and start nothing. The sixth completes PIN, which opens
        // friends and finishes the pad.
        DialActivity pad = dial(next(), 1);
        typeDigits("12345");
        assertEquals("*****", DialActivity.txtNumber.getText().toString());
        assertNull(next());
        typeDigits("6");
        next(FriendActivity.class);
        assertTrue(App.FriendPass && pad.isFinishing());

        // With setting_clickmkey 0, the same correct PIN opens the last chat instead.
        App.editor.putInt("setting_clickmkey", 0).putInt("friend_uid", 41).putInt("friend_userid", 80000041).commit();
        press(main, KeyEvent.KEYCODE_M);
        dial(next(), 1);
        typeDigits(PIN);
        Intent chat = next(ChatActivity.class);
        assertEquals(41, chat.getIntExtra("uid", 0));
        assertEquals(80000041, chat.getIntExtra("userid", 0));

        // S opens the pad in mode 2, where a correct PIN leads to the settings screen.
        press(main, KeyEvent.KEYCODE_S);
        dial(next(), 2);
        typeDigits(PIN);
        next(SettingActivity.class);
    }

    @Test
    public void delAndAcEditTheEnteredPin() {
        Harness.signIn();
        App.editor.putString("password", MD5Utils.stringToMD5(PIN)).putInt("setting_clickmkey", 1).commit();
        // The pad is opened directly with type 1, without going through the main screen.
        dial(new Intent(RuntimeEnvironment.getApplication(), DialActivity.class).putExtra("type", 1), 1);
        typeDigits("19");
        // AC clears every digit, while Del removes only the last one. After 1239 and Del the entry
        // is 123, and typing 456 completes PIN.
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
        // In mode 2, setting_deletecode 2580 acts as a second code. After three digits the chat is
        // untouched; the fourth wipes it, finishes the pad, starts nothing and shows the same
        // toast as a wrong entry.
        App.editor.putString("password", MD5Utils.stringToMD5(PIN)).putInt("setting_deletecode", 2580).commit();
        addChat(7, me.uid, "a");
        DialActivity pad = dial(new Intent(RuntimeEnvironment.getApplication(), DialActivity.class).putExtra("type", 2), 2);
        typeDigits("258");
        assertEquals(1, chatRows(App.db));
        typeDigits("0");
        assertEquals(0, chatRows(App.db));
        assertTrue(pad.isFinishing());
        assertNull(next());
        assertTrue(ShadowToast.showedToast("输入错误，请重新输入"));
    }
}
