/*
 * Resolves a domain over plain UDP DNS against one server on port 53. DnsCodec encodes a query
 * with a random id, and after one reply is received it parses the reply into records, given that
 * id and the domain. Only A records are kept, and the earliest of their expiry times becomes the
 * DnsInfo expiry, moved onto the uptime clock. Socket errors and answers without A records are
 * thrown as DnsException.
 */
package app.dns;

import android.os.SystemClock;

import com.dorsazo.data.DnsInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;

public final class NormalDns implements Dns {
    private final InetAddress serverAddress;
    private final String serverIp;
    private final SecureRandom random;

    public NormalDns(String mServerIp) {
        this.serverIp = mServerIp;
        try {
            // The server address is resolved once, and through rethrow an UnknownHostException
            // leaves the constructor even though none is declared.
            this.serverAddress = InetAddress.getByName(this.serverIp);
        } catch (UnknownHostException e) {
            throw rethrow(e);
        }
        this.random = new SecureRandom();
    }

    /**
     * Synchronized because the SecureRandom is shared by concurrent calls; the ids range from 0 to
     * 32766.
     */
    private final synchronized int nextId() {
        return this.random.nextInt(32767);
    }

    private final byte[] query(byte[] request, int timeoutMillis) throws Dns.DnsException {
        DatagramSocket client = null;
        try {
            StringBuilder e;
            try {
                // Each query opens a new socket and closes it in finally, so concurrent resolves
                // never share one.
                client = new DatagramSocket();
                DatagramPacket packet = new DatagramPacket(request, request.length, this.serverAddress, 53);
                client.setSoTimeout(timeoutMillis);
                client.send(packet);
                // The whole 1500-byte array is returned, not trimmed to the number of bytes
                // received.
                packet = new DatagramPacket(new byte[1500], 1500);
                client.receive(packet);
                return packet.getData();
            } catch (IOException ioe) {
                e = new StringBuilder();
                e.append(ioe.getMessage());
                e.append("");
                throw new Dns.DnsException(e.toString());
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    @Override
    public DnsInfo resolve(String domain, int timeout) throws IOException {
        DnsRecord[] record;
        int queryId = nextId();
        byte[] request = DnsCodec.buildQuery(domain, queryId);
        byte[] response = this.query(request, timeout);
        if (response == null) {
            throw new Dns.DnsException("No response!");
        }
        record = DnsCodec.parseResponse(response, queryId, domain);
        if (record == null || record.length == 0) {
            StringBuilder e = new StringBuilder();
            e.append("No records");
            throw new Dns.DnsException(e.toString());
        }
        ArrayList<String> ips = new ArrayList<>();
        // Starts at Long.MAX_VALUE so the first A record always sets it; for example, values of
        // 1000060000 and 1000030000 leave the smaller one.
        long ttl = Long.MAX_VALUE;
        int i = 0;
        for (int len = record.length; i < len; ++i) {
            DnsRecord r = record[i];
            if (r.type == DnsCodec.TYPE_A) {
                ips.add(r.address);
                if ((r.ttl + r.receivedAt()) * 1000 < ttl) {
                    ttl = (r.ttl + r.receivedAt()) * 1000;
                }
            }
        }
        // Answers that contain only non-A records also end up here.
        if (ips.isEmpty()) {
            StringBuilder e = new StringBuilder();
            e.append("No records");
            throw new Dns.DnsException(e.toString());
        } else {
            // Subtracting the current wall-clock millis and adding uptime millis moves the expiry
            // onto the uptime clock used by the other resolvers.
            return new DnsInfo(domain, ips, ttl - System.currentTimeMillis() + SystemClock.uptimeMillis()
            );
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("NormalDns[");
        builder.append(this.serverIp);
        builder.append(']');
        return builder.toString();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
