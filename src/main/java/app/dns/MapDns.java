/*
 * Resolves domains from an in-memory table with one IP per domain, replaced in bulk by load. Each
 * entry gets a short expiry that is renewed by the lookup after it lapses, so a loaded domain
 * always resolves. The timeout argument is ignored.
 */
package app.dns;

import android.os.SystemClock;

import com.dorsazo.data.DnsInfo;

import kotlin.collections.CollectionsKt;

import java.util.HashMap;
import java.util.Map;

public final class MapDns implements Dns {
    /**
     * Hides the interface's 2000 ms constant, and here sets each entry's lifetime to 5000 ms.
     */
    private static final int DEFAULT_TIMEOUT = 5000;
    private final HashMap<String, DnsInfo> map = new HashMap<>();

    public final synchronized void load(Map<String, String> map) {
        // Replaces rather than merges, so domains missing from the new map stop resolving.
        this.map.clear();
        long expire = SystemClock.uptimeMillis() + DEFAULT_TIMEOUT;
        for (Map.Entry<String, String> pair: map.entrySet()) {
            String domain = pair.getKey();
            String str = pair.getValue();
            this.map.put(domain, new DnsInfo(domain, CollectionsKt.listOf(str), expire));
        }
    }

    @Override
    public synchronized DnsInfo resolve(String domain, int timeout) throws Dns.DnsException {
        DnsInfo info = this.map.get(domain);
        if (info == null) {
            throw new Dns.DnsException("Not found");
        }

        DnsInfo result;
        // An expired entry is replaced by a copy expiring 5000 ms from now, so the next lookups
        // reuse it until then.
        if (info.isExpired()) {
            info = new DnsInfo(
              info.domain, info.ips,
              SystemClock.uptimeMillis() + DEFAULT_TIMEOUT
            );

            this.map.put(domain, info);
            result = info;
            return result;
        } else {
            result = info;
            return result;
        }
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("MapDns[");
        builder.append(this.map.size());
        builder.append(" items]");
        return builder.toString();
    }
}
