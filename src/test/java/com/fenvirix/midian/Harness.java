package com.fenvirix.midian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * What the tests share: the stand-in server's SMS file and direct calls (to play a second member),
 * a member signed in the way LoginActivity stores one (with the app's statics reset), the main screen
 * with its socket logged in, the screens that the app starts, keys and the PIN pad, waiting on the
 * app's network callbacks, and a guard that turns the app's System.exit into an exception.
 */
public final class Harness {
    static final String WEB = "https://web.example/";
    private static final Random RANDOM = new Random();
    private static final OkHttpClient HTTP = new OkHttpClient();

    static {
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkExit(int status) {
                for (StackTraceElement frame : Thread.currentThread().getStackTrace())
                    if (!frame.getClassName().startsWith(Harness.class.getName())
                            && frame.getClassName().matches("(Api|service|Receiver|com\\.fenvirix\\.midian)\\..*")) throw new SecurityException("exit " + status);
            }
        });
    }

    /** A member of the stand-in server, as its login answers. */
    static final class Member {
        int uid;
        String sign, nickname, userid, mobile;
    }

    private Harness() { }

    static String newMobile() {
        return "139" + String.format("%08d", RANDOM.nextInt(100_000_000));
    }

    /** The last SMS code that the stand-in "sent" to this number. */
    static String smsCode(String mobile) {
        String[] code = {null};
        waitFor(() -> {
            try {
                List<String> lines = Files.readAllLines(new File("stubs/run/sms.txt").toPath());
                for (String line : lines) if (line.startsWith(mobile + " ")) code[0] = line.substring(mobile.length() + 1).trim();
            } catch (Exception e) {
                return false;
            }
            return code[0] != null;
        });
        return code[0];
    }

    static JSONObject post(String url, String... fields) {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) form.add(fields[i], fields[i + 1]);
        try (Response response = HTTP.newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
            return new JSONObject(response.body().string());
        } catch (Exception e) {
            throw new AssertionError(url, e);
        }
    }

    /** A new member made on the stand-in server by its SMS code and login, as the app's two calls make it. */
    static Member signUp() {
        Member m = new Member();
        m.mobile = newMobile();
        try {
            JSONObject result = login(m.mobile);
            JSONObject member = new JSONObject(result.getString("member"));
            m.uid = member.getInt("uid");
            m.sign = member.getString("sign");
            m.nickname = member.getString("nickname");
            m.userid = result.getString("number");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return m;
    }

    /** A login by SMS code on the stand-in, as LoginActivity's two calls make it (elsewhere, for a member already signed in). */
    static JSONObject login(String mobile) {
        post("https://member.example/?data=member&file=sms&func=get_sms_code", "do", "do", "mobile", mobile);
        return post(WEB + "?data=midian&file=member&func=login", "mobile", mobile, "password", smsCode(mobile), "type", "midian");
    }

    /** The server's answer about a member under the sign given, its "member" parsed. */
    static JSONObject memberOnServer(int uid, String sign) {
        JSONObject one = post(WEB + "?data=midian&file=member&func=get_member_one", "uid", "" + uid, "sign", sign, "chatid", "0", "type", "midian");
        try {
            return one.put("member", new JSONObject(one.getString("member")));
        } catch (JSONException e) {
            throw new AssertionError(one.toString(), e);
        }
    }

    /** Stores the member the way LoginActivity does after a login. */
    static Member signIn(Member m) {
        // A socket left open by an earlier test would keep MainActivity from starting its own.
        Api.WebSocketUtil.stop();
        Api.WebSocketUtil.openWebSocket = false;
        // App's statics outlive a test in this JVM: start each member with a closed chat, the screen on, no player.
        App.IsChatActivity = 0;
        App.FriendPass = false;
        App.PushId = null;
        App.isScreenOn = true; // as AppLock finds it; left false by a test that turned the screen off
        SettingActivity.updatetis = null;
        service.MusicService.mediaPlayer = null;
        service.MusicService.id = 0;
        service.MusicService.MediaPosinton = 0;
        service.MusicService.MediaState = 0;
        MediaActivity.mDatas = null;
        // The message tone that WebSocketUtil.PlayMusic plays (prefs unset: sound on).
        Api.WebSocketUtil.mediaPlayer = null;
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.fenvirix.midian/" + R.raw.message),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        App.editor.putInt("uid", m.uid).putString("sign", m.sign).putString("nickname", m.nickname)
                .putString("userid", m.userid).putInt("vip", 0).commit();
        App.UID = m.uid;
        App.Sign = m.sign;
        return m;
    }

    static Member signIn() {
        return signIn(signUp());
    }

    /** The launcher screen of the member signed in, its socket logged in and the "connecting" banner hidden. */
    static MainActivity main(Member me) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> String.valueOf(me.uid).equals(App.PushId) && MainActivity.top_tis.getVisibility() == View.GONE);
        return main;
    }

    /** The next screen that the app started, from any of its contexts (null: none). */
    static Intent next() {
        ShadowLooper.idleMainLooper();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next screen that the app starts, waited for (answers of the server start some); it must be this one. */
    static Intent next(Class<? extends Activity> screen) {
        Intent[] next = {null};
        waitFor(() -> (next[0] = next()) != null);
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The next screen that the app starts, built as the system would build it. */
    static <T extends Activity> T follow(Class<T> screen) {
        return Robolectric.buildActivity(screen, next(screen)).setup().get();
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

    /** The PIN pad that the app started, of that type. */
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

    /** A message as the sender's ChatActivity sends it: send_msg numbers it, then its frame goes over the sender's socket (null: it waits on the server, unread). */
    static int say(Member from, Member to, WebSocket ws, String text) {
        int id = post(WEB + "?data=midian&file=message&func=send_msg", "friend_uid", "" + to.uid, "uid", "" + from.uid, "message", text,
                "yingyong", "", "inputtime", "" + System.currentTimeMillis() / 1000, "do", "do").optInt("messageId");
        if (ws != null) ws.send(chatFrame(id, from, to, text));
        return id;
    }

    static String chatFrame(int id, Member from, Member to, String text) {
        try {
            return new JSONObject().put("type", "ChatMessage").put("messageid", id).put("fromuid", from.uid).put("uid", to.uid)
                    .put("chatId", to.uid).put("yingyong", "").put("mediaurl", "").put("message", text)
                    .put("inputtime", System.currentTimeMillis() / 1000).toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the app's chat notification (Api.Notification). */
    static String notified() {
        android.app.Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class))
                .getNotification(Api.Notification.NOTIFICATION_ID);
        assertNotNull("no chat notification", n);
        return n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    /** A paid member for a day, through the stand-in's control path (the app learns it at its next member refresh). */
    static void vip(Member m) {
        post(WEB + "?data=test&func=set_vip", "uid", "" + m.uid, "viptime", "" + (System.currentTimeMillis() / 1000 + 86400));
    }

    /** A chat row in the app's database, as WebSocketUtil stores a message. */
    static void addChat(int from, int to, String text) {
        App.db.execSQL("insert into chat(MessageId,ToUid,FromUid,Message,Inputtime,IsRead) values (0,?,?,?,0,0)", new Object[]{to, from, text});
    }

    static long chatRows(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, "chat");
    }

    /** Makes two members friends through the server's own NewFriend path. */
    static void befriend(Member a, Member b) {
        BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        WebSocket ws = socket(a, frames);
        ws.send("{\"type\":\"NewFriend\",\"fromuid\":" + a.uid + ",\"touid\":" + b.uid + ",\"chatId\":" + b.uid + ",\"message\":\"hi\"}");
        waitFor(() -> post(WEB + "/?data=midian&file=midian&func=get_number", "number", b.userid, "uid", String.valueOf(a.uid)).optInt("code") == 2);
        ws.close(1000, null);
    }

    /** A socket of another member, logged in, whose frames land in the queue. */
    static WebSocket socket(Member m, BlockingQueue<JSONObject> frames) {
        WebSocket ws = HTTP.newWebSocket(new Request.Builder().url("https://chat.example/wss").build(), new WebSocketListener() {
            @Override public void onMessage(WebSocket webSocket, String text) {
                try {
                    frames.add(new JSONObject(text));
                } catch (Exception e) {
                    throw new AssertionError(text, e);
                }
            }
        });
        ws.send("{\"type\":\"Login\",\"uid\":" + m.uid + "}");
        JSONObject login = take(frames);
        if (!"Login".equals(login.optString("type"))) fail("no Login answer: " + login);
        return ws;
    }

    static JSONObject take(BlockingQueue<JSONObject> frames) {
        try {
            JSONObject frame = frames.poll(10, java.util.concurrent.TimeUnit.SECONDS);
            if (frame == null) fail("no frame from the stand-in server");
            return frame;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not met in time");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
