/*
 * Tests NormalDns, HttpDns and MapDns, each through resolve(domain, timeout), which returns a
 * DnsInfo of IP strings and an expiry on the uptime clock. Before each test a DnsResponder binds
 * UDP port 53 and a Backend binds a free port, and both are stopped afterwards. Failures are
 * checked through assertFails, which requires a Dns.DnsException whose message contains a given
 * text.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.SystemClock;

import com.dorsazo.data.DnsInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import stubs.Backend;
import stubs.DnsResponder;

/** The resolvers: UDP DNS against the DNS stand-in on port 53, HTTP DNS against the backend, the host map. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DnsResolversTest {
    private DnsResponder dns;
    private Backend backend;

    @Before
    public void setUp() throws IOException {
        dns = DnsResponder.start(53);
        backend = Backend.start(0);
    }

    @After
    public void tearDown() {
        dns.stop();
        backend.stop();
    }

    @Test
    public void udpDnsReadsTheARecordsAndTheirTtl() throws IOException {
        // The responder listens on port 53 of the loopback, so the resolver is pointed at
        // 127.0.0.1.
        NormalDns resolver = new NormalDns("127.0.0.1");
        DnsInfo info = resolver.resolve("api.dorsazo.test", 2000);
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.3"), info.ips);
        // timeoutAt is uptime plus the TTL in ms; a 300-second TTL leaves at most 300,000 ms, and
        // the one-second window allows for time passing between the reply and this read.
        long left = info.timeoutAt - SystemClock.uptimeMillis();
        assertTrue(left > 299_000 && left <= 300_000);
        // An alias: its CNAME record is passed over, the target's A records are kept.
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.3"), resolver.resolve("www.dorsazo.test", 2000).ips);
        // Names for which the responder's reply holds no A record to keep must fail with "No
        // records".
        assertFails(resolver, "gone.dorsazo.test", "No records");
        assertFails(resolver, "nothing.dorsazo.test", "No records");
    }

    @Test
    public void udpDnsRejectsAnAnswerToAnotherQuery() throws Exception {
        // A resolver on 127.0.0.2 that answers as the stand-in does, under another query id.
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("127.0.0.2"), 53))) {
            // The thread answers a single query, then ends.
            Thread answering = new Thread(() -> {
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                try {
                    socket.receive(packet);
                    // dns.answer builds the reply the responder itself would send for this query.
                    byte[] reply = dns.answer(packet.getData(), packet.getLength());
                    // Byte 1 is the low byte of the 16-bit DNS header id, so adding one gives the
                    // reply an id one off from the query's.
                    reply[1]++;
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                } catch (IOException ignored) {
                }
            });
            answering.start();
            assertFails(new NormalDns("127.0.0.2"), "api.dorsazo.test", "id mismatch");
            // Waits for the answering thread before try-with-resources closes its socket.
            answering.join();
        }
    }

    @Test
    public void httpDnsReadsIpsAndTtlAndRejectsWhatIsNotThat() throws IOException {
        String host = backend.baseUrl().substring("http://".length());
        DnsInfo info = new HttpDns(host).resolve("api.dorsazo.test", 2000);
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), info.ips);
        // The backend's answer gives a TTL of 600 seconds, so the expiry is uptime plus 600,000
        // ms.
        assertEquals(600_000, info.timeoutAt - SystemClock.uptimeMillis());
        assertFails(new HttpDns(host), "nothing.dorsazo.test", "Wrong response");
        // The extra path sends the query to a path the backend does not serve, and the 404 appears
        // in the message.
        assertFails(new HttpDns(host + "/elsewhere"), "api.dorsazo.test", "response code error:404");

        // An HTTP DNS server whose answers are not in the expected form.
        HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        odd.createContext("/d", ex -> {
            // Keeps the value of the dn parameter by dropping everything up to and including
            // "dn=".
            String dn = ex.getRequestURI().getQuery().replaceAll(".*dn=", "");
            byte[] body = (dn.equals("big") ? String.join(";", Collections.nCopies(110, "127.0.0.1")) + ",60"
                    : "127.0.0.1,soon").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        odd.start();
        try {
            HttpDns resolver = new HttpDns("127.0.0.1:" + odd.getAddress().getPort());
            assertFails(resolver, "bad-ttl", "Can't parse ttl: soon");
            assertFails(resolver, "big", "Response too big: 1102");
        } finally {
            odd.stop(0);
        }
    }

    @Test
    public void hostMapAnswersALoadedHostAndRenewsAnExpiredOne() throws IOException {
        MapDns resolver = new MapDns();
        resolver.load(Collections.singletonMap("api.dorsazo.test", "127.0.0.4"));
        DnsInfo first = resolver.resolve("api.dorsazo.test", 2000);
        assertEquals(Collections.singletonList("127.0.0.4"), first.ips);

        // Six seconds on the shadow clock is enough for the first answer to expire, so a MapDns
        // entry lives no longer than that.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        assertTrue(first.isExpired());
        // Resolving an expired entry gives the same IPs again with a fresh expiry.
        DnsInfo renewed = resolver.resolve("api.dorsazo.test", 2000);
        assertFalse(renewed.isExpired());
        assertEquals(first.ips, renewed.ips);
        // Only loaded names resolve; any other name fails with "Not found".
        assertFails(resolver, "img.dorsazo.test", "Not found");
    }

    /**
     * A resolve that succeeds fails the test; a failure must be a Dns.DnsException whose message
     * contains the text, and the message is shown if the check fails.
     */
    private static void assertFails(Dns resolver, String domain, String message) {
        try {
            resolver.resolve(domain, 2000);
            fail("resolved " + domain);
        } catch (IOException e) {
            assertTrue(e instanceof Dns.DnsException);
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
