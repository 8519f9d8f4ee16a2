/*
 * NetCore is built while the server app is installed but disabled. The lookup stored by an earlier
 * run must still be returned, and getEnvInfo, which has no stored copy here, must fail with type 1
 * and code CODE_SERVER_DISABLE. The store write and the disable happen before device.netCore()
 * builds NetCore, and the calls run through OffMain.call, off the main thread.
 */
package com.dorsazo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import app.OffMain;
import app.ServerAppRule;

import com.dorsazo.data.Lookup;

import core.net.service.client.DataStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

/** NetCore on the server's module while the server cannot serve (a JVM per test class: NetCore is new with it). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetCoreFallbackTest {
    @Rule public final ServerAppRule device = new ServerAppRule();

    @Test
    public void aDisabledServerGivesTheStoredCopyOrItsRetryableError() throws Exception {
        // A copy stored by an earlier run; the server app is installed but the user disabled it.
        DataStore store = DataStore.get();
        Lookup stored = new Lookup(Collections.singletonList(new Lookup.Node("US", "stored", "", 0, "http://127.0.0.1", "", "", 0)));
        // Written under the netcore_lookup key, the key NetCore is expected to read from here.
        store.putBean("netcore_lookup", store.typeOf(Lookup.Companion.serializer()), stored);
        device.install("server").disable();
        // NetCore is obtained only after the stored copy and the disabled server are in place.
        NetCore netCore = device.netCore();

        // equals on Lookup proves the stored object came back intact, not a different lookup.
        assertEquals(stored, OffMain.call(() -> netCore.getLookup(NetCore.TIMEOUT)));
        NetCoreException e = assertThrows(NetCoreException.class, () -> OffMain.call(() -> netCore.getEnvInfo(NetCore.TIMEOUT)));
        assertEquals(1, e.type);
        assertEquals(NetCoreException.CODE_SERVER_DISABLE, e.code);
    }
}
