// Stand-in for a UDP DNS resolver on 127.0.0.1: answers each A query with the records of stubs/resources/dns/hosts
// (A records from "ip name..." lines, CNAME records from "name -> target" lines); an unknown name gets NXDOMAIN.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public final class DnsResponder {
    private static final int TTL_SECONDS = 300;

    private final DatagramSocket socket;
    private final List<String[]> hosts;

    private DnsResponder(DatagramSocket socket, List<String[]> hosts) {
        this.socket = socket;
        this.hosts = hosts;
    }

    public static DnsResponder start(int port) throws IOException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        DnsResponder responder = new DnsResponder(new DatagramSocket(address), Backend.table("dns/hosts"));
        Thread serving = new Thread(responder::serve, "DnsResponder");
        serving.setDaemon(true);
        serving.start();
        return responder;
    }

    /** Closing the socket ends the serving thread's receive. */
    public void stop() {
        socket.close();
    }

    private void serve() {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        for (;;) {
            try {
                packet.setLength(512);
                socket.receive(packet);
                byte[] reply = answer(packet.getData(), packet.getLength());
                if (reply != null) socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (socket.isClosed()) return;  // else one bad packet: go on
            }
        }
    }

    /** The answer to one query (its id, its question, then the records), or null for what is no query. */
    public byte[] answer(byte[] query, int length) {
        if (length < 12 || (query[2] & 0x80) != 0 || ((query[4] << 8) | (query[5] & 0xff)) != 1) return null;
        StringBuilder name = new StringBuilder();
        int pos = 12;
        while (pos < length && query[pos] != 0) {
            int len = query[pos] & 0xff;
            if (pos + 1 + len > length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(query, pos + 1, len, StandardCharsets.US_ASCII));
            pos += len + 1;
        }
        int questionEnd = pos + 5;
        if (questionEnd > length) return null;
        int type = ((query[pos + 1] & 0xff) << 8) | (query[pos + 2] & 0xff);
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        String current = name.toString();
        boolean known = false;
        for (String[] f : hosts) {
            if (f.length == 3 && f[1].equals("->") && f[0].equalsIgnoreCase(current)) {
                // The owner is the question's name (a pointer to offset 12), the target written in full.
                writeRecord(records, 5, labels(f[2]));
                current = f[2];
                known = true;
                count++;
            }
        }
        for (String[] f : hosts) {
            for (int i = 1; i < f.length && type == 1 && !f[1].equals("->"); i++) {
                if (f[i].equalsIgnoreCase(current)) {
                    writeRecord(records, 1, address(f[0]));
                    known = true;
                    count++;
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query[0]);
        out.write(query[1]);
        out.write(0x80 | (query[2] & 0x01));                    // response, recursion desired as asked
        out.write(known ? 0x80 : 0x83);                         // recursion available; NXDOMAIN when unknown
        writeShort(out, 1);
        writeShort(out, count);
        writeShort(out, 0);
        writeShort(out, 0);
        out.write(query, 12, questionEnd - 12);
        byte[] body = records.toByteArray();
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static void writeRecord(ByteArrayOutputStream out, int type, byte[] data) {
        writeShort(out, 0xc00c);
        writeShort(out, type);
        writeShort(out, 1);
        writeShort(out, TTL_SECONDS >>> 16);
        writeShort(out, TTL_SECONDS & 0xffff);
        writeShort(out, data.length);
        out.write(data, 0, data.length);
    }

    private static byte[] labels(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        return out.toByteArray();
    }

    private static byte[] address(String ip) {
        String[] parts = ip.split("\\.");
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) out[i] = (byte) Integer.parseInt(parts[i]);
        return out;
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }
}
