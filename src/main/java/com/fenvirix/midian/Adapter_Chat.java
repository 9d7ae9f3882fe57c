/*
 * Binds Datas_Chat rows to one layout that holds both a left and a right bubble. setData compares
 * FromUid with App.UID, shows one side and fills only that side's views. Each message falls into
 * one of three cases by prefix: an upload placeholder with a progress bar, an uploaded media URL
 * loaded by Glide, or plain text. onBindViewHolder adds a long press that writes quote text into
 * the static ChatActivity.txtYingyong, so ChatActivity must have set that view before any row can
 * be pressed.
 */
package com.fenvirix.midian;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Chat rows: own messages (FromUid == App.UID) on the right, the friend's on the left. A message
 * "Media://path" is an uploaded image or video, "MEDIA://.IMG" / "MEDIA://.VIDEO" one still
 * uploading. A long press quotes the message into ChatActivity.txtYingyong.
 */
public class Adapter_Chat extends RecyclerView.Adapter<Adapter_Chat.ViewHolder> {

    /**
     * The list is kept by reference, so rows its owner adds appear once the adapter is notified.
     */
    private List<Datas_Chat> mData;

    public Adapter_Chat(List<Datas_Chat> mData) {
        this.mData = mData;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_chat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Datas_Chat chat = mData.get(position);
        String message = chat.getMessage();
        // message is read once here and captured by the listener below, so a long press acts on
        // the message the row had when it was bound.
        holder.setData(chat, message);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Rows still uploading have nothing to quote.
                if (message.startsWith("MEDIA://.")) {
                    return false;
                }
                ChatActivity.txtYingyong.setText(quoteText(message));
                ChatActivity.txtYingyong.setVisibility(View.VISIBLE);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of throwing.
        if (mData != null) {
            return mData.size();
        }
        return 0;
    }

    /** True when a "Media://" message points at a video (ChatActivity uploads videos as .mp4). */
    private static boolean isVideo(String message) {
        // Only the .mp4 suffix is checked, so a media message with any other ending is shown and
        // quoted as an image.
        return message.endsWith(".mp4");
    }

    /** Text shown for a quote: media messages by kind, other messages as they are. */
    private static String quoteText(String message) {
        if (message.startsWith("Media://")) {
            return isVideo(message) ? "[视频]" : "[图片]";
        }
        return message;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout boxLeft, boxRight;
        private TextView txtMessageLeft, txtMessageRight, txtYingyongLeft, txtYingyongRight, txtTimeLeft, txtTimeRight;
        private ImageView imageLeft, imageRight;
        private ProgressBar progressBar;

        public ViewHolder(View view) {
            super(view);
            boxLeft = view.findViewById(R.id.Show_Chat_Left);
            boxRight = view.findViewById(R.id.Show_Chat_Right);
            txtMessageLeft = view.findViewById(R.id.txtMessage);
            txtMessageRight = view.findViewById(R.id.txtMessageRight);
            txtYingyongLeft = view.findViewById(R.id.txtYingyongLeft);
            txtYingyongRight = view.findViewById(R.id.txtYingyongRight);
            txtTimeLeft = view.findViewById(R.id.txtTime);
            txtTimeRight = view.findViewById(R.id.txtTimeRight);
            imageLeft = view.findViewById(R.id.ImageLeft);
            imageRight = view.findViewById(R.id.ImageRight);
            progressBar = view.findViewById(R.id.progressBar);
        }

        public void setData(Datas_Chat chat, String message) {
            // Holders are recycled between own and friend rows, so both boxes are set on every
            // bind, not just the visible one.
            boolean mine = chat.getFromUid() == App.UID;
            boxLeft.setVisibility(mine ? View.GONE : View.VISIBLE);
            boxRight.setVisibility(mine ? View.VISIBLE : View.GONE);
            TextView txtMessage = mine ? txtMessageRight : txtMessageLeft;
            TextView txtYingyong = mine ? txtYingyongRight : txtYingyongLeft;
            TextView txtTime = mine ? txtTimeRight : txtTimeLeft;
            ImageView image = mine ? imageRight : imageLeft;

            String yingyong = chat.getYingyong();
            // The text "null" is treated as no quote, the same as null or an empty string.
            if (yingyong != null && !yingyong.equals("") && !yingyong.equals("null")) {
                txtYingyong.setVisibility(View.VISIBLE);
                txtYingyong.setText(yingyong);
            } else {
                txtYingyong.setVisibility(View.GONE);
            }
            txtTime.setText(formatTime(chat.getTime()));

            // The progress bar and both images are hidden first, so a recycled holder never keeps
            // the previous row's media.
            progressBar.setVisibility(View.GONE);
            imageLeft.setVisibility(View.GONE);
            imageRight.setVisibility(View.GONE);

            if (message.startsWith("MEDIA://.")) {
                txtMessage.setVisibility(View.VISIBLE);
                txtMessage.setText(message.endsWith("VIDEO") ? "视频上传中…" : "图片上传中…");
                progressBar.setVisibility(View.VISIBLE);
            } else if (message.startsWith("Media://")) {
                txtMessage.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                // The upload answer is the file's full URL.
                String url = message.substring("Media://".length());
                boolean video = isVideo(message);
                RequestOptions options = new RequestOptions().centerCrop()
                        .placeholder(video ? R.drawable.icon_chat_video : R.drawable.icon_chat_image)
                        .error(video ? R.drawable.icon_chat_video : R.drawable.icon_chat_image);
                if (video) {
                    // Glide's frame option takes microseconds, so the thumbnail is the frame at
                    // one second into the video.
                    options = options.frame(1000000);
                }
                // The request is tied to the application context rather than to the row's
                // activity.
                Glide.with(App.AppContext).load(url).apply(options).into(image);
            } else {
                txtMessage.setVisibility(View.VISIBLE);
                txtMessage.setText(message);
            }
        }

        /** Inputtime in epoch seconds as "MM-dd HH:mm". */
        private static String formatTime(String time) {
            // Seconds times 1000 gives milliseconds, formatted in the device's time zone; "0" at
            // UTC+8 gives "01-01 08:00". A time that is not a number throws NumberFormatException.
            return new SimpleDateFormat("MM-dd HH:mm").format(new Date(Long.parseLong(time) * 1000));
        }
    }
}
