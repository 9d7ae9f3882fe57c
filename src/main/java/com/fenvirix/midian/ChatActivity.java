/*
 * Shows a chat with one friend and sends text, image and video messages to that friend. onCreate
 * reads the friend's uid from the launch extras and builds three lists: the emoji grid, the
 * recent-emoji grid and the chat list backed by the static Datas_Chat. onResume and scrolling to
 * the top load local history pages through ChatUtils. ShowChatList parses JSON entries into
 * Datas_Chat and refreshes the adapter on the UI thread. SendMessage shows a local echo first,
 * then posts the message to the server; on reply it forwards the message over the WebSocket and
 * stores a row in the local chat table. UploadFile posts a media file and then sends the returned
 * path through SendMessage, so screen state lives in static fields that these static methods
 * share.
 */
package com.fenvirix.midian;

import Api.RecycleViewDivider;
import Api.ShowMessage;
import Api.StatusBarUtil;
import Api.UriToPathUtil;
import Api.WebSocketUtil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most views and lists are static so that the static methods below, and callers outside this
 * class, can reach the screen without an instance; they are valid only after onCreate has run.
 */
public class ChatActivity extends AppCompatActivity {
    /**
     * Set in onCreate and cleared in onDestroy. SendMessage and the upload's answer may run after
     * that, so they touch the screen only while it is set.
     */
    public static ChatActivity that;
    int FromUid = 0;    //发送人
    /**
     * Stays 0 when the activity starts without extras; SendMessage, UploadFile, ShowChatList and
     * the paging listener all address this uid.
     */
    public static int Friend_UID = 0; //接收人
    private static int ChatId = 0;
    public static EditText edit_message;
    private RecyclerView embox = null;
    private RecyclerView emuser = null;
    private int ShowChatBox = 0;
    public static RecyclerView RecyclerView_Chat ;
    /**
     * Index 0 is the top of the screen: ShowChatList inserts older pages at index 0 and appends
     * new messages at the end, and UploadFile appends its placeholder.
     */
    public static List<Datas_Chat> Datas_Chat;
    private FrameLayout chatbox = null;
    public static RelativeLayout chat_inputbox ;
    public  static Adapter_em mAdapterEm_user = null;
    public  static Adapter_Chat mAdapter_Chat = null;
    public  static Adapter_em mAdapterEm = null;
    /**
     * Refilled from the em table: the 6 newest rows when the emoji button is pressed, the 12
     * newest when Back closes the panel.
     */
    public static List<Module_em> mDatas_em_user;
    private List<Module_em> mDatas_em;
    private static Button btn_send ;
    public static RelativeLayout morebox ;
    public static TextView txtYingyong;
    private String _Nickname ;
    int YanzhengMode =0;
    /**
     * One-based number of the last local history page loaded; onResume resets it to 1 and reaching
     * the top of the list raises it until it equals ChatUtils.ChatPageCount.
     */
    private int page = 1;
    private static LinearLayout btnUploadImageBox;
    private static LinearLayout btn_sendBox ;
    private static FrameLayout messageZy;
    ImageView btnUploadImage = null;
    ImageView btnUploadCam = null;
    /**
     * The file UploadFile sends. It is set before the camera is launched (request 3), from the
     * picked path (requests 1 and 2) or to the copied recording (request 4).
     */
    private static File CurrMediaFile ; //当前资源图片

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        StatusBarUtil.setStatusBarMode(this, true,R.color.color_default);
        // Set before any listener is created, because the static methods use it both to reach the
        // screen and as the sign that the screen is still alive.
        that = this;
        // Cleared in onDestroy and set again in onResume.
        App.IsChatActivity = 1;
        chatbox          = findViewById(R.id.Chatbox);
        chat_inputbox    = findViewById(R.id.chat_inputbox);
        btn_send         = findViewById(R.id.btn_send);
        btnUploadImageBox = findViewById(R.id.btnUploadImageBox);
        btn_sendBox        = findViewById(R.id.btn_sendBox);
        messageZy           =findViewById(R.id.messageZy);


        TextView nickname  = findViewById(R.id.nickname);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when the key is missing.
            Friend_UID = bundle.getInt("uid");
            String script = "select * from friend where Friend_UID="+Friend_UID+" limit 1";
            Cursor cur = App.db.rawQuery(script, null);
            // The nickname view is only filled when the friend table has a row for this uid;
            // otherwise the layout's own text stays.
            if(cur.getCount()>0){
                cur.moveToFirst();
                nickname.setText(cur.getString(cur.getColumnIndex("_Nickname")));
            }
            cur.close();
        }
        // When the preference is missing this is empty, and the export file name then begins with
        // "_".
        _Nickname = App.sh.getString("friend_nickname", ""); // names the export file
        edit_message = findViewById(R.id.edit_message);
        edit_message.setFocusable(true);
        edit_message.setFocusableInTouchMode(true);
        edit_message.requestFocus();
        edit_message.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Sent on key down only; the key up is consumed as well.
                    if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                        // The text goes through untrimmed, unlike the send button's path. An empty
                        // quote is passed as the literal "null", which SendMessage maps back to an
                        // empty string.
                        SendMessage(
                        edit_message.getText().toString()
                        ,!txtYingyong.getText().toString().equals("")?txtYingyong.getText().toString():"null"
                        );
                    }
                    return true;
                }

                // Returning false for every other key lets the EditText handle typing normally.
                return false;
            }
        });
        //表情列表
        morebox = findViewById(R.id.morebox);
        embox  = findViewById(R.id.embox);
        // Six emoji per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 6);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        embox.setLayoutManager(gridLayoutManager);
        embox.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL,0,getResources().getColor(R.color.white)));
        mDatas_em = new ArrayList<Module_em>();


        try {
            // App.emojis must be a JSON array of strings. Spaces in each entry become "/" before
            // it is wrapped in a Module_em. Malformed JSON makes onCreate throw.
            JSONArray jsonarr = new JSONArray(App.emojis);

            for(int i=0;i<jsonarr.length();i++){
                String _dt = jsonarr.getString(i).replace(" ","/");
                mDatas_em.add(new Module_em(_dt));
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        mAdapterEm = new Adapter_em(this, edit_message, mDatas_em);
        embox.setAdapter(mAdapterEm);
        ((SimpleItemAnimator) embox.getItemAnimator()).setSupportsChangeAnimations(false);

        //最近表情
        GridLayoutManager gridLayoutManager_user = new GridLayoutManager(this, 6);
        gridLayoutManager_user.setOrientation(GridLayoutManager.VERTICAL);
        emuser  = findViewById(R.id.em_user);
        emuser.setLayoutManager(gridLayoutManager_user);
        emuser.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.VERTICAL,0,getResources().getColor(R.color.white)));
        // Starts empty and is filled only when the emoji button is pressed.
        mDatas_em_user = new ArrayList<Module_em>();
        mAdapterEm_user = new Adapter_em(this, edit_message, mDatas_em_user);
        emuser.setAdapter(mAdapterEm_user);
        ((SimpleItemAnimator) emuser.getItemAnimator()).setSupportsChangeAnimations(false);


        //聊天内容列表
        RecyclerView_Chat    = findViewById(R.id.recycler_chat_list);
        // toBottom later replaces this manager with one that stacks from the end.
        RecyclerView_Chat.setLayoutManager(new LinearLayoutManager(that));
        RecyclerView_Chat.addItemDecoration(new RecycleViewDivider(that, LinearLayoutManager.VERTICAL,0,getResources().getColor(R.color.white)));
        Datas_Chat = new ArrayList<Datas_Chat>();
        mAdapter_Chat = new Adapter_Chat(Datas_Chat);
        RecyclerView_Chat.setAdapter(mAdapter_Chat);
        ((SimpleItemAnimator) RecyclerView_Chat.getItemAnimator()).setSupportsChangeAnimations(false);

        RecyclerView_Chat.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(-1) is false once the list can't move further up. onScrolled
                // may fire repeatedly there, and the page check stops the loading: with
                // ChatPageCount 3, page goes 1, 2, 3 and then no more loads happen.
                if (!RecyclerView_Chat.canScrollVertically(-1)){
                    Log.e("RecyclerView", "已经滑动到顶部！");
                    // 到顶后加载下一页，直到最后一页
                    if(page!=ChatUtils.ChatPageCount && page>0){
                        page++;
                        ChatUtils.GET_LOCA_CHAT(Friend_UID,0,page);
                    }
                }

            }
        });


        edit_message.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // When the switch_hidechat preference is 1, each tap on the input shows the
                // messageZy overlay. Tapping the overlay or sending a message hides it again.
                if(App.sh.getInt("switch_hidechat",0)==1){
                    messageZy.setVisibility(View.VISIBLE);
                    ShowChatBox ++;
                }
            }
        });
        messageZy.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
              messageZy.setVisibility(View.GONE);
            }
        });

        edit_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button shows while any text remains; an empty field brings back the
                // upload button.
                if(s.length()>0){
                    btnUploadImageBox.setVisibility(View.GONE);
                    btn_sendBox.setVisibility(View.VISIBLE);
                }else{
                    btnUploadImageBox.setVisibility(View.VISIBLE);
                    btn_sendBox.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            // Trimmed, so a message of only spaces gets the toast instead of being sent.
            String msg = edit_message.getText().toString().trim();
            if(msg.equals("")){
                ShowMessage.ShowToast("请输入消息内容");
            }else{
                // An empty quote travels as the literal "null", which SendMessage turns back into
                // an empty string.
                String yingyong  = !txtYingyong.getText().toString().equals("")?txtYingyong.getText().toString():"null";

                if(msg.equals("")){
                    ShowMessage.ShowToast("请输入蜜电内容");
                }else{
                    SendMessage(msg,yingyong);
                    messageZy.setVisibility(View.GONE);
                }
            }

            }
        });


        ImageView btn_emuser = findViewById(R.id.btn_em);
        btn_emuser.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // Cleared first so each press rebuilds the recent list from the 6 newest em rows
                // by UpdateTime.
                mDatas_em_user.clear();

                Cursor cur = App.db.rawQuery("select * from em order by UpdateTime desc Limit 6", null);
                if(cur.getCount()>0){
                    while(cur.moveToNext()){
                        mDatas_em_user.add(new Module_em(cur.getString(cur.getColumnIndex("Em"))));
                    }
                    emuser.setVisibility(View.VISIBLE);
                    // The click already runs on the UI thread, so runOnUiThread runs this block at
                    // once.
                    that.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapterEm_user.notifyDataSetChanged();
                        toBottom();
                        }
                    });
                }else{
                    emuser.setVisibility(View.GONE);
                }
                cur.close();

                // Each press toggles the panel; Back also closes it when it is open.
                if(morebox.getVisibility() ==View.GONE){
                    morebox.setVisibility(View.VISIBLE);
                }else{
                    morebox.setVisibility(View.GONE);
                }
            }
        });

        btnUploadImage = findViewById(R.id.btnUploadImage);
        btnUploadImage.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                // The item index chooses the request code: 0 and 1 pick an image or a video, 2 and
                // 3 capture a photo or a video. onActivityResult handles each code.
                String[] items = new String[]{"照片","视频","拍照","录像"};
                AlertDialog.Builder builder = new  AlertDialog.Builder(that);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which==0){
                            Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, 1);
                        }else if(which==1){
                            Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(intent, 2);
                        }else if(which==2){
                            try {
                                // 创建 intent 并指定图片捕获意图
                                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // If no app can capture a photo, nothing is launched.
                                if (takePictureIntent.resolveActivity(ChatActivity.this.getPackageManager()) != null) {
                                    // 创建一个文件来保存图片
                                    CurrMediaFile = createImageFile("jpg");
                                    // 如果文件被创建了，继续
                                    if (CurrMediaFile != null) {
                                        // 获取文件的 Uri
                                        Uri _uri = FileProvider.getUriForFile(that, "com.fenvirix.midian.fileprovider", CurrMediaFile);
                                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, _uri   );
                                        startActivityForResult(takePictureIntent,3);
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("TBA","错误信息:"+e.getMessage());
                            }
                        }else if(which==3){
                            Intent intent = new Intent();
                            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0.9);
                            // EXTRA_DURATION_LIMIT is in seconds, so recordings stop at 30
                            // seconds.
                            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 30);
                            intent.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                            startActivityForResult(intent, 4);
                        }
                    }
                });
                builder.show();


            }
        });
        txtYingyong = findViewById(R.id.txtYingyong);
        // Tapping the quote hides and empties it, so the next send carries no quote.
        txtYingyong.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                txtYingyong.setVisibility(View.GONE);
                txtYingyong.setText("");
            }
        });
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                Back();
            }
        });

        ImageView btnGuaduan = findViewById(R.id.btnGuaduan);
        btnGuaduan.setOnClickListener(new View.OnClickListener(){
        public void onClick(View view){
            // The index picks the action: 0 exports, 1 clears the local chat table, 2 removes the
            // friend.
            String[] items = new String[]{"导出聊天记录","清空该好友记录","不再联系"};
            AlertDialog.Builder builder = new  AlertDialog.Builder(that);
            builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(which==0){
                    SimpleDateFormat    sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    SimpleDateFormat    sdf2 = new SimpleDateFormat("yyyy-MM-dd");
                    Date    date = new Date(System.currentTimeMillis());
                    // The file is "<nickname>_<yyyy-MM-dd>.txt" in the Download folder of external
                    // storage. It is opened in append mode, so a second export on the same day
                    // adds to the same file.
                    String filePath = Environment.getExternalStorageDirectory().getPath()+
                            "/Download/"+_Nickname + "_" + sdf2.format(date) + ".txt";
                    try (FileOutputStream out = new FileOutputStream(filePath,true)) {

                        String _date = sdf1.format(date);
                        String my_nickname = App.sh.getString("nickname","");
                        String f_nickname = App.sh.getString("friend_nickname","");

                            // Reads every row of the chat table, lowest id first.
                            Cursor cur = App.db.rawQuery("select * from chat order by id asc", null);
                            if(cur.getCount()>0){
                                while(cur.moveToNext()){
                                    int FromUid = cur.getInt(cur.getColumnIndex("FromUid"));
                                    int ToUid = cur.getInt(cur.getColumnIndex("ToUid"));
                                    int Inputtime = cur.getInt(cur.getColumnIndex("Inputtime"));
                                    String Message = cur.getString(cur.getColumnIndex("Message"));
                                    // Inputtime is in seconds. The 1000L multiplier makes the
                                    // product a long; for example 1,700,000,000 × 1000 would
                                    // overflow an int.
                                    Date createTime =new Date(Inputtime *1000L);

                                    // A row whose ToUid isn't the local user was sent by the local
                                    // user, so it gets the local nickname; the others get the
                                    // friend's.
                                    String nickname = ToUid != App.UID? my_nickname : f_nickname;
                                    String ctTime = sdf1.format(createTime);

                                    // Each record is written as "nickname|time:", a line break,
                                    // the message, and a dashed separator line, encoded with the
                                    // platform's default charset.
                                    out.write(nickname.getBytes());
                                    out.write("|".getBytes());
                                    out.write(ctTime.getBytes());
                                    out.write(":".getBytes());
                                    out.write("\r\n".getBytes());
                                    out.write(Message.getBytes());
                                    out.write("\r\n-------------------------------------------".getBytes());
                                }
                                out.flush();
                                out.close();
                            }
                            cur.close();
                        // Reached even when the table is empty, leaving an empty file. An
                        // exception skips the toast and is only printed.
                        ShowMessage.ShowToast("聊天记录已导出到Download目录，记录并未加密，请妥善保管");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }else if(which==1){
                    AlertDialog.Builder builder = new AlertDialog.Builder(that);
                    builder.setTitle("警告！！");
                    builder.setMessage("确认清空所有信息吗？");
                    builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Deletes every chat row, not just this friend's.
                            App.db.execSQL("DELETE FROM chat");

                            SharedPreferences.Editor edit = App.AppContext.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                            edit.remove("friend_uid");
                            edit.remove("friend_userid");
                            edit.remove("friend_nickname");
                            edit.remove("friend_image");
                            // commit writes synchronously, so the friend keys are gone before the
                            // screen closes.
                            edit.commit();
                            that.finish();
                            ShowMessage.ShowToast("已清空本地所有信息");
                        }
                    });
                    builder.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        
                        }
                    });
                    builder.show();
                }else if(which==2){
                    AlertDialog.Builder builder = new AlertDialog.Builder(that);
                    builder.setTitle("警告！！");
                    builder.setMessage("使用本功能将使蜜友从您的通信列表中删除，双方将无法联系，请问继续吗？");
                    builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Removes the same four friend keys as the clear option, then calls
                            // ChatUtils.UpdateType with 3 for this friend before closing.
                            SharedPreferences.Editor edit = App.AppContext.getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                            edit.remove("friend_uid");
                            edit.remove("friend_userid");
                            edit.remove("friend_nickname");
                            edit.remove("friend_image");
                            edit.commit();

                            ChatUtils.UpdateType(3,Friend_UID);
                            that.finish();
                        }
                    });
                    builder.setNegativeButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        
                        }
                    });
                    builder.show();
                }
            }
            });
            builder.show();
        }
    });



    }

    public void onDestroy(){
        super.onDestroy();
        // Nulling that makes the static methods and pending network callbacks stop touching this
        // screen's views.
        App.IsChatActivity = 0;
        that = null;
    }
    @Override
    protected void onResume(){
        App.IsChatActivity = 1;
        try {
            // Pauses the UI thread for 100 ms before reloading. Any exception from the pause or
            // the load is swallowed, so super.onResume still runs.
            Thread.sleep(100);
                page = 1;
                // Emptied and reset to page 1 so that each resume rebuilds the list from the first
                // page.
                Datas_Chat.clear();
                ChatUtils.GET_LOCA_CHAT(Friend_UID,0,page);
        }catch (Exception e){}
        super.onResume();
    }

    public static void ShowChatList(String chatlogs,int sp){
        // The adapter reads Datas_Chat on the UI thread, so a call from another thread is posted
        // there.
        if(that!=null && Looper.myLooper()!=Looper.getMainLooper()){
            that.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ShowChatList(chatlogs,sp);
                }
            });
            return;
        }
        try {

            //将信息和好友列表的未读记录清空
            App.db.execSQL("update chat set IsRead=1 where FromUid="+Friend_UID);
            App.db.execSQL("update friend set MessageNumber=0 where UID="+Friend_UID);

            // Malformed input is caught below and logged. The two read-state updates above have
            // already run by then.
            JSONArray chatlog_array = new JSONArray(chatlogs);
            // An empty array changes nothing on screen.
            if(chatlog_array.length()>0){
                for(int i =0;i<chatlog_array.length();i++){
                    JSONObject entry = chatlog_array.getJSONObject(i);
                    // Every key is required: a missing one throws, the loop stops, and entries
                    // added before it stay in Datas_Chat. getString also accepts the numeric
                    // _Inputtime that SendMessage stores and returns its text.
                    String _msg     = entry.getString("_Message");
                    int _msgid 		= entry.getInt("_MessageId");
                    String _yingyong = entry.getString("_Yingyong");
                    String _input	= entry.getString("_Inputtime");
                    int _fromuid 	= entry.getInt("_FromUID");
                    int _touid 		= entry.getInt("_ToUid");
                    // Both this and _msgid come from "_MessageId".
                    int _id 		= entry.getInt("_MessageId");
                    int _IsRead 	= entry.getInt("_IsRead");
                    String Mediaurl = entry.getString("_Mediaurl");

                    // sp 1 appends each entry at the end and marks it read. Otherwise each entry
                    // goes to index 0, so an array [m3, m2, m1] ends up as m1, m2, m3 above the
                    // existing rows.
                    if(sp == 1){
                        Datas_Chat.add(Datas_Chat.size(),new Datas_Chat(_id,_msg,_msgid,_touid,_fromuid,"",_input,_yingyong,Mediaurl,1));
                    }else{
                        Datas_Chat.add(0,new Datas_Chat(_id,_msg,_msgid,_touid,_fromuid,"",_input,_yingyong,Mediaurl,_IsRead));
                    }
                }
                // While the activity is alive the list is changed on the UI thread; the adapter is
                // only notified then.
                if(that!=null){
                    // The guard at the top has already moved this call to the UI thread, so this
                    // block runs at once.
                    that.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Limited to messages from the friend to the local user.
                            App.db.execSQL("update chat set IsRead=1 where FromUid="+Friend_UID+" and ToUid="+App.UID);
                            mAdapter_Chat.notifyDataSetChanged();
                            // Runs after every batch, older pages included.
                            toBottom();


                        }
                    });
                }
            }
        }catch (JSONException e){
            Log.e("ERROR-->",e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The name is "IMG_<seconds>" plus the random digits that createTempFile adds, then the
     * suffix, in the public Pictures folder. Returns null when the file can't be created.
     */
    private File createImageFile(String suffix) {
        // 创建文件名
        String timeStamp = "IMG_"+(System.currentTimeMillis()/1000);
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = null;
        try {
            image = File.createTempFile(
                    timeStamp,  // 前缀
                    "." +suffix,   // 后缀
                    storageDir      // 目录
            );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    public void onBackPressed() {
        Back();
    }

    /**
     * Picks (codes 1 and 2) are handled whenever data comes back, whatever the result code.
     * Captures (3 and 4) need RESULT_OK.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("resultCode",""+resultCode);
        if(requestCode==1){  //图片
            if(data!=null){
                Uri uri = data.getData();
                // The same helper turns both image and video Uris into file paths.
                String _path = UriToPathUtil.getImageAbsolutePath(this,uri);
                Log.e("PATH",_path);
                CurrMediaFile = new File(_path);
                UploadFile("IMG");
            }
        }else if(requestCode==2){   //视频
            if(data!=null){
                Uri uri = data.getData();
                String _path = UriToPathUtil.getImageAbsolutePath(this,uri);
                Log.e("PATH",_path);
                CurrMediaFile = new File(_path);
                UploadFile("VIDEO");
            }
        }else if (resultCode == RESULT_OK && requestCode == 3) {
            // The camera wrote into the CurrMediaFile created before it was launched, so no data
            // is read from the result.
            UploadFile("IMG");
        }else if (resultCode == RESULT_OK && requestCode == 4) {
            try {
                Uri uri = data.getData();
                // The recording is copied into a "VD_<millis>.mp4" file under the app's external
                // files folder so that UploadFile can send it as a File.
                FileInputStream inputStream = getContentResolver().openAssetFileDescriptor(uri, "r").createInputStream();
                String _path = Environment.getExternalStorageDirectory().getPath()+
                        "/Android/data/com.fenvirix.midian/files//VD_" +System.currentTimeMillis()+".mp4";
                File file = new File(_path);
                CurrMediaFile = file;
                FileOutputStream outputStream = new FileOutputStream(file);
                byte[] b = new byte[1024];
                int c = inputStream.read(b);
                // Copies 1024-byte chunks until read returns -1 at end of stream.
                while (c > 0) {
                    outputStream.write(b,0,c);
                    c = inputStream.read(b);
                }
                inputStream.close();
                outputStream.close();
                // One frame is read and dropped; only the upload below uses the copied file.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource(_path);
                retriever.getFrameAtTime();
                retriever.release();

                UploadFile("VIDEO");
            } catch (FileNotFoundException e) {
                Log.e("TBA","File-ERROR:"+e.getMessage());
                throw new RuntimeException(e);
            } catch (IOException e) {
                Log.e("TBA","IO-ERROR:"+e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Opens the gallery for images. The result arrives with request code 2 and goes through
        // the video branch of onActivityResult.
        if(requestCode==100){
            // 打开系统相册
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 2);
        }
    }

    /**
     * Works in two steps: if the emoji panel is open, Back only closes it and reloads the 12
     * newest recent emoji; otherwise the screen finishes.
     */
    private void Back(){
        YanzhengMode = App.sh.getInt("setting_yanzhengmode",0);
        if(morebox.getVisibility()==View.VISIBLE){
            morebox.setVisibility(View.GONE);
            Cursor cur = App.db.rawQuery("select * from em order by UpdateTime desc Limit 12", null);
            if(cur.getCount()>0){
                // Only cleared when rows exist; with an empty table the previous entries stay.
                mDatas_em_user.clear();
                while (cur.moveToNext()) {
                    mDatas_em_user.add(new Module_em(cur.getString(cur.getColumnIndex("Em"))));
                }
            }
            cur.close();
            mAdapterEm_user.notifyDataSetChanged();
        }else{
            Intent intent = new Intent(this,MainActivity.class);
            // Result code 1 goes back to the caller with an Intent naming MainActivity.
            that.setResult(1, intent);
            finish();
        }
    }

    public static void SendMessage(String message,String yingyong){
        // Turns the "null" placeholder back into an empty quote.
        yingyong = yingyong.equals("null")?"":yingyong;
        // An exact comparison with no trim, so text of only spaces from the Enter key is sent.
        if(message.equals("")){
            ShowMessage.ShowToast("请输入需要发送的内容");
        }else{
            // An upload's answer may call this after the screen is gone.
            if(that!=null){
                that.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        edit_message.setText("");
                        morebox.setVisibility(View.GONE);
                    }
                });
            }

            // Seconds since the epoch, as an int.
            int inputtime =  (int) (System.currentTimeMillis()/1000);
            int FromUid
                    = App.UID;
            int ToUid = Friend_UID;
            int MessageId = 0;
            // The local echo uses the highest local chat id, or 0 for an empty table, as its
            // message id. The server's id arrives later and is the one stored.
            String _messageid ="select id from chat order by id desc limit 1";
            Cursor cur_mess = App.db.rawQuery(_messageid, null);
            if(cur_mess.getCount()>0) {
                cur_mess.moveToFirst();
                MessageId = cur_mess.getInt(cur_mess.getColumnIndex("id"));
            }
            cur_mess.close();

            //组织本地录入信息
            JSONArray _messages = new JSONArray();
            JSONObject _data = new JSONObject();
            try {
                _data.put("_MessageId",MessageId);
                _data.put("_Message",message);
                _data.put("_Yingyong",yingyong);
                _data.put("_Mediaurl","null");
                _data.put("_ToUid",ToUid);
                _data.put("_FromUID",FromUid);
                _data.put("_Inputtime",inputtime);
                _data.put("_ID",MessageId);
                _data.put("_IsRead",1);
            } catch (JSONException e) {
                Log.e("MSG", "ERROR:" + e.getMessage());
                throw new RuntimeException(e);
            }
            _messages.put(_data);
            // sp 1 appends the echo at the bottom, marked read. From a worker thread, such as the
            // upload callback, ShowChatList posts itself to the UI thread.
            ShowChatList(_messages.toString(),1);

            if(that!=null){
                InputMethodManager imm = (InputMethodManager) that.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(that.getWindow().getDecorView().getWindowToken(), 0);
                that.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        messageZy.setVisibility(View.GONE);
                    }
                });
            }

            String url = App.DefaultUrl+"?data=midian&file=message&func=send_msg";

            // Sent as a form; "do" always carries the same fixed value.
            RequestBody requestBody = new FormBody.Builder()
                    .add("friend_uid", ToUid+"")
                    .add("uid", FromUid+"")
                    .add("message", message)
                    .add("yingyong", yingyong)
                    .add("inputtime", inputtime+"")
                    .add("do", "do")
                    .build();

            // The callback can only capture an effectively final variable, and yingyong was
            // reassigned above.
            String finalYingyong = yingyong;

            new OkHttpClient().newCall(new Request.Builder().url(url).post(requestBody).build()).enqueue(
                    new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("MSG", "onFailure: " + e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Runs on an OkHttp worker thread. A body that is not JSON is only
                            // logged.
                            String str = response.body().string();
                            try {
                                JSONObject result = new JSONObject(str);
                                // A reply without chatId or messageId throws, is logged below, and
                                // skips both the socket send and the insert.
                                int ChatId     = result.getInt("chatId");
                                int MessageId   = result.getInt("messageId");
                                //通过socket发送信息
                                JSONObject _chat_obj = new JSONObject();
                                try{
                                    _chat_obj.put("type","ChatMessage");
                                    _chat_obj.put("messageid",MessageId);
                                    _chat_obj.put("fromuid",App.UID);
                                    _chat_obj.put("uid",Friend_UID);
                                    _chat_obj.put("chatId",ChatId);
                                    _chat_obj.put("yingyong",finalYingyong);
                                    _chat_obj.put("mediaurl","");
                                    _chat_obj.put("message",message);
                                    _chat_obj.put("inputtime",inputtime);
                                    Log.e("JSON",_chat_obj.toString());
                                    // Any exception from here on, including from the socket, is
                                    // printed by the inner catch, and the insert that follows is
                                    // skipped.
                                    WebSocketUtil.webSocket.send(_chat_obj.toString());

                                    // Inserts only when no row has this server MessageId yet, so a
                                    // message already stored by the same id isn't stored twice.
                                    // The new row starts with IsRead 0.
                                    String chat_script="select id,MessageId from chat where MessageId="+MessageId+" order by id desc limit 1";
                                    Cursor cur = App.db.rawQuery(chat_script, null);
                                    if(cur.getCount()==0){
                                        // 消息与引用内容均作为参数绑定
                                        String insert_script = "insert into chat(MessageId,ToUid,FromUID,Message,Inputtime,IsRead,Yingyong,Mediaurl) values ("+
                                                MessageId+","+Friend_UID+","+App.UID+",?,"+inputtime+",0,?,'null')";
                                        // The message and quote text are bound as parameters.
                                        App.db.execSQL(insert_script, new Object[]{message, finalYingyong});


                                    }
                                    cur.close();

                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                            } catch (JSONException e) {
                                Log.e("MSG","ERROR:"+e.getMessage());
                            }


                        }
                    });
        }
    }

    /**
     * Installs a fresh LinearLayoutManager that fills from the bottom and scrolls to the last
     * item. Every caller shown runs it on the UI thread, which the RecyclerView requires.
     */
    public static void  toBottom(){
        LinearLayoutManager layoutManager = new LinearLayoutManager(App.AppContext);
        //表项从底部填充
        layoutManager.setStackFromEnd(true);
        //跳转到指定位置，不然无法滑到底部
        layoutManager.scrollToPositionWithOffset(mAdapter_Chat.getItemCount()-1, Integer.MIN_VALUE);
        RecyclerView_Chat.setLayoutManager(layoutManager);
    }

    public static  void UploadFile(String TYPE){
        //保存临时信息
        String Mediaurl = "MEDIA://."+TYPE;
        long untime = System.currentTimeMillis()/1000;
        String right_time = ""+ untime ;
        Datas_Chat.add(new Datas_Chat(0,Mediaurl,0,Friend_UID, App.UID,"",right_time,"","",1));
        // Called from onActivityResult, while that is set.
        that.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter_Chat.notifyDataSetChanged();
                toBottom();
            }
        });


        File file = CurrMediaFile;
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
                // The build() result here is dropped; the file part stays on the builder and goes
                // out with the build below. Images go as ".jpg" and anything else as "video.mp4".
                if(TYPE.equals("IMG")){
                    RequestBody requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file);
                    builder.addFormDataPart("file", ".jpg", requestBody)
                        .build();
                }else{
                    RequestBody requestBody = RequestBody.create(MediaType.parse("video/mp4"), file);
                    builder.addFormDataPart("file", "video.mp4", requestBody)
                        .build();
                }

                MultipartBody multipartBody = builder
                .addFormDataPart("uid", App.UID + "")
                .addFormDataPart("touid", Friend_UID + "")
                .build();

        // Sent with the file part plus the uid and touid fields.
        String url = App.DefaultUrl + "?data=midian&file=message&func=uploads_for_android";

        // 创建一个OkHttpClient对象
        OkHttpClient client = new OkHttpClient();

        // 创建一个Request对象，并设置POST方式和请求体
        Request request = new Request.Builder()
                .url(url)
                .post(multipartBody)
                .build();

        // 使用OkHttpClient对象发送请求
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MSG", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on an OkHttp worker thread.
                String str = response.body().string();
                JSONObject result = null;
                try {
                    result = new JSONObject(str);
                    String Path = result.getString("Mediaurl");
                    SendMessage("Media://"+Path,"");
                    if(that!=null){
                        that.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                edit_message.setText("");
                            }
                        });

                        // Hides the keyboard only while the screen is still alive.
                        InputMethodManager imm = (InputMethodManager) that.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(that.getWindow().getDecorView().getWindowToken(), 0);
                    }
                } catch (JSONException e) {
                    Log.e("MSG","ERROR:"+e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

}
