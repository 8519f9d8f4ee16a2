/*
 * Checks that NetworkMonitor.getInstance() starts from the connectivity manager's current state
 * and then follows CONNECTIVITY_ACTION broadcasts. The shadow's active network is set to a
 * connected wifi network, then to none, then back. Each change is announced by a broadcast, which
 * reaches the monitor only when the main looper is idled. The singleton field is cleared by
 * reflection first, so the next getInstance builds its monitor against this test's application.
 */
package ashy.earl.common.packages;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import ashy.earl.common.app.App;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkMonitorTest {

    @Test
    public void followsAConnectivityChange() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        App.setContext(app);
        // The monitor is a process singleton; an earlier test's one would watch an old application.
        Field instance = NetworkMonitor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object is null, and the new value is null too.
        instance.set(null, null);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        NetworkMonitor monitor = NetworkMonitor.getInstance();
        assertTrue(monitor.isConnected());

        // Changing the shadow alone is not enough: isConnected is expected to turn false only
        // after the broadcast below is delivered.
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(monitor.isConnected());

        shadowOf(cm).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(monitor.isConnected());
    }
}
