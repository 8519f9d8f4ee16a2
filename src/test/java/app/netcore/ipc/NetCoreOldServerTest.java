/*
 * Installs the "old" flavour of the server app and checks that NetCore leaves out what that
 * version lacks. report_play is not blocked, and the request goes to the backend and returns the
 * live-node list. The server records no API report, and clearToken makes no sign-in.
 */
package app.netcore.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.OffMain;
import app.ServerAppRule;

import com.dorsazo.net.NetCore;
import com.dorsazo.server.ServerApp;

import okhttp3.Request;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** NetCore on the module of a server app below the versions that gate blocking, reporting and token refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetCoreOldServerTest {
    @Rule public final ServerAppRule device = new ServerAppRule();

    @Test
    public void skipsTheCallsTheServersVersionLacks() throws Exception {
        ServerApp server = device.install("old");
        NetCore netCore = device.netCore();

        assertFalse(OffMain.call(() -> netCore.isMethodBlocked("report_play")));
        String nodes = OffMain.call(() -> netCore.request(netCore.getHttpClient(5000), "US", "report_play",
                node -> new Request.Builder().url(node.getBaseUrl() + "/get_system_live_nodes").build(), body -> body,
                error -> false));
        // body -> body passes the raw response text through, so the JSON is searched for the "US"
        // node.
        assertTrue(nodes.contains("\"US\""));
        assertTrue(server.apiReports().isEmpty());

        int signins = device.signins();
        OffMain.run(netCore::clearToken);
        // The sign-in count is unchanged, so clearToken sent nothing to the backend.
        assertEquals(signins, device.signins());
    }
}
