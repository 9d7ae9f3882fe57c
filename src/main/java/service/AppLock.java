package service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.fenvirix.midian.App;
import com.fenvirix.midian.MainActivity;

import java.util.Calendar;

/**
 * Screen lock guard, started and bound by foreground. Keeps App.isScreenOn, applies the lock
 * screen mode (pref setting_suopingmode) when the screen goes off, and deletes all chat once a
 * day at the hour in pref setting_deletetime (-1 never), checked on every minute tick.
 */
public class AppLock extends Service {

    private final MyBinder binder = new MyBinder();
    private BroadcastReceiver screenReceiver;

    public class MyBinder extends Binder {
        public AppLock getService() {
            return AppLock.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        App.isScreenOn = pm.isInteractive();
        screenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    App.isScreenOn = true;
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    App.isScreenOn = false;
                    screenOff();
                }
                checkDeleteTime();
            }
        };
        // Only system broadcasts, which a receiver registered without export flags still gets.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_TIME_TICK);//每分钟一次
        registerReceiver(screenReceiver, filter);
        checkDeleteTime();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }

    /**
     * 1 home screen, 2 main screen, 3 delete all chat, 4 = 2 + 3, 5 = 1 + 3.
     */
    private void screenOff() {
        int mode = App.sh.getInt("setting_suopingmode", 0);
        Log.e("AppLock", "锁屏模式" + mode);
        if (mode >= 3) {
            deleteChat();
        }
        if (mode == 1 || mode == 5) {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(home);
        } else if (mode == 2 || mode == 4) {
            Intent main = new Intent(this, MainActivity.class);
            main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(main);
        }
    }

    /**
     * Deletes once per day: the day of the last delete is kept in pref deletetime_day (year * 1000
     * + day of year).
     */
    private void checkDeleteTime() {
        int hour = App.sh.getInt("setting_deletetime", -1);
        if (hour < 0) {
            return;
        }
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.YEAR) * 1000 + now.get(Calendar.DAY_OF_YEAR);
        if (now.get(Calendar.HOUR_OF_DAY) == hour && App.sh.getInt("deletetime_day", 0) != today) {
            deleteChat();
            App.editor.putInt("deletetime_day", today);
            App.editor.commit();
        }
    }

    //与DialActivity的销毁码相同：删除全部聊天记录
    private void deleteChat() {
        App.db.execSQL("DELETE FROM chat");
        Log.e("AppLock", "已销毁聊天记录");
    }
}
