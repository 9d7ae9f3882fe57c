package Api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite store. App.onCreate opens it once and shares the writable handle as
 * App.db. Ids, uids, flags, counts and times are INTEGER; price is REAL; the rest is TEXT.
 */
public class Database extends SQLiteOpenHelper {
    public static final String DB_NAME = "midian.db";
    private static final int DB_VERSION = 1;

    public Database(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //聊天记录
        db.execSQL("CREATE TABLE IF NOT EXISTS chat(id INTEGER PRIMARY KEY AUTOINCREMENT, MessageId INTEGER, ToUid INTEGER, FromUid INTEGER, Message TEXT, Inputtime INTEGER, IsRead INTEGER DEFAULT 0, Yingyong TEXT, Mediaurl TEXT)");
        //通讯录
        db.execSQL("CREATE TABLE IF NOT EXISTS friend(id INTEGER PRIMARY KEY AUTOINCREMENT, UID INTEGER, Friend_UID INTEGER, UserID TEXT, Nickname TEXT, _Nickname TEXT, Image TEXT, Type INTEGER DEFAULT 0, MessageNumber INTEGER DEFAULT 0, Updatetime INTEGER, sex INTEGER DEFAULT 0)");
        //最近使用的表情
        db.execSQL("CREATE TABLE IF NOT EXISTS em(id INTEGER PRIMARY KEY AUTOINCREMENT, Em TEXT, UpdateTime INTEGER)");
        //服务号
        db.execSQL("CREATE TABLE IF NOT EXISTS service(id INTEGER PRIMARY KEY AUTOINCREMENT, serviceId INTEGER, servicename TEXT, content TEXT, url TEXT, thumb TEXT, sign TEXT, onlymp3 INTEGER DEFAULT 0)");
        //影片
        db.execSQL("CREATE TABLE IF NOT EXISTS video(id INTEGER PRIMARY KEY AUTOINCREMENT, serviceId INTEGER, videoId INTEGER, title TEXT, m3u8 TEXT, mp3 TEXT, mp4 TEXT, thumb TEXT, duration INTEGER, price REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists; every table is created with IF NOT EXISTS.
        onCreate(db);
    }
}
