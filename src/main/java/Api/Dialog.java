/*
 * Builds a custom alert dialog from the dialog layout, with an optional title, an HTML message and
 * one checkbox for each HTML item. It also rewrites http/https links in that text so they open
 * ShowWebActivity. The constructor puts the dialog, view, buttons and checkbox list into static
 * fields, so showDialog and dismissDialog act on whichever instance was built last. The
 * constructor must run before either of them. Callers attach their own handling by reading
 * btnConfirm and checkBoxList directly.
 */
package Api;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fenvirix.midian.R;
import com.fenvirix.midian.ShowWebActivity;

import java.util.ArrayList;
import java.util.List;

public class Dialog {

    /**
     * Holds the item checkboxes; made visible only when items is non-empty.
     */
    public static LinearLayout v;
    public static Button btnConfirm, btnCancel;
    private static AlertDialog dialog;
    private static AlertDialog.Builder builder;
    /**
     * Shared by all instances and cleared only when a new dialog has items, so a dialog built
     * without items leaves the previous boxes in the list.
     */
    public static List<CheckBox> checkBoxList = new ArrayList<>();
    @SuppressLint("StaticFieldLeak")
    private static View view;
    /**
     * Kept per instance so the link handler can start ShowWebActivity from the context that built
     * the dialog.
     */
    private Context context;

    /**
     * Every string argument and items must be non-null. An empty title leaves the title view as
     * the layout sets it, and empty button labels keep the layout's texts. An empty items array
     * adds no checkboxes.
     */
    public Dialog(Context context, String title, String content, String btn_confirm, String btn_cancel, String[] items) {
        view = LayoutInflater.from(context).inflate(R.layout.dialog, null, false);
        this.context = context;
        builder = new AlertDialog.Builder(context, R.style.Dialog).setView(view);
        dialog = builder.create();
        // Back press and outside touches do not close it; closing is left to the cancel button,
        // caller handlers or dismissDialog.
        dialog.setCancelable(false);
        TextView dialog_title = view.findViewById(R.id.dialog_title);
        TextView dialog_message = view.findViewById(R.id.dialog_message);
        if (!title.equals("")) {
            dialog_title.setVisibility(View.VISIBLE);
            dialog_title.setText(title);
        }
        btnCancel = view.findViewById(R.id.btnCancel);
        if (!btn_cancel.equals("")) btnCancel.setText(btn_cancel);
        btnConfirm = view.findViewById(R.id.btnConfirm);
        if (!btn_confirm.equals("")) btnConfirm.setText(btn_confirm);
        dialog_message.setText(new SpannableString(Html.fromHtml(content)));
        interceptHyperLink(dialog_message);
        v = view.findViewById(R.id.dialog_view);
        if (items.length > 0) {
            v.setVisibility(View.VISIBLE);
            checkBoxList.clear();
            for (int i = 0; i < items.length; i++) {
                CheckBox temp = new CheckBox(context);
                temp.setPadding(10, 10, 10, 10);
                temp.setTextColor(context.getResources().getColorStateList(R.color.gray_999));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(20, 10, 10, 10);//给控件与控件间设置间距  都是整型  单位是像素px  横向间隔和纵向间隔
                temp.setLayoutParams(params);
                temp.setText(new SpannableString(Html.fromHtml(items[i])));
                temp.setButtonDrawable(R.drawable.checkbox_selector);
                checkBoxList.add(temp);
                v.addView(temp);
                // Each item's links get the same rewrite as the message, after its text is set.
                interceptHyperLink(temp);
            }
        }
    }

    /**
     * Binds cancel to dismiss and shows the last built dialog at 90% of screen width. Integer
     * division happens first: a width of 1085 gives (1085/10)*9 = 972.
     */
    public static void showDialog(Context context) {
        btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setLayout((ScreenUtils.getScreenWidth(context) / 10) * 9, WindowManager.LayoutParams.WRAP_CONTENT);//宽度是屏幕宽度的90%
        dialogWindow.getAttributes();
        dialog.show();
    }

    public static void dismissDialog() {
        // Checked first so a repeated call after hiding does nothing; a prior constructor call is
        // still required.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Swaps each URLSpan whose target starts with "http:" or "https" for a red, non-underlined
     * ClickableSpan over the same range. That span opens ShowWebActivity with the URL in its
     * extras. Other links keep their default span. Text that is not Spannable, or has no URLSpan,
     * is left unchanged.
     */
    private void interceptHyperLink(TextView message) {
        message.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence text = message.getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) message.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            if (urls.length == 0) return;
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan urlSpan : urls) {
                String url = urlSpan.getURL();
                if (url.startsWith("http:") || url.startsWith("https")) {
                    ClickableSpan clickableSpan = new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View widget) {
                            Intent intent = new Intent();
                            intent.setClass(context, ShowWebActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("url", url);
                            intent.putExtras(bundle);
                            context.startActivity(intent);
                        }

                        @Override
                        public void updateDrawState(@NonNull TextPaint ds) {
                            super.updateDrawState(ds);
                            ds.setColor(Color.RED);
                            ds.setUnderlineText(false);
                        }
                    };
                    //替换掉有颜色，但是没有点击事件的span
                    style.setSpan(clickableSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    style.removeSpan(urlSpan);
                }

            }
            //加载样式
            message.setText(style);
        }
    }
    //接口回调部分
    public interface OnCustomDialogListener {
        /**
         * Hands a string result back to whoever registered the listener.
         */
        void back(String data);

    }
}
