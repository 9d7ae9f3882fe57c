package service;

import Api.ShowMessage;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.fenvirix.midian.App;
import com.fenvirix.midian.MediaActivity;
import com.fenvirix.midian.Module_Video;
import com.fenvirix.midian.R;

import java.io.IOException;
import java.util.Random;

/**
 * The track player over MediaActivity.mDatas. A plain class with static state, not an Android
 * Service: nothing starts it. It shows its state in MediaActivity's static views and in the
 * foreground notification.
 */
public class MusicService {

    public static MediaPlayer mediaPlayer = null;
    //当前加载的影片videoId，0表示没有加载
    public static int id = 0;
    //当前加载的媒体地址
    public static String mediaPath = null;
    //当前加载项在MediaActivity.mDatas里的位置
    public static int MediaPosinton = 0;
    //播放模式：0列表循环，1单曲循环，2随机播放
    public static int MediaState = 0;
    //倒计时秒数：MediaActivity分享时设为3，此处不读
    public static int Daojishi = 0;

    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static final Random random = new Random();

    /**
     * Moves the seek bar and CurrentTime once a second while playing, and stops itself when
     * playback stops.
     */
    private static final Runnable updater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                int position = mediaPlayer.getCurrentPosition();
                if (MediaActivity.seekBar != null) {
                    MediaActivity.seekBar.setProgress(position);
                }
                if (MediaActivity.CurrentTime != null) {
                    MediaActivity.CurrentTime.setText(formatTime(position));
                }
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Prepares the row at position without starting it. The media is the row's mp3: Adapter_video
     * puts that same address into mediaPath before calling, and the other callers (MediaActivity,
     * prev/next, completion) do not set it, so taking it from the row serves both and never
     * plays an address left from an earlier track.
     */
    public static void initMediaPlayer(int position) throws IOException {
        // Play can be tapped before the catalogue has arrived: nothing to load yet.
        if (position >= MediaActivity.mDatas.size()) return;
        Module_Video row = MediaActivity.mDatas.get(position);
        handler.removeCallbacks(updater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        mediaPath = row.get_mp3();
        MediaPosinton = position;
        id = row.get_videoId();
        MediaActivity.videoId = id;
        App.editor.putInt("mediaPosinton", position);//保存到SharedPreferences
        App.editor.commit();

        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (MediaState == 1) {//单曲循环：从头再播
                    mp.start();
                    handler.removeCallbacks(updater);
                    handler.post(updater);
                } else {
                    play(nextPosition(true));
                }
            }
        });
        try {
            player.setDataSource(mediaPath);
            player.prepare();
        } catch (IOException e) {
            player.release();
            closeMusic();
            throw e;
        }
        mediaPlayer = player;

        final String title = row.get_title();
        final String thumb = row.get_thumb();
        final int duration = player.getDuration();
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (MediaActivity.video_title != null) {
                    MediaActivity.video_title.setText(title);
                }
                if (MediaActivity.MediaThumb != null) {
                    Glide.with(App.AppContext).load(thumb)
                            .apply(new RequestOptions().placeholder(R.drawable.icon_chat_video).error(R.drawable.icon_chat_video))
                            .into(MediaActivity.MediaThumb);
                }
                if (MediaActivity.DurationTime != null) {
                    MediaActivity.DurationTime.setText(formatTime(duration));
                }
                if (MediaActivity.CurrentTime != null) {
                    MediaActivity.CurrentTime.setText(formatTime(0));
                }
                if (MediaActivity.seekBar != null) {
                    MediaActivity.seekBar.setMax(duration);
                    MediaActivity.seekBar.setProgress(0);
                }
                showPlayIcons();
                if (MediaActivity.mAdapter != null) {
                    MediaActivity.mAdapter.notifyDataSetChanged();//高亮当前项
                }
                foreground.updateNotificationShow();
            }
        });
    }

    /**
     * Starts the loaded track when paused, pauses it when playing.
     */
    public static void playOrpause() {
        if (mediaPlayer == null) {
            return;
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(updater);
        } else {
            mediaPlayer.start();
            handler.removeCallbacks(updater);
            handler.post(updater);
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                showPlayIcons();
                foreground.updateNotificationShow();
            }
        });
    }

    /**
     * Cycles the play mode: list loop, one loop, random.
     */
    public static void playState() {
        MediaState = (MediaState + 1) % 3;
        App.editor.putInt("MediaState", MediaState);
        App.editor.commit();
        if (MediaState == 0) {
            MediaActivity.imgState.setImageResource(R.drawable.btn_play_xunhuan);
            ShowMessage.ShowToast("列表循环");
        } else if (MediaState == 1) {
            MediaActivity.imgState.setImageResource(R.drawable.btn_play_one_xunhuan);
            ShowMessage.ShowToast("单曲循环");
        } else {
            MediaActivity.imgState.setImageResource(R.drawable.btn_play_suiji);
            ShowMessage.ShowToast("随机播放");
        }
        foreground.updateNotificationShow();
    }

    public static void prevVideo() {
        play(nextPosition(false));
    }

    public static void nextVideo() {
        play(nextPosition(true));
    }

    /**
     * Stops and releases the player; the next tap on any row loads it again.
     */
    public static void closeMusic() {
        handler.removeCallbacks(updater);
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        id = 0;
        mediaPath = null;
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (MediaActivity.seekBar != null) {
                    MediaActivity.seekBar.setProgress(0);
                }
                if (MediaActivity.CurrentTime != null) {
                    MediaActivity.CurrentTime.setText(formatTime(0));
                }
                showPlayIcons();
                foreground.updateNotificationShow();
            }
        });
    }

    /**
     * The row after (or before) the current one by MediaState: random picks another row, list
     * and one loop go round the list, so the buttons still move in one-loop mode.
     */
    private static int nextPosition(boolean forward) {
        int size = MediaActivity.mDatas.size();
        if (MediaState == 2 && size > 1) {
            int pos = random.nextInt(size - 1);
            return pos >= MediaPosinton ? pos + 1 : pos;
        }
        int pos = MediaPosinton + (forward ? 1 : -1);
        return (pos % size + size) % size;
    }

    private static void play(int position) {
        try {
            initMediaPlayer(position);
            playOrpause();
        } catch (IOException e) {
            Log.e("Media", "ERROR" + e.getMessage());
            ShowMessage.ShowToast("播放失败，请稍后重试");
        }
    }

    private static void showPlayIcons() {
        int icon = (mediaPlayer != null && mediaPlayer.isPlaying()) ? R.drawable.btnpause : R.drawable.btnplay;
        if (MediaActivity.imgPlay != null) {
            MediaActivity.imgPlay.setImageResource(icon);
        }
        if (MediaActivity.img_bottom_Play != null) {
            MediaActivity.img_bottom_Play.setImageResource(icon);
        }
    }

    //MediaActivity从网络线程调用时，界面更新转到主线程
    private static void runOnUi(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    //毫秒转为 分:秒，例如 83000 为 01:23
    private static String formatTime(int ms) {
        int s = Math.max(ms, 0) / 1000;
        return String.format("%02d:%02d", s / 60, s % 60);
    }
}
