/*
 * Tests the ongoing notification that the foreground service posts, the chat alerts it controls,
 * and the lock and delete actions taken on screen and time broadcasts. start builds the service
 * chain by hand, in the order the app starts it, and wires AppLock's binder before foreground is
 * created. The notification helpers inflate the posted RemoteViews anew on every call, so clicks
 * and icon reads always act on the latest posted version. tap also requires each click to post a
 * new notification. The music and message tests drive static players in MusicService and
 * WebSocketUtil, which each test closes or expects to be null at the end.
 */
package com.fenvirix.midian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import Api.WebSocketUtil;
import okhttp3.WebSocket;
import service.AppLock;
import service.AssistService;
import service.MusicService;
import service.foreground;

/** Notification controls (foreground, AssistService) and screen lock (AppLock). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private Application app;
    /**
     * Kept from the application's NotificationManager; it looks up posted notifications by id,
     * including the ongoing one under 9991.
     */
    private ShadowNotificationManager notifications;
    private ServiceController<AssistService> assist;
    private ServiceController<foreground> fg;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        foreground.audioReceiver = null; // registered once per process, on an earlier test's application
    }

    /** The app's start, signed in: MainActivity starts AssistService, which starts foreground, which starts and binds AppLock. */
    private Harness.Member start() {
        Harness.Member me = Harness.signIn();
        Harness.main(me);
        // AssistService is built from the intent that MainActivity actually started, so the test
        // follows the app's own start path.
        assist = Robolectric.buildService(AssistService.class, shadowOf(app).getNextStartedService()).create();
        // The system hands foreground's bindService the binder of the AppLock that it starts.
        Intent lockIntent = new Intent(app, AppLock.class);
        ServiceController<AppLock> lock = Robolectric.buildService(AppLock.class, lockIntent).create();
        // This has to be registered before foreground is created, because its create both starts
        // and binds AppLock, as the next two lines check.
        shadowOf(app).setComponentNameAndServiceForBindService(lockIntent.getComponent(), lock.get().onBind(lockIntent));
        fg = Robolectric.buildService(foreground.class, shadowOf(app).getNextStartedService()).create();
        assertEquals(AppLock.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Activities started during startup are dropped, so that later Harness.next checks see
        // only the starts a test causes.
        shadowOf(app).clearNextStartedActivities();
        return me;
    }

    private Notification ongoing() {
        Notification n = notifications.getNotification(9991);
        assertNotNull("no ongoing notification", n);
        return n;
    }

    private View ongoingView() {
        // Applies the RemoteViews to a real view tree so that its images and click handlers can be
        // inspected; each call builds a fresh tree.
        return ongoing().contentView.apply(app, new FrameLayout(app));
    }

    private int icon(int id) {
        // getCreatedFromResId returns the drawable resource the ImageView was given, which shows
        // which state icon is on display.
        return shadowOf(((ImageView) ongoingView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a button of the ongoing notification; it must be posted again. */
    private void tap(int id) {
        Notification before = ongoing();
        ongoingView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        // A new Notification object proves the click handler posted the notification again, which
        // is how icon changes reach the screen.
        assertNotSame("not posted again", before, ongoing());
    }

    private static Module_Video track(int id) {
        String mp3 = "https://web.example/uploads/track" + id + ".mp3";
        // Registers a 60-second duration for this URL, so that ShadowMediaPlayer can prepare the
        // track when MusicService sets it as the source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        return new Module_Video(id, "track" + id, "", 68, "", 0, 60, 0, mp3, "");
    }

    @Test
    public void notificationButtonsActAndRedraw() throws Exception {
        start();
        assertEquals(9991, shadowOf(fg.get()).getLastForegroundNotificationId());
        assertEquals(R.drawable.sound1, icon(R.id.btn_sound));

        tap(R.id.btn_sound);
        // The defaults are chosen opposite to the expected value, so each assertion passes only if
        // the toggle actually stored a value.
        assertFalse(App.sh.getBoolean("OpenSound", true));
        assertEquals(R.drawable.sound0, icon(R.id.btn_sound));
        tap(R.id.btn_vibrate);
        assertFalse(App.sh.getBoolean("OpenVibrate", true));
        assertEquals(R.drawable.vibrate0, icon(R.id.btn_vibrate));
        tap(R.id.btn_sound);
        assertTrue(App.sh.getBoolean("OpenSound", false));
        assertEquals(R.drawable.sound1, icon(R.id.btn_sound));

        // A track playing (as MediaActivity leaves it) shows the media buttons.
        MediaActivity.mDatas = new ArrayList<>(java.util.List.of(track(1), track(2)));
        // Prepares the track at index 0 of MediaActivity.mDatas; playOrpause then starts it, and
        // the ongoing notification shows the media row.
        MusicService.initMediaPlayer(0);
        MusicService.playOrpause();
        assertEquals(View.VISIBLE, ongoingView().findViewById(R.id.notification_media).getVisibility());
        tap(R.id.imgPlay);
        assertFalse(MusicService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btnplay, icon(R.id.imgPlay));
        tap(R.id.imgNext);
        // Next moves MediaPosinton from 0 to 1 and starts playing, so the play button switches to
        // the pause icon.
        assertEquals(1, MusicService.MediaPosinton);
        assertTrue(MusicService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btnpause, icon(R.id.imgPlay));
        tap(R.id.imgPrev);
        assertEquals(0, MusicService.MediaPosinton);

        ongoingView().findViewById(R.id.btn_openapp).performClick();
        Harness.next(SettingActivity.class);
        assertTrue(foreground.pendingIntent_OpenApp.isActivity()); // Android 12+ blocks a receiver's start

        assist.destroy();
        // Destroying AssistService stops foreground, and destroying foreground removes the ongoing
        // notification.
        assertEquals(foreground.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        fg.destroy();
        assertNull(notifications.getNotification(9991));
        // MusicService keeps a static player; closing it keeps playback from leaking into later
        // tests.
        MusicService.closeMusic();
    }

    /** A friend's message, waited for until the app has handled it. */
    private static void message(Harness.Member from, Harness.Member to, WebSocket ws, String text) {
        Harness.say(from, to, ws, text);
        // The wait matches on the exact text, so two messages with different texts can be told
        // apart.
        Harness.waitFor(() -> DatabaseUtils.queryNumEntries(App.db, "chat", "Message=?", new String[]{text}) == 1);
        // The socket's frames are handled in turn: once a later Login answer is in, the message's handling is done.
        App.PushId = null;
        WebSocketUtil.webSocket.send("{\"type\":\"Login\",\"uid\":" + to.uid + "}");
        Harness.waitFor(() -> App.PushId != null);
    }

    @Test
    public void aChatMessageRingsAsTheButtonsShowAndLeavesTheOngoingNotification() {
        Harness.Member me = start();
        Harness.Member friend = Harness.signUp();
        WebSocket ws = Harness.socket(friend, new LinkedBlockingQueue<>());
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));

        // Unset prefs: the buttons show sound and vibration on, and a message rings and vibrates.
        assertEquals(R.drawable.sound1, icon(R.id.btn_sound));
        assertEquals(R.drawable.vibrate1, icon(R.id.btn_vibrate));
        message(friend, me, ws, "你好");
        assertTrue(WebSocketUtil.mediaPlayer.isPlaying());
        assertTrue(vibrator.isVibrating());
        // Two notifications are posted: the ongoing one and the message's own notification.
        assertEquals(2, notifications.size());
        assertNotNull(ongoing().contentView);
        assertEquals("你好", Harness.notified());

        tap(R.id.btn_sound);
        tap(R.id.btn_vibrate);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS); // the tone ends, the vibration too
        // With both switched off, the tone that already played has ended and released its player.
        assertNull(WebSocketUtil.mediaPlayer);
        message(friend, me, ws, "再见");
        ws.close(1000, null);
        // The second message finds sound and vibration off, so it creates no player and starts no
        // vibration.
        assertNull(WebSocketUtil.mediaPlayer);
        assertFalse(vibrator.isVibrating());
    }

    private String screen(String action) {
        // Clearing before the broadcast means the result reflects only what this action started.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(action));
        Intent started = Harness.next();
        // A home-screen intent has no component, so its first category is returned instead; null
        // means nothing was started.
        return started == null ? null : started.getComponent() != null ? started.getComponent().getClassName() : started.getCategories().iterator().next();
    }

    @Test
    public void screenOffAppliesEachLockModeAndScreenOnIsKept() {
        start();
        String home = Intent.CATEGORY_HOME, main = MainActivity.class.getName();
        // Each row is lock mode, expected started screen, expected chat rows left. For example,
        // mode 1 goes to home and keeps the row, while mode 3 starts nothing and deletes it.
        Object[][] modes = {{0, null, 1L}, {1, home, 1L}, {2, main, 1L}, {3, null, 0L}, {4, main, 0L}, {5, home, 0L}};
        for (Object[] m : modes) {
            App.db.execSQL("delete from chat");
            // One fresh chat row per mode, so the row count shows whether that mode deleted the
            // chat.
            Harness.addChat(2, App.UID, "hi");
            App.editor.putInt("setting_suopingmode", (Integer) m[0]).commit();
            assertEquals("mode " + m[0], m[1], screen(Intent.ACTION_SCREEN_OFF));
            assertEquals("mode " + m[0], m[2], Harness.chatRows(App.db));
            // Every screen-off broadcast must mark the screen as off, whatever the mode.
            assertFalse(App.isScreenOn);
        }
        // Screen-on starts nothing; it only sets isScreenOn back to true.
        assertNull(screen(Intent.ACTION_SCREEN_ON));
        assertTrue(App.isScreenOn);
    }

    @Test
    public void theDeleteHourDeletesChatOnceADay() throws InterruptedException {
        start();
        while (Calendar.getInstance().get(Calendar.MINUTE) == 59 && Calendar.getInstance().get(Calendar.SECOND) >= 55) Thread.sleep(500);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Harness.addChat(2, App.UID, "hi");
        // An hour other than the current one; for example, at hour 23 this gives 0, so the tick
        // leaves the row in place.
        App.editor.putInt("setting_deletetime", (hour + 1) % 24).commit();
        screen(Intent.ACTION_TIME_TICK);
        assertEquals(1, Harness.chatRows(App.db));
        App.editor.putInt("setting_deletetime", hour).commit();
        screen(Intent.ACTION_TIME_TICK);
        // At the current hour, the tick deletes the chat.
        assertEquals(0, Harness.chatRows(App.db));
        Harness.addChat(2, App.UID, "hi");
        screen(Intent.ACTION_TIME_TICK);
        // A second tick in the same hour keeps the new row, so the delete runs only once in that
        // hour.
        assertEquals(1, Harness.chatRows(App.db));
    }
}
