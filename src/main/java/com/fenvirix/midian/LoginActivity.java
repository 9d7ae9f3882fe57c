/*
 * Runs a phone-number login screen: the user requests an SMS code, then submits the number and
 * code to a server. On success, the returned member data is stored in preferences and App fields
 * before MainActivity opens. Network replies and the resend countdown arrive on background threads
 * (OkHttp callbacks and a Timer), so they never touch views directly. Instead they post Message
 * objects to the handler, where what 1 opens the main screen, what 2 sets the code button text and
 * what 3 sets the login button text. The countdown value midTime is shared between the click
 * listener and the timer task, and it gates new code requests.
 */
package com.fenvirix.midian;

import Api.Image_Module;
import Api.Net;
import Api.ShowMessage;
import Api.SoftHideKeyBoardUtil;
import Api.StartApp;
import Api.StatusBarUtil;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private TextView getpassword = null;
    private EditText mobile = null;
    private EditText password = null;

    private TextView btn_getcode = null;
    /**
     * Seconds left before another code can be requested. 60 means no countdown is running, and the
     * code button only acts while it holds exactly 60.
     */
    private int midTime = 60;
    private Button btn_login = null;

    /**
     * Static reference set in onCreate so the handler's anonymous classes can start and finish the
     * current instance.
     */
    private static LoginActivity that;
    /**
     * Built without a Looper argument, so it dispatches on the thread that creates the activity,
     * the main thread. Every background path sends its view changes through it.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what == 1){
                // Appending "" turns the payload into a string, giving "null" if obj is null.
                String info = msg.obj + "";
                ShowMessage.ShowToast(info);

                //登录成功
                Intent intent = new Intent();
                // MainActivity is started first and this screen is finished 2000 ms later through
                // postDelayed on the same handler, so the toast and the new screen appear before
                // this one closes.
                intent.setClass(that, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                that.startActivity(intent);
                //延迟两秒关闭
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        that.finish();
                    }
                }, 2000);

            }else if(msg.what == 2){
                // Receives each countdown label from the timer task, and the reset text when the
                // countdown ends.
                btn_getcode.setText(msg.obj+"");
            } else if (msg.what == 3) {
                //更新按钮登录文本
                btn_login.setText(msg.obj + "");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        StatusBarUtil.setTranslucentStatus(this);
        // Must be assigned before any handler message arrives, since what 1 dereferences it.
        that = this;
        SoftHideKeyBoardUtil.assistActivity(this);

        // The dialog shows only while the stored int under yingsizhengce is 0 or absent, since 0
        // is the default.
        if(App.sh.getInt("yingsizhengce",0) == 0){
            StartApp.YingsiDialog(that);
        }

        //获取输入框内容
        mobile = findViewById(R.id.mobile);
        password = findViewById(R.id.password);

        //获取登录状态
        Checkable loginCheck = (Checkable) findViewById(R.id.loginCheck);

        //获取登录按钮并赋值
        btn_login = findViewById(R.id.btn_login);
        // Checks run in order and stop at the first failure: empty mobile, empty password field
        // (its toast asks for the SMS code), then the unticked agreement box. Only when all three
        // pass does the request go out.
        btn_login.setOnClickListener(new View.OnClickListener() { //登录按钮切换到主页
            @Override
            public void onClick(View v) {
                if(mobile.getText().toString().equals("")){
                    //请输入您的手机号码
                    ShowMessage.ShowToast("请输入您的手机号码");
                } else if(password.getText().toString().equals("")){
                    //请输入手机短信中的验证码
                    ShowMessage.ShowToast("请输入手机短信中的验证码");
                }else if(!loginCheck.isChecked()){
                    //请认真阅读相关条款并同意条款
                    ShowMessage.ShowToast("请认真阅读相关条款并同意条款");
                } else {
                    // Set at once on the main thread. Afterwards the text changes only through
                    // what 3 on failure, since success finishes the screen.
                    btn_login.setText("登录中,请稍候...");
                    String url = App.DefaultUrl+"/?data=midian&file=member&func=login";
                    RequestBody form_data = new FormBody.Builder()
                            .add("mobile",mobile.getText()+"")
                            .add("password",password.getText()+"")
                            .add("type","midian")
                            .build();
                    // A new client is built per tap. enqueue runs the call off the main thread,
                    // and the callbacks below run on an OkHttp worker thread.
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(url)
                            .post(form_data)
                            .build();
                    Call call = okHttpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(@NonNull Call call, @NonNull IOException e) {
                            Log.e("MSG", "onFailure: "+e.getMessage() );
                            // A connection error only replaces the login button text; the fields
                            // keep their values so the user can retry.
                            handler.sendMessage(handler.obtainMessage(3, "网络未连接，请检查网络连接"));
                        }

                        @Override
                        public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                            // Any reply, whatever its HTTP status, is parsed as JSON. A missing
                            // key or malformed body throws JSONException and ends in the catch
                            // below.
                            String data = response.body().string();
                            // 处理成功后的逻辑
                            Log.e("MSG", "登录: "+response.code() );
                            try {
                                //后台返回
                                JSONObject result = new JSONObject(data);
                                // The member value is read as a string and parsed again, so it is
                                // accepted either as a nested object or as a JSON-encoded string.
                                JSONObject member = new JSONObject(result.getString("member"));

                                int uid = member.getInt("uid"); //用户id
                                // A uid of 0 or less, like a reply that cannot be read, counts as
                                // a failed login and only changes the login button text.
                                if(uid > 0 ){
                                    String sign = member.getString("sign"); //Sign
                                    String nickname = member.getString("nickname"); //昵称
                                    // number comes from the outer result, not from member.
                                    String userid = result.getString("number"); //用户ID
                                    int vip = member.getInt("viptime"); //VIP时间
                                    //用户头像
                                    String  image = member.getString("image");
                                    //截取url字符串
                                    String[] image_f = image.split("/");
                                    // Only the last path segment of the avatar URL is kept, so an
                                    // image path ending in a/b/face.jpg becomes App.Folder +
                                    // "/face.jpg". This local path, not the URL, is what goes into
                                    // preferences.
                                    String newfileName = App.Folder+"/"+image_f[image_f.length - 1];


                                    //更新本地变量
                                    App.editor.putInt("uid",uid);
                                    App.editor.putInt("vip",vip);
                                    App.editor.putString("sign",sign);
                                    App.editor.putString("image",newfileName);
                                    App.editor.putString("nickname",nickname);
                                    App.editor.putString("userid",userid);
                                    // commit writes synchronously on this worker thread, so the
                                    // values are stored before the success message is sent.
                                    App.editor.commit();

                                    //更新App公共变量
                                    App.UID = uid;
                                    App.Sign = sign;

                                    // The avatar download runs on its own, and the success message
                                    // below is sent without waiting for it, so the file may be
                                    // written after MainActivity opens. onResourceReady casts the
                                    // result to BitmapDrawable and saves that bitmap at
                                    // newfileName. A failed load writes no file and changes
                                    // nothing else.
                                    Glide.with(App.AppContext)  //传入上下文
                                            .load(image)                        //加载图片地址
                                            .centerCrop()                          //居中剪切
                                            .transform(new RoundedCorners(8))   //圆角裁切
                                            .into(new CustomTarget<Drawable>() {
                                                @Override
                                                public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                                    //保存头像到本地
                                                    Image_Module.saveBitmap(((BitmapDrawable) resource).getBitmap(),newfileName);
                                                }
                                                @Override
                                                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                                    super.onLoadFailed(errorDrawable);
                                                }
                                                @Override
                                                public void onLoadCleared(@Nullable Drawable placeholder) {

                                                }
                                            });

                                    // Only a positive uid reaches this message, which shows the
                                    // welcome toast and then leaves for MainActivity.
                                    Message msg = new Message();
                                    msg.what = 1;
                                    msg.obj = "欢迎回来";
                                    handler.sendMessage(msg);
                                }else{
                                    Message msg = new Message();
                                    msg.what = 3;
                                    msg.obj = "登录失败，用户名或密码错误";
                                    handler.sendMessage(msg);
                                }

                            } catch (JSONException e) {
                                //捕获异常并记录
                                Log.e("MSG", "ERROR:"+e.getMessage());
                                e.printStackTrace();
                                // A malformed reply shows the same text as rejected credentials.
                                handler.sendMessage(handler.obtainMessage(3, "登录失败，用户名或密码错误"));
                            }


                        }
                    });
                }
            }
        });
        //结束登录按钮逻辑

        //获取验证码按钮
        btn_getcode = findViewById(R.id.btn_getcode);
        btn_getcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap during a countdown, while midTime is below 60, does nothing.
                if(midTime==60){
                    // A result of 0 from Net.getAPNType is treated as no network.
                    int res = Net.getAPNType();
                    if(res ==0){
                        ShowMessage.ShowToast("网络未连接，请检查网络连接");
                    }else{
                        String phone_num = mobile.getText().toString();
                        // Only the length is checked, so any text of 11 or more characters is sent
                        // as the number.
                        if(!phone_num.equals("") && phone_num.length() >= 11){
                            if(!loginCheck.isChecked()){
                                //请认真阅读相关条款并同意条款
                                ShowMessage.ShowToast("请认真阅读相关条款并同意条款");
                                return;
                            }

                            //调用后端接口，获取验证码
                            getSmsCode(phone_num);

                            //建立一个新线程，更新按钮倒计时
                            Timer timer = new Timer();
                            // Runs with delay 0 and period 1000 ms on the Timer's own thread, so
                            // the first tick runs at once and the label first reads 59.
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // This decrement runs on the timer thread, while the click
                                    // listener reads midTime on the main thread.
                                    midTime -= 1;
                                    // midTime is between 0 and 59 here, so % 60 leaves it
                                    // unchanged; for example, 59 gives 59 followed by the resend
                                    // suffix.
                                    long btn_sec = midTime % 60;  //获取秒

                                    Message msg = new Message();
                                    msg.what = 2;
                                    msg.obj = btn_sec+"s后重发";
                                    handler.sendMessage(msg);
                                    // After the 60th tick midTime is 0, so the label briefly shows
                                    // 0. Then the timer stops, the button text is restored and
                                    // midTime returns to 60 so the next tap is accepted.
                                    if(midTime <= 0){
                                        timer.cancel();

                                        Message msg2 = new Message();  //修改按钮文本
                                        msg2.what = 2;
                                        msg2.obj = "获取验证码";
                                        handler.sendMessage(msg2);

                                        midTime=60;
                                    }
                                }
                            }, 0, 1000);
                        }else{
                            //请输入您的手机号码
                            ShowMessage.ShowToast("请输入您的手机号码");
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Ends the whole process right after the normal back handling.
        System.exit(0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    //获取手机验证码
    private void getSmsCode(String phone_num){
        // Uses App.MembertUrl, not the App.DefaultUrl that the login request uses.
        String url = App.MembertUrl+"/?data=member&file=sms&func=get_sms_code";
        RequestBody form_data = new FormBody.Builder()
                .add("do","do")
                .add("mobile",phone_num+"")
                .build();
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .post(form_data)
                .build();
        Call call = okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // A network failure is only logged; the countdown already started keeps running.
                Log.e("MSG", "onFailure: "+e.getMessage() );
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String data = response.body().string();
                // 处理成功后的逻辑
                try {
                    //后台返回
                    JSONObject result = new JSONObject(data);
                    // A code above 0 means success; 0 or below shows the server msg on the login
                    // button.
                    int code = result.getInt("code");
                    if(code > 0 ){ //获取成功，保存用户信息
                        int uid = result.getInt("uid");  //用户ID
                        String sign = result.getString("sign");  //返回Sign秘钥
                        String nickname = result.getString("nickname");  //昵称
                        int hidead = result.getInt("hidead");  //是否去除广告

                        //设置变量
                        SharedPreferences sp = App.AppContext.getSharedPreferences("setting",Context.MODE_PRIVATE);
                        // Writes to the preferences file named setting directly, not through
                        // App.editor as the login path does.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("uid",uid);
                        editor.putString("sign",sign);
                        editor.putString("nickname",nickname);
                        editor.putInt("hidead",hidead);
                        editor.commit();
                        // App.UID takes whatever App.sh holds under uid, defaulting to 0.
                        App.UID = App.sh.getInt("uid",0);


                        String msg = result.getString("msg");  //后台msg
                        Message msg2 = new Message();
                        msg2.what = 1;
                        msg2.obj = msg+"";
                        // Only this branch sends what 1, which shows the server msg and opens
                        // MainActivity; a refused request shows the msg on the login button.
                        handler.sendMessage(msg2);
                    }else{
                        String msg = result.getString("msg");  //后台msg
                        Message msg2 = new Message();
                        msg2.what = 3;
                        msg2.obj = msg+"";
                        handler.sendMessage(msg2);
                    }
                } catch (JSONException e) {
                    //捕获异常并记录
                    Log.e("MSG", "ERROR:"+e.getMessage());
                    // A malformed reply is only logged; no message reaches the handler, so the
                    // screen shows nothing.
                    e.printStackTrace();
                }
            }
        });
    }
    //结束获取验证码

}
