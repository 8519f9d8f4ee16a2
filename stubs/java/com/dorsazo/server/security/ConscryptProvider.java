// Stand-in for the server app's security provider (com.dorsazo.server.security.ConscryptProvider), the code NetCore
// loads from the server package: a provider named "Conscrypt" that offers no algorithms, so every lookup still falls
// through to the JDK's own providers.
package com.dorsazo.server.security;

import java.security.Provider;

public final class ConscryptProvider extends Provider {
    private ConscryptProvider() {
        super("Conscrypt", 1.0, "stand-in");
    }

    public static Provider newProvider() {
        return new ConscryptProvider();
    }
}
