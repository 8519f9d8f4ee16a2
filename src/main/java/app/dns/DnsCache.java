/*
 * Caches resolved DnsInfo by domain under one instance lock, and refuses entries that are already
 * expired when stored.
 */
package app.dns;

import com.dorsazo.data.DnsInfo;

import java.util.HashMap;

public final class DnsCache {
    private final HashMap<String, DnsInfo> cache = new HashMap<>();

    /**
     * Returns null for an unknown domain, and does not recheck expiry.
     */
    public final synchronized DnsInfo lookup(String domain) {
        return this.cache.get(domain);
    }

    public final synchronized void store(DnsInfo dns) {
        if (dns.isExpired()) {
            return;
        } else {
            this.cache.put(dns.domain, dns);
        }
    }
}
