/*
 * A keypad screen whose action depends on an int "type" extra: it checks a password and then opens
 * settings, the friend list or the last chat, or it looks up a friend number. onCreate builds a
 * 3-column grid of 15 keys, resets the shared input and picks the prompt. The static Dial then
 * acts on the static nowPassword according to type. The lookup reply arrives on an OkHttp thread
 * and either opens a chat or sends a friend request over the WebSocket. Both Dial and cancel_call
 * work through static fields, so onCreate must run before either is called.
 */
package com.fenvirix.midian;

import Api.MD5Utils;
import Api.RecycleViewDivider;
import Api.ShowMessage;
import Api.StatusBarUtil;
import Api.WebSocketUtil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static fields let the static Dial and cancel_call reach the live screen; each onCreate
 * overwrites them, so the most recently created instance is the one they act on.
 */
public class DialActivity extends AppCompatActivity {

    public static MediaPlayer mediaPlayer;
    public static DialActivity that;
    public static TextView txtNumber;
    public static Adapter_dial mAdapter_Dial;
    public static RecyclerView RecyclerView_Dial;
    public static List<Module_dial> Datas_Dial;
    /**
     * Because the field is static, it keeps the previous launch's mode when an intent carries no
     * extras; any value other than 1–3 leaves Dial with only the delete-code check.
     */
    public static int type;//1为开启钥匙应用，2为进入设置，3为好友添加。

    private static TextView msg;
    private static Timer timer;
    private int sTime=20;
    /**
     * Taken from the server reply with code 1 in add-friend mode and later sent by cancel_call; it
     * is 0 until such a reply arrives.
     */
    private static int friendid;
    private boolean DialState=false;
    private static Button btnDial;
    /**
     * Holds the text entered on the keypad; it is compared as raw text with the delete code and
     * the own userid, and through its MD5 with the stored password hash.
     */
    public static String nowPassword="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial);
        StatusBarUtil.setStatusBarMode(this,true,R.color.color_default);
        that=this;
        txtNumber = findViewById(R.id.txtNumber);
        // The value is static, so it is cleared here or input from an earlier screen would carry
        // over.
        nowPassword="";
        RecyclerView_Dial=findViewById(R.id.RecyclerView_Dial);
        // Three columns put the 15 keys in five rows: 1–9 fill three rows, then *, 0 and #, then
        // AC, the submit key and Del.
        GridLayoutManager layoutManager = new GridLayoutManager(this,3);
        layoutManager.setOrientation(RecyclerView.VERTICAL);//方向设置
        RecyclerView_Dial.setLayoutManager(layoutManager);
        RecyclerView_Dial.addItemDecoration(new RecycleViewDivider(this, RecyclerView.VERTICAL, 0, getResources().getColor(R.color.white)));
        Datas_Dial = new ArrayList<>();
        // The second argument equals the first on every key except the submit key, whose value is
        // "Dial".
        Datas_Dial.add(new Module_dial("1", "1"));
        Datas_Dial.add(new Module_dial("2", "2"));
        Datas_Dial.add(new Module_dial("3", "3"));
        Datas_Dial.add(new Module_dial("4", "4"));
        Datas_Dial.add(new Module_dial("5", "5"));
        Datas_Dial.add(new Module_dial("6", "6"));
        Datas_Dial.add(new Module_dial("7", "7"));
        Datas_Dial.add(new Module_dial("8", "8"));
        Datas_Dial.add(new Module_dial("9", "9"));
        Datas_Dial.add(new Module_dial("*", "*"));
        Datas_Dial.add(new Module_dial("0", "0"));
        Datas_Dial.add(new Module_dial("#", "#"));

        Datas_Dial.add(new Module_dial("AC", "AC"));
        Datas_Dial.add(new Module_dial("提交", "Dial"));
        Datas_Dial.add(new Module_dial("Del", "Del"));

        mAdapter_Dial=new Adapter_dial(this,Datas_Dial);
        RecyclerView_Dial.setAdapter(mAdapter_Dial);
        ((SimpleItemAnimator) RecyclerView_Dial.getItemAnimator()).setSupportsChangeAnimations(false);//设置动画去重闪问题
        msg=findViewById(R.id.msg);
        // With no extras, type keeps its old static value and msg keeps the text the layout gives
        // it.
        Bundle extras = getIntent().getExtras();//得到传入的数据
        if(extras!= null){//如果数据不为空
            type=extras.getInt("type");//type是消息的类型
            if(type==1||type==2){
                // A stored hash equal to this fixed value switches the prompt to the
                // default-password hint; any other stored value shows the plain prompt.
                if(App.sh.getString("password","").equals("4a2a0b533fea84f0bbf8f2785b2e6192")){
                    msg.setText("请输入保密密码\r\n(默认密码为：0000\n\r请尽快在设置中修改您的保密密码)");
                }else{
                    msg.setText("请输入保密密码");
                }
            }else if(type==3){
                msg.setText("请输入好友的M-ID，然后点击提交按钮");
            }
        }
    }
    /**
     * The delete-code check runs before the mode switch, so it applies in every mode, including
     * add-friend.
     */
    public static void Dial(){
        String yourUserid=App.sh.getString("userid","");
        // 999 is used when no delete code has been saved, so "999" matches because ""+999 is
        // "999".
        int SettingDel=App.sh.getInt("setting_deletecode", 999);
        if(nowPassword.equals(""+SettingDel)){
            // Deletes every chat row, shows the same toast as a wrong entry and closes the screen,
            // so on screen the result matches a failed attempt.
            App.db.execSQL("DELETE FROM chat");
            ShowMessage.ShowToast("输入错误，请重新输入");
            that.finish();
            return;
        }

        // In this mode a wrong password shows no message; only a match launches SettingActivity.
        if(type==2) {//进入设置
            if(nowPassword.equals("")){
                ShowMessage.ShowToast("请输入保密密码");
            }else{
                String EncodByMd5=App.sh.getString("password", "");
                if (EncodByMd5.equals(MD5Utils.stringToMD5(nowPassword))) {//从本地读取设置的密码
                    //把密码输入框里面的密码进行MD5加密并验证，如果通过，则进入SettingActivity//跳转到设置页面
                    Intent h = new Intent();
                    h.setClass(that, SettingActivity.class);
                    // NEW_TASK is needed because the launch goes through the application context,
                    // not an activity.
                    h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.AppContext.startActivity(h);
                    that.finish();
                }
            }
        }else if(type==1){//开启钥匙应用
            if(nowPassword.equals("")){
                ShowMessage.ShowToast("请输入保密密码");
            }else{
                // After a correct password, 1 opens the friend list and 0 (the default) reopens
                // the last saved chat; any other value behaves like a wrong password and does
                // nothing.
                int SettingClickMkey=App.sh.getInt("setting_clickmkey", 0);
                String EncodByMd5=App.sh.getString("password", "");
                if (EncodByMd5.equals(MD5Utils.stringToMD5(nowPassword)) && SettingClickMkey==1) {//从本地读取设置的密码
                    //把密码输入框里面的密码进行MD5加密并验证，如果通过，则打开钥匙应用
                    App.FriendPass = true;
                    Intent h = new Intent();
                    h.setClass(that, FriendActivity.class);
                    h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    App.AppContext.startActivity(h);
                    that.finish();
                } else if (EncodByMd5.equals(MD5Utils.stringToMD5(nowPassword)) && SettingClickMkey==0) {//从本地读取设置的密码
                    //把密码输入框里面的密码进行MD5加密并验证，如果通过，则打开与上次聊天的好友的聊天界面
                    App.FriendPass = true;
                    // Both ids fall back to 0 when no friend has been saved.
                    int FriendUID = App.sh.getInt("friend_uid", 0);
                    int FriendUSERID = App.sh.getInt("friend_userid", 0);
                    //跳转到详情页面
                    Intent h = new Intent();
                    h.setClass(that, ChatActivity.class);
                    h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Bundle b = new Bundle();
                    b.putInt("userid", FriendUSERID);
                    b.putInt("uid", FriendUID);
                    h.putExtras(b);
                    App.AppContext.startActivity(h);//启动活动
                    that.finish();
                }
            }
        }else if(type==3){//好友添加
            if(nowPassword.equals("")){
                ShowMessage.ShowToast("请输入蜜友号码");
                return;
            }else if(yourUserid.equals(nowPassword) || nowPassword.equals("")){
                ShowMessage.ShowToast("输入错误，请重新输入");
            }else{
                try {
                    // The server looks up the typed number for the current UID; the reply is
                    // handled on an OkHttp thread after Dial has returned.
                    String url = App.DefaultUrl+"/?data=midian&file=midian&func=get_number";
                    FormBody body = new FormBody.Builder()
                            .add("number", nowPassword)
                            .add("uid", ""+App.UID)
                            .build();
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(url).post(body)
                            .build();
                    Call call = okHttpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("MSG","onFailure: "+e.getMessage());
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // member is parsed before code, so a reply without a member field
                            // throws JSONException even for code 0; that exception is only logged.
                            final String res = response.body().string();
                            try {
                                JSONObject jObject = new JSONObject(res);
                                JSONObject member = new JSONObject(jObject.getString("member"));
                                int Res=jObject.getInt("code");
                                // The friend is saved as the last chat partner, a local friend row
                                // is added if missing, and the chat opens with this friend's
                                // userid and uid.
                                if(Res==2){//返回2，表示双方已经是好友。
                                    String NickName=member.getString("nickname");
                                    int fuid=member.getInt("uid");
                                    int fuserid=member.getInt("userid");
                                    String fimage=member.getString("image");
                                    SharedPreferences mshared = App.AppContext.getSharedPreferences("setting", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = mshared.edit();//获取编辑器
                                    editor.putInt("friend_uid", fuid);
                                    editor.putInt("friend_userid", fuserid);
                                    editor.putString("friend_nickname", NickName);
                                    editor.putString("friend_image", fimage);
                                    editor.commit();

                                    String searchf="select * from friend where UID=? and Friend_UID=?";
                                    Cursor cursorf = App.db.rawQuery(searchf, new String[]{App.UID+"", fuid+""});
                                    // Inserting only when the count is 0 keeps one row per UID and
                                    // Friend_UID pair; sex is always stored as 0.
                                    if (cursorf.getCount()==0) {//空白
                                        App.db.execSQL("insert into friend(uid,Friend_UID,userid,nickname,sex,image) values (?,?,?,?,0,?)",
                                                new Object[]{App.UID, fuid, fuserid, NickName, fimage});
                                    }
                                    cursorf.close();
                                    //跳转到详情页面
                                    Intent h = new Intent();
                                    h.setClass(that, ChatActivity.class);
                                    h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    Bundle b = new Bundle();
                                    b.putInt("userid", fuserid);
                                    b.putInt("uid", fuid);
                                    h.putExtras(b);
                                    App.AppContext.startActivity(h);//启动活动
                                    that.finish();
                                }else if(Res==1){//返回1，表示输入的编号存在于数据库，但是双方尚未成为好友。
                                    //发送请求成为好友的信息，websocket
                                    friendid=member.getInt("uid");
                                    int ChatId=member.getInt("chatid");
                                    // The toast is posted to the UI thread because this callback
                                    // runs on a background thread.
                                    that.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ShowMessage.ShowToast("您与对方非互为好友，正在发送通信请求,请稍候...");
                                        }
                                    });

                                    JSONObject message= new  JSONObject();
                                    message.put("type","NewFriend");
                                    message.put("fromuid",App.UID);
                                    message.put("touid",friendid);
                                    message.put("chatId",ChatId);
                                    message.put("message","好友请求");
                                    // The request goes out over the shared WebSocket with type
                                    // NewFriend, both UIDs, the chat id from the server and a
                                    // fixed text.
                                    WebSocketUtil.webSocket.send(message.toString());
                                }else if(Res==0){//返回0，表示输入的编号无效。
                                    ShowMessage.ShowToast("该号码无效");
                                }
                            } catch (JSONException e) {
                                Log.e("MSG",e.getMessage());
                                e.printStackTrace();
                            }
                        }
                    });
                }catch (Exception e){

                }
            }
            // The keyboard is hidden after the own-number toast and after a queued lookup, but not
            // after the empty-input return above.
            final InputMethodManager imm = (InputMethodManager) that.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(that.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timer and releases the static player, then nulls the player so later code
        // sees that none exists.
        if (timer!=null) {
            timer.cancel();
        }
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }
    /**
     * Asks the server to cancel the call to friendid. Only when some response arrives does it
     * release the player, reset the button and prompt on the UI thread and cancel the timer. A
     * network failure is only logged and leaves the player and UI unchanged.
     */
    public static void cancel_call(){
        String url = App.DefaultUrl+"?data=content&file=midian&func=cancel_call";
        FormBody body = new FormBody.Builder()
                .add("uid", ""+App.UID)
                .add("friendid", ""+friendid)
                .add("do", "do")
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url).post(body)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MSG","onFailure: "+e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read fully and thrown away; the reply content is not checked.
                response.body().string();
                if(mediaPlayer!=null){
                    mediaPlayer.release();
                    mediaPlayer=null;
                }
                that.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // btnDial is checked for null because nothing in this class assigns it,
                        // while msg relies on onCreate having run.
                        if (btnDial!=null) {
                            btnDial.setText("开始通信");
                        }
                        msg.setText("请输入对方号码或在以下空白区域画出手势密码");
                    }
                });
                if (timer!=null) {
                    timer.cancel();
                }
            }
        });
    }
}
