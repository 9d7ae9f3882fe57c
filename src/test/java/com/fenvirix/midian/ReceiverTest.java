/*
 * Runs Robolectric tests of the incoming-call screen and of the app's broadcast receivers for
 * connectivity, notification taps and the chat socket. The call helper registers the ringtone's
 * media info before it starts Dial_InActivity, because the screen plays the ringtone during setup.
 * Accept and reject are then checked against the finish state, the static ring player and the
 * count of successful accept answers in the server log. The receiver tests send broadcasts and
 * then wait on static state in App, MainActivity and WebSocketUtil. These statics outlive a single
 * test, so reset clears the socket and the ring player first.
 */
package com.fenvirix.midian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import Api.WebSocketUtil;
import Receiver.NotificationClickReceiver;
import Receiver.WebSocketReceiver;

/** Incoming call (Dial_InActivity) and the receivers. */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // Static fields live on from one test's application into the next, so they are cleared
        // here; call then proves that a new player was created.
        App.webSocket = null;
        Dial_InActivity.mediaPlayer = null;
    }

    // ---- incoming call ----

    private ActivityController<Dial_InActivity> call(Harness.Member friend) {
        Uri ring = Uri.parse("android.resource://com.fenvirix.midian/" + R.raw.lingsheng);
        // Without media info for this resource URI, ShadowMediaPlayer cannot prepare the ringtone;
        // 3_000 gives it a three-second duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ring), new ShadowMediaPlayer.MediaInfo(3_000, 0));
        // Nothing in the app starts this screen; it is opened as an incoming call would open it.
        ActivityController<Dial_InActivity> c = Robolectric.buildActivity(Dial_InActivity.class,
                new Intent(app, Dial_InActivity.class).putExtra("friendid", friend.uid)).setup();
        // setup() runs the screen through to resumed, and by then the ringtone must already be
        // playing and set to loop.
        assertTrue(Dial_InActivity.mediaPlayer.isPlaying());
        assertTrue(Dial_InActivity.mediaPlayer.isLooping());
        return c;
    }

    /** Answers of the stand-in to jieshou_call for a known member, from its log. */
    private static long accepted() {
        try {
            // Each successful accept appends one matching line, so comparing the count before and
            // after a click shows that this click reached the server.
            return Files.readAllLines(new File("stubs/run/server.log").toPath()).stream()
                    .filter(l -> l.contains("content/midian/jieshou_call {\"code\":1}")).count();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void anIncomingCallRingsAndAcceptTellsTheServer() {
        Harness.signIn();
        Dial_InActivity screen = call(Harness.signUp()).get();
        long before = accepted();
        screen.findViewById(R.id.btn_jieshou).performClick();
        assertTrue(screen.isFinishing());
        // The request completes away from the click, so the count is polled until it rises rather
        // than read once.
        Harness.waitFor(() -> accepted() > before);
    }

    @Test
    public void rejectClosesAndTheRingtoneStops() {
        Harness.signIn();
        ActivityController<Dial_InActivity> c = call(Harness.signUp());
        c.get().findViewById(R.id.btn_jujue).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // Destroying the screen must also release the static player and set it to null, not just
        // stop the sound.
        assertNull(Dial_InActivity.mediaPlayer);
    }

    // ---- receivers ----

    @Test
    public void networkUpLogsInAgainAndFetchesWhatCameWhileOffline() {
        Harness.Member me = Harness.signIn(), friend = Harness.signUp();
        Harness.main(me);
        int sent = Harness.say(friend, me, null, "离线消息"); // stored on the server, no frame sent
        // Cleared so that the wait below passes only after the reconnect's login has set it again,
        // to this member's uid.
        App.PushId = null;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.waitFor(() -> String.valueOf(me.uid).equals(App.PushId) && "1".equals(MainActivity.message_number.getText().toString()));
        // Exactly one unread row carries the id that say returned and comes from this friend, so
        // the offline message was fetched and stored once.
        assertEquals(1, DatabaseUtils.queryNumEntries(App.db, "chat", "MessageId=? and FromUid=? and IsRead=0", new String[]{"" + sent, "" + friend.uid}));
        assertEquals("离线消息", Harness.notified());
    }

    @Test
    public void networkDownShowsTheBannerAndToast() {
        Harness.main(Harness.signIn());
        // With no active network, the connectivity receiver takes its offline branch.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("网络访问错误，请检查网络连接状态"));
        assertEquals(View.VISIBLE, MainActivity.top_tis.getVisibility());
        assertFalse(WebSocketUtil.openWebSocket);
    }

    private void assertMainOpens() {
        // A start from a notification or a receiver has no activity task to join, so
        // FLAG_ACTIVITY_NEW_TASK must be set.
        assertTrue((Harness.next(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void notificationTapsOpenTheMainScreen() throws Exception {
        Api.Notification.createNotification(app, "蜜电", "你好");
        Notification chat = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(Api.Notification.NOTIFICATION_ID);
        chat.contentIntent.send();
        assertMainOpens();
        // The same check, this time for an explicit broadcast to NotificationClickReceiver.
        app.sendBroadcast(new Intent(app, NotificationClickReceiver.class));
        assertMainOpens();
    }

    @Test
    public void webSocketReceiverConnectsToTheChatServer() {
        app.sendBroadcast(new Intent(app, WebSocketReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals("chat-server.example", App.webSocket.request().url().host());
        Harness.waitFor(() -> ShadowLog.getLogsForTag("TBA").stream().anyMatch(l -> l.type == Log.ERROR && "连接成功".equals(l.msg)));
        // 1000 is the WebSocket normal-closure code; closing here keeps the connection from
        // running on into later tests.
        App.webSocket.close(1000, null);
    }
}
