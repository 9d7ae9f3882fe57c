/*
 * Backs the dialer keypad grid: each Module_dial supplies a label and a tag, and each row becomes
 * a button whose click edits state held in static fields of DialActivity. The display text in
 * DialActivity.txtNumber and the entered value in DialActivity.nowPassword are edited together,
 * while DialActivity.type picks whether digits show masked and dial at once or show plainly.
 * Buttons tagged Dial get a highlighted background when bound, and pressing them calls
 * DialActivity.Dial().
 */
package com.fenvirix.midian;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.List;

public class Adapter_dial extends RecyclerView.Adapter<Adapter_dial.ViewHolder>{
    private List<Module_dial> mData;
    private Activity activity;

    public Adapter_dial(Activity activity,List<Module_dial> mData) {
        this.activity=activity;
        this.mData = mData;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_dial, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Adapter_dial.ViewHolder holder, int position) {
        // Each row is forced to wrap its content in height, whatever the inflated layout params
        // were.
        holder.itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        try {
            holder.setData(mData.get(position).getNum(),mData.get(position).getTag());
            String num=mData.get(position).getNum();
            String tag=mData.get(position).getTag();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The display text is read on each click, not at bind time, so the handler
                    // works from what is on screen at that moment.
                    String nowNum= DialActivity.txtNumber.getText().toString();
                    if(tag.equals("Del")){//删除
                        // Only the display length is checked before both strings drop their last
                        // character; a display of "12" becomes "1".
                        if(nowNum.length()>0){//存在一个以上的数字时
                            DialActivity.txtNumber.setText(nowNum.substring(0,nowNum.length()-1));
                            DialActivity.nowPassword=DialActivity.nowPassword.substring(0,DialActivity.nowPassword.length()-1);
                        }else {//没有数字时
                            DialActivity.nowPassword="";
                        }
                    }else if(tag.equals("AC")){
                        DialActivity.nowPassword="";
                        DialActivity.txtNumber.setText("");
                    }else if(tag.equals("Dial")){
                        DialActivity.Dial();
                    }else{
                        // Any tag other than Del, AC and Dial counts as an input key, so its label
                        // is appended to nowPassword before the type decides what is shown.
                        DialActivity.nowPassword=DialActivity.nowPassword+num;
                        // Types 1 and 2 add one asterisk per key and dial at once, so a display of
                        // "**" plus key 5 shows "***" while nowPassword grows by "5"; a type other
                        // than 1, 2 or 3 changes nowPassword only.
                        if(DialActivity.type==1 || DialActivity.type==2){//以*号显示输入并立即拨号
                            DialActivity.txtNumber.setText(nowNum+"*");
                            DialActivity.Dial();
                        }else if(DialActivity.type==3){//显示输入的数字
                            DialActivity.txtNumber.setText(nowNum+num);
                        }
                    }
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
        private TextView number;
        public ViewHolder(View view) {
            super(view);
            number=view.findViewById(R.id.number);
        }
        public void setData(String n,String tag) throws IOException {
            number.setText(n);
            if(tag.equals("Dial")){
                itemView.setBackground(App.AppContext.getResources().getDrawable(R.drawable.btn));
                number.setTextColor(App.AppContext.getResources().getColor(R.color.white));
            }
        }



    }

}
