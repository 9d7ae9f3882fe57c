/*
 * Plays the videos of one service through the static player in MusicService, lists them, and
 * offers sharing and a floating mini window. onCreate binds every widget to a static field so
 * MusicService and other classes can drive this screen, builds the floating-window helper, and
 * reads the url, videoId and serviceId extras. Get_Media_List posts the user id to that url on an
 * OkHttp thread, rewrites the local video and service tables from the JSON reply, and then calls
 * Get_Media_LocaList. That method reads the service's rows back into mDatas on the UI thread and
 * starts the requested video. NewSurfaceView and SetConBox prepare the SurfaceView and hand its
 * holder to the player once the surface exists.
 */
package com.fenvirix.midian;

import Api.CheckUserUtil;
import Api.Image_Module;
import Api.NoScrollViewPager;
import Api.QRCodeUtil;
import Api.RecycleViewDivider;
import Api.ShowMessage;
import Api.StatusBarUtil;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.petterp.floatingx.FloatingX;
import com.petterp.floatingx.app.simple.FxAnimationImpl;
import com.petterp.floatingx.assist.FxGravity;
import com.petterp.floatingx.assist.FxScopeType;
import com.petterp.floatingx.assist.helper.FxAppHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import service.MusicService;
import service.foreground;

public class MediaActivity extends AppCompatActivity {

    /**
     * Every widget and list is a static field, so code outside this class reaches the most
     * recently created screen through them without holding an instance.
     */
    public static TextView CurrentTime;
    public static TextView DurationTime;
    public static RelativeLayout MediaPlay;
    private static PagerAdapter pagerAdapter;
    public static SurfaceView surfaceView;
    public static SurfaceHolder surfaceHolder;
    public static RelativeLayout VideoBox;
    /**
     * The instance most recently created, set in onCreate; the static SetConBox and the callback
     * thread in Get_Media_LocaList reach the window and the UI thread through it.
     */
    public static MediaActivity that;
    public static SeekBar seekBar;
    public static ImageView imgList;
    public static ImageView imgPrev;
    public static ImageView imgNext;
    public static ImageView imgPlay;
    public static ImageView imgState;
    public static ImageView img_bottom_Prev;
    public static ImageView img_bottom_Next;
    public static ImageView img_bottom_Play;
    public static Adapter_video mAdapter;
    /**
     * The list the adapter shows. MusicService.MediaPosinton is used as an index into it, as the
     * share button shows, and it is only refilled on the UI thread.
     */
    public static List<Module_Video> mDatas;
    public static RecyclerView RecyclerView;
    private static View view1;
    private static View view2;
    private static List<View> viewList;
    public static NoScrollViewPager viewpager;
    public static TextView video_title;
    public static ImageView MediaThumb;
    public static FxAppHelper helper;
    /**
     * Holds a built-in URL until an extras bundle replaces it with its "url" value, and it is only
     * fetched when that bundle exists.
     */
    private static String mediaUrl;
    /**
     * Selects which row Get_Media_LocaList starts; it stays 0 without a "videoId" extra, and 0
     * starts nothing.
     */
    public static int videoId;
    /**
     * Filters the local video rows and is placed in the share links, for example s=68 when the
     * extra is 68.
     */
    public static int serviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media);
        StatusBarUtil.setTranslucentStatus(this);
        // Both are set before anything else runs, so code that goes through them during the rest
        // of onCreate sees this instance.
        that = this;
        App.activity = this;
        CheckUserUtil.CheckUser();
        // The helper is app-scoped, but MediaActivity is on its install blacklist, so the window
        // is never installed over this screen itself.
        helper = FxAppHelper.builder()
                .setContext(App.AppContext)
                .setTag("Video")
                .setEnableAnimation(true)
                .setAnimationImpl(new FxAnimationImpl())
                .setLayout(R.layout.floating_video)
                .setScopeType(FxScopeType.APP)
                .setGravity(FxGravity.LEFT_OR_TOP)
                .setBottomBorderMargin(50f)
                .setTopBorderMargin(200f)
                .setLeftBorderMargin(10f)
                .setRightBorderMargin(10f)
                .addInstallBlackClass(MediaActivity.class)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, which is not an activity.
                        Intent intent = new Intent();
                        intent.setClass(App.AppContext, MediaActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        App.AppContext.startActivity(intent);
                    }
                })
                .build();
        MediaPlay = findViewById(R.id.MediaPlay);
        surfaceView = findViewById(R.id.surfaceView);
        VideoBox = findViewById(R.id.VideoBox);
        // NewSurfaceView reads the static surfaceView, so it must run after the findViewById
        // above.
        NewSurfaceView();
        //加载播放界面的动画
        Animation anim = AnimationUtils.loadAnimation(that, R.anim.anim_down);
        MediaPlay.startAnimation(anim);
        RecyclerView = findViewById(R.id.recycler_chat_list);
        RecyclerView.setLayoutManager(new LinearLayoutManager(that));
        int dividerColor = getResources().getColor(R.color.white); // 分割线颜色
        RecyclerView.addItemDecoration(new RecycleViewDivider(that, LinearLayoutManager.VERTICAL, 0, dividerColor));
        RecyclerView.setAdapter(mAdapter);
        // Each onCreate gives the adapter a fresh empty list. Later fills clear and refill that
        // same list, so the adapter never needs to be swapped again.
        mDatas = new ArrayList<>();
        mAdapter = new Adapter_video(mDatas);
        RecyclerView.setAdapter(mAdapter);
        // Turning off change animations stops a row from cross-fading each time it is notified as
        // changed.
        SimpleItemAnimator itemAnimator = (SimpleItemAnimator) RecyclerView.getItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        video_title = findViewById(R.id.video_title);
        CurrentTime = findViewById(R.id.CurrentTime);
        DurationTime = findViewById(R.id.DurationTime);
        MediaThumb = findViewById(R.id.thumb);
        seekBar = findViewById(R.id.seekBar);
        // The progress value is handed straight to MediaPlayer.seekTo, which takes milliseconds,
        // so the bar's range has to be in milliseconds as well.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            //在进度改变时会触发
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) { // fromUser参数为true时为手触式的，为false时认为是控件本身设置的。
                    // A drag while paused or with no player only moves the thumb; the playback
                    // position is left unchanged.
                    if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()) {
                        //就把音乐播放器的进度设置为当前sb的进度
                        MusicService.mediaPlayer.seekTo(seekBar.getProgress());
                    }
                }
            }
            //按住SeekBar去拖动则会触发此方法
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
            //当手指离开拖动条时触发此事件
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        imgPlay = findViewById(R.id.imgPlay);
        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no player yet, a stored "mediaPosinton" is read into MediaPosinton; when
                // the key is absent it is stored as 0 and MediaPosinton keeps its current value.
                if (MusicService.mediaPlayer == null) {
                    try {
                        if (!App.sh.contains("mediaPosinton")) {
                            App.editor.putInt("mediaPosinton", 0);//保存到SharedPreferences
                            App.editor.commit();//提交保存操作
                        } else {
                            MusicService.MediaPosinton = App.sh.getInt("mediaPosinton", 0);
                        }
                        // The saved index is used as an index into mDatas. An IOException from
                        // loading is only logged, so the tap then has no visible effect.
                        MusicService.initMediaPlayer(MusicService.MediaPosinton);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    MusicService.playOrpause();
                }
            }
        });
        // This bottom button repeats imgPlay's logic line for line, so a change to one has to be
        // made to the other too.
        img_bottom_Play = findViewById(R.id.img_bottom_Play);
        img_bottom_Play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MusicService.mediaPlayer == null) {
                    try {
                        if (!App.sh.contains("mediaPosinton")) {
                            App.editor.putInt("mediaPosinton", 0);//保存到SharedPreferences
                            App.editor.commit();//提交保存操作
                        } else {
                            MusicService.MediaPosinton = App.sh.getInt("mediaPosinton", 0);
                        }
                        MusicService.initMediaPlayer(MusicService.MediaPosinton);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    MusicService.playOrpause();
                }
            }
        });
        imgState = findViewById(R.id.imgState);
        imgState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Changes the repeat/shuffle mode; onResume turns MediaState values 0, 1 and 2
                // into the three matching icons.
                MusicService.playState();
            }
        });
        imgPrev = findViewById(R.id.imgPrev);
        imgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicService.prevVideo();
            }
        });
        img_bottom_Prev = findViewById(R.id.img_bottom_Prev);
        img_bottom_Prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicService.prevVideo();
            }
        });
        imgNext = findViewById(R.id.imgNext);
        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicService.nextVideo();
            }
        });
        img_bottom_Next = findViewById(R.id.img_bottom_Next);
        img_bottom_Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicService.nextVideo();
            }
        });
        // This button only collapses the player panel; nothing in this class shows the panel
        // again.
        imgList = findViewById(R.id.imgList);
        imgList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MediaPlay.getVisibility() == View.VISIBLE) {
                    Animation anim = AnimationUtils.loadAnimation(that, R.anim.anim_down);
                    MediaPlay.startAnimation(anim);
                    MediaPlay.setVisibility(View.GONE);
                }
            }
        });
        LinearLayout btnShare = findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicService.Daojishi = 3;

                // MediaPosinton indexes mDatas, so there is nothing to share until the list holds it.
                if (MusicService.MediaPosinton >= mDatas.size()) {
                    return;
                }
                String title = mDatas.get(MusicService.MediaPosinton).get_title();
                String thumb = mDatas.get(MusicService.MediaPosinton).get_thumb();
                // Holds the bare cover and is overwritten by every share.
                String path = App.Folder + "/share.jpg";//要保存的地址
                // For example, serviceId 68 and videoId 5 give a link ending s=68&v=5&u= followed
                // by App.UID.
                String shareText = title + "\nhttps://t.share.example/?s=" + serviceId + "&v=" + videoId + "&u=" + App.UID + "\n来自蜜电App，一个绝对保密的情侣聊天应用";
                //生成二维码图片（单位:px）
                String qrUrl = "https://qr.share.example/?s=" + serviceId + "&v=" + videoId + "&u=" + App.UID;
                // The QR code holds the same ids as the text link, as a 400 x 400 pixel bitmap,
                // and the Glide callbacks below use it.
                Bitmap bmp = QRCodeUtil.createQRCodeBitmap(qrUrl, 400, 400);
                // Slashes are replaced so the title forms a single file-name segment, for example
                // "a/b" becomes "a_b".
                String fileTitle = title.replace('/', '_').replace('\\', '_');
                // The millisecond timestamp gives every share its own file, even when the same
                // title is shared twice.
                String sharePath = App.Folder + "/" + fileTitle + "-" + System.currentTimeMillis() + ".jpg";
                // Glide delivers the cover asynchronously, so share.jpg and the picture merged from
                // cover, title and QR code are written in its callback; a failed cover leaves title
                // and QR code only.
                Glide.with(App.AppContext)
                        .load(thumb)
                        .centerCrop()
                        .transform(new RoundedCorners(8))
                        .apply(new RequestOptions().placeholder(R.drawable.icon_chat_video).error(R.drawable.icon_chat_video))
                        .into(new CustomTarget<Drawable>() {
                            @Override
                            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                Image_Module.saveBitmap(bitmap, path);
                                //合并封面和二维码到一张图保存
                                Image_Module.saveBitmap(Image_Module.combineBitmap(bitmap, bmp, 0, 0, title), sharePath);
                            }

                            @Override
                            public void onLoadFailed(Drawable errorDrawable) {
                                super.onLoadFailed(errorDrawable);
                                Image_Module.saveBitmap(Image_Module.combineBitmap(null, bmp, 0, 0, title), sharePath);
                            }

                            // Nothing needs releasing here, because the bitmap is only used inside
                            // onResourceReady and no reference to it is kept.
                            @Override
                            public void onLoadCleared(Drawable placeholder) {
                            }
                        });

                // The clipboard is filled at once, before the cover arrives, so the text can be
                // pasted even if the image is never written.
                ClipboardManager clipboardManager = (ClipboardManager) App.AppContext.getSystemService(App.AppContext.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("label", shareText);
                clipboardManager.setPrimaryClip(clipData);

                try {
                    File dir = new File(App.Folder);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(App.Folder + "/tmp.png");
                    FileOutputStream out = new FileOutputStream(file);
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    //删除缓存
                    file.delete();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ShowMessage.ShowToast("成功复制分享内容");
                // The text goes out as a plain ACTION_SEND intent with no chooser wrapped around
                // it, and it carries no image.
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                intent.setType("text/plain");
                startActivity(intent);
            }
        });
        mediaUrl = "https://video.service.example:1901/?data=hei&file=index&func=get_service&cid=68";
        Bundle bundle = getIntent().getExtras();
        // Without extras no fetch happens, and mDatas stays empty on this screen.
        if (bundle != null) {
            mediaUrl = bundle.getString("url");
            videoId = bundle.getInt("videoId");
            serviceId = bundle.getInt("serviceId");
            //记录播放影片的信息到本地
            App.editor.putInt("video_serviceId", serviceId);//保存到SharedPreferences
            App.editor.commit();//提交保存操作
            Get_Media_List(mediaUrl, serviceId);
        }
        new Thread("线程名称") {
            @Override
            public void run() {

            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        // The first back press only collapses the player panel. After that, a paused player is
        // closed with its floating window hidden and the notification refreshed, while a playing
        // one keeps running after finish() and shows the floating window over the other screens.
        if (MediaPlay.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(that, R.anim.anim_down);
            MediaPlay.startAnimation(anim);
            MediaPlay.setVisibility(View.GONE);
        } else {
            if(MusicService.mediaPlayer!=null) {
                if(!MusicService.mediaPlayer.isPlaying()){
                    // The post puts the hide on a later pass of the main looper, so it runs after
                    // closeMusic, finish() and the notification update in this call.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            FloatingX.install(helper).hide();
                        }
                    });
                    MusicService.closeMusic();
                    finish();
                    // This runs after closeMusic, so the notification reflects the closed player.
                    foreground.updateNotificationShow();
                }else{
                    FloatingX.install(helper);
                    finish();
                }
            }else{
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        App.activity = this;
        // The mode is read again from preferences each time the screen resumes, with 0 when the
        // key is absent; a value outside 0 to 2 leaves the icon unchanged.
        MusicService.MediaState = App.sh.getInt("MediaState", 0);
        if (MusicService.MediaState == 0) {
            imgState.setImageResource(R.drawable.btn_play_xunhuan);
        } else if (MusicService.MediaState == 1) {
            imgState.setImageResource(R.drawable.btn_play_one_xunhuan);
        } else if (MusicService.MediaState == 2) {
            imgState.setImageResource(R.drawable.btn_play_suiji);
        }
        // Only the pause icon is set here; when nothing is playing, the bottom button keeps
        // whatever icon it already had.
        if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying()) {
            img_bottom_Play.setImageResource(R.drawable.btnpause);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * This runs on the OkHttp callback thread, not the UI thread. That is why the rows are read
     * into a list of their own and handed to the adapter's list, with its notify, through
     * runOnUiThread, and why the sleep below blocks only that thread.
     */
    private void Get_Media_LocaList() {
        List<Module_Video> rows = new ArrayList<>();
        // Only rows of this screen's serviceId are read, in ascending id order, so each position
        // in mDatas matches the same position in rows.
        String sql = "select * from video where serviceId=" + serviceId + " order by id asc";
        Log.e("Media", "获取本地数据" + sql);
        Cursor cursor = App.db.rawQuery(sql, null);
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("id"));
                int videoId = cursor.getInt(cursor.getColumnIndex("videoId"));
                int serviceId = cursor.getInt(cursor.getColumnIndex("serviceId"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String m3u8 = cursor.getString(cursor.getColumnIndex("m3u8"));
                String mp3 = cursor.getString(cursor.getColumnIndex("mp3"));
                String mp4 = cursor.getString(cursor.getColumnIndex("mp4"));
                String thumb = cursor.getString(cursor.getColumnIndex("thumb"));
                int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                Module_Video mVideo = new Module_Video(videoId, title, m3u8, serviceId, thumb, 0, duration, 0.00, mp3, mp4);
                rows.add(mVideo);
            }
        }
        // The cursor is closed before the UI post, because that post only needs the copied rows.
        cursor.close();
        that.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDatas.clear();
                mDatas.addAll(rows);
                mAdapter.notifyDataSetChanged();
            }
        });
        try {
            int serviceId2= App.sh.getInt("video_serviceId",0);
            Log.e("Media", serviceId2+"/"+serviceId);
            // Autoplay needs a non-empty list and a videoId above 0, and a missing videoId extra
            // reads as 0. The first matching row wins; the sleep lets the UI thread take the rows
            // into mDatas before initMediaPlayer reads them there.
            if (rows.size() > 0&&videoId>0) {
                // An index found in rows is valid for mDatas once the UI post has run. For
                // example, videoIds [12, 15, 20] with videoId 15 give i = 1, and
                // initMediaPlayer(1) is called.
                for (int i = 0; i < rows.size(); i++) {
                    Log.e("Media", rows.get(i).get_videoId() + "/" + videoId);
                    if (rows.get(i).get_videoId() == videoId) {
                        try {
                            //如果播放当前影片，且服务号码不相同，则关闭播放器
                            if (MusicService.mediaPlayer != null && MusicService.mediaPlayer.isPlaying() && serviceId != serviceId2) {
                                MusicService.closeMusic();
                            }
                            Thread.sleep(1000);
                            MusicService.initMediaPlayer(i);
                        } catch (IOException e) {
                            // A track that cannot be loaded is reported as MusicService.play reports it.
                            ShowMessage.ShowToast("播放失败，请稍后重试");
                        }
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            // The interrupt is rethrown unchecked on the OkHttp thread, so autoplay is dropped.
            throw new RuntimeException(e);
        }


    }

    private void Get_Media_List(String url, int serviceId) {
        Log.e("Media", "获取网络数据" + url);
        //采用异步的访问方式，在OKhttp下载数据，再拿到主线才来更新UI
        OkHttpClient client = new OkHttpClient();
        FormBody body = new FormBody.Builder()
                .add("uid", "" + App.UID)
                .build();
        Request request = new Request.Builder().url(url).post(body).build();
        // enqueue returns at once. onFailure only logs and skips Get_Media_LocaList, so a network
        // failure leaves the list empty.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("MSG", "onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into one string before parsing, and reading it also
                // consumes the response.
                final String Str = response.body().string();
                try {
                    JSONObject jsonObject = new JSONObject(Str);
                    int code = jsonObject.getInt("code");
                    // A code of 0 or less leaves the tables untouched, but the list is still
                    // reloaded from them below.
                    if (code > 0) {
                        //删除本地视频数据
                        String sql = "DELETE FROM video";
                        // Every stored video is deleted, for all services, so afterwards the table
                        // holds only what this reply inserts.
                        App.db.execSQL(sql);
                        JSONObject service = jsonObject.getJSONObject("service");
                        // This local serviceId comes from the reply's cid and hides the parameter
                        // and the field. The SQL below uses it, while Get_Media_LocaList filters
                        // by the field.
                        int serviceId = service.getInt("cid");
                        String classname = service.getString("classname");
                        String thumb = service.getString("thumb");
                        String content = service.getString("content");
                        String url = service.getString("url");
                        //查询服务号是否存在
                        String sql2 = "select * from service where url=? order by id desc";
                        // The service row is looked up by url; an existing row is updated by
                        // serviceId, and a new one is inserted without a thumb.
                        Cursor cursor = App.db.rawQuery(sql2, new String[]{url});
                        if (cursor.getCount() > 0) {
                            //更新本地服务号码数据
                            String sql3 = "UPDATE service SET thumb=?,servicename=?,content=? WHERE serviceId=" + serviceId;
                            App.db.execSQL(sql3, new Object[]{thumb, classname, content});
                        } else {
                            String sql3 = "insert into service(serviceId,servicename,content,url) values(" + serviceId + ",?,?,?)";
                            App.db.execSQL(sql3, new Object[]{classname, content, url});
                        }
                        cursor.close();
                        // The "list" value is read as text and then parsed into a JSONArray.
                        JSONArray list = new JSONArray(jsonObject.getString("list"));
                        for (int q = 0; q < list.length(); q++) {
                            JSONObject item = list.getJSONObject(q);
                            int cid = item.getInt("cid");
                            int id = item.getInt("id");
                            String title = item.getString("title");
                            String img = item.getString("thumb");
                            String video = item.getString("video");
                            String mp3url = item.getString("mp3url");
                            String mp4url = item.getString("mp4url");
                            int duration = item.getInt("duration");
                            Double price = item.getDouble("price");
                            int videoId = item.getInt("id");
                            //查询本地数据里是否存在同一部影片,如果存在则不再保存
                            String sql4 = "select * from video where m3u8=? and serviceId=" + serviceId + " order by id desc";
                            Cursor cursor4 = App.db.rawQuery(sql4, new String[]{video});
                            if (cursor4.getCount() == 0) {
                                //值不存在，直接保存
                                String sql5 = "insert into video(serviceId,videoId,title,m3u8,mp3,mp4,thumb,duration,price) values(" + serviceId + "," + videoId + ",?,?,?,?,?," + duration + "," + price + ")";
                                App.db.execSQL(sql5, new Object[]{title, video, mp3url, mp4url, img});
                            }
                            cursor4.close();
                        }

                    }
                } catch (JSONException e) {
                    Log.e("MSG", e.getMessage());
                    e.printStackTrace();
                }
                // The reload runs after every response that reached here, whether the code was
                // success, failure, or a parse error.
                Get_Media_LocaList();
            }
        });
    }

    public static void NewSurfaceView() {
        Log.e("HEI", "创建新的SurfaceView");
        // Z-order calls take effect only before the surface is attached to a window. The last
        // call, at the end of this method, leaves the surface on top of the window.
        surfaceView.setZOrderOnTop(true);
        surfaceView.setZOrderMediaOverlay(true);
        surfaceView.setClickable(true);
        // The screen stays on while this surface is visible.
        surfaceView.setKeepScreenOn(true);
        // The outline is a rounded rectangle, radius 10 px, the size of the visible rect. For
        // example, visible bounds 100..1100 by 200..762 give 0,0,1000,562.
        surfaceView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect();
                view.getGlobalVisibleRect(rect);
                int leftMargin = 0;
                int topMargin = 0;
                outline.setRoundRect(new Rect(leftMargin, topMargin,
                        rect.right - rect.left - leftMargin, rect.bottom - rect.top - topMargin), 10);
            }

        });
        // Without clipping, the outline would only shape the shadow; this setting makes it also
        // clip the video to the rounded corners.
        surfaceView.setClipToOutline(true);
        // Being clickable with an empty listener means taps on the video are consumed and do
        // nothing.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The stored holder is the same object SetConBox reaches through surfaceView.getHolder().
        surfaceHolder = surfaceView.getHolder();
        surfaceView.setZOrderOnTop(true);
    }

    public static void SetConBox(boolean IsFull) {
        //改变VideoBox元素的大小，以便适应全屏要求
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) VideoBox.getLayoutParams();
        // Only the windowed case changes layout: it leaves fullscreen, fixes the width at 1000 px,
        // and pins the box to the top centre. The full-screen branch changes nothing.
        if (IsFull == false) {
            that.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            lp.width = 1000;
            lp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            VideoBox.setLayoutParams(lp);
            VideoBox.getChildCount();
        } else {
            VideoBox.getChildCount();
        }
        // Each call adds another callback, so after several calls every added callback runs when
        // the surface is created.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {//添加回调
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.e("HEI", "创建新的SurfaceView-2");
                //此方法控制全屏的缩放模式
                MusicService.mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                MusicService.mediaPlayer.setDisplay(surfaceView.getHolder());//设置播放的载体
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
    }
}
