package app.netcore.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.OffMain;

import ashy.earl.common.app.App;

import com.dorsazo.data.FatalError;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.server.ServerApp;

import okhttp3.Request;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Collections;

import stubs.Backend;

/** NetCore on its IPC implementation: the server app stand-in's "netcore" module, as NetCoreClient reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetCoreIpcTest {
    private static final long T = 5000;
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void followsTheServersModuleAndItsCallbacks() throws Exception {
        App.setContext(app);
        backend = Backend.start(0);
        ServerApp server = ServerApp.install(app, backend.baseUrl(), "server");
        NetCore netCore = NetCore.getInstance();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("local", OffMain.call(() -> netCore.getEnvInfo(T)).getEnvList().get(0).getNameEn());
        assertTrue(OffMain.call(() -> netCore.getUserInfo(T)).userId > 0);
        assertEquals(backend.baseUrl(), OffMain.call(() -> netCore.getSyncTime(T)).source);
        assertEquals(backend.baseUrl(), OffMain.call(() -> netCore.getLookup(T)).nodeOf("US").get(0).getBaseUrl());

        // The user picks another environment in the server app: its module tells NetCore, which takes it in.
        server.switchEnv("staging");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("staging", OffMain.call(() -> netCore.getEnvInfo(T)).getEnvList().get(0).getNameEn());

        // Gated calls of a server at 20005000: a blocked API, its report, a token refresh.
        try {
            OffMain.call(() -> netCore.request(netCore.getHttpClient(T), "US", "report_play",
                    node -> new Request.Builder().url(node.getBaseUrl() + "/get_system_live_nodes").build(), body -> body,
                    error -> false));
            fail("a blocked API was called");
        } catch (NetCoreException e) {
            assertEquals(26, e.code);
        }
        assertEquals(1, server.apiReports().size());
        assertTrue(server.apiReports().get(0).startsWith("report_play "));
        int signins = Collections.frequency(backend.requests(), "POST /travel/api/signin_client/Android/");
        OffMain.call(() -> {
            netCore.clearToken();
            return null;
        });
        assertEquals(signins + 1, Collections.frequency(backend.requests(), "POST /travel/api/signin_client/Android/"));

        // The backend goes away: the module fails to sign in again, and its fatal error reaches NetCore.
        backend.stop();
        OffMain.call(() -> {
            netCore.clearToken();
            return null;
        });
        shadowOf(Looper.getMainLooper()).idle();
        Field errorInfo = NetCore.class.getDeclaredField("errorInfo");
        errorInfo.setAccessible(true);
        assertEquals(2, ((FatalError) errorInfo.get(netCore)).reason);
    }
}
