/*
 * Sends one SNTP client packet over UDP and turns the server's timestamps into a TimeSyncInfo. The
 * wall clock is read only once, at sending. The reply time is derived from elapsedRealtime, so a
 * wall-clock change during the exchange cannot skew the result.
 */
package core.net.util;

import android.os.SystemClock;

import com.dorsazo.data.TimeSyncInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * A one-shot SNTP (RFC 4330) client. The result's offset is against SystemClock.elapsedRealtime(),
 * as TimeSyncInfo.now() reads it, and its accuracy is the round trip without the server's time.
 */
public final class EarlSntpClient {
    private static final int NTP_PORT = 123;
    private static final int PACKET_SIZE = 48;
    // Seconds from 1900-01-01, where NTP time starts, to 1970-01-01.
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private EarlSntpClient() {
    }

    public static TimeSyncInfo syncTime(String server, int timeoutMs) throws IOException {
        InetAddress address = InetAddress.getByName(server);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            byte[] request = new byte[PACKET_SIZE];
            // no leap warning, version 3, mode 3 (client)
            request[0] = (3 << 3) | 3;
            long requestTime = System.currentTimeMillis();
            long requestTicks = SystemClock.elapsedRealtime();
            // The transmit field carries the send time, which the server echoes back as the
            // originate timestamp read below.
            writeTime(request, 40, requestTime);
            socket.send(new DatagramPacket(request, PACKET_SIZE, address, NTP_PORT));

            DatagramPacket response = new DatagramPacket(new byte[PACKET_SIZE], PACKET_SIZE);
            socket.receive(response);
            long responseTicks = SystemClock.elapsedRealtime();
            long responseTime = requestTime + (responseTicks - requestTicks);
            byte[] buf = response.getData();
            int mode = buf[0] & 0x7;
            int stratum = buf[1] & 0xff;
            // Mode 4 marks a server reply; stratum 0 or above 15 marks an unusable answer.
            if (response.getLength() < PACKET_SIZE || mode != 4 || stratum == 0 || stratum > 15) {
                throw new IOException("Bad SNTP answer from " + server + ": mode " + mode + ", stratum " + stratum);
            }
            long originate = readTime(buf, 24);
            long receive = readTime(buf, 32);
            long transmit = readTime(buf, 40);
            // Example: sent at 1000. The server, 50 ms ahead, receives at 1070 and transmits at
            // 1080, and the reply arrives at local 1050. The offset is (70 + 30) / 2 = 50 and the
            // round trip is 50 - 10 = 40.
            long clockOffset = ((receive - originate) + (transmit - responseTime)) / 2;
            long roundTrip = (responseTicks - requestTicks) - (transmit - receive);
            // Corrected wall time at the reply, minus the ticks at that moment, gives the value
            // that elapsedRealtime is added to.
            return new TimeSyncInfo(responseTime + clockOffset - responseTicks, roundTrip, server);
        }
    }

    private static long readTime(byte[] buf, int at) {
        long seconds = 0;
        long fraction = 0;
        for (int i = 0; i < 4; i++) {
            seconds = (seconds << 8) | (buf[at + i] & 0xff);
            fraction = (fraction << 8) | (buf[at + 4 + i] & 0xff);
        }
        // The fraction counts units of 2^-32 s, so it is scaled to ms and then divided by
        // 0x100000000.
        return (seconds - OFFSET_1900_TO_1970) * 1000 + fraction * 1000 / 0x100000000L;
    }

    private static void writeTime(byte[] buf, int at, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            buf[at + i] = (byte) (seconds >> (24 - 8 * i));
            buf[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }
}
