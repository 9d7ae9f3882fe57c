/*
 * Shows the user's bind code, fetched from the member server, and copies the locally saved sign to
 * the clipboard. onCreate sets up the layout and status bar, then Shibie posts the uid to the
 * member endpoint asynchronously. The reply is parsed on an OkHttp background thread, and the bind
 * code is written into bianshima through runOnUiThread. The copy button uses the sign read once in
 * onCreate, not a fresh read.
 */
package com.fenvirix.midian;

import Api.ShowMessage;
import Api.StatusBarUtil;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BangdingActivity extends AppCompatActivity {
    public BangdingActivity that;
    public TextView bianshima;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bangding);
        StatusBarUtil.setStatusBarMode(this, false, R.color.gray_333);
        that = this;
        Shibie();
        // Captured when the activity is created. The copy button puts this value on the clipboard,
        // which is "" when no sign is stored.
        String sign = App.sh.getString("sign", "");
        bianshima = findViewById(R.id.bianshima);
        ImageView btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Button button = findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboardManager = (ClipboardManager) that.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("label",""+sign));
                ShowMessage.ShowToast("已成功复制,请到公众号处粘贴");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private  void Shibie(){
        // The query string picks the member module and the get_bindcode function. The uid travels
        // in the POST form body.
        String url = App.MembertUrl+"?data=member&file=member&func=get_bindcode";
        FormBody formBody = new FormBody.Builder()
                .add("uid",""+App.UID)
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)//请求的url
                .post(formBody)
                .build();

        //创建/Call
        Call call = client.newCall(request);
        // enqueue returns at once and runs the callback on an OkHttp worker thread, which is why
        // the view update below goes through runOnUiThread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed request is only logged, so bianshima keeps whatever text the layout
                // gave it.
                Log.e("MSG", "onFailure: "+e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                //获取返回到内容
                String   responseInfo = response.body().string();
                try {
                    JSONObject jsonObject1 = new JSONObject(responseInfo);
                    int code = jsonObject1.getInt("code");
                    // getString throws when bind_code is absent, and that is caught below, even
                    // for replies where code is 0 or less.
                    String bind_code = jsonObject1.getString("bind_code");
                    // A reply such as {"code":1,"bind_code":"X"} sets the text to X. With code 0
                    // the value is read but never shown.
                    if (code>0){
                        // 视图只能在主线程更新
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                bianshima.setText(bind_code);
                            }
                        });
                    }
                }catch (JSONException e ){
                    Log.e("MSG", "ERROR:"+e.getMessage() );
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Turns a message with what == 1 into a toast of msg.obj's text. Any other what value is
     * ignored.
     */
    private static Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                ShowMessage.ShowToast(msg.obj+"");;
            }
        }
    };
}
