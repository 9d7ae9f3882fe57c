package Api;

import com.fenvirix.midian.App;

public class CheckUserUtil {

    /**
     * Checks the signed-in user against the member server: refreshes the stored profile, or ends
     * the session when the stored sign is no longer valid (see UserUtil.GET_USER). Does nothing
     * while nobody is signed in.
     */
    public static void CheckUser() {
        UserUtil.GET_USER("midian", App.UID);
    }
}
