/*
 * Immutable record built by DnsCodec.parseResponse. It holds the type, the IPv4 text for A
 * records, the TTL in seconds and the epoch second of parsing, so the record expires at
 * receivedAt() + ttl.
 */
package app.dns;

/**
 * One resource record of a DNS answer. For an A record (type 1) address holds the dotted IPv4
 * address, for other types it is null.
 */
public final class DnsRecord {
    public final int type;
    public final String address;
    public final long ttl;
    private final long receivedAt;

    public DnsRecord(int type, String address, long ttl, long receivedAt) {
        this.type = type;
        this.address = address;
        this.ttl = ttl;
        this.receivedAt = receivedAt;
    }

    /**
     * The time the answer was read, in epoch seconds; ttl counts from here.
     */
    public final long receivedAt() {
        return this.receivedAt;
    }
}
