/*
 * Tracks the active network and tells listeners when connectivity, network type or extra info
 * changes. A lazily created singleton registers for connectivity broadcasts. Each broadcast, and
 * each delayed check on the main-looper handler, calls refresh, which compares the active
 * NetworkInfo with the last recorded values and notifies listeners only when something differs.
 * While offline it checks again every 30 seconds, and pendingCheck keeps at most one check queued.
 */
package ashy.earl.common.packages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import ashy.earl.common.app.App;

import java.util.Objects;

public class NetworkMonitor {
    private static final String TAG = "networkHelper";
    private static final int MSG_CHECK_NETWORK = 1;

    public interface NetworkListener {
        public void onNetworkChanged(boolean isActive, String typeName, String extraInfo);
    }

    private Context context;
    private ConnectivityManager connectivityManager;
    /**
     * The initial 'unset' values differ from any real type name and from null, so the first
     * refresh always records the current state.
     */
    private String lastTypeName = "unset";
    private String lastExtraInfo = "unset";
    private volatile boolean connected = true;
    private ObjectList<NetworkListener> listeners = new ObjectList<>();
    private static volatile NetworkMonitor instance;
    private static final String ACTION_SELF_NETWORK_CHECK = ".action_self_network_check";
    private Handler handler;
    private boolean pendingCheck;

    /**
     * Registered without a handler, so broadcasts arrive on the main thread, the same thread that
     * runs the delayed checks.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    private NetworkMonitor(Context ctx) {
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // The flag is cleared before refresh so that refresh can queue the next check if
                // the device is still offline.
                pendingCheck = false;
                refresh();
                return true;
            }
        });

        this.context = ctx.getApplicationContext();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        initState();
        refresh();
        this.context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    static boolean equalsSafe(Object obj1, Object obj2) {
        return Objects.equals(obj1, obj2);
    }

    /**
     * Double-checked locking: the volatile read skips the lock once the instance exists, and the
     * second check under the lock stops two threads from each building an instance and registering
     * a receiver.
     */
    public static NetworkMonitor getInstance() {
        NetworkMonitor i = instance;
        if (i != null) {
            return i;
        }
        synchronized (NetworkMonitor.class) {
            if (instance == null) {
                instance = new NetworkMonitor(App.getAppContext());
            }
        }
        return instance;
    }

    private void initState() {
        if (lastTypeName != null) {
            return;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        connected = info != null;
        if (connected) {
            lastTypeName = info.getTypeName();
            lastExtraInfo = info.getExtraInfo();
        }
    }

    private void refresh() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        boolean isActive = info != null;
        // When offline, the previous extra info is kept, so going offline is compared on connected
        // state and type only.
        String name = isActive ? info.getExtraInfo() : lastExtraInfo;
        String typeName = isActive ? info.getTypeName() : null;
        // Example: two broadcasts for the same network, with equal type and extra info, end here
        // without notifying anyone.
        if (connected == isActive && equalsSafe(typeName, lastTypeName) && equalsSafe(name, lastExtraInfo)) {
            if (Logger.isLoggable("network", Logger.DEBUG))
                Logger.debugFormat("network", "%s~network change - we don't care.", TAG);
            // Still offline: keep checking after a delay.
            if (!isActive && !pendingCheck) {
                pendingCheck = true;
                handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 30 * 1000);
            }
            return;
        }

        if (Logger.isLoggable("network", Logger.DEBUG)) {
            Logger.debugFormat("network",
                    "%s~network change, lastActive:%b, nowActive:%b, lastType:%s, nowType:%s, lastName:%s, nowName:%s",
                    TAG, connected, isActive, lastTypeName, typeName, lastExtraInfo, name);
        }
        connected = isActive;
        lastTypeName = typeName;
        lastExtraInfo = name;
        // Any queued check is dropped first, so coming back online cancels the offline polling.
        if (pendingCheck) {
            pendingCheck = false;
            handler.removeMessages(MSG_CHECK_NETWORK);
        }
        // While offline, check again after a delay.
        if (!isActive) {
            pendingCheck = true;
            handler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 30 * 1000);
        }

        // Iterates over a snapshot, so a listener may add or remove listeners during its callback.
        for (NetworkListener l : listeners) {
            l.onNetworkChanged(isActive, typeName, name);
        }
    }

    public synchronized boolean isConnected() {
        return connected;
    }
}
