/*
 * Declares how a domain is resolved to a DnsInfo within a timeout in milliseconds. It also holds
 * the shared timeout constants and DnsException, the failure type every resolver throws.
 */
package app.dns;

import com.dorsazo.data.DnsInfo;

import java.io.IOException;

public interface Dns {
    int DEFAULT_TIMEOUT = 2000;
    long MAX_TIMEOUT = 86400000L;
    final class Defaults {
        public static final int DEFAULT_TIMEOUT = 2000;
        public static final long MAX_TIMEOUT = 86400000L;
        static final Defaults INSTANCE = new Defaults();

        private Defaults() { }
    }

    final class DnsException extends IOException {
        public DnsException(String msg) {
            super(msg);
        }
    }

    DnsInfo resolve(String domain, int timeout) throws IOException;
    /**
     * This field is implicitly static final, so init() runs when the interface is initialized.
     */
    boolean ready = init();
    // Touches Defaults so that it is loaded together with the interface.
    static boolean init() {
        Defaults defaults = Defaults.INSTANCE;
        return true;
    }
}
