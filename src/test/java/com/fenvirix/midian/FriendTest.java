/*
 * Robolectric tests drive the friend screens: adding a friend from the PIN pad, the friend list
 * with last message and unread count, and saving a friend's remark. Each test makes members on the
 * server through Harness, befriends them over a second socket, then starts FriendActivity and
 * reads its static Datas and RecyclerView, which the helpers here share with the activity. Rows
 * are matched to Datas by index, so the list has to be laid out again after each load or resume
 * before row is used.
 */
package com.fenvirix.midian;

import static com.fenvirix.midian.Harness.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Add friend, friend list, friend remark. */
@RunWith(RobolectricTestRunner.class)
public class FriendTest {

    /** The main screen signed in as me, its socket logged in, the M key set to open the friend list. */
    private static MainActivity mainWithSocket(Harness.Member me) {
        // Committed rather than applied, so the values are stored before MainActivity is created
        // and reads them.
        App.editor.putInt("setting_yanzhengmode", 2).putInt("setting_clickmkey", 1).commit();
        return main(me);
    }

    private static ActivityController<FriendActivity> friendList(Intent intent, int rows) {
        ActivityController<FriendActivity> list = Robolectric.buildActivity(FriendActivity.class, intent).setup();
        // The list loads from the network on other threads, so this waits until Datas holds
        // exactly rows entries and the list is visible; a different count fails in waitFor after
        // 15 seconds.
        Harness.waitFor(() -> FriendActivity.Datas.size() == rows && FriendActivity.RecyclerView.getVisibility() == View.VISIBLE);
        layOut();
        return list;
    }

    private static void layOut() {
        ShadowLooper.idleMainLooper();
        // Robolectric does not lay views out by itself, and without this pass the RecyclerView has
        // no children, so getChildAt gives null.
        FriendActivity.RecyclerView.measure(0, 0);
        FriendActivity.RecyclerView.layout(0, 0, 1080, 1920);
    }

    /** The list row that shows this friend. */
    private static View row(int friendUid) {
        // Child i is taken as the row for Datas entry i, which holds only while every row fits in
        // the 1920-pixel-high layout and the list is not scrolled.
        for (int i = 0; i < FriendActivity.Datas.size(); i++)
            if (FriendActivity.Datas.get(i).getUid() == friendUid) return FriendActivity.RecyclerView.getChildAt(i);
        throw new AssertionError("no row for " + friendUid);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // ---- add friend ----

    @Test
    public void addFriendSendsTheRequestOverTheSocketThenOpensTheChat() throws Exception {
        Harness.Member me = Harness.signIn(), other = Harness.signUp();
        MainActivity main = mainWithSocket(me);
        press(main, KeyEvent.KEYCODE_M);
        ActivityController<FriendActivity> list = Robolectric.buildActivity(FriendActivity.class, next(FriendActivity.class)).setup();
        list.get().findViewById(R.id.btnAddFriend).performClick();
        // dial checks that the add-friend button started DialActivity with type 3.
        dial(next(), 3);

        BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
        // The other member's socket is logged in before the submit, so the NewFriend frame the app
        // sends lands in frames.
        WebSocket ws = Harness.socket(other, frames);
        typeDigits(other.userid);
        assertEquals(other.userid, DialActivity.txtNumber.getText().toString());
        type("提交");
        // take waits up to 10 seconds for the frame and fails if none comes.
        JSONObject request = Harness.take(frames);
        assertEquals("NewFriend", request.getString("type"));
        ws.close(1000, null);

        // A second submit, after the request went out, is what starts ChatActivity for the new
        // friend.
        type("提交");
        Intent chat = next(ChatActivity.class);
        assertEquals(other.uid, chat.getIntExtra("uid", 0));
        assertEquals(Integer.parseInt(other.userid), chat.getIntExtra("userid", 0));
        assertEquals(other.uid, App.sh.getInt("friend_uid", 0));
        // The friend row is stored locally with the signed-in member's uid as UID and the friend's
        // number and nickname.
        try (Cursor c = App.db.rawQuery("select UID, UserID, Nickname from friend where Friend_UID=?", new String[]{"" + other.uid})) {
            assertTrue(c.moveToFirst());
            assertEquals(me.uid, c.getInt(0));
            assertEquals(other.userid, c.getString(1));
            assertEquals(other.nickname, c.getString(2));
        }
        // back on the list, which had no friend: the new one is shown
        list.pause().resume();
        // pause then resume makes the list reload, and with one friend now stored the empty tip is
        // hidden.
        assertEquals(View.GONE, list.get().findViewById(R.id.tips).getVisibility());
        assertEquals(View.VISIBLE, FriendActivity.RecyclerView.getVisibility());
    }

    @Test
    public void addFriendRefusesAnEmptyOwnOrUnknownNumber() throws Exception {
        Harness.Member me = Harness.signIn();
        // The pad is built straight from an intent, with no main screen and no socket, since these
        // refusals need neither.
        DialActivity pad = dial(new Intent(RuntimeEnvironment.getApplication(), DialActivity.class).putExtra("type", 3), 3);
        type("提交");
        // A null next means no screen was started.
        assertNull(next());
        assertTrue(ShadowToast.showedToast("请输入蜜友号码"));
        typeDigits(me.userid);
        type("提交");
        assertNull(next());
        assertTrue(ShadowToast.showedToast("输入错误，请重新输入"));
        // AC clears the member's own number before the unknown one is typed.
        type("AC");
        typeDigits("12");
        type("提交");
        // The unknown number is refused only after the server answers, so the toast is waited for.
        Harness.waitFor(() -> ShadowToast.showedToast("该号码无效"));
        assertNull(next());
        // Calling off a call: the server's answer puts the pad's prompt back, on no thread's crash.
        Throwable[] crash = {null};
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads would not fail the test on their own, so they are
        // caught here.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        try {
            DialActivity.cancel_call();
            Harness.waitFor(() -> ((TextView) pad.findViewById(R.id.msg)).getText().toString().equals("请输入对方号码或在以下空白区域画出手势密码"));
            // Gives a late callback time to throw after the prompt is back.
            Thread.sleep(200);
            assertNull(crash[0]);
        } finally {
            // Restored so later tests keep the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }

    // ---- friend list ----

    @Test
    public void friendListShowsFriendsWithLastMessageAndUnreadAndOpensChatOrRemark() throws Exception {
        Harness.Member me = Harness.signUp(), a = Harness.signUp(), b = Harness.signUp();
        // The server marks me as paid first, but signIn stores vip 0, so the app learns it only
        // from its member refresh, waited for at GetVipStatic.
        vip(me);
        Harness.signIn(me);
        Harness.befriend(a, me);
        Harness.befriend(b, me);
        MainActivity main = mainWithSocket(me);
        Harness.waitFor(Api.DataUtil::GetVipStatic);
        WebSocket ws = Harness.socket(a, new LinkedBlockingQueue<>());
        // a sends over its own socket, and the app's socket stores it as the one chat row.
        say(a, me, ws, "hello");
        Harness.waitFor(() -> DatabaseUtils.queryNumEntries(App.db, "chat") == 1);
        ws.close(1000, null);

        press(main, KeyEvent.KEYCODE_M);
        // Two rows are expected because me is paid.
        FriendActivity list = friendList(next(FriendActivity.class), 2).get();
        assertEquals(View.GONE, list.findViewById(R.id.top_tis).getVisibility());
        assertEquals("hello", text(row(a.uid), R.id.message));
        // One unread message from a gives a count of 1.
        assertEquals("1", text(row(a.uid), R.id.message_number));
        assertEquals(a.nickname, text(row(a.uid), R.id.nickname));
        // b has sent nothing, so its message text is empty and its count is hidden.
        assertEquals("", text(row(b.uid), R.id.message));
        assertEquals(View.GONE, row(b.uid).findViewById(R.id.message_number).getVisibility());

        row(a.uid).performClick();
        Intent chat = next(ChatActivity.class);
        assertEquals(a.uid, chat.getIntExtra("uid", 0));
        assertEquals(Integer.parseInt(a.userid), chat.getIntExtra("userid", 0));
        assertEquals(a.uid, App.sh.getInt("friend_uid", 0));
        assertEquals(Integer.parseInt(a.userid), App.sh.getInt("friend_userid", 0));
        assertEquals(a.nickname, App.sh.getString("friend_nickname", ""));
        assertTrue(App.sh.getString("friend_image", "").endsWith(".png"));

        // A long click opens the remark screen for that friend.
        row(b.uid).performLongClick();
        assertEquals(b.uid, next(SetFriendNicknameActivity.class).getIntExtra("friend_uid", 0));
    }

    @Test
    public void withoutVipTheListShowsOneFriendAndTheBanner() {
        Harness.Member me = Harness.signIn(), a = Harness.signUp(), b = Harness.signUp();
        Harness.befriend(a, me);
        Harness.befriend(b, me);
        FriendActivity list = friendList(new Intent(RuntimeEnvironment.getApplication(), FriendActivity.class), 1).get();
        // Both friends are stored, but without a paid member the list keeps one and shows the
        // banner.
        assertEquals(2, DatabaseUtils.queryNumEntries(App.db, "friend"));
        assertEquals(1, FriendActivity.Datas.size());
        assertEquals(View.VISIBLE, list.findViewById(R.id.top_tis).getVisibility());
    }

    // ---- friend remark ----

    @Test
    public void remarkIsRefusedEmptyElseSavedOnTheServerAndInTheRowAndListed() throws Exception {
        Harness.Member me = Harness.signIn(), a = Harness.signUp();
        Harness.befriend(a, me);
        ActivityController<FriendActivity> list = friendList(new Intent(RuntimeEnvironment.getApplication(), FriendActivity.class), 1);
        row(a.uid).performLongClick();
        // Paused so that resume at the end reloads the rows.
        list.pause();
        SetFriendNicknameActivity remark = Robolectric.buildActivity(SetFriendNicknameActivity.class, next(SetFriendNicknameActivity.class)).setup().get();
        EditText name = remark.findViewById(R.id.nickname);
        assertEquals(a.nickname, name.getText().toString());

        name.setText("");
        remark.findViewById(R.id.btn_save).performClick();
        // An empty remark starts nothing, shows a toast and leaves the screen open.
        assertNull(next());
        assertTrue(ShadowToast.showedToast("请输入好友备注名称"));
        assertFalse(remark.isFinishing());

        name.setText("老王");
        remark.findViewById(R.id.btn_save).performClick();
        // The screen finishes only after the server's answer.
        Harness.waitFor(remark::isFinishing);
        // The remark is kept in the _Nickname column of the friend row.
        try (Cursor c = App.db.rawQuery("select _Nickname from friend where UID=? and Friend_UID=?", new String[]{"" + me.uid, "" + a.uid})) {
            assertTrue(c.moveToFirst());
            assertEquals("老王", c.getString(0));
        }
        // Index 0 is the only friend this member has on the server.
        JSONArray server = Harness.post(Harness.WEB + "?data=midian&file=midian&func=get_friend", "uid", "" + me.uid, "sign", me.sign).getJSONArray("list");
        assertEquals("老王", server.getJSONObject(0).getString("nickname"));

        list.resume();
        // Laid out again so row reads views bound to the reloaded data.
        layOut();
        assertEquals("老王", text(row(a.uid), R.id.nickname));
    }
}
