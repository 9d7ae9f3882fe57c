/*
 * Holds process-wide state in public static fields and fills the core ones when the application
 * process starts. onCreate opens the database and keeps a writable handle, stores the application
 * context, binds both views of the "setting" preferences file, loads the saved uid into UID,
 * builds the WebSocketUtil and initializes utilcode's Utils. Other classes read these statics
 * directly, such as App.sh and App.UID, so they only hold real values after onCreate has run.
 * Fields like webSocket, Sign, the intents and the notification objects start as null and are not
 * assigned here.
 */
package com.fenvirix.midian;

import Api.Database;
import Api.WebSocketUtil;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;

import com.blankj.utilcode.util.Utils;

import okhttp3.OkHttpClient;
import okhttp3.WebSocket;

public class App extends  Application {
    private OkHttpClient client;
    public static String TAG = "TAG";
    public static WebSocket webSocket;
    public static WebSocketUtil webSocketUtil;
    public static Context AppContext;
    /**
     * Built once when the class loads, from the external storage root plus "/Download/midian", so
     * it does not follow later changes to that root.
     */
    public static String Folder =  Environment.getExternalStorageDirectory().getPath() + "/Download/midian";
    public static SharedPreferences sh = null;
    public static String MembertUrl = "https://member.example";
    public static String DefaultUrl = "https://web.example/";
    public static Database  database = null;
    public static SQLiteDatabase db = null;
    /**
     * Stays 0 until onCreate reads it, and remains 0 when no "uid" entry has been saved.
     */
    public static int UID = 0;
    public static String Sign = null;
    public static SharedPreferences.Editor editor = null;
    public static Intent intent = null;
    public static Intent intent_AssistService = null;
    public static int netState = 0;
    //设备屏幕状态
    public static boolean isScreenOn = false;
    //用于接收推送的消息
    public static String PushId = null;
    //用于判断是否进行了拨号
    public static int ShowDiaInActivity = 0;
    //用于判断是否是聊天界面
    public static int IsChatActivity = 0;
    public static String MOBILE_MODEL = "Mozilla/5.0 (Linux; Android 10; MI 8 Build/QKQ1.190828.002; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/89.0.4389.90 Mobile Safari/537.36 HAOQI_QMUSIC";

    /**
     * 判断是否是呼叫朋友
     */
    public static boolean CallToFriend = false;

    /**
     * Notification渠道
     */

    public static NotificationChannel notificationChannel = null;
    public static Notification notification =null;

    // 定义channels的名字
    public static String CHANNEL_NAME = "com.fenvirix.midian";

    // 定义channels的id
    public static final String CHANNEL_ID = "com.fenvirix.midian";

    //定义Notification管理器
    public static NotificationManager manager = null;

    public static boolean  FriendPass = false;


    /**
     * A JSON-style array with single-quoted strings. Each entry has a display name, a start url
     * and a pkg value naming an activity class in this package.
     */
    public static    String Site = "[{'name':'蜜电','url':'https://web.example/?app=home','pkg':'com.fenvirix.midian.MainActivity'},{'name':'今日头条','url':'https://m.toutiao.com','pkg':'com.fenvirix.midian.Activity_Toutiao'},{'name':'腾讯','url':'https://xw.qq.com','pkg':'com.fenvirix.midian.Activity_Tengxun'},{'name':'西瓜视频','url':'https://m.ixigua.com','pkg':'com.fenvirix.midian.Activity_Xigua'},{'name':'抖音','url':'https://www.douyin.com/?is_from_mobile_home=1','pkg':'com.fenvirix.midian.Activity_Douyin'},{'name':'小红书','url':'https://www.xiaohongshu.com/','pkg':'com.fenvirix.midian.Activity_Xiaohongshu'},{'name':'网易新闻','url':'https://m.163.com/touch/news/','pkg':'com.fenvirix.midian.Activity_Wangyi'}]";

    /**
     * 权限、声音和震动相关配置
     */
    public static boolean AutoPermission = false;
    public static boolean OpenSound = true;
    public static boolean OpenVibrate = true;

    /**
     * 表情
     */
    public static String emojis = "[😄,😊,😏,😍,😘,😚,😁,😉,😜,😴,😟,😮,😬,😒,😅,😓,😩,😔,😱,😠,😡,😤,😷,😎,😵,❤️,💔,👍,👎,👌,☝️,🙏,👏,👄,👅,🌹,🔫,💊,🍺,💣,🚫,✅,🥒,🍞,🥚,🍚,🍜,🍦,🎂,🍫,🍵,🧋,🐈,🐷]";

    public static AppCompatActivity activity = null;

    @Override
    public void onCreate() {
        super.onCreate();

        //创建数据库
        database = new Database(getApplicationContext());
        // Opening the writable handle here means later users of App.db share one already-open
        // connection instead of each opening their own.
        db = database.getWritableDatabase();

        //初始化全局变量
        AppContext = getApplicationContext();
        // Both editor and sh use the same "setting" file in private mode, so values written
        // through editor are read back through sh.
        editor = AppContext.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();//获得本地的用户信息
        sh = App.this.getSharedPreferences("setting", Context.MODE_PRIVATE);
        // Read once at startup, so a uid later written through editor is not seen in UID unless
        // code assigns UID again.
        UID =sh.getInt("uid", 0);


        //初始化websocket
        webSocketUtil = new WebSocketUtil(getApplicationContext());

        // utilcode's ServiceUtils (DataUtil.Exit, SettingActivity) needs it
        Utils.init(this);
    }
}
