/*
 * An incoming-call screen: onCreate reads the caller's friendid, starts a looping ringtone in a
 * static MediaPlayer and wires two buttons. Reject just finishes, while accept posts jieshou_call
 * with the current UID and friendid and then finishes without waiting for the reply. onDestroy
 * releases the player, so leaving by either button stops the ring.
 */
package com.fenvirix.midian;

import Api.StatusBarUtil;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Dial_InActivity extends AppCompatActivity {

    public static MediaPlayer mediaPlayer;
    public static Dial_InActivity that;
    /**
     * Static, so it keeps the last launch's value when an intent has no extras, and is 0 before
     * any launch.
     */
    private static int friendId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial_in);
        StatusBarUtil.setStatusBarMode(this,false,R.color.gray_333);
        that=this;
        Bundle extras = getIntent().getExtras();//得到传入的数据
        if(extras != null){//如果数据不为空
            friendId=extras.getInt("friendid");
            Log.e("_FriendID",""+friendId);
        }
        // A player is created only when none exists, so a ring already playing is not restarted;
        // onDestroy sets the field back to null.
        if(mediaPlayer==null){
            mediaPlayer = new MediaPlayer();
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
            Uri ringToneUri = Uri.parse("android.resource://com.fenvirix.midian/"+ R.raw.lingsheng);
            try {
                mediaPlayer.setDataSource(getApplicationContext(), ringToneUri);
                mediaPlayer.setLooping(true);
                // prepare runs synchronously; an IOException is logged and the screen stays up
                // with no sound.
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                Log.e("TBA","播放错误"+e.getMessage());
                e.printStackTrace();
            }
        }
        Button btnJujue=findViewById(R.id.btn_jujue);
        Button btnJieshou=findViewById(R.id.btn_jieshou);
        btnJujue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnJieshou.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = App.DefaultUrl+"?data=content&file=midian&func=jieshou_call";
                FormBody body = new FormBody.Builder()
                        .add("uid", ""+App.UID)
                        .add("friendid", ""+friendId)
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
                        response.body().string();
                    }
                });
                // finish runs right after the request is queued, so the request completes after
                // the screen closes and its reply is ignored.
                finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mediaPlayer!=null){
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }
}
