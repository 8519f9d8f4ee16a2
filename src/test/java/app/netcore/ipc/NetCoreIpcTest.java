/*
 * Tests NetCore with a server app installed, so its calls go through that server's "netcore"
 * module. ServerAppRule provides the context and backend, and device.netCore returns the singleton
 * once the binding has settled. Blocking NetCore calls run through OffMain.call with timeout T,
 * and the main looper is idled after every change made in the server app, so its callbacks reach
 * NetCore before the next read.
 */
package app.netcore.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.Signature;
import android.os.Looper;

import app.OffMain;
import app.ServerAppRule;

import com.dorsazo.data.FatalError;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.NetCoreClient;
import com.dorsazo.net.NetCoreException;
import com.dorsazo.server.ServerApp;

import okhttp3.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

/** NetCore on its IPC implementation: the server app stand-in's "netcore" module, as NetCoreClient reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetCoreIpcTest {
    /**
     * Timeout in ms passed to each blocking NetCore call.
     */
    private static final long T = 5000;
    @Rule public final ServerAppRule device = new ServerAppRule();

    @Test
    public void followsTheServersModuleAndItsCallbacks() throws Exception {
        ServerApp server = device.install("server");
        NetCore netCore = device.netCore();
        String backend = device.backend.baseUrl();

        assertEquals("local", OffMain.call(() -> netCore.getEnvInfo(T)).getEnvList().get(0).getNameEn());
        assertTrue(OffMain.call(() -> netCore.getUserInfo(T)).userId > 0);
        assertEquals(backend, OffMain.call(() -> netCore.getSyncTime(T)).source);
        assertEquals(backend, OffMain.call(() -> netCore.getLookup(T)).nodeOf("US").get(0).getBaseUrl());

        // The user picks another environment in the server app: its module tells NetCore, which takes it in.
        server.switchEnv("staging");
        // Idling delivers the module's environment-change callback before the next read.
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
        // The server records one report, which starts with the API's name.
        assertTrue(server.apiReports().get(0).startsWith("report_play "));
        int signins = device.signins();
        OffMain.run(netCore::clearToken);
        // Clearing the token makes the module sign in again: one more sign-in request reaches the
        // backend.
        assertEquals(signins + 1, device.signins());

        // The backend goes away: the module fails to sign in again, and its fatal error reaches NetCore.
        device.backend.stop();
        OffMain.run(netCore::clearToken);
        shadowOf(Looper.getMainLooper()).idle();
        // errorInfo is a private field, so it is read through reflection after idling has
        // delivered the module's fatal error.
        Field errorInfo = NetCore.class.getDeclaredField("errorInfo");
        errorInfo.setAccessible(true);
        assertEquals(2, ((FatalError) errorInfo.get(netCore)).reason);
    }

    @Test
    public void takesTheSecurityProviderOnlyFromAServerSignedWithItsCertificate() throws Exception {
        device.install("server");
        NetCore netCore = device.netCore();
        // With the signature it expects, the server hands NetCore its security provider, named
        // Conscrypt.
        assertEquals("Conscrypt", netCore.getProvider().getName());

        shadowOf(device.app.getPackageManager()).getInternalMutablePackageInfo(ServerApp.PACKAGE).signatures =
                new Signature[] {new Signature("3082010a0282010100")};
        // Once the signatures no longer match, a fresh NetCoreClient refuses the provider with
        // code 12.
        assertEquals(12, assertThrows(NetCoreException.class, () -> new NetCoreClient(netCore).getSecurityProvider()).code);
    }
}
