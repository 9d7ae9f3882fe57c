/*
 * Lets the user rename themselves and see when their VIP status ends. onCreate fills the field
 * from the stored nickname and picks one of two expiry texts from DataUtil.GetVipStatic. Save
 * posts the trimmed name with the stored uid and sign on an OkHttp thread. Only a reply whose code
 * is above zero updates the local pref and closes the screen.
 */
package com.fenvirix.midian;

import Api.DataUtil;
import Api.ShowMessage;
import Api.StatusBarUtil;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Own member info: edits and saves the nickname on the server and in pref "nickname", and shows
 * the VIP expiry stored in pref "vip" (epoch seconds).
 */
public class SetMemberActivity extends AppCompatActivity {
    private EditText nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member);
        StatusBarUtil.setStatusBarMode(this, true, R.color.white);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        nickname = findViewById(R.id.nickname);
        // Falls back to an empty field when no nickname has been stored yet.
        nickname.setText(App.sh.getString("nickname", ""));

        //会员到期时间
        TextView viptime = findViewById(R.id.viptime);
        if (DataUtil.GetVipStatic()) {
            // The 1000L makes the product a long, so seconds become milliseconds without int
            // overflow, e.g. 1700000000 becomes 1700000000000 ms. The date is shown in the default
            // time zone.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(App.sh.getInt("vip", 0) * 1000L));
            viptime.setText("VIP会员到期时间：" + date);
        } else {
            viptime.setText("您还不是VIP会员");
        }

        Button btnSave = findViewById(R.id.btn_save);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });
    }

    private void Save() {
        // Trimming makes input of only spaces count as empty, so the check below rejects it.
        String name = nickname.getText().toString().trim();
        if (name.equals("")) {
            ShowMessage.ShowToast("请输入昵称");
            return;
        }
        String url = App.DefaultUrl + "?data=content&file=midian&func=save_nickname";
        FormBody body = new FormBody.Builder()
                .add("uid", App.UID + "")
                .add("sign", App.sh.getString("sign", ""))
                .add("nickname", name)
                .build();
        // enqueue runs the callbacks on an OkHttp worker thread, not the main thread.
        new OkHttpClient().newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure is only logged: no message is shown and the screen stays open.
                Log.e("MSG", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                // The body is read once into a string, since an OkHttp body can be consumed only
                // once.
                String result = response.body().string();
                try {
                    // A reply that is not JSON or lacks "code" throws JSONException, which is only
                    // logged below.
                    int code = new JSONObject(result).getInt("code");
                    // Any positive code is success, and zero or a negative code shows the failure
                    // toast. The pref is written only after the server accepts, so reopening the
                    // screen shows the saved name.
                    if (code > 0) {
                        App.editor.putString("nickname", name);
                        App.editor.commit();
                        finish();
                    } else {
                        ShowMessage.ShowToast("昵称保存失败");
                    }
                } catch (JSONException e) {
                    Log.e("MSG", "ERROR:" + e.getMessage());
                }
            }
        });
    }
}
