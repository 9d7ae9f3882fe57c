package Api;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fenvirix.midian.App;

/**
 * Toasts that may be requested from any thread, OkHttp callbacks included.
 */
public class ShowMessage {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void ShowToast(String msg) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(App.AppContext, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
