/*
 * Exercises MediaActivity and MusicService the way a user reaches them. A signed-in main screen's
 * WebView is handed a service:: or video:: link whose @-separated parts give service 68, the
 * catalogue URL and a video id. The media screen it starts stores the three-track catalogue in
 * App.db and lists it. Before each test, ShadowMediaPlayer is fed 60-second entries for tracks 101
 * to 103, so loading, play, seek, looping, track ends and load failures all run on the shadow
 * player. Tests read and drive the static fields of MediaActivity and MusicService directly, such
 * as the list, the buttons, the player and the position.
 */
package com.fenvirix.midian;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import Api.Image_Module;
import service.MusicService;

/** The media list and player, share and the floating window, opened from the browser. */
@RunWith(RobolectricTestRunner.class)
// real pixels, so that the saved share picture can be read back
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
    /**
     * Media host; the catalogue URL and every track URL hang off it.
     */
    static final String MEDIA = "https://video.service.example:1901";
    static final String LIST = MEDIA + "/?data=hei&file=index&func=get_service&cid=68";

    /**
     * Track URLs carry the service and video ids, so mp3(101) is MEDIA followed by
     * /media/68-101.mp3.
     */
    static String mp3(int id) {
        return MEDIA + "/media/68-" + id + ".mp3";
    }

    @Before
    public void tracks() {
        // MediaInfo(60_000, 0) means 60-second tracks with no preparation delay, so idling the
        // looper for 61 seconds runs one track past its end.
        for (int id = 101; id <= 103; id++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3(id)), new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /** Signs in, opens the main browser and taps a service:: link there; the media screen it starts. */
    static MediaActivity openFromBrowser(String link) {
        Harness.main(Harness.signIn());
        WebView web = MainActivity.webview;
        // Must return true: the app handles the link itself and starts MediaActivity rather than
        // loading it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        return Harness.follow(MediaActivity.class);
    }

    static RecyclerView.ViewHolder row(int position) {
        // The static list is measured and laid out at 1000 by 2000 before the lookup, because
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        RecyclerView list = MediaActivity.RecyclerView;
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    static int icon(android.widget.ImageView view) {
        // Identifies an icon by the resource id its drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void serviceLinkListsTheCatalogueAndPlaysItsRows() {
        // Video id 102 is the second row, so MediaPosinton is 1 and the player is loaded but not
        // started.
        MediaActivity media = openFromBrowser("service::68@svc68k3m@" + LIST + "@102");
        // the catalogue is stored and listed; the link's videoId (row 1) is loaded
        Harness.waitFor(() -> MusicService.mediaPlayer != null);
        assertEquals(3, DatabaseUtils.longForQuery(App.db, "select count(*) from video where serviceId=68", null));
        assertEquals("轻音乐", DatabaseUtils.stringForQuery(App.db, "select servicename from service where serviceId=68", null));
        assertEquals(3, MediaActivity.mAdapter.getItemCount());
        assertEquals(1, MusicService.MediaPosinton);
        assertEquals("午后", MediaActivity.video_title.getText().toString());
        assertFalse(MusicService.mediaPlayer.isPlaying());

        // a tap on row 0 plays its mp3
        row(0).itemView.performClick();
        ShadowMediaPlayer player = shadowOf(MusicService.mediaPlayer);
        assertEquals(DataSource.toDataSource(mp3(101)), player.getDataSource());
        assertTrue(MusicService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btnpause, icon(MediaActivity.imgPlay));
        // The tapped row's background becomes select_button.
        assertEquals(R.drawable.select_button, shadowOf(row(0).itemView.getBackground()).getCreatedFromResId());
        // play/pause
        MediaActivity.imgPlay.performClick();
        assertFalse(MusicService.mediaPlayer.isPlaying());
        assertEquals(R.drawable.btnplay, icon(MediaActivity.img_bottom_Play));
        MediaActivity.img_bottom_Play.performClick();
        assertTrue(MusicService.mediaPlayer.isPlaying());
        // seek by the user
        MediaActivity.seekBar.setProgress(30_000);
        // The listener is called by hand with fromUser true, as a drag would do. The 30 000 ms
        // position reads back as 30 seconds.
        shadowOf(MediaActivity.seekBar).getOnSeekBarChangeListener().onProgressChanged(MediaActivity.seekBar, 30_000, true);
        ShadowLooper.idleMainLooper();
        assertEquals(30, MusicService.mediaPlayer.getCurrentPosition() / 1000);
        // prev/next go round the list
        MediaActivity.imgPrev.performClick();
        assertEquals(DataSource.toDataSource(mp3(103)), shadowOf(MusicService.mediaPlayer).getDataSource());
        MediaActivity.img_bottom_Next.performClick();
        assertEquals(0, MusicService.MediaPosinton);
        assertTrue(MusicService.mediaPlayer.isPlaying());
        // the mode cycles with its icon and pref; random never repeats the row
        MediaActivity.imgState.performClick();
        assertEquals(R.drawable.btn_play_one_xunhuan, icon(MediaActivity.imgState));
        MediaActivity.imgState.performClick();
        assertEquals(2, App.sh.getInt("MediaState", -1));
        assertEquals(R.drawable.btn_play_suiji, icon(MediaActivity.imgState));
        MediaActivity.imgNext.performClick();
        assertNotEquals(0, MusicService.MediaPosinton);
    }

    @Test
    public void shareCopiesTheTextAndSavesCoverQrCodeAndTitle() throws Exception {
        // Opened at video 101, whose title begins the share text and names the saved pictures.
        MediaActivity media = openFromBrowser("video::68@svc68k3m@" + LIST + "@101");
        Harness.waitFor(() -> MusicService.mediaPlayer != null);
        File folder = new File(App.Folder);
        com.bumptech.glide.Glide.tearDown(); // the cover no longer in memory, as far down a long list
        media.findViewById(R.id.btnShare).performClick();
        // The expected text is the title, a link carrying service 68, video 101 and App.UID, and a
        // fixed tagline. The same text must reach the clipboard and the ACTION_SEND intent.
        String text = "清晨\nhttps://t.share.example/?s=68&v=101&u=" + App.UID + "\n来自蜜电App，一个绝对保密的情侣聊天应用";
        ClipboardManager clipboard = (ClipboardManager) App.AppContext.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent send = Harness.next();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("成功复制分享内容"));
        // the cover comes in as share.jpg (Glide); each share draws cover, title and QR code
        Harness.waitFor(() -> new File(folder, "share.jpg").exists());
        // One share ran before share.jpg existed and one after, and both saved a titled picture.
        // After sorting by name, both must have non-white pixels at the top centre, and the second
        // must decode to the QR link.
        media.findViewById(R.id.btnShare).performClick();
        String[] saved = folder.list((dir, name) -> name.startsWith("清晨-"));
        Arrays.sort(saved);
        assertEquals(2, saved.length);
        Bitmap first = Image_Module.getLoacalBitmap(new File(folder, saved[0]).getPath());
        assertNotEquals(Color.WHITE, first.getPixel(first.getWidth() / 2, 10));
        Bitmap picture = Image_Module.getLoacalBitmap(new File(folder, saved[1]).getPath());
        assertNotEquals(Color.WHITE, picture.getPixel(picture.getWidth() / 2, 10));
        assertEquals("https://qr.share.example/?s=68&v=101&u=" + App.UID, qrText(picture));
        // The intermediate tmp.png must be removed once the picture is saved.
        assertFalse(new File(folder, "tmp.png").exists());
    }

    @Test
    public void backWhilePlayingShowsTheFloatingWindowAndBackWhilePausedHidesIt() {
        MediaActivity media = openFromBrowser("service::68@svc68k3m@" + LIST + "@101");
        Harness.waitFor(() -> MusicService.mediaPlayer != null);
        // Row 1 is now playing, so the first back hides the player view and keeps the screen. The
        // second back finishes it while the music goes on.
        row(1).itemView.performClick();
        media.onBackPressed();
        assertEquals(View.GONE, MediaActivity.MediaPlay.getVisibility());
        assertFalse(media.isFinishing());
        media.onBackPressed();
        assertTrue(media.isFinishing());
        assertTrue(MusicService.mediaPlayer.isPlaying());
        // the next screen to come up holds the floating view, whose tap reopens the player
        ViewGroup content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        // Two children under content: the screen's own layout plus the floating view.
        assertEquals(2, content.getChildCount());
        content.getChildAt(1).performClick();
        media = Harness.follow(MediaActivity.class);
        // Paused this time, so a single back finishes the screen and releases the player.
        MediaActivity.imgPlay.performClick();
        media.onBackPressed();
        assertTrue(media.isFinishing());
        assertNull(MusicService.mediaPlayer);
        ShadowLooper.idleMainLooper();
        // hidden app-wide: the next screen to come up holds no floating view
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(1, ((ViewGroup) main.findViewById(android.R.id.content)).getChildCount());
    }

    @Test
    public void playWithNothingLoadedLoadsTheRowAndEndedTracksFollowTheMode() {
        // Video id 0 matches no row, so nothing is loaded. The first play loads row 0 without
        // starting it, and the second play starts track 101.
        openFromBrowser("service::68@svc68k3m@" + LIST + "@0");
        Harness.waitFor(() -> MediaActivity.mAdapter.getItemCount() == 3);
        assertNull(MusicService.mediaPlayer);
        MediaActivity.imgPlay.performClick();
        assertFalse(MusicService.mediaPlayer.isPlaying());
        MediaActivity.imgPlay.performClick();
        assertEquals(DataSource.toDataSource(mp3(101)), shadowOf(MusicService.mediaPlayer).getDataSource());
        // one loop: the ended track starts again
        MediaActivity.imgState.performClick();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(0, MusicService.MediaPosinton);
        assertTrue(MusicService.mediaPlayer.isPlaying());
        // list loop: the next one plays
        MediaActivity.imgState.performClick();
        MediaActivity.imgState.performClick();
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals(DataSource.toDataSource(mp3(102)), shadowOf(MusicService.mediaPlayer).getDataSource());
        assertTrue(MusicService.mediaPlayer.isPlaying());
    }

    @Test
    public void theListFillsOnTheMainThreadShareWaitsForItAndPlayTakesUpTheSavedRow() throws Exception {
        Harness.main(Harness.signIn());
        shadowOf(MainActivity.webview).getWebViewClient().shouldOverrideUrlLoading(MainActivity.webview, "service::68@svc68k3m@" + LIST + "@0");
        // Only create() runs, so the activity exists but is neither started nor resumed.
        ActivityController<MediaActivity> media = Robolectric.buildActivity(MediaActivity.class, Harness.next(MediaActivity.class)).create();
        // the network thread stores the catalogue; only the main thread hands it to the list
        for (int i = 0; i < 100 && DatabaseUtils.queryNumEntries(App.db, "video") < 3; i++) Thread.sleep(50);
        Thread.sleep(500);
        assertEquals(0, MediaActivity.mDatas.size());
        media.get().findViewById(R.id.btnShare).performClick(); // nothing to share yet
        // Starting and resuming lets the main looper hand the stored rows to the list.
        media.start().resume().visible();
        Harness.waitFor(() -> MediaActivity.mAdapter.getItemCount() == 3);
        // rows that leave a list while their thumbnails load go to the pool for other rows: the loads stop
        RecyclerView list = new RecyclerView(media.get());
        list.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(media.get()));
        list.setItemViewCacheSize(0);
        list.setAdapter(new Adapter_video(MediaActivity.mDatas));
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        android.widget.ImageView thumb = list.getChildAt(2).findViewById(R.id.thumb);
        list.layout(0, 0, 1000, 1);
        for (int i = 0; i < 30; i++, Thread.sleep(50)) ShadowLooper.idleMainLooper();
        assertEquals(R.drawable.icon_chat_video, icon(thumb));
        // play with no player takes up the row saved earlier
        App.editor.putInt("mediaPosinton", 2).commit();
        MediaActivity.img_bottom_Play.performClick();
        assertEquals(DataSource.toDataSource(mp3(103)), shadowOf(MusicService.mediaPlayer).getDataSource());
    }

    @Test
    public void aTrackThatCannotBeLoadedClosesThePlayerWithAMessage() {
        // Loading track 102 throws, and next from 101 reaches it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mp3(102)), new IOException("not served"));
        openFromBrowser("service::68@svc68k3m@" + LIST + "@101");
        Harness.waitFor(() -> MusicService.mediaPlayer != null);
        MediaActivity.imgNext.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("播放失败，请稍后重试"));
        // The failure releases the player and resets MusicService.id to 0. The toasts are cleared
        // so the retry on row 1 must raise its own message.
        assertNull(MusicService.mediaPlayer);
        assertEquals(0, MusicService.id);
        ShadowToast.reset();
        row(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("播放失败，请稍后重试"));
    }

    /**
     * Copies the picture's pixels into ZXing's RGB luminance source and decodes the QR code;
     * decode throws if no code is found, failing the test.
     */
    static String qrText(Bitmap picture) throws Exception {
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText();
    }
}
