/*
 * Lists videos and connects each row to the shared audio player in MusicService and the player
 * panel in MediaActivity. Binding sets the title, loads the thumbnail through Glide into a
 * per-holder target that also saves the bitmap to a file, and highlights the row whose position
 * equals MusicService.MediaPosinton. A click stores the row's service id in shared preferences,
 * slides the player panel up, and starts the row's mp3 only when its video id differs from
 * MusicService.id. onViewRecycled clears the same target that setData replaces, so a holder's old
 * load is dropped when it is reused or recycled.
 */
package com.fenvirix.midian;

import Api.Image_Module;
import Api.ShowMessage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.IOException;
import java.util.List;

import service.MusicService;

public class Adapter_video extends RecyclerView.Adapter<Adapter_video.ViewHolder> {

    private List<Module_Video> mData;
    private int count=0;
    public Adapter_video(List<Module_Video> mData) {
        this.mData = mData;
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_video, parent, false);
        return new Adapter_video.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Adapter_video.ViewHolder holder, int position) {
        holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.setData(mData.get(position).get_videoId(),mData.get(position).get_title(),mData.get(position).get_url(),mData.get(position).get_serviceId(), mData.get(position).get_isPay(),mData.get(position).get_thumb(),mData.get(position).get_price(),mData.get(position).get_mp3(),mData.get(position).get_mp4());
        // These three values are copied out at bind time for the click handler; position is
        // captured the same way and later passed to initMediaPlayer.
        int bid=mData.get(position).get_serviceId();
        int vid=mData.get(position).get_videoId();
        String mp3url = mData.get(position).get_mp3();

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.editor.putInt("video_serviceId",bid);
                // commit() writes the preference synchronously before the panel is shown.
                App.editor.commit();
                MediaActivity.MediaPlay.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(MediaActivity.that, R.anim.anim_up);
                MediaActivity.MediaPlay.startAnimation(anim);

                try {
                    // Clicking the row whose video is already loaded in MusicService only shows
                    // the panel, so playback is neither restarted nor toggled.
                    if(vid!=MusicService.id) {
                        MusicService.mediaPath = mp3url;
                        MusicService.initMediaPlayer(position);
                        MusicService.playOrpause();
                    }
                } catch (IOException e) {
                    Log.e("HEI","ERROR"+e.getMessage());
                    // A failed player setup is logged and reported as MusicService.play reports it.
                    ShowMessage.ShowToast("播放失败，请稍后重试");
                }
            }
        });
        // Highlighting follows position, not video id, so the highlighted row is whatever index
        // MusicService.MediaPosinton holds when this row binds.
        if (position == MusicService.MediaPosinton) {//当前播放项高亮显示
            holder._title.setTextColor(Color.WHITE);
            holder.itemView.setBackgroundResource(R.drawable.select_button);
        } else {//设置为原来的背景
            holder.itemView.setBackgroundResource(R.drawable.border_bottom_black);
        }
    }


    @Override
    public int getItemCount() {
        if (mData!=null){
            return mData.size();
        }
        return 0;
    }


    // 创建ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {
        private TextView _title;
        private TextView _other;
        private ImageView _thumb;
        private CustomTarget<Drawable> _target;

        public ViewHolder(View view) {
            super(view);
            _title=view.findViewById(R.id.title);
            _thumb=view.findViewById(R.id.thumb);


        }



        public void setData(int videoId, String title,String url, int serviceId,int isPay,String thumb,double price,String mp3,String mp4) {
            _title.setText(title);
            // The cache file name joins the service and video ids; service 5 and video 12 give
            // 5-12.jpg.
            String writeFile = serviceId+"-"+videoId;
            // 加载缩略图，成功后保存到本地文件并显示
            // A load still running for the row this holder showed before is cancelled first, so
            // it cannot land here late.
            Glide.with(App.AppContext).clear(_target);
            _target = Glide.with(App.AppContext).load(thumb)
                    .centerCrop() .transform(new RoundedCorners(8))
                    .apply(new RequestOptions().placeholder(R.drawable.icon_chat_video).error(R.drawable.icon_chat_video)).into(new CustomTarget<Drawable>() {

                        @Override
                        public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                            // The drawable is cast to BitmapDrawable so its bitmap can be both
                            // saved and shown; the file goes under the package's files directory
                            // on external storage.
                            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            Image_Module.saveBitmap(bitmap,Environment.getExternalStorageDirectory().getPath()+"/Android/data/com.fenvirix.midian/files/"+writeFile+".jpg");
                            _thumb.setImageBitmap(bitmap);

                        }

                        @Override
                        public void onLoadFailed(Drawable errorDrawable) {
                            super.onLoadFailed(errorDrawable);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                            // Glide calls this when the load is cleared, so the view drops the
                            // loaded bitmap and falls back to the placeholder it receives.
                            _thumb.setImageDrawable(placeholder);
                        }
                    });


        }


    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {//界面释放回收之时，取消glide装载
        super.onViewRecycled(holder);
        // Clearing the holder's stored target releases its load and triggers onLoadCleared,
        // resetting the thumbnail before the holder is reused.
        Glide.with(holder.itemView).clear(holder._target);
    }
}
