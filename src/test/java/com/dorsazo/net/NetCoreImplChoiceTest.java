/*
 * Follows which NetCore implementation is active as the server package appears and changes: none
 * installed gives the local one, the server gives the IPC one, and a legacy build gives the old
 * one. getProvider tells them apart, because the local and old implementations throw with a
 * message naming themselves while the IPC one returns a provider named Conscrypt. Each change is
 * announced with a package broadcast, followed by draining the main looper so that the receivers
 * run before the next assertion.
 */
package com.dorsazo.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import app.ServerAppRule;

import com.dorsazo.server.ServerApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * NetCore's choice of implementation as the server app comes and changes. Each test class runs in a JVM of its own
 * (pom), so the NetCore singleton is built here, with no server installed yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetCoreImplChoiceTest {
    @Rule public final ServerAppRule device = new ServerAppRule();

    @Test
    public void choosesLocalWithoutTheServerIpcWithItAndLegacyWithAnOutdatedOne() throws Exception {
        NetCore netCore = device.netCore();
        // With no server package installed yet, the local implementation is expected.
        assertEquals("Conscrypt not usable in local impl.", providerError(netCore));

        ServerApp server = device.install("server");
        // Installing alone is not enough: the switch is expected only after the
        // ACTION_PACKAGE_ADDED broadcast has been handled.
        packageChanged(Intent.ACTION_PACKAGE_ADDED);
        assertEquals("Conscrypt", netCore.getProvider().getName()); // only the IPC impl loads the server's own

        // An update to an app without the module host: its old process dies, then Android tells of the change.
        device.install("legacy");
        server.killProcess();
        // Idling between the kill and the broadcast lets whatever the process death posts run
        // first, in the order the comment above describes.
        shadowOf(Looper.getMainLooper()).idle();
        packageChanged(Intent.ACTION_PACKAGE_REPLACED);
        // After the replacement the old implementation answers, so the switch follows the
        // installed app's kind and not only its presence.
        assertEquals("Conscrypt not usable in old impl.", providerError(netCore));
    }

    /** The local and legacy implementations name themselves in the error of their security provider. */
    private static String providerError(NetCore netCore) {
        // msg carries the implementation's own text, which these assertions compare word for word.
        return assertThrows(NetCoreException.class, netCore::getProvider).msg;
    }

    private void packageChanged(String action) {
        // The data URI names the server's package, as Android's own package broadcasts do.
        device.app.sendBroadcast(new Intent(action, Uri.parse("package:" + ServerApp.PACKAGE)));
        // Draining the looper delivers the broadcast to its receivers before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
