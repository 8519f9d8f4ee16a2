/*
 * Tests ServerClient against a server app installed through ServerAppRule. connect builds a client
 * and idles the main looper, so the bind and its callbacks finish before the state is read. Probe
 * registers as the "netcore" module, wraps the binder as a NetCoreModule and records every
 * RemoteServer the client hands it, so tests can follow a rebind. Before each test the
 * PackageReceiver singleton is cleared, so no listener from an earlier test's application stays in
 * place.
 */
package app.dorsazo.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;

import app.ServerAppRule;
import app.netcore.ipc.NetCoreModule;
import app.server.RemoteServer;
import app.traffic.TrafficStatsHelper;

import ashy.earl.common.packages.CommonUtils;
import ashy.earl.common.packages.PackageReceiver;

import com.dorsazo.data.ClientInfo;
import com.dorsazo.data.Lookup;
import com.dorsazo.data.Token;
import com.dorsazo.data.UserInfo;
import com.dorsazo.server.ServerApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** ServerClient binding the server app stand-in: its trust checks, its version, its modules, the binder's death. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerClientTest {
    @Rule public final ServerAppRule device = new ServerAppRule();
    /**
     * Read from the rule at construction; the rule fills its app field when it is built, so the
     * value is already set here.
     */
    private final Application app = device.app;

    @Before
    public void forgetOldPackageListeners() throws Exception {
        // PackageReceiver is a process singleton; an earlier test's one listens on an old application.
        Field instance = PackageReceiver.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so null is passed as the target object.
        instance.set(null, null);
    }

    @Test
    public void refusesAServerItCannotTrust() throws Exception {
        // With no server package installed, connect ends in state 4.
        assertEquals(4, connect().getState());

        ServerApp server = device.install("server");
        // Replaces the installed package's signatures with one that does not match, after which
        // the client ends in state 7 and leaves no service connection bound.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(ServerApp.PACKAGE).signatures =
                new Signature[] {new Signature("3082010a0282010100")};
        assertEquals(7, connect().getState());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        // Installed again, then disabled: the client ends in state 5.
        server = device.install("server");
        server.disable();
        assertEquals(5, connect().getState());
    }

    @Test
    public void connectsToThePinnedServerAndServesItsModule() throws Exception {
        device.install("server");
        ServerClient client = connect();
        Probe probe = new Probe();
        client.registerModule(probe);

        assertEquals(3, client.getState());
        // 20005000 is the version of the "server" flavour, and isServerOutdated is false for it.
        assertEquals(20005000, client.getServerVersion());
        assertFalse(client.isServerOutdated());
        NetCoreModule module = probe.module();
        assertEquals("local", module.env().getEnvList().get(0).getNameEn());
        Lookup.Node us = module.lookup().getNodes().get(0);
        assertEquals("US", us.getName());
        assertEquals(device.backend.baseUrl(), us.getBaseUrl());
        ClientInfo info = module.clientInfo();
        // The client's did is the md5 of the wlan0 MAC address that TrafficStatsHelper reports.
        assertEquals(CommonUtils.md5(TrafficStatsHelper.INSTANCE.getMacAddress("wlan0")), info.did);
        UserInfo user = module.userInfo();
        assertTrue(user.userId > 0);
        Token token = module.token();
        assertEquals(64, token.authToken.length());
        assertEquals(device.backend.baseUrl(), module.syncTime().source);
        assertEquals("BODY", module.getConfig().defaultLogLevel);
        // All the module calls above together make exactly one sign-in request to the backend.
        assertEquals(1, device.signins());
    }

    @Test
    public void theServersDeathDisconnectsItsModulesAndBindsAgain() throws Exception {
        ServerApp server = device.install("server");
        ServerClient client = connect();
        Probe probe = new Probe();
        client.registerModule(probe);
        IBinder first = probe.module().asBinder();

        server.killProcess();
        // Idling delivers the binder's death and runs the rebind.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, client.getState());
        // Three servers reach the probe in order: the one bound before the kill, null when it
        // dies, and the new one after the rebind.
        assertEquals(3, probe.servers.size());
        assertNull(probe.servers.get(1));
        assertNotNull(probe.servers.get(2));
        // The module is rebuilt on the new binder and answers as before.
        assertTrue(probe.module().asBinder() != first);
        assertEquals("local", probe.module().env().getEnvList().get(0).getNameEn());
    }

    @Test
    public void tellsItsListenersOfTheServerPackagesChange() throws Exception {
        ServerClient client = connect();
        List<Integer> codes = new ArrayList<>();
        client.addPkgChangedListener(codes::add);

        // A change to another package is ignored; only the server package's replacement reaches
        // the listener.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.dorsazo.player")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + ServerApp.PACKAGE)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, codes.size());
        assertEquals(PackageReceiver.REASON_REPLACED, (int) codes.get(0));
    }

    private ServerClient connect() {
        ServerClient client = new ServerClient();
        // The constructor starts the bind; idling runs the bind and its callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return client;
    }

    /** A module of the server, as NetCoreClient is one, that keeps what the client hands it. */
    private static final class Probe extends ModuleClient<NetCoreModule> {
        /**
         * Every server passed to onServerChanged, nulls included, in the order they came.
         */
        final List<RemoteServer> servers = new ArrayList<>();

        Probe() {
            // The module name the client looks up on the server.
            super("netcore");
        }

        @Override
        protected NetCoreModule createModule(IBinder binder) {
            // Stub.asInterface turns the raw binder into the AIDL interface.
            return NetCoreModule.Stub.asInterface(binder);
        }

        @Override
        protected void onServerChanged(RemoteServer server) {
            servers.add(server);
        }

        NetCoreModule module() {
            return getModule();
        }
    }
}
