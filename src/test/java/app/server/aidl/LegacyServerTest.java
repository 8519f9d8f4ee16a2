/*
 * Tests LegacyNetCore against the "legacy" flavour of the server app, which has no module host.
 * init binds the service and registers a SyncListener whose onUpdate codes are kept in updates in
 * arrival order. The test checks which codes arrive after the bind, after an environment switch
 * and after a token refresh. Blocking getters run through OffMain.call with timeout T.
 */
package app.server.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.OffMain;
import app.ServerAppRule;
import app.traffic.TrafficStatsHelper;

import ashy.earl.common.packages.CommonUtils;

import com.dorsazo.data.EnvInfo;
import com.dorsazo.data.FatalError;
import com.dorsazo.data.Lookup;
import com.dorsazo.net.LegacyNetCore;
import com.dorsazo.net.NetCore;
import com.dorsazo.net.SyncListener;
import com.dorsazo.server.ServerApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** LegacyNetCore against the MService of a legacy server app stand-in (one without the module host). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LegacyServerTest {
    private static final long T = 5000;
    @Rule public final ServerAppRule device = new ServerAppRule();
    /**
     * Codes from onUpdate in arrival order; the test reads them by index, so the order matters.
     */
    private final List<Integer> updates = new ArrayList<>();

    @Test
    public void readsTheServiceAndTurnsItsCallbacksIntoUpdates() throws Exception {
        ServerApp server = device.install("legacy");
        LegacyNetCore legacy = new LegacyNetCore(NetCore.getInstance());
        legacy.init(device.app, new SyncListener() {
            @Override
            public void onUpdate(int which) {
                updates.add(which);
            }

            @Override
            public void onPayload(FatalError payload) {
            }
        });
        // Idling completes the bind and the service's first callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        // Bound: the service tells its new client the account's basic info, then its tokens.
        assertEquals(Arrays.asList(0x16, 8), updates);

        String auth = OffMain.call(() -> legacy.getToken(T)).authToken;
        assertEquals(64, auth.length());
        assertTrue(OffMain.call(() -> legacy.getUserInfo(T)).userId > 0);
        String mac = TrafficStatsHelper.INSTANCE.getMacAddress("wlan0");
        assertEquals(CommonUtils.md5(mac), OffMain.call(() -> legacy.getClientInfo(T)).did);
        Lookup lookup = OffMain.call(() -> legacy.getLookup(T));
        // The US node list has two entries, and the first one points at the backend.
        assertEquals(2, lookup.nodeOf("US").size());
        assertEquals(device.backend.baseUrl(), lookup.nodeOf("US").get(0).getBaseUrl());

        server.switchEnv("staging");
        shadowOf(Looper.getMainLooper()).idle();
        // The environment switch adds update code 1 as the third entry.
        assertEquals(Integer.valueOf(1), updates.get(2));
        EnvInfo env = OffMain.call(() -> legacy.getEnvInfo(T));
        // The chosen environment comes first in the list and the earlier one follows it.
        assertEquals(Arrays.asList("staging", "local"),
                Arrays.asList(env.getEnvList().get(0).getNameEn(), env.getEnvList().get(1).getNameEn()));

        OffMain.run(() -> legacy.refreshToken(T));
        shadowOf(Looper.getMainLooper()).idle();
        // The refresh adds code 8, the code also sent after the bind, as the fourth entry, and the
        // token changes.
        assertEquals(Integer.valueOf(8), updates.get(3));
        assertNotEquals(auth, OffMain.call(() -> legacy.getToken(T)).authToken);
    }
}
