/*
 * Reports whether the device currently has a connected network, using the ConnectivityManager's
 * active NetworkInfo. The login screen can use this to refuse sending requests while offline.
 */
package helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class SessionManager {
    private final Context context;

    public SessionManager(Context context) {
        this.context = context;
    }

    public boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // There is no active network when getActiveNetworkInfo returns null, so this counts as not
        // connected.
        return network != null && network.isConnected();
    }
}
