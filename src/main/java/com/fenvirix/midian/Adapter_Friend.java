/*
 * Binds Module_Friend rows into the friend list and gives each row two actions. A tap stores the
 * friend's uid, userid, nickname and thumb through App.editor and then starts ChatActivity with
 * userid and uid extras; MainActivity's OpenLastChat reads those stored ids later. A long press
 * starts SetFriendNicknameActivity with the friend's uid.
 */
package com.fenvirix.midian;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

/**
 * Friend list: thumb, name (the remark when set), last message and unread count. A tap opens the
 * chat with that friend, a long press the remark screen.
 */
public class Adapter_Friend extends RecyclerView.Adapter<Adapter_Friend.ViewHolder> {

    private List<Module_Friend> mData;

    public Adapter_Friend(List<Module_Friend> mData) {
        this.mData = mData;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_friend, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Module_Friend friend = mData.get(position);
        holder.setData(friend);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The userid arrives as text and is parsed here; a value that is not a number
                // throws before anything is stored.
                int userid = Integer.parseInt(friend.getUserid());
                App.editor.putInt("friend_uid", friend.getUid());
                App.editor.putInt("friend_userid", userid);
                App.editor.putString("friend_nickname", friend.getNickname());
                App.editor.putString("friend_image", friend.getThumb());
                // commit writes synchronously, so the stored friend is in place before
                // ChatActivity starts.
                App.editor.commit();

                Intent h = new Intent();
                h.setClass(v.getContext(), ChatActivity.class);
                Bundle b = new Bundle();
                b.putInt("userid", userid);
                b.putInt("uid", friend.getUid());
                h.putExtras(b);
                v.getContext().startActivity(h);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent h = new Intent();
                h.setClass(v.getContext(), SetFriendNicknameActivity.class);
                // getUid returns a boxed value; intValue selects the int overload of putExtra, so
                // the extra is stored as an int.
                h.putExtra("friend_uid", friend.getUid().intValue());
                v.getContext().startActivity(h);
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

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView _thumb;
        private TextView _nickname;
        private TextView _message;
        private TextView _number;

        public ViewHolder(View view) {
            super(view);
            _thumb = view.findViewById(R.id.thumb);
            _nickname = view.findViewById(R.id.nickname);
            _message = view.findViewById(R.id.message);
            _number = view.findViewById(R.id.message_number);
        }

        public void setData(Module_Friend friend) {
            _nickname.setText(friend.getNickname());
            _message.setText(friend.getMessage());
            // The badge shows only for a positive count. Both branches set visibility, so a
            // recycled holder never keeps an old badge.
            if (friend.getMessageNumber() > 0) {
                _number.setVisibility(View.VISIBLE);
                // Appending "" turns the count into text; setText with a bare int would be read as
                // a string resource id.
                _number.setText(friend.getMessageNumber() + "");
            } else {
                _number.setVisibility(View.GONE);
            }
            // The thumb is center-cropped and then given corners of radius 8 pixels. The default
            // header is shown while it loads and when it fails.
            Glide.with(App.AppContext).load(friend.getThumb())
                    .transform(new CenterCrop(), new RoundedCorners(8))
                    .apply(new RequestOptions().placeholder(R.drawable.defaut_header).error(R.drawable.defaut_header))
                    .into(_thumb);
        }
    }
}
