/*
 * Shows a grid of emoji strings and, on a tap, inserts the tapped one into the supplied EditText
 * and records when it was last used in the em table of App.db. The click handler first edits the
 * text, then either inserts a new em row or refreshes the Updatetime of the newest matching row.
 */
package com.fenvirix.midian;

import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

public class Adapter_em extends RecyclerView.Adapter<Adapter_em.ViewHolder>{
    private EditText mEditText;
    private List<Module_em> mData;
    private Activity activity;

    public Adapter_em(Activity activity, EditText editText,List<Module_em> mData) {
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
    public void onBindViewHolder(@NonNull Adapter_em.ViewHolder holder, int position) {
        holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        try {
            // The key read here is captured by the listener, so a click acts on the emoji bound to
            // this row at bind time.
            holder.setData(mData.get(position).getKey());
            String key=mData.get(position).getKey();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    insertText(mEditText,key);
                    // Seconds since the epoch, narrowed to int; for example 1,700,000,000,123 ms
                    // becomes 1700000000.
                    int update_time=(int)(System.currentTimeMillis()/1000);
                    String sql="select * from em where em=? order by id desc limit 1";
                    Cursor cursor=App.db.rawQuery(sql,new String[]{key});
                    // An emoji with no row yet is stored fresh; otherwise only the highest-id
                    // match is touched, so any older duplicate rows keep their old time.
                    if(cursor.getCount()==0){
                        App.db.execSQL("insert into em(Em,Updatetime) values (?,?)",new Object[]{key,update_time});
                    }else{
                        cursor.moveToFirst();
                        int id= cursor.getInt(cursor.getColumnIndex("id"));
                        // Both values are ints, one computed above and one read from the cursor,
                        // and they are concatenated into the statement instead of being passed as
                        // bound arguments.
                        App.db.execSQL("update em set Updatetime="+update_time+" where id="+id);
                    }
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
    private void insertText(EditText mEditText, String emoji) {
        // Inserts at the selection start, so with the cursor after "ab" in "abc" the emoji lands
        // at index 2, giving "ab", the emoji, then "c".
        mEditText.getText().insert(getEditTextCursorIndex(mEditText), emoji);
    }
}
