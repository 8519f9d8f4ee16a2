/*
 * Zero-argument function object whose shared INSTANCE builds a new ServerClient on each invoke;
 * ServerClient's lazy holder calls it once to make the singleton.
 */
package app.dorsazo.client;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class InstanceFactory extends Lambda<ServerClient> implements Function0<ServerClient> {

    public static final InstanceFactory INSTANCE;

    InstanceFactory() {
        super(0);
    }

    @Override
    public final ServerClient invoke() {
        return new ServerClient();
    }

    static {
        INSTANCE = new InstanceFactory();
    }

}
