/*
 * Static helper for closing a stream in a finally block without the caller's own null check or
 * try.
 */
package ashy.earl.common.packages;

import java.io.Closeable;
import java.io.IOException;

public final class StreamCloser {

    private StreamCloser() {
    }

    /**
     * Closes the given stream; a null stream or a failing close is ignored.
     */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }
}
