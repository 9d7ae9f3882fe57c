/*
 * Shows the same emoji grid layout as Adapter_em, but a tap inserts the emoji into the supplied
 * EditText as a SpannableString and only looks up the newest matching em row, writing nothing to
 * App.db. Each bound row captures its own key for the click handler.
 */
package com.fenvirix.midian;

import android.app.Activity;
import android.database.Cursor;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

public class Adapter_em_user extends RecyclerView.Adapter<Adapter_em_user.ViewHolder>{
    private EditText mEditText;
    private List<Module_em> mData;
    private Activity activity;

    public Adapter_em_user(Activity activity, EditText editText, List<Module_em> mData) {
        this.activity=activity;
        this.mData = mData;
        this.mEditText=editText;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_em, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull Adapter_em_user.ViewHolder holder, int position) {
        holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        try {
            holder.setData(mData.get(position).getKey());
            String key=mData.get(position).getKey();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wrapping the key with SpannableString.valueOf lets it be inserted as a
                    // Spanned value at the cursor position.
                    insertText(mEditText, SpannableString.valueOf(key));
                    long update_time=System.currentTimeMillis()/1000;
                    String sql="select * from em where em=? order by id desc limit 1";
                    // The query selects at most one row, the highest id whose em equals the key;
                    // an empty result skips the read.
                    Cursor cursor=App.db.rawQuery(sql,new String[]{key});
                    if(cursor.getCount()!=0){
                        cursor.moveToFirst();
                        int id= cursor.getInt(cursor.getColumnIndex("id"));
                    }
                    // The cursor is closed on both paths, whether or not a row was found.
                    cursor.close();

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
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
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView icon;
        /**
         * The emview text view is looked up once per holder, so rebinding only changes its text.
         */
        public ViewHolder(View view) {
            super(view);
            icon=view.findViewById(R.id.emview);


        }
        public void setData(String url) throws IOException {
            icon.setText(url);
        }


    }

    private int getEditTextCursorIndex(EditText mEditText) {
        return mEditText.getSelectionStart();
    }

    /**
     * EditText插入一个表情
     */
    private void insertText(EditText mEditText, SpannableString emoji) {
        // The emoji goes in at getSelectionStart(), so a selected range is kept and the emoji
        // lands just before it.
        mEditText.getText().insert(getEditTextCursorIndex(mEditText), emoji);
    }

}
