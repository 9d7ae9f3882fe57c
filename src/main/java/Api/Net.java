package Api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvirix.midian.App;

/**
 * Network state of the device.
 */
public class Net {

    /**
     * 0 when no network is connected, 1 for Wi-Fi, 2 for mobile data, 3 for any other kind.
     */
    @SuppressWarnings("deprecation")
    public static int getAPNType() {
        ConnectivityManager manager = (ConnectivityManager) App.AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return 0;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return 1;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return 2;
        return 3;
    }
}
