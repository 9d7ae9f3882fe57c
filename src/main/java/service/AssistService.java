package service;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * The keep-alive service. MainActivity starts it; it keeps the foreground notification service
 * running and stops it again when it is stopped itself (DataUtil.Exit, SettingActivity).
 */
public class AssistService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, foreground.class);
        // foreground calls startForeground() in its onCreate, as O and later require.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopService(new Intent(this, foreground.class));
        super.onDestroy();
    }
}
