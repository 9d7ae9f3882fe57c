/*
 * Keeps one OkHttp WebSocket open to the chat server and sends a Login frame with App.UID as soon
 * as it opens. Incoming JSON text frames are dispatched by their type field. Login stores the push
 * chat id, NewFriend notifies the user and reloads friends, ChatMessage saves the message to the
 * local chat table and updates notifications, the open chat screen and the unread badge, WithDraw
 * rewrites a stored message as withdrawn, and YC_DELETE_CHAT deletes a conversation. Connection
 * state lives in static fields and is shown on the main screen through the static handler using
 * codes 0 to 2. After a failure the listener waits one second and calls start() again on
 * App.webSocketUtil.
 */
package Api;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import com.fenvirix.midian.App;
import com.fenvirix.midian.ChatActivity;
import com.fenvirix.midian.ChatUtils;
import com.fenvirix.midian.Datas_Chat;
import com.fenvirix.midian.MainActivity;
import com.fenvirix.midian.R;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebSocketUtil
{
    /**
     * Holds the socket of the latest connection. It is replaced on every start(), and stop()
     * closes whichever socket is current.
     */
    public static WebSocket webSocket;
    /**
     * Set to true in onOpen and back to false on closing, on failure or in stop().
     */
    public static boolean openWebSocket;
    /**
     * Rebuilt on each start(), so every reconnect uses a fresh client with a 30-second ping.
     */
    private OkHttpClient client;
    //上下文
    private Context context;
    private static String SocketUrl = "https://chat.example/wss";
    /**
     * Created lazily in PlayMusic and released and set to null when playback completes, so the
     * next message creates a new player.
     */
    public static MediaPlayer mediaPlayer;
    /**
     * Assigned only in start(), so PlayMusic needs start() to have run first whenever vibration is
     * enabled.
     */
    private static Vibrator vibrator;

    //用于显示红色数字气泡和提示，修改界面的，必须是handler或者runOnUiThread
    //定义Handler类，用于和UI线程之间得通信
    private static Handler handler = new Handler()
    {
        // Message code 0 carries the unread count in obj, parsed through toString(). For example,
        // an obj of 3 shows a badge reading "3", and a count of 0 or less hides the badge. Codes 1
        // and 2 show and hide the connecting banner. Only the badge view is null-checked.
        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == 0)
            {
                int new_message_number = Integer.parseInt(msg.obj.toString());
                if (MainActivity.message_number != null)
                {
                    //红色提示数字
                    if (new_message_number > 0)
                    {
                        MainActivity.message_number.setVisibility(View.VISIBLE);
                        MainActivity.message_number.setText(new_message_number + "");
                    }
                    else
                    {
                        MainActivity.message_number.setVisibility(View.GONE);
                    }
                }
            }

            //显示“正在连接！”
            if (msg.what == 1)
            {
                MainActivity.top_tis.setVisibility(View.VISIBLE);
            }

            //隐藏“正在连接！”
            if (msg.what == 2)
            {
                MainActivity.top_tis.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Only keeps the context. No connection is made until start() is called.
     */
    public WebSocketUtil(Context context)
    {
        this.context = context;
    }

    //okhttp,来处理握手
    public void start()
    {
        //引用ok3请求
        client = new OkHttpClient.Builder()
                .pingInterval(30, TimeUnit.SECONDS) // 设置心跳间隔为30秒
                .build();

        //创建webSocket请求
        Request request = new Request.Builder()
                .url(SocketUrl)
                .build();

        // Uses the application context, so the vibrator does not depend on the context passed to
        // the constructor.
        vibrator  = (Vibrator) App.AppContext.getSystemService(Context.VIBRATOR_SERVICE);

        // newWebSocket connects in the background. Listener callbacks run on OkHttp's threads,
        // which is why screen changes go through the handler or runOnUiThread.
        webSocket = client.newWebSocket(request, new WebSocketListener()
        {
            @Override
            public void onOpen(WebSocket webSocket, Response response)
            {
                // The flag is set before the Login frame is sent, so it is already true while the
                // server is handling the login.
                openWebSocket = true;

                //连接成功后，第一时间发送登录消息
                webSocket.send("{\"type\":\"Login\",\"uid\":" + App.UID + "}");
                //隐藏"正在连接！"
                Message message = new Message();
                // Code 2 hides the connecting banner that onFailure showed through code 1.
                message.what = 2;
                handler.sendMessage(message);
            }

            @Override
            //接收字符串
            public void onMessage(WebSocket webSocket, String text)
            {
                Log.e("Socket", text);
                try
                {
                    //强制转json对象
                    JSONObject jsonObject = new JSONObject(text);

                    //判断服务器发来的信息类型
                    String metype = jsonObject.getString("type");

                    // Types are compared one after another, and any type not listed here is
                    // silently ignored.
                    if (metype.equals("Login"))
                    {
                        //接收chatId保存为本地变量
                        App.PushId = String.valueOf(jsonObject.getInt("chatId"));

                        //接收聊天id，用于推送内容
                        SharedPreferences pushID_preferences = App.AppContext.getSharedPreferences("setting", Context.MODE_PRIVATE);
                        SharedPreferences.Editor pushID_editor = pushID_preferences.edit();
                        pushID_editor.putString("ChatId", App.PushId);
                        // The chat id is kept both in App.PushId for this run and under ChatId in
                        // the setting preferences file.
                        pushID_editor.commit();

                        DataUtil.GetUser("midian",App.UID);
                    }
                    //新朋友请求
                    else if (metype.equals("NewFriend"))
                    {
                        //显示信息
                        Notification.createNotification(App.AppContext, App.AppContext.getResources().getString(R.string.app_name), "好友请求");
                        //更新通讯录内容
                        ChatUtils.GET_FRIEND();
                    }
                    //收到聊天消息
                    else if (metype.equals("ChatMessage"))
                    {
                        //后台接受到消息后，写入本地的数据库
                        String Chat_Text = jsonObject.getString("message");
                        String Chat_Yingyong = jsonObject.getString("yingyong");
                        int Chat_uid = jsonObject.getInt("fromuid");
                        int Chat_Mmid = jsonObject.getInt("messageid");
                        // The receive time is this device's clock in seconds, not a time sent by
                        // the server.
                        long Chat_Time = (int) (System.currentTimeMillis() / 1000);

                        //读取本地是否已经有了这个消息，避免重复写入
                        Cursor cursor = App.db.rawQuery("select id,MessageId from chat where MessageId=" + Chat_Mmid + " order by id desc limit 1" ,null);

                        // Deduplicates by server MessageId. A repeated delivery is stored only
                        // once, but it still goes through the notification, screen and sound steps
                        // below.
                        int scount = cursor.getCount();

                        if (scount == 0)
                        {
                            // Message text and yingyong are bound as parameters. IsRead starts at
                            // 0, and Mediaurl is stored as the literal text null.
                            App.db.execSQL("insert into chat(MessageId,ToUid,FromUID,Message,Inputtime,IsRead,Yingyong,Mediaurl) values (" + Chat_Mmid + "," + App.UID + "," + Chat_uid + ",?," + Chat_Time + ",0,?,'null')", new Object[]{Chat_Text, Chat_Yingyong});
                        }

                        //关闭读取id时打开的游标
                        cursor.close();

                        //再查一遍本地库，获得数据库最后一个消息ID
                        Cursor cursor_id = App.db.rawQuery("select id from chat order by id desc limit 1", null);
                        // lastID stays 0 when the table is empty. Otherwise it takes the highest
                        // row id, which right after a fresh insert is the new row.
                        int lastID = 0;

                        //获得当前最后一条消息的id
                        if( cursor_id.getCount() > 0)
                        {
                            cursor_id.moveToFirst();
                            lastID = cursor_id.getInt(cursor_id.getColumnIndex("id"));
                        }

                        //关闭读取id时打开的游标
                        cursor_id.close();

                        //组装刚写入的消息
                        JSONArray chatJson = new JSONArray();
                        // Keys mirror the column names with an underscore prefix. The object is
                        // wrapped in a one-element array for ShowChatList and is marked as read
                        // there, although the stored row has IsRead 0.
                        JSONObject user = new JSONObject();
                        try {
                            user.put("_MessageId", Chat_Mmid);
                            user.put("_Message", Chat_Text);
                            user.put("_Yingyong", Chat_Yingyong);
                            user.put("_Mediaurl", "null");
                            user.put("_ToUid", App.UID);
                            user.put("_FromUID", Chat_uid);
                            user.put("_Inputtime", Chat_Time);
                            user.put("_ID", lastID);
                            user.put("_IsRead", 1);
                        }
                        catch (JSONException e)
                        {
                            Log.e("MSG", "ERROR:" + e.getMessage());
                            throw new RuntimeException(e);
                        }

                        chatJson.put(user);

                        //判断屏幕是否亮着
                        if (App.isScreenOn == false)
                        {
                            // When the screen is off this always notifies. If no chat screen is
                            // active either, the else branch below creates a second notification.
                            Notification.createNotification(App.AppContext, App.AppContext.getResources().getString(R.string.app_name), Chat_Text);
                        }

                        //判断是否处在聊天界面
                        if (App.IsChatActivity != 0 && App.FriendPass == true)
                        {
                            //聊天界面保持当前的这个聊天账号时，直接显示新消息
                            if (Chat_uid == ChatActivity.Friend_UID)
                            {
                                ChatActivity.ShowChatList(chatJson.toString(), 1);
                            }
                        }
                        else
                        {
                            Notification.createNotification(App.AppContext, App.AppContext.getResources().getString(R.string.app_name), Chat_Text);

                            //只有当收到这个聊天对象的消息才写入界面
                            if (Chat_uid == ChatActivity.Friend_UID)
                            {
                                // The in-memory list is emptied and reloaded from the local
                                // database, so it includes the row just inserted.
                                ChatActivity.Datas_Chat.clear();
                                ChatUtils.GET_LOCA_CHAT(Chat_uid, 0, 1);
                            }
                        }

                        //查询本地数据库chat未读消息的总数，刷新首页消息数字
                        Cursor cursor2 = App.db.rawQuery("select * from chat where isRead=0 and ToUid=" + App.UID, null);
                        // Counts unread rows addressed to this user. The count is only sent when
                        // it is positive, so this path never hides the badge.
                        int rCount = cursor2.getCount();
                        if (rCount > 0)
                        {
                            Message message = new Message();
                            message.what = 0;
                            message.obj = rCount;
                            handler.sendMessage(message);
                        }
                        //关闭读取未读消息数时打开的游标
                        cursor2.close();

                        //写入后播放铃声
                        PlayMusic();
                    }
                    else if (metype.equals("WithDraw"))
                    {
                        //服务器给移动端，通知消息被撤回
                        int TextMessageId = jsonObject.getInt("messageid");
                        jsonObject.getInt("friend_uid");

                        // Takes the newest local row with that MessageId. If there is none,
                        // nothing changes.
                        Cursor cursor0 = App.db.rawQuery("select * from chat where MessageId=" + TextMessageId + " order by id desc limit 1", null);

                        if (cursor0.getCount() > 0)
                        {
                            cursor0.moveToFirst();
                            //消息ID编号
                            int id = cursor0.getInt(cursor0.getColumnIndex("id"));
                            //消息编号
                            int Messageid = cursor0.getInt(cursor0.getColumnIndex("MessageId"));
                            //消息内容
                            cursor0.getString(cursor0.getColumnIndex("Message"));
                            //应用内容
                            String yingyong = cursor0.getString(cursor0.getColumnIndex("Yingyong"));

                            //对方编号
                            int fromuid = cursor0.getInt(cursor0.getColumnIndex("FromUid"));
                            //自己编号
                            int touid = cursor0.getInt(cursor0.getColumnIndex("ToUid"));
                            //编写的时间
                            int inputTimes = cursor0.getInt(cursor0.getColumnIndex("Inputtime"));
                            //Int是否已读
                            int isRead = cursor0.getInt(cursor0.getColumnIndex("IsRead"));
                            // The stored input time, as a string, is passed as the time argument
                            // when the list entry is rebuilt.
                            String readTime = inputTimes + "";

                            //修改数据库
                            App.db.execSQL("update chat set message='消息已被撤回',IsRead=2 where MessageId=" + TextMessageId + " and ToUid=" + App.UID);

                            //正在显示聊天内容界面时，处理好撤回的修改显示
                            if (ChatActivity.that != null)
                            {
                                // The list and adapter are changed on the chat screen's UI thread.
                                // id, touid and the other values are captured from the cursor
                                // before it is closed.
                                ChatActivity.that.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        // The loop does not stop at the first match, so every list
                                        // entry with this MessageId is replaced.
                                        for ( int i = 0;i < ChatActivity.Datas_Chat.size(); i++ )
                                        {
                                            //查到列表中对应的消息编号
                                            if ( ChatActivity.Datas_Chat.get(i).getMessageId() == TextMessageId)
                                            {
                                                //替换列表中对应的内容
                                                ChatActivity.Datas_Chat.set( i,new Datas_Chat(id, "消息已被撤回", Messageid, touid, fromuid, "", readTime, yingyong, "", isRead));
                                                //更新聊天列表
                                                ChatActivity.mAdapter_Chat.notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        //关闭游标
                        cursor0.close();
                    }
                    else if (metype.equals("YC_DELETE_CHAT"))
                    {
                        //删除聊天消息，服务器通知另一台设备也同步本地聊天内容
                        int Friend_uid = jsonObject.getInt("friend_uid");
                        // Deletes both directions of the conversation, from the friend to this uid
                        // and from this uid to the friend.
                        int UID = jsonObject.getInt("uid");

                        //删除该聊天id的所有消息
                        App.db.execSQL("DELETE FROM chat where (ToUid=" + Friend_uid + " and FromUid=" + UID + ") or (FromUid=" + Friend_uid + " and ToUid=" + UID + ")");
                    }
                }
                catch (JSONException e)
                {
                    Log.e("Socket", "收到信息发生错误:" + e.getMessage());
                    throw new RuntimeException(e);
                }
            }

            @Override
            //接收字节
            public void onMessage(WebSocket webSocket, ByteString bytes)
            {
                // Binary frames are only printed as hex and are not otherwise processed.
                System.out.println("接收到二进制消息: " + bytes.hex());
            }

            @Override
            //正在关闭
            public void onClosing(WebSocket webSocket, int code, String reason)
            {
                // Answers the server's close with the normal closure code 1000.
                webSocket.close(1000, "关闭连接");
                openWebSocket = false;
                Log.e("Socket", "关闭了");
            }

            @Override
            //连接失败
            public void onFailure(WebSocket webSocket, Throwable t, Response response)
            {
                // No reply is expected on a failed socket, so the flag is cleared and the banner
                // shown through the handler.
                t.printStackTrace();
                openWebSocket = false;
                Log.e("Socket", "失败了");

                //显示"正在连接！"
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);

                //延迟1秒后进行重连
                if (App.UID > 0 && webSocket != null)
                {
                    try
                    {
                        Thread.sleep(1000);
                        //重启
                        App.webSocketUtil.start();
                    }
                    catch (InterruptedException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
            }

        });
    }

    /**
     * Does nothing if start() has never run. The flag is cleared before close() so nothing reading
     * it treats the socket as open during shutdown.
     */
    public static void stop()
    {
        if (WebSocketUtil.webSocket != null)
        {
            openWebSocket = false;
            WebSocketUtil.webSocket.close(1000, "正常关闭");
        }
    }

    //写入完成的反馈系统
    public static synchronized void PlayMusic()
    {
        // Both settings default to true, so vibration and sound are on until they are switched
        // off.
        if ( App.sh.getBoolean("OpenVibrate", true) == true)
        {
            vibrator.vibrate(200);
        }

        if (App.sh.getBoolean("OpenSound", true) == true)
        {
            // A player still in the middle of a ring is reused, and a released one has already
            // been set to null.
            if (mediaPlayer == null)
            {
                //创建播放器
                mediaPlayer = MediaPlayer.create(App.AppContext, R.raw.message);
            }
            //播放铃声
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
            // The completion listener takes the same class lock that this static synchronized
            // method holds. Because of that, releasing the player cannot overlap with another
            // PlayMusic call reusing it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer player)
                {
                    synchronized (WebSocketUtil.class)
                    {
                        WebSocketUtil.mediaPlayer.stop();
                        WebSocketUtil.mediaPlayer.release();
                        WebSocketUtil.mediaPlayer = null;
                    }
                }
            });
        }
    }

}
