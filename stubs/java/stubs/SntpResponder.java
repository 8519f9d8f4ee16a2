// Stand-in for an SNTP time server (RFC 4330) on 127.0.0.1: answers each client request with this machine's clock.
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public final class SntpResponder {
    /** Seconds from 1900-01-01 (NTP era 0) to 1970-01-01. */
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final DatagramSocket socket;
    private final Thread thread;

    private SntpResponder(DatagramSocket socket) {
        this.socket = socket;
        this.thread = new Thread(this::serve, "SntpResponder");
        this.thread.setDaemon(true);
    }

    public static SntpResponder start(int port) throws IOException {
        SntpResponder responder = new SntpResponder(
                new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)));
        responder.thread.start();
        return responder;
    }

    public void stop() {
        socket.close();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void serve() {
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            DatagramPacket request = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(request);
                long received = System.currentTimeMillis();
                // A client request: at least the 48-byte header, mode 3.
                if (request.getLength() < 48 || (buf[0] & 0x7) != 3) continue;
                byte[] reply = new byte[48];
                int version = (buf[0] >> 3) & 0x7;
                reply[0] = (byte) ((version << 3) | 4);  // no leap warning, server's version, mode 4 (server)
                reply[1] = 1;                            // stratum 1: a primary reference
                reply[2] = buf[2];                       // poll interval as asked
                reply[3] = (byte) -20;                   // precision about a microsecond
                reply[12] = 'L'; reply[13] = 'O'; reply[14] = 'C'; reply[15] = 'L';  // reference id: local clock
                // The reference timestamp here is the time the request arrived, unlike a real
                // server, where it is when the clock was last set; root delay and root dispersion
                // stay zero.
                writeTime(reply, 16, received);
                System.arraycopy(buf, 40, reply, 24, 8);  // originate = the client's transmit time
                writeTime(reply, 32, received);
                writeTime(reply, 40, System.currentTimeMillis());
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (IOException e) {
                // closed by stop(), or one bad exchange: go on while the socket is open
            }
        }
    }

    /** An NTP timestamp: seconds since 1900, then the fraction of a second in 1/2^32 units. */
    private static void writeTime(byte[] buf, int at, long millis) {
        // The fraction carries only milliseconds, scaled to 1/2^32 units (500 ms gives
        // 0x80000000), unlike a real server's finer clock.
        ByteBuffer.wrap(buf, at, 8).putInt((int) (millis / 1000 + OFFSET_1900_TO_1970))
                .putInt((int) ((millis % 1000) * 0x100000000L / 1000));
    }
}
