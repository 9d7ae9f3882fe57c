package com.fenvirix.midian;

import static org.junit.Assert.fail;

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

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the tests share: the stand-in server's SMS file and direct calls (to play a second member),
 * a member signed in the way LoginActivity stores one, waiting on the app's network callbacks, and a
 * guard that turns the app's System.exit into an exception.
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
        post("https://member.example/?data=member&file=sms&func=get_sms_code", "do", "do", "mobile", m.mobile);
        try {
            JSONObject result = post(WEB + "?data=midian&file=member&func=login", "mobile", m.mobile, "password", smsCode(m.mobile), "type", "midian");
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

    /** Stores the member the way LoginActivity does after a login. */
    static Member signIn(Member m) {
        // A socket left open by an earlier test would keep MainActivity from starting its own.
        Api.WebSocketUtil.stop();
        Api.WebSocketUtil.openWebSocket = false;
        // App's statics outlive a test in this JVM: start each member with a closed chat.
        App.IsChatActivity = 0;
        App.FriendPass = false;
        App.PushId = null;
        SettingActivity.updatetis = null;
        App.editor.putInt("uid", m.uid).putString("sign", m.sign).putString("nickname", m.nickname)
                .putString("userid", m.userid).putInt("vip", 0).commit();
        App.UID = m.uid;
        App.Sign = m.sign;
        return m;
    }

    static Member signIn() {
        return signIn(signUp());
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
