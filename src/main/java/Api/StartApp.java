package Api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.fenvirix.midian.App;

/**
 * Start-up helpers: the privacy consent dialog and restarting the app.
 */
public class StartApp {
    /**
     * Asks for consent to the user agreement and privacy policy. Both links open ShowWebActivity
     * through Dialog's link handling. Confirm stores yingsizhengce = 1; cancel only closes the
     * dialog, so it is asked again next time.
     */
    public static void YingsiDialog(Activity activity) {
        String content = "欢迎使用！在使用前，请您仔细阅读"
                + "<a href=\"https://info.example/?app=home&amp;func=show&amp;id=258\">《用户协议》</a>和"
                + "<a href=\"https://info.example/?app=home&amp;func=show&amp;id=260\">《隐私政策》</a>，"
                + "了解我们如何收集、使用和保护您的信息。点击“同意”即表示您已阅读并同意上述条款。";
        new Dialog(activity, "用户协议和隐私政策", content, "同意", "不同意", new String[]{});
        Dialog.btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.editor.putInt("yingsizhengce", 1);
                App.editor.commit();
                Dialog.dismissDialog();
            }
        });
        Dialog.showDialog(activity);
    }

    /**
     * Once the caller has returned (posted to the main looper, so that it can still store its
     * settings), starts the enabled launcher entry in a new task, then ends this process.
     */
    public static void restartApp() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Intent intent = App.AppContext.getPackageManager().getLaunchIntentForPackage(App.AppContext.getPackageName());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                App.AppContext.startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }
}
