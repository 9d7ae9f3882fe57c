package Api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenvirix.midian.App;

/**
 * Network state of the device.
 */
public class Net {
    public static final int NONE = 0;
    public static final int WIFI = 1;
    public static final int MOBILE = 2;
    public static final int OTHER = 3;

    /**
     * 0 when no network is connected, 1 for Wi-Fi, 2 for mobile data, 3 for any other kind.
     */
    @SuppressWarnings("deprecation")
    public static int getAPNType() {
        ConnectivityManager manager = (ConnectivityManager) App.AppContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return NONE;
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return NONE;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return WIFI;
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return MOBILE;
        return OTHER;
    }
}
