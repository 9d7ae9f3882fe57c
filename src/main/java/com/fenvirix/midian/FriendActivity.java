/*
 * A friend list: onCreate sets up the list, shows a banner for non-VIP users and a one-time hint,
 * and fills the list from the local friend table through GET_FRIEND. onResume refills it each time
 * the screen returns. GET_FRIEND rebuilds the static Datas: for each friend it counts unread chat
 * rows, stores that count in the friend row, picks a display name and the latest message, and then
 * notifies the adapter on the UI thread. Non-VIP users see only one friend, and the add button
 * opens DialActivity in add-friend mode.
 */
package com.fenvirix.midian;

import Api.DataUtil;
import Api.RecycleViewDivider;
import Api.StatusBarUtil;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FriendActivity extends AppCompatActivity {

    public static Adapter_Friend mAdapter;
    public static RecyclerView RecyclerView;
    public static List<Module_Friend> Datas;
    public static FriendActivity that;
    private static TextView tips;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        StatusBarUtil.setStatusBarMode(this,false,R.color.gray_333);
        that=this;
        tips=findViewById(R.id.tips);
        LinearLayout top_tis=findViewById(R.id.top_tis);
        // The banner is made visible only when GetVipStatic returns false.
        if(!DataUtil.GetVipStatic()){
            top_tis.setVisibility(View.VISIBLE);
        }
        ImageView backBtn = findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();//关闭当前的activity
            }
        });
        ImageView  tis3=findViewById(R.id.tis3);
        // The hint stays until it is tapped once; the tap stores tis3, and from then on the key's
        // presence, not its value, keeps the hint hidden.
        if(!App.sh.contains("tis3")){
            tis3.setVisibility(View.VISIBLE);
        }
        tis3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.editor.putBoolean("tis3", true);//加入值
                App.editor.commit();
                tis3.setVisibility(View.GONE);
            }
        });


        ChatUtils.GET_FRIEND();//获取好友
        RecyclerView = findViewById(R.id.recycler_friend_list);
        RecyclerView.setLayoutManager(new LinearLayoutManager(that));
        //设置分隔线
        RecyclerView.addItemDecoration(new RecycleViewDivider(that, LinearLayoutManager.VERTICAL, 0, getResources().getColor(R.color.white)));
        // Datas must exist before GET_FRIEND runs, because that method clears and refills it.
        Datas = new ArrayList<>();
        mAdapter = new Adapter_Friend(Datas);
        RecyclerView.setAdapter(mAdapter);
        ((SimpleItemAnimator) RecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);//设置动画去重闪问题
        // onCreate is already on the UI thread, so this notify runs at once, while the list is
        // still empty.
        that.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });

        ImageView btnAddFriend=findViewById(R.id.btnAddFriend);
        btnAddFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent h = new Intent();
                h.setClass(that, DialActivity.class);
                h.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Bundle b = new Bundle();
                // type 3 puts DialActivity in add-friend mode.
                b.putInt("type", 3);
                h.putExtras(b);
                App.AppContext.startActivity(h);//启动活动
            }
        });

        GET_FRIEND();

        // tips is shown only when the first load is empty; onResume hides it once friends exist
        // but never shows it again.
        if (Datas.size()==0) {
            tips.setVisibility(View.VISIBLE);
            RecyclerView.setVisibility(View.GONE);
        }
    }
    /**
     * Returns the text of an empty JSON array in every case; the list itself is delivered through
     * Datas and the adapter.
     */
    public static String GET_FRIEND(){
        if(Datas.size()>0){
            Datas.clear();
        }
        JSONArray add =new JSONArray();
        // For VIP users the list is sorted by newest Updatetime, then type, then nickname; for
        // others it keeps only the single newest row, with ties broken by the lowest id.
        String searchf="select * from friend where UID="+App.UID+" order by Updatetime desc, type asc,nickname asc";
        if(!DataUtil.GetVipStatic()){
            searchf="select * from friend where UID="+App.UID+" order by Updatetime desc,id asc limit 1";
        }
        Cursor cursorf = App.db.rawQuery(searchf, null);
        if (cursorf.getCount()>0) {//空白
            while (cursorf.moveToNext()) {
                int friend_uid = cursorf.getInt(cursorf.getColumnIndex("Friend_UID"));
                // Counts rows from this friend to the current user with isRead 0; the count is
                // written to MessageNumber and passed to the list item.
                String ToSearch = "SELECT COUNT(*) FROM chat WHERE isRead=0 and ToUid=" + App.UID + " and FromUid=" + friend_uid;
                long m = DatabaseUtils.longForQuery(App.db, ToSearch, null);
                App.db.execSQL("update friend set MessageNumber="+m+" where Friend_UID=" + friend_uid);
                String nickname = cursorf.getString(cursorf.getColumnIndex("Nickname"));
                String _nickname = cursorf.getString(cursorf.getColumnIndex("_Nickname"));
                String nickname_ok=nickname;
                // A local alias in _Nickname replaces Nickname unless it is null or the literal
                // text "null".
                if(_nickname!=null && !_nickname.equals("null")){
                    nickname_ok=_nickname;
                }
                String lastmessage = "";
                // Finds the latest message in either direction by highest id; lastmessage stays
                // empty when the pair has no chat rows.
                searchf="select id,Message,FromUid,ToUid from chat where (FromUid="+friend_uid+" and ToUid="+App.UID+") or (FromUid="+App.UID+" and ToUid="+friend_uid+") order by id desc limit 1";
                Log.e("TBA",searchf);
                Cursor cs = App.db.rawQuery(searchf, null);
                if (cs.getCount()>0) {
                    cs.moveToFirst();
                    lastmessage = cs.getString(cs.getColumnIndex("Message"));
                }
                cs.close();

                Datas.add(new Module_Friend(friend_uid,
                        lastmessage,
                        cursorf.getString(cursorf.getColumnIndex("UserID")),
                        nickname_ok,
                        cursorf.getInt(cursorf.getColumnIndex("Type")),
                        cursorf.getString(cursorf.getColumnIndex("Image")),
                        (int) m ));
            }
        }
        cursorf.close();
        // The notify is posted to the UI thread so callers on other threads can use this method;
        // that must be non-null, which holds only while a screen exists.
        that.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
        return add.toString();
    }
    @Override
    protected void onResume() {
        // Reassigned here because onDestroy of any instance nulls the shared field.
        that=this;
        GET_FRIEND();
        if (Datas.size()>0) {
            tips.setVisibility(View.GONE);
            RecyclerView.setVisibility(View.VISIBLE);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared so static calls stop reaching a destroyed screen; after this, GET_FRIEND fails
        // until a screen sets that again.
        that=null;
    }
}
