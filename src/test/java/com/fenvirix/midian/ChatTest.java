/*
 * Tests ChatActivity end to end: the app signs in and runs its own socket, while a second member
 * plays the friend over a separate socket whose incoming JSON frames queue in frames. Before each
 * test the two are befriended and the test waits until the app has stored the friendship, and
 * after each test both sockets are closed. Tests then drive the screen's static views and lists.
 * They assert what reached the friend through nextChatFrame, what the app's chat table holds
 * through count, and what each row shows through row, text and shownLast, which first advance the
 * main looper so layout catches up.
 */
package com.fenvirix.midian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import Api.WebSocketUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat screen opened as the friend list opens it, against the stand-in server; the
 * friend is played by the test with its own socket.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * The app's signed-in member, and the friend whose side the test plays.
     */
    Harness.Member me, friend;
    /**
     * Every JSON frame that reaches the friend's socket, in arrival order; nextChatFrame drains it
     * and drops frames that are not ChatMessage.
     */
    final BlockingQueue<JSONObject> frames = new LinkedBlockingQueue<>();
    WebSocket friendSocket;
    /**
     * Controller of the last chat screen opened, kept so a test can pause, stop and destroy it.
     */
    ActivityController<ChatActivity> screen;

    /** Signed in, the main screen started (its socket logged in), then befriended: the app's NewFriend handler stores the friend. */
    @Before
    public void signedInWithAFriend() {
        me = Harness.signIn();
        friend = Harness.signUp();
        Harness.main(me);
        Harness.befriend(friend, me);
        friendSocket = Harness.socket(friend, frames); // after befriend's own socket: the stand-in keeps one socket a member
        // count runs on the app's own database, so one row means the app handled the friendship
        // before any chat starts.
        Harness.waitFor(() -> count("friend where UID=" + me.uid + " and Friend_UID=" + friend.uid) == 1);
    }

    @After
    public void closeSockets() {
        friendSocket.close(1000, null);
        // Stops the app's socket as well, so the next test's sign-in begins without it.
        WebSocketUtil.stop();
    }

    // ---- read and send ----

    @Test
    public void historyPagesAndASentMessageIsShownStoredAndRelayed() throws Exception {
        // 21 messages is one more than a page. Opening shows the newest 20 (m2..m21) with
        // ChatPageCount at 2, and scrolling to the top loads the one left, m1.
        int last = 0;
        for (int i = 1; i <= 21; i++) last = friendSays("m" + i);
        int lastId = last;
        // Waits until the last message is stored, so the screen reads the full history when it
        // opens.
        Harness.waitFor(() -> count("chat where MessageId=" + lastId) == 1);
        ChatActivity chat = openChat();
        assertEquals(2, ChatUtils.ChatPageCount);
        assertEquals(20, ChatActivity.Datas_Chat.size());
        assertEquals("m2", ChatActivity.Datas_Chat.get(0).getMessage());
        assertEquals("m21", text(row(19), false));

        // Scrolling to the first row loads the older page, which is placed in front of the list.
        ChatActivity.RecyclerView_Chat.scrollToPosition(0);
        settle();
        assertEquals(21, ChatActivity.Datas_Chat.size());
        assertEquals("m1", ChatActivity.Datas_Chat.get(0).getMessage());

        ChatActivity.edit_message.setText("hello");
        chat.findViewById(R.id.btn_send).performClick();
        // An own message is listed at once, shown on the right as row 21, before the stored row
        // appears.
        assertEquals("hello", lastMessage());
        assertEquals("hello", text(row(21), true));
        JSONObject relayed = nextChatFrame();
        assertEquals("hello", relayed.getString("message"));
        // The id comes from the relayed frame, and the stored row must carry that id and this
        // member as sender.
        int helloId = relayed.getInt("messageid");
        Harness.waitFor(() -> count("chat where MessageId=" + helloId + " and FromUid=" + me.uid) == 1);

        ChatActivity.edit_message.setText("again");
        // Enter sends as the button does. Both key down and key up are dispatched, as a real key
        // press delivers them.
        ChatActivity.edit_message.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ChatActivity.edit_message.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals("again", lastMessage());
        JSONObject enter = nextChatFrame();
        assertEquals("again", enter.getString("message"));
        int againId = enter.getInt("messageid");
        Harness.waitFor(() -> count("chat where MessageId=" + againId) == 1);
        // 21 history rows plus the two messages sent.
        assertEquals(23, ChatActivity.Datas_Chat.size());

        // Swaps the default handler so an exception on a background thread is recorded and then
        // asserted to be null.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] crash = {null};
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        // Pointing the base URL at an image gives the send call a non-JSON answer. "lost" must
        // fail without a crash, and the next send on the normal URL must still go through.
        App.DefaultUrl = Harness.WEB + "img/error.png"; // answers with a picture, not JSON
        ChatActivity.edit_message.setText("lost");
        chat.findViewById(R.id.btn_send).performClick();
        App.DefaultUrl = Harness.WEB;
        ChatActivity.edit_message.setText("it's");
        chat.findViewById(R.id.btn_send).performClick();
        JSONObject quoted = nextChatFrame();
        Thread.setDefaultUncaughtExceptionHandler(was);
        assertNull(crash[0]);
        assertEquals("it's", quoted.getString("message"));
        assertEquals("it's", lastMessage());
        // 'it''s' is the SQL literal for it's, so the row must hold the text with its single quote
        // intact.
        Harness.waitFor(() -> count("chat where Message='it''s' and MessageId=" + quoted.optInt("messageid")) == 1);
    }

    @Test
    public void emptyOrBlankInputIsRefusedWithItsToast() {
        ChatActivity chat = openChat();
        // Blank text through the button and empty text through Enter each show their own toast,
        // and nothing is listed or stored.
        ChatActivity.edit_message.setText("   ");
        chat.findViewById(R.id.btn_send).performClick();
        settle();
        assertTrue(ShadowToast.showedToast("请输入消息内容"));
        ChatActivity.edit_message.setText("");
        ChatActivity.edit_message.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle();
        assertTrue(ShadowToast.showedToast("请输入需要发送的内容"));
        assertEquals(0, ChatActivity.Datas_Chat.size());
        assertEquals(0, count("chat"));
    }

    // ---- receive ----

    @Test
    public void aReceivedMessageIsStoredOnceNotifiedCountedRungAndShownInTheOpenChat() throws Exception {
        // The unread badge stays hidden until the first message arrives.
        assertEquals(View.GONE, MainActivity.message_number.getVisibility());
        int first = friendSays("hi there");
        // IsRead=0 marks the message unread while no chat is open. The badge then shows 1.
        Harness.waitFor(() -> count("chat where MessageId=" + first + " and IsRead=0") == 1);
        Harness.waitFor(() -> "1".equals(MainActivity.message_number.getText().toString()));
        assertEquals(View.VISIBLE, MainActivity.message_number.getVisibility());
        // A received message posts a notification with its text, plays through
        // WebSocketUtil.mediaPlayer and vibrates for 200 ms.
        assertEquals("hi there", Harness.notified());
        Harness.waitFor(() -> WebSocketUtil.mediaPlayer != null && WebSocketUtil.mediaPlayer.isPlaying());
        assertEquals(200, shadowOf(App.AppContext.getSystemService(Vibrator.class)).getMilliseconds());

        ChatActivity chat = openChat();
        assertEquals("hi there", text(row(0), false));
        // Clears notifications so the last check proves none are posted while this chat is open.
        nm().cancelAll();
        // Resending an id that is already stored must not add a second row.
        friendSocket.send(Harness.chatFrame(first, friend, me, "hi there"));   // the same message again
        int second = friendSays("second");
        Harness.waitFor(() -> "second".equals(shownLast()));
        assertEquals(1, count("chat where MessageId=" + first));
        assertEquals(1, count("chat where MessageId=" + second));
        assertEquals("second", text(row(ChatActivity.Datas_Chat.size() - 1), false));
        assertEquals(0, nm().getActiveNotifications().length);
        assertFalse(chat.isFinishing());
    }

    @Test
    public void withdrawRewritesTheRowAndTheOpenListAndRemoteDeleteClearsThePair() throws Exception {
        ChatActivity chat = openChat();
        ChatActivity.edit_message.setText("mine");
        chat.findViewById(R.id.btn_send).performClick();
        int mine = nextChatFrame().getInt("messageid");
        int id = friendSays("secret");
        Harness.waitFor(() -> "secret".equals(shownLast()));
        // WithDraw carries the message id and the receiver's uid. The app must rewrite the stored
        // text, set IsRead to 2 and update the open list.
        friendSocket.send("{\"type\":\"WithDraw\",\"messageid\":" + id + ",\"friend_uid\":" + me.uid + "}");
        Harness.waitFor(() -> count("chat where MessageId=" + id + " and Message='消息已被撤回' and IsRead=2") == 1);
        Harness.waitFor(() -> "消息已被撤回".equals(shownLast()));
        assertEquals("消息已被撤回", text(row(ChatActivity.Datas_Chat.size() - 1), false));

        Harness.waitFor(() -> count("chat where MessageId=" + mine) == 1);
        // YC_DELETE_CHAT from the friend must delete the pair's messages in both directions, own
        // "mine" included, leaving the table empty.
        friendSocket.send("{\"type\":\"YC_DELETE_CHAT\",\"friend_uid\":" + me.uid + ",\"uid\":" + friend.uid + "}");
        Harness.waitFor(() -> count("chat") == 0);
    }

    // ---- emoji and quote ----

    @Test
    public void anEmojiGoesInAtTheCursorAndIsKeptAsRecentAndAQuoteIsSentAsYingyong() throws Exception {
        ChatActivity chat = openChat();
        View btnEm = chat.findViewById(R.id.btn_em);
        btnEm.performClick();
        assertEquals(View.VISIBLE, ChatActivity.morebox.getVisibility());
        ChatActivity.edit_message.setText("ab");
        // The cursor sits after "a", so the emoji must be inserted between a and b.
        ChatActivity.edit_message.setSelection(1);
        settle();
        RecyclerView embox = chat.findViewById(R.id.embox);
        List<Cursor> em = new ArrayList<>(); // the em table's cursors, each closed after use
        // Reopens App.db with a cursor factory that records each cursor queried from em, so the
        // test can check every one is closed afterwards.
        App.db = SQLiteDatabase.openDatabase(App.db.getPath(), (db, driver, table, query) -> {
            Cursor c = new SQLiteCursor(driver, table, query);
            if (query.toString().contains("from em")) em.add(c);
            return c;
        }, SQLiteDatabase.OPEN_READWRITE);
        // Position 2 in the emoji box holds 😏. The click inserts it at the cursor and stores it in
        // em, and it later heads the recent list.
        embox.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("a😏b", ChatActivity.edit_message.getText().toString());
        assertEquals(1, count("em where Em='😏'"));
        // Closing and reopening the box reloads the recent emoji from em.
        btnEm.performClick();
        btnEm.performClick();
        settle();
        for (Cursor c : em) assertTrue(c.isClosed());
        assertEquals("😏", ChatActivity.mDatas_em_user.get(0).getKey());
        RecyclerView recent = chat.findViewById(R.id.em_user);
        assertEquals(View.VISIBLE, recent.getVisibility());
        assertEquals("😏", ((TextView) recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.emview)).getText().toString());

        friendSays("quote me");
        Harness.waitFor(() -> "quote me".equals(shownLast()));
        // A long press makes the row the quote: shown in txtYingyong and sent as the yingyong
        // field of the next message.
        row(ChatActivity.Datas_Chat.size() - 1).performLongClick();
        assertEquals(View.VISIBLE, ChatActivity.txtYingyong.getVisibility());
        assertEquals("quote me", ChatActivity.txtYingyong.getText().toString());
        ChatActivity.edit_message.setText("reply");
        chat.findViewById(R.id.btn_send).performClick();
        JSONObject reply = nextChatFrame();
        assertEquals("quote me", reply.getString("yingyong"));
        int replyId = reply.getInt("messageid");
        Harness.waitFor(() -> count("chat where MessageId=" + replyId + " and Yingyong='quote me'") == 1);

        // Tapping the quote clears it, so the next frame carries an empty yingyong.
        ChatActivity.txtYingyong.performClick();
        assertEquals(View.GONE, ChatActivity.txtYingyong.getVisibility());
        ChatActivity.edit_message.setText("plain");
        chat.findViewById(R.id.btn_send).performClick();
        assertEquals("", nextChatFrame().getString("yingyong"));
    }

    // ---- media ----

    @Test
    public void pickedAndTakenMediaAreUploadedSentAndShown() throws Exception {
        ChatActivity chat = openChat();
        View upload = chat.findViewById(R.id.btnUploadImage);
        // Source files are written to the app's external files folder and passed as file URIs.
        File dir = App.AppContext.getExternalFilesDir(null);
        File photo = write(new File(dir, "photo.jpg"), "photo"), clip = write(new File(dir, "clip.mp4"), "clip");

        // choose taps the upload button, picks dialog items 0 to 3 and checks request codes 1 to
        // 4. The tests feed them a photo, a clip, a camera snapshot and a recording.
        shadowOf(chat).receiveResult(choose(upload, 0, 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertUploadedSentAndShown("photo", "jpg");
        shadowOf(chat).receiveResult(choose(upload, 1, 2), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        assertUploadedSentAndShown("clip", "mp4");

        // The capture option needs some activity that resolves ACTION_IMAGE_CAPTURE, so one is
        // registered with the package manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(App.AppContext.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        Intent take = choose(upload, 2, 3);
        // The app chooses the output URI. The test writes the picture there as a camera would,
        // then returns RESULT_OK with no data.
        try (OutputStream out = App.AppContext.getContentResolver().openOutputStream(take.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("snapshot".getBytes());
        }
        shadowOf(chat).receiveResult(take, Activity.RESULT_OK, null);
        assertUploadedSentAndShown("snapshot", "jpg");

        File recording = write(new File(dir, "rec.mp4"), "recording");
        // Creates the app's folder on external storage before the recording result is delivered.
        new File(Environment.getExternalStorageDirectory(), "Android/data/com.fenvirix.midian/files").mkdirs();
        shadowOf(chat).receiveResult(choose(upload, 3, 4), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(recording)));
        assertUploadedSentAndShown("recording", "mp4");

        File held = new File(dir, "held.jpg"); // a pipe: the upload waits on it until the screen is closed
        // mkfifo creates a named pipe; reading it blocks until a writer opens it, so the upload is
        // still running when the screen is destroyed.
        new ProcessBuilder("mkfifo", held.getPath()).start().waitFor();
        shadowOf(chat).receiveResult(choose(upload, 0, 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(held)));
        screen.pause().stop().destroy();
        // Opening and closing a writer ends the pipe with no data, letting the upload finish after
        // the screen is gone. Its message must still be relayed and stored once.
        new FileOutputStream(held).close();
        String late = nextChatFrame().getString("message");
        Harness.waitFor(() -> DatabaseUtils.longForQuery(App.db, "select count(*) from chat where Message=?", new String[]{late}) == 1);
    }

    // ---- menu ----

    @Test
    public void theMenuExportsTheChatClearsItAndEndsTheContact() throws Exception {
        ChatActivity chat = openChat();
        friendSays("for the record");
        Harness.waitFor(() -> "for the record".equals(shownLast()));
        ChatActivity.edit_message.setText("noted");
        chat.findViewById(R.id.btn_send).performClick();
        int noted = nextChatFrame().getInt("messageid");
        Harness.waitFor(() -> count("chat where MessageId=" + noted) == 1);

        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        // Menu item 0 starts no activity. It writes Download/<nickname>_<yyyy-MM-dd>.txt, where
        // each sender's lines are prefixed with the nickname and "|".
        choose(chat.findViewById(R.id.btnGuaduan), 0, -1);
        File export = new File(download, friend.nickname + "_" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        String text = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains(friend.nickname + "|") && text.contains("for the record")
                && text.contains(me.nickname + "|") && text.contains("noted"));
        assertTrue(ShadowToast.showedToast("聊天记录已导出到Download目录，记录并未加密，请妥善保管"));

        // Item 1 clears the chat once the warning is confirmed: the table is emptied, the
        // friend_uid and friend_nickname prefs removed and the screen finished.
        choose(chat.findViewById(R.id.btnGuaduan), 1, -1);
        confirm();
        assertEquals(0, count("chat"));
        assertFalse(App.sh.contains("friend_uid") || App.sh.contains("friend_nickname"));
        assertTrue(chat.isFinishing());

        chat = openChat();
        // Item 2 ends the contact: the friendship must read Type 3 both locally and on the server.
        choose(chat.findViewById(R.id.btnGuaduan), 2, -1);
        confirm();
        Harness.waitFor(() -> count("friend where Friend_UID=" + friend.uid + " and Type=3") == 1);
        assertEquals(3, Harness.post(Harness.WEB + "?data=midian&file=midian&func=get_friend", "uid", me.uid + "", "sign", me.sign)
                .getJSONArray("list").getJSONObject(0).getInt("type"));
        assertFalse(App.sh.contains("friend_uid"));
        assertTrue(chat.isFinishing());
    }

    @Test
    public void receivedAndWithdrawnMessagesChangeTheOpenListOnTheMainThread() {
        openChat();
        boolean[] elsewhere = {false};
        // Replaces the static list with one that records whether add or set ever runs off the main
        // thread, for both a received message and its withdrawal.
        ChatActivity.Datas_Chat = new java.util.ArrayList<Datas_Chat>() {
            @Override public void add(int i, Datas_Chat d) { elsewhere[0] |= !Looper.getMainLooper().isCurrentThread(); super.add(i, d); }
            @Override public Datas_Chat set(int i, Datas_Chat d) { elsewhere[0] |= !Looper.getMainLooper().isCurrentThread(); return super.set(i, d); }
        };
        int id = friendSays("gone soon");
        Harness.waitFor(() -> "gone soon".equals(lastMessage()));
        friendSocket.send("{\"type\":\"WithDraw\",\"messageid\":" + id + ",\"friend_uid\":" + me.uid + "}");
        Harness.waitFor(() -> "消息已被撤回".equals(lastMessage()));
        assertFalse(elsewhere[0]);
    }

    // ---- helpers ----

    /** Opens the chat as Adapter_Friend does after the PIN pad passed: friend_* prefs, extras uid and userid. */
    ChatActivity openChat() {
        // Marks the friend PIN as passed, so the screen opens without asking for it.
        App.FriendPass = true;
        App.editor.putInt("friend_uid", friend.uid).putInt("friend_userid", Integer.parseInt(friend.userid))
                .putString("friend_nickname", friend.nickname).putString("friend_image", "").commit();
        Intent intent = new Intent(App.AppContext, ChatActivity.class)
                .putExtra("uid", friend.uid).putExtra("userid", Integer.parseInt(friend.userid));
        ChatActivity chat = (screen = Robolectric.buildActivity(ChatActivity.class, intent)).setup().get();
        settle();
        return chat;
    }

    /** The friend's app sending: send_msg for the ids, then the ChatMessage frame over its socket. */
    int friendSays(String text) {
        return Harness.say(friend, me, friendSocket, text);
    }

    /** The next message relayed to the friend's socket. */
    JSONObject nextChatFrame() {
        // Blocks in Harness.take for each frame and skips any type other than ChatMessage.
        while (true) {
            JSONObject frame = Harness.take(frames);
            if ("ChatMessage".equals(frame.optString("type"))) return frame;
        }
    }

    static long count(String fromWhere) {
        // fromWhere is appended unescaped, so callers quote string values themselves, as with
        // 'it''s'.
        return DatabaseUtils.longForQuery(App.db, "select count(*) from " + fromWhere, null);
    }

    /** Runs the main looper a little further, so that layout passes run. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static String lastMessage() {
        settle();
        // Gives null for an empty list instead of failing.
        return ChatActivity.Datas_Chat.isEmpty() ? null : ChatActivity.Datas_Chat.get(ChatActivity.Datas_Chat.size() - 1).getMessage();
    }

    /** What the last row shows once laid out: its visible message text, or "image". */
    static String shownLast() {
        settle();
        // A row not yet laid out gives null. A row with neither text view shown counts as media
        // and gives "image".
        RecyclerView.ViewHolder holder = ChatActivity.RecyclerView_Chat.findViewHolderForAdapterPosition(ChatActivity.Datas_Chat.size() - 1);
        if (holder == null) return null;
        for (int id : new int[]{R.id.txtMessage, R.id.txtMessageRight})
            if (holder.itemView.findViewById(id).isShown()) return ((TextView) holder.itemView.findViewById(id)).getText().toString();
        return "image";
    }

    /** The row view at that position, laid out. */
    static View row(int position) {
        settle();
        RecyclerView.ViewHolder holder = ChatActivity.RecyclerView_Chat.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " not laid out", holder);
        return holder.itemView;
    }

    /** The text of a row, asserting the side it is shown on (own right, the friend's left). */
    static String text(View row, boolean mine) {
        // Own messages use the right-hand layout and hide the left one; the friend's messages do
        // the opposite.
        assertEquals(mine ? View.GONE : View.VISIBLE, row.findViewById(R.id.Show_Chat_Left).getVisibility());
        assertEquals(mine ? View.VISIBLE : View.GONE, row.findViewById(R.id.Show_Chat_Right).getVisibility());
        return ((TextView) row.findViewById(mine ? R.id.txtMessageRight : R.id.txtMessage)).getText().toString();
    }

    /** Taps the button and the dialog's item; returns the Intent that it started for that request code (-1: none). */
    static Intent choose(View button, int item, int requestCode) {
        button.performClick();
        settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        settle();
        // -1 stands for items that start no activity. Otherwise the started request code must
        // match the expected one.
        if (requestCode < 0) return null;
        // The button's context is the chat activity, whose shadow holds the intent started for a
        // result.
        ShadowActivity.IntentForResult started = shadowOf((Activity) button.getContext()).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        return started.intent;
    }

    /** The warning's 继续. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    static File write(File file, String content) throws Exception {
        Files.write(file.toPath(), content.getBytes());
        return file;
    }

    /** The stand-in holds the uploaded bytes, the Media:// message reached the friend, is stored and shown as media. */
    void assertUploadedSentAndShown(String content, String ext) throws Exception {
        String message = nextChatFrame().getString("message");
        // The looper has not run since the frame arrived, so the list's last message must still be
        // an older one.
        assertNotEquals(message, ChatActivity.Datas_Chat.get(ChatActivity.Datas_Chat.size() - 1).getMessage()); // listed on the main thread only
        assertTrue(message, message.matches("Media://https://web\\.example/uploads/[\\w-]+\\." + ext));
        String name = message.substring(message.lastIndexOf('/') + 1);
        // The uploaded bytes, read back from the server's uploads folder, must equal what was
        // written to the source file.
        assertEquals(content, new String(Files.readAllBytes(new File("stubs/run/uploads", name).toPath())));
        Harness.waitFor(() -> DatabaseUtils.longForQuery(App.db, "select count(*) from chat where Message=?", new String[]{message}) == 1);
        Harness.waitFor(() -> "image".equals(shownLast()) && message.equals(lastMessage()));
        View row = row(ChatActivity.Datas_Chat.size() - 1);
        // Media rows show ImageRight and hide the own text view.
        assertEquals(View.VISIBLE, row.findViewById(R.id.ImageRight).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.txtMessageRight).getVisibility());
    }

    static NotificationManager nm() {
        return (NotificationManager) App.AppContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
