/*
 * Posts a chat notification on the channel App.CHANNEL_ID, creating that channel on first use on
 * Android 8 and later, where a notification needs an existing channel to be shown. Each call
 * builds one high-priority notification whose tap sends a broadcast and which is removed once
 * tapped.
 */
package Api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.fenvirix.midian.App;
import com.fenvirix.midian.R;

import Receiver.ChatNotificationClickReceiver;

/**
 * Chat notifications (new message, friend request). A tap goes to ChatNotificationClickReceiver,
 * which opens the main screen.
 */
public class Notification {
    /**
     * One id for every chat notification, so a newer one replaces the last. foreground's ongoing
     * notification uses 9991.
     */
    public static final int NOTIFICATION_ID = 9992;

    public static void createNotification(Context context, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created only when missing, so later calls keep the settings it was first
        // created with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(App.CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(App.CHANNEL_ID, App.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);
            manager.createNotificationChannel(channel);
        }
        Intent intent = new Intent(context, ChatNotificationClickReceiver.class);
        // Request code 0 with the same intent each time, so every chat notification shares one
        // PendingIntent; Android 12 and later require its mutability to be stated.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, App.CHANNEL_ID)
                .setSmallIcon(R.drawable.smallicon)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
