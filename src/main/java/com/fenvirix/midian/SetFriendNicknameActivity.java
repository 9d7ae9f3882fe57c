/*
 * Lets the user edit the remark name shown for one friend. onCreate looks up the friend in the
 * local friend table and prefills the input. Save posts the text to the server; on a positive
 * reply code it writes the same text into the local _Nickname column and closes the screen. A
 * static handler uses the static that reference to toast and close the current instance.
 */
package com.fenvirix.midian;

import Api.ShowMessage;
import Api.StatusBarUtil;

import android.app.AlertDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SetFriendNicknameActivity extends AppCompatActivity {

    /**
     * For what == 1 it toasts msg.obj and finishes whichever instance that last pointed to; the +
     * "" turns a null obj into the text null.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1 :
                    // 弹框
                    String tis = msg.obj + "";
                    ShowMessage.ShowToast(tis);
                    that.finish();
                    break;
                default :
                    break;
            }
        }
    };
    /**
     * Assigned in onCreate; the handler dereferences it, so it must be set before a what == 1
     * message is handled.
     */
    private static SetFriendNicknameActivity that;
    private static ImageView thumb;
    private static String _icon = "";
    private EditText nickname = null;
    private EditText mid = null;
    private AlertDialog alertDialog = null;
    private AlertDialog.Builder builder = null;
    String timeTag = null;

    /**
     * Stays 0 when the intent has no extras, and Bundle.getInt also yields 0 for a missing
     * friend_uid key, so the lookup then searches for Friend_UID 0.
     */
    private int Friend_UID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_nickname);
        StatusBarUtil.setStatusBarMode(this, true, R.color.color_default);
        that = this;
        nickname = findViewById(R.id.nickname);
        // 读取传入的参数
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            Friend_UID = bundle.getInt("friend_uid");
            String sql = "select * from friend where Friend_UID=" + Friend_UID + " limit 1";
            Cursor cursor = App.db.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String Nickname = cursor.getString(cursor.getColumnIndex("Nickname"));
                String _Nickname = cursor.getString(cursor.getColumnIndex("_Nickname"));
                cursor.getString(cursor.getColumnIndex("Image"));
                String _nickname = "";
                // Both SQL null and the literal text "null" count as no remark: a row with
                // _Nickname "null" and Nickname "A" shows A.
                if(_Nickname != null && !_Nickname.equals("null")){
                    _nickname = _Nickname;
                }else{
                    _nickname = Nickname;
                }
                nickname.setText(_nickname);
            }
            cursor.close();
        }

        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetFriendNicknameActivity.this.finish();
            }
        });
        // 保存
        Button btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String _nickname = nickname.getText().toString();
                // Only an exactly empty string is rejected with a toast; text made only of spaces
                // is sent as is.
                if(_nickname.equals("")){
                    ShowMessage.ShowToast("\u8bf7\u8f93\u5165\u597d\u53cb\u5907\u6ce8\u540d\u79f0");
                }else{
                    OkHttpClient client = new OkHttpClient();
                    String murl = App.DefaultUrl + "?" + "data=content&file=midian&func=save_nickname2";
                    // Sends App.UID, the friend's uid and the new remark as form fields; enqueue
                    // returns at once and the outcome arrives in the callback.
                    FormBody formBody = new FormBody.Builder().add("uid", App.UID+"").add("friend_uid", Friend_UID+"").add("nickname", _nickname).build();
                    final Request request = new Request.Builder().url(murl).post(formBody).build();
                    client.newCall(request).enqueue(new okhttp3.Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A network failure is only logged; the screen stays open.
                            Log.e("MSG","onFailure: "+e.getMessage());
                        }
                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Runs on an OkHttp worker thread; the body is parsed as JSON and its
                            // integer code decides success.
                            final String retval = response.body().string();
                            try {
                                JSONObject json = new JSONObject(retval);
                                // 解析json
                                int code = json.getInt("code");
                                if (code > 0) {
                                    // 更新本地备注
                                    String sql = "update friend set _Nickname=? where Friend_UID=" + Friend_UID;
                                    App.db.execSQL(sql, new Object[]{_nickname});
                                    SetFriendNicknameActivity.this.finish();
                                } else {
                                    ShowMessage.ShowToast("\u5907\u6ce8\u5931\u8d25");
                                }
                            } catch (JSONException e) {
                                //打印解析失败的日志。
                                Log.e("MSG","ERROR:" + e.getMessage() );
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }
        });
    }

    @Override
    public void onBackPressed() {
       this.finish();
    }
}
