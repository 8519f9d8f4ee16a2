/*
 * Tests NetCore.getDnsResolver with no server app installed, through three paths in one test. An
 * IPv4 literal resolves with no resolver running, a name fails with UnknownHostException while
 * nothing listens on port 53, and with a DnsResponder running the name then resolves. The same
 * answer comes back once the responder is stopped. Every call runs through OffMain.call, off the
 * main thread.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import app.OffMain;

import ashy.earl.common.app.App;

import com.dorsazo.net.NetCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import stubs.DnsResponder;

/**
 * OkHttp's resolver in NetCore (no server app: its local implementation, resolvers from dorsazo.dns.servers, which
 * the build points at 127.0.0.1): a numeric literal, then its cache, then the implementation's resolvers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetCoreDnsTest {

    @Test
    public void resolvesALiteralThenFromItsCacheThenThroughTheResolvers() throws Exception {
        App.setContext(RuntimeEnvironment.getApplication());
        NetCore netCore = NetCore.getInstance();

        // The literal is returned as is, although no DNS server is up yet.
        assertEquals("10.1.2.3", OffMain.call(() -> netCore.getDnsResolver("10.1.2.3", 2000L)).get(0).getHostAddress());
        try {
            OffMain.call(() -> netCore.getDnsResolver("api.dorsazo.test", 2000L));
            // Reached only if the lookup returned although nothing listens on port 53.
            fail("resolved with no resolver running");
        } catch (UnknownHostException expected) {
        }

        DnsResponder dns = DnsResponder.start(53);
        List<InetAddress> answer;
        try {
            answer = OffMain.call(() -> netCore.getDnsResolver("api.dorsazo.test", 2000L));
        } finally {
            // The responder stops straight after the lookup, so the later call can get its equal
            // answer only from the cache.
            dns.stop();
        }
        assertEquals(2, answer.size());
        // Two A records, in the order the responder gives them; the second is 127.0.0.3.
        assertEquals("127.0.0.3", answer.get(1).getHostAddress());
        assertEquals(answer, OffMain.call(() -> netCore.getDnsResolver("api.dorsazo.test", 2000L)));
    }
}
