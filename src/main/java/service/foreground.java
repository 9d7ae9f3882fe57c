/*
 * Keeps the app running as a foreground service whose ongoing notification uses a custom layout
 * with buttons for opening settings, toggling sound and vibration, and play, previous and next.
 * onCreate creates the shared layout, then startForeground registers the not-exported receiver,
 * wires each button to a PendingIntent, creates the channel and posts the notification; after that
 * the AppLock service is started and bound. Button broadcasts reach AudioReceiver, which passes
 * the action to UIControl; UIControl edits the static layout, saves toggles through App.editor,
 * drives MusicService and reposts the notification. Since the layout, builder and manager are
 * static, UIControl and updateNotificationShow depend on startForeground having run first.
 */
package service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.fenvirix.midian.App;
import com.fenvirix.midian.R;
import com.fenvirix.midian.SettingActivity;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Notification state lives in static fields, so the static receiver and other classes can update
 * the one posted notification without holding a service reference.
 */
public class foreground extends Service  {

    /**
     * Static, so a later registerMusicReceiver call, even from a new service instance, finds the
     * receiver already registered and skips registering it again.
     */
    public static AudioReceiver audioReceiver = null;

    public void registerMusicReceiver() {
        Log.e("TBA", "registerMusicReceiver");
        // The null check is the only guard against registering twice; a second registration would
        // deliver each tap to two receivers.
        if (audioReceiver == null) {
            audioReceiver = new foreground.AudioReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("OpenApp");//启动APP
            intentFilter.addAction("Sound");//声音控制
            intentFilter.addAction("Vibrate");//震动控制
            intentFilter.addAction("Play");//播放控制
            intentFilter.addAction("Prev");//播放控制
            intentFilter.addAction("Next");//播放控制
            // Registered on the application context with RECEIVER_NOT_EXPORTED, so only broadcasts
            // sent from inside this app arrive here.
            getApplicationContext().registerReceiver(audioReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }

    }

    /**
     * Holds no service reference; all its work goes through the static UIControl and static
     * fields.
     */
    public static class AudioReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter matches only the six action names, so the action passed here is never
            // null.
            UIControl(intent.getAction());
        }
    }

    public static Notification notification;
    public static final String CHANNEL_ID = "com.fenvirix.midian";
    public static String CHANNEL_NAME = "蜜电常驻通知";
    /**
     * Used for startForeground and for every notify, so each repost replaces the same notification
     * instead of adding a new one.
     */
    private static int PID = 9991;
    /**
     * The single layout that the builder shows; the update methods change its images and
     * visibility in place before they rebuild.
     */
    private static RemoteViews notificationLayout;
    public static NotificationChannel notificationChannel;
    public static NotificationCompat.Builder builder;
    public static NotificationManager manager;

    public static foreground that;
    public static Context context;
    public static Intent intent;
    public static AppLock applock;

    public static final String OpenApp = "OpenApp";
    public static PendingIntent pendingIntent_OpenApp;
    public static final String Sound = "Sound";
    public static PendingIntent pendingIntent_Sound;
    public static final String Vibrate = "Vibrate";
    public static PendingIntent pendingIntent_Vibrate;
    public static final String Play = "Play";
    public static PendingIntent pendingIntent_Play;
    public static final String Prev = "Prev";
    public static PendingIntent pendingIntent_Prev;
    public static final String Next = "Next";
    public static PendingIntent pendingIntent_Next;

    /**
     * applock is set from the binder when AppLock connects and cleared when that connection is
     * lost.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            applock = ((AppLock.MyBinder) iBinder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            applock = null;
        }
    };

    /**
     * startService before bindService keeps AppLock running after this service unbinds;
     * BIND_AUTO_CREATE would create it anyway if it were not yet started.
     */
    private void bindServiceConnection() {
        Intent intent = new Intent(this, AppLock.class);
        startService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    /**
     * Returns null, so clients cannot bind to this service; the call only logs whether
     * MusicService is running.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.e("TBA", isServiceRunning(this, MusicService.class.getName()) + "");
        return null;
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which runs onCreate
     * again and reposts the notification.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //获取服务的实例


        that = this;
        // Created before startForeground because startForeground sets its button images and click
        // intents.
        notificationLayout = new RemoteViews(getPackageName(), R.layout.notification);
        startForeground();
        bindServiceConnection();
        applock = new AppLock();
    }

    /**
     * unbindService is paired with the bind in onCreate; stopForeground(true) also removes the
     * notification posted under PID.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(connection);
        manager.cancel(9990);
        stopForeground(true);
    }

    public void startForeground() {
        that.registerMusicReceiver();

        Intent Intent_OpenApp = new Intent(OpenApp).setClass(this, SettingActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent Intent_Sound = new Intent(Sound);
        Intent Intent_Vibrate = new Intent(Vibrate);
        Intent Intent_Play = new Intent(Play);
        Intent Intent_Prev = new Intent(Prev);
        Intent Intent_Next = new Intent(Next);

        // Each action Intent is tied to this package so the not-exported receiver can receive it;
        // OpenApp names its screen, which the button opens directly.
        Intent_OpenApp.setPackage(getPackageName());
        Intent_Sound.setPackage(getPackageName());
        Intent_Vibrate.setPackage(getPackageName());
        Intent_Play.setPackage(getPackageName());
        Intent_Prev.setPackage(getPackageName());
        Intent_Next.setPackage(getPackageName());

        // Each button gets its own request code, 0 to 5. FLAG_IMMUTABLE gives the explicit
        // mutability that apps targeting Android 12 and later must declare. Android 12 and later
        // block an activity start from a receiver that a notification tapped, so OpenApp is an
        // activity PendingIntent.
        pendingIntent_OpenApp = PendingIntent.getActivity(that, 0, Intent_OpenApp, PendingIntent.FLAG_IMMUTABLE);
        // Each broadcast PendingIntent gives its action to the receiver registered above, which
        // sends it on to UIControl.
        pendingIntent_Sound = PendingIntent.getBroadcast(that, 1, Intent_Sound, PendingIntent.FLAG_IMMUTABLE);
        pendingIntent_Vibrate = PendingIntent.getBroadcast(that, 2, Intent_Vibrate, PendingIntent.FLAG_IMMUTABLE);
        pendingIntent_Play = PendingIntent.getBroadcast(that, 3, Intent_Play, PendingIntent.FLAG_IMMUTABLE);
        pendingIntent_Prev = PendingIntent.getBroadcast(that, 4, Intent_Prev, PendingIntent.FLAG_IMMUTABLE);
        pendingIntent_Next = PendingIntent.getBroadcast(that, 5, Intent_Next, PendingIntent.FLAG_IMMUTABLE);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION) //设置标记-用于通知声音播放
                .build();

        // IMPORTANCE_HIGH together with setSound(null, null) makes the channel high priority but
        // silent; once a channel with this id exists, a later createNotificationChannel call
        // cannot change its importance.
        notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true); //通知时启用指示灯
        notificationChannel.setLightColor(Color.RED); //指示灯颜色
        notificationChannel.setShowBadge(true); //允许在桌面图标上显示角标
        notificationChannel.setSound(null, null);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creating the channel has to come before building and posting, because the builder refers
        // to it by CHANNEL_ID.
        manager.createNotificationChannel(notificationChannel);

        try {

            // The saved site index defaults to 0, which keeps the logo bitmap; for example, an
            // index of 3 picks the third site icon below.
            int id = App.sh.getInt("setting_appitem", 0);
            Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo);
            JSONArray sites = new JSONArray(App.Site);
            // The result is discarded; the call only checks that the index exists in App.Site, and
            // an index past its end throws JSONException.
            sites.getJSONObject(id);
            if (id == 1) {
                bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.app_toutiao);
            }
            if (id == 2) {
                bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.app_tengxun);
            }
            if (id == 3) {
                bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.app_xigua);
            }
            if (id == 4) {
                bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.app_douyin);
            }
            if (id == 5) {
                bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.app_xiaohongshu);
            }
            if (id == 6) {
                bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.app_wangyi);
            }

            // The App flags are synced from preferences (unset = on, as WebSocketUtil.PlayMusic reads
            // them) before their button icons are drawn.
            App.OpenSound = App.sh.getBoolean("OpenSound", true);
            if (App.OpenSound) {
                notificationLayout.setImageViewResource(R.id.btn_sound, R.drawable.sound1);
            } else {
                notificationLayout.setImageViewResource(R.id.btn_sound, R.drawable.sound0);
            }

            App.OpenVibrate = App.sh.getBoolean("OpenVibrate", true);
            if (App.OpenVibrate) {
                notificationLayout.setImageViewResource(R.id.btn_vibrate, R.drawable.vibrate1);
            } else {
                notificationLayout.setImageViewResource(R.id.btn_vibrate, R.drawable.vibrate0);
            }

            // A null player means nothing has been loaded, so the play icon is shown.
            if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()) {
                notificationLayout.setImageViewResource(R.id.imgPlay, R.drawable.btnpause);
            } else {
                notificationLayout.setImageViewResource(R.id.imgPlay, R.drawable.btnplay);
            }

            notificationLayout.setOnClickPendingIntent(R.id.btn_openapp, pendingIntent_OpenApp);
            notificationLayout.setOnClickPendingIntent(R.id.btn_sound, pendingIntent_Sound);
            notificationLayout.setOnClickPendingIntent(R.id.btn_vibrate, pendingIntent_Vibrate);
            notificationLayout.setOnClickPendingIntent(R.id.imgPlay, pendingIntent_Play);
            notificationLayout.setOnClickPendingIntent(R.id.imgPrev, pendingIntent_Prev);
            notificationLayout.setOnClickPendingIntent(R.id.imgNext, pendingIntent_Next);

            new RemoteViews(getPackageName(), R.layout.notification);
            builder = new NotificationCompat.Builder(that, CHANNEL_ID);
            builder.setSound(null);
            // Ongoing keeps the user from swiping it away; the small icon is drawn from the chosen
            // bitmap and the time is hidden; the builder keeps a reference to notificationLayout,
            // so later edits to that layout show up on the next build().
            builder.setOngoing(true).setNumber(10).setWhen(System.currentTimeMillis()).setSmallIcon(IconCompat.createWithBitmap(bmp)).setPriority(NotificationCompat.PRIORITY_MAX).setOngoing(true).setShowWhen(false).setCustomContentView(notificationLayout);

        } catch (JSONException e) {
            // A bad site index or malformed App.Site JSON becomes an unchecked exception, so
            // onCreate fails before anything is posted.
            throw new RuntimeException(e);
        }
        // builder is assigned only inside the try, which has either finished or thrown by now, so
        // it is set here.
        notification = builder.build();
        //进行服务前台运行
        startForeground(PID, notification);
    }

    /**
     * 查询指定类名的服务是否正在运行（只检查前 30 个运行中的服务）
     *
     * @param mContext       mContext
     * @param ServiceName    服务的完整类名
     * @return true 代表正在运行，false代表服务没有正在运行
     */
    public static boolean isServiceRunning(Context mContext, String ServiceName) {
        ActivityManager myManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 30 entries are checked, so a matching service beyond that count gives
        // false.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(30);
        // An empty list returns false right away; the loop below would also return false.
        if (runningService.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningService.size(); i++) {
            if (runningService.get(i).service.getClassName().equals(ServiceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Safe to call before the service exists: with a null builder it does nothing.
     */
    public static void updateNotificationShow() {
        if (builder != null) {
            // The media controls are hidden only when no player exists; a paused player keeps them
            // visible and shows the play icon.
            if (MusicService.mediaPlayer != null) {
                if (MusicService.mediaPlayer.isPlaying()) {
                    notificationLayout.setViewVisibility(R.id.notification_media, View.VISIBLE);
                    notificationLayout.setImageViewResource(R.id.imgPlay, R.drawable.btnpause);
                } else {
                    notificationLayout.setImageViewResource(R.id.imgPlay, R.drawable.btnplay);
                }
            } else {
                notificationLayout.setViewVisibility(R.id.notification_media, View.GONE);
            }
            // Rebuilding from the same builder picks up the layout edits above, and reusing PID
            // replaces the posted notification.
            manager.notify(PID, builder.build());
        }

    }

    /**
     * Each case updates the shared layout to match the new state, then reposts so the change
     * appears; unknown actions do nothing.
     */
    private static void UIControl(String action) {
        switch (action) {
            case "OpenApp":
                // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
                Intent intent = new Intent(App.AppContext, SettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.AppContext.startActivity(intent);
                break;
            case "Play":
                if (MusicService.mediaPlayer != null) {
                    // The icon is set for the state after the toggle: a playing player shows the
                    // play icon because playOrpause is about to pause it.
                    if (MusicService.mediaPlayer.isPlaying()) {
                        notificationLayout.setImageViewResource(R.id.imgPlay, R.drawable.btnplay);
                    } else {
                        notificationLayout.setImageViewResource(R.id.imgPlay, R.drawable.btnpause);
                    }
                    MusicService.playOrpause();
                }
                // Reposts even when there is no player, so the notification is refreshed either
                // way.
                manager.notify(PID, builder.build());
                break;
            case "Prev":
                // Only the layout's current content is reposted; this case changes no view.
                MusicService.prevVideo();
                manager.notify(PID, builder.build());
                break;
            case "Next":
                MusicService.nextVideo();
                manager.notify(PID, builder.build());
                break;
            case "Vibrate":
                // Reads the saved value before flipping it, so a change made to the preference
                // elsewhere is taken into account; with nothing saved it reads true and flips to
                // false.
                App.OpenVibrate = App.sh.getBoolean("OpenVibrate", true);
                if (App.OpenVibrate) {
                    notificationLayout.setImageViewResource(R.id.btn_vibrate, R.drawable.vibrate0);
                    App.editor.putBoolean("OpenVibrate", false);
                    App.OpenVibrate = false;
                } else {
                    notificationLayout.setImageViewResource(R.id.btn_vibrate, R.drawable.vibrate1);
                    App.OpenVibrate = true;
                    App.editor.putBoolean("OpenVibrate", true);
                }
                // commit writes the change synchronously before the repost, so the saved value and
                // the icon match when the tap has been handled.
                App.editor.commit();
                manager.notify(PID, builder.build());
                break;
            case "Sound":
                // Flips the in-memory flag that startForeground loaded from preferences, rather
                // than reading the preference again as the Vibrate case does.
                if (App.OpenSound) {
                    notificationLayout.setImageViewResource(R.id.btn_sound, R.drawable.sound0);
                    App.editor.putBoolean("OpenSound", false);
                    App.OpenSound = false;
                } else {
                    notificationLayout.setImageViewResource(R.id.btn_sound, R.drawable.sound1);
                    App.OpenSound = true;
                    App.editor.putBoolean("OpenSound", true);
                }
                App.editor.commit();
                manager.notify(PID, builder.build());
                break;
            default:
        }

    }
}
