/*
 * JUnit rule that, before each test, sets the Robolectric application as App's context and starts
 * a Backend, then stops that backend after the test. install passes the backend's base URL to
 * ServerApp.install, netCore takes the NetCore singleton and idles the main looper, and signins
 * counts the sign-in requests the backend has recorded.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import ashy.earl.common.app.App;

import com.dorsazo.net.NetCore;
import com.dorsazo.server.ServerApp;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import stubs.Backend;

/** A test's device: the app's context, the HTTP backend stand-in, and the server app stand-in it installs. */
public final class ServerAppRule extends ExternalResource {
    public final Application app = RuntimeEnvironment.getApplication();
    public Backend backend;

    @Override
    protected void before() throws Throwable {
        App.setContext(app);
        // Port 0 lets the backend take any free port; tests read it back through baseUrl.
        backend = Backend.start(0);
    }

    @Override
    protected void after() {
        backend.stop();
    }

    public ServerApp install(String flavour) throws Exception {
        return ServerApp.install(app, backend.baseUrl(), flavour);
    }

    /** NetCore as the app starts it, once the server's binding has settled. */
    public NetCore netCore() {
        NetCore netCore = NetCore.getInstance();
        // Runs whatever getInstance posted to the main looper before the instance is handed to the
        // test.
        shadowOf(Looper.getMainLooper()).idle();
        return netCore;
    }

    public int signins() {
        int count = 0;
        for (String request : backend.requests()) {
            // Counts only exact matches of this method and path, in the form in which Backend
            // records its requests.
            if (request.equals("POST /travel/api/signin_client/Android/")) {
                count++;
            }
        }
        return count;
    }
}
