/*
 * Starts MainActivity whenever this broadcast arrives, using the application context; it ignores
 * the intent's contents and only logs that the broadcast came in.
 */
package Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.fenvirix.midian.App;
import com.fenvirix.midian.MainActivity;

public class ChatNotificationClickReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("TBA","有密电来了");
        Intent mainIntent = new Intent(App.AppContext, MainActivity.class);  //打开新的Activity
        // Starting an activity from a non-Activity context such as App.AppContext requires
        // FLAG_ACTIVITY_NEW_TASK.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.AppContext.startActivity(mainIntent);
    }
}
