/*
 * Reacts to each broadcast by checking Net.getAPNType(). A positive result counts as connected:
 * for a logged-in App.UID it re-sends a Login message on the existing WebSocketUtil socket, or
 * starts App.webSocketUtil when there is none, and then refreshes unread chats. Otherwise it marks
 * the socket as closed and shows the offline hint on the main thread.
 */
package Receiver;

import Api.Net;
import Api.WebSocketUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fenvirix.midian.App;
import com.fenvirix.midian.ChatUtils;
import com.fenvirix.midian.MainActivity;

public class NetworkChangeReceiver extends BroadcastReceiver {
    public static Handler mainHandler=new Handler(Looper.getMainLooper());
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("TBA","网络监听");
        if(Net.getAPNType()>0){
            Log.e("TBA","已联网"+WebSocketUtil.webSocket);
            //重新登录一次
            if(App.UID>0&&WebSocketUtil.webSocket!=null){
                // The JSON is built by string concatenation, so a UID of 42 gives
                // {"type":"Login","uid":42}.
                String message = "{\"type\":\"Login\",\"uid\":" + App.UID + "}";
                WebSocketUtil.webSocket.send(message);
            }
            else if(App.UID>0){
                // Only reached when the UID is positive but no socket exists yet.
                App.webSocketUtil.start();
            }
            //刷新聊天列表
            ChatUtils.GET_CHAT_NOTREAD_NET();
        }else{
            Log.e("TBA","无联网");
            // The toast and the view change are posted through mainHandler so they run on the main
            // looper, whatever thread delivered the broadcast.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    WebSocketUtil.openWebSocket=false;
                    Toast.makeText(App.AppContext, "网络访问错误，请检查网络连接状态", Toast.LENGTH_SHORT).show();
                    MainActivity.top_tis.setVisibility(View.VISIBLE);
                }
            });

        }
    }
}
