/*
 * Starts MainActivity when this broadcast arrives. The intent is built against App.AppContext, but
 * the activity is started with the context the receiver was given.
 */
package Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenvirix.midian.App;
import com.fenvirix.midian.MainActivity;

public class NotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("TBA","从通知栏点击");
        // 启动一个新的Activity
        Intent mainIntent = new Intent(App.AppContext, MainActivity.class);
        // A receiver's context is not an Activity, so the new-task flag is needed to start one
        // from here.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(mainIntent);
    }
}
