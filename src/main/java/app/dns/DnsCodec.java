/*
 * Encodes a one-question DNS query and decodes the reply into DnsRecord objects. buildQuery writes
 * the 12-byte header, the name as length-prefixed labels, then type A and class IN. parseResponse
 * checks the id the caller passed to buildQuery, skips the echoed questions, and reads each
 * answer's type, TTL and data. Malformed input ends in a Dns.DnsException. All 16-bit fields are
 * big-endian, through readShort and writeShort.
 */
package app.dns;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Builds a recursive DNS query for the A records of a domain and reads the records of its answer.
 */
public final class DnsCodec {
    static final int TYPE_A = 1;
    private static final int CLASS_IN = 1;
    private static final int HEADER_SIZE = 12;

    private DnsCodec() { }

    public static byte[] buildQuery(String domain, int id) throws Dns.DnsException {
        // The initial size is only a guess: header, name bytes plus length and root bytes, and 4
        // bytes of type and class. The stream grows if it is short.
        ByteArrayOutputStream out = new ByteArrayOutputStream(HEADER_SIZE + domain.length() + 6);
        writeShort(out, id);
        // Flags: standard query with recursion desired; one question, no other sections.
        writeShort(out, 0x0100);
        // Counts: one question, then zero answer, authority and additional records.
        writeShort(out, 1);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, 0);
        for (String label : domain.split("\\.")) {
            if (label.isEmpty()) {
                continue;
            }
            byte[] bytes = label.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        // This zero byte is the root label that ends the name.
        out.write(0);
        writeShort(out, TYPE_A);
        writeShort(out, CLASS_IN);
        return out.toByteArray();
    }

    /**
     * Returns the answer records, or throws when the answer is not the one to query id or is cut
     * short. Names may be written in full or compressed.
     */
    public static DnsRecord[] parseResponse(byte[] resp, int id, String domain) throws Dns.DnsException {
        if (resp.length < HEADER_SIZE) {
            throw new Dns.DnsException("Response too short for " + domain);
        }
        if (readShort(resp, 0) != id) {
            throw new Dns.DnsException("Response id mismatch for " + domain);
        }
        int questions = readShort(resp, 4);
        int answers = readShort(resp, 6);
        // All records of one answer share this epoch second, and their TTLs count from it.
        long now = System.currentTimeMillis() / 1000;
        int pos = HEADER_SIZE;
        // Each echoed question is a name plus 2 bytes of type and 2 of class, hence the +4.
        for (int i = 0; i < questions; ++i) {
            pos = skipName(resp, pos) + 4;
        }
        ArrayList<DnsRecord> records = new ArrayList<>();
        for (int i = 0; i < answers; ++i) {
            pos = skipName(resp, pos);
            // After a record's name come 10 fixed bytes: type, class, 32-bit TTL and data length.
            if (pos + 10 > resp.length) {
                throw new Dns.DnsException("Truncated answer for " + domain);
            }
            int type = readShort(resp, pos);
            // The TTL is an unsigned 32-bit value built from two shorts; a long keeps values above
            // 2^31 positive.
            long ttl = ((long) readShort(resp, pos + 4) << 16) | readShort(resp, pos + 6);
            int length = readShort(resp, pos + 8);
            pos += 10;
            if (pos + length > resp.length) {
                throw new Dns.DnsException("Truncated answer for " + domain);
            }
            String address = null;
            // Only a 4-byte A record gets a dotted address. Other records are still added, with a
            // null address.
            if (type == TYPE_A && length == 4) {
                address = (resp[pos] & 0xff) + "." + (resp[pos + 1] & 0xff) + "." + (resp[pos + 2] & 0xff) + "." + (resp[pos + 3] & 0xff);
            }
            records.add(new DnsRecord(type, address, ttl, now));
            pos += length;
        }
        return records.toArray(new DnsRecord[0]);
    }

    // Returns the position after the name at pos; a compression pointer ends the name.
    private static int skipName(byte[] data, int pos) throws Dns.DnsException {
        while (true) {
            if (pos >= data.length) {
                throw new Dns.DnsException("Truncated name");
            }
            // Top bits 11 mark a 2-byte pointer. Any other byte is a label length, and the label
            // is skipped together with its length byte.
            int len = data[pos] & 0xff;
            if (len == 0) {
                return pos + 1;
            }
            if ((len & 0xc0) == 0xc0) {
                return pos + 2;
            }
            pos += len + 1;
        }
    }

    private static int readShort(byte[] data, int pos) {
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }

    private static void writeShort(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xff);
        out.write(value & 0xff);
    }
}
