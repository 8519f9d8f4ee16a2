package androidx.loader.a;

import androidx.lifecycle.g_2;
import androidx.lifecycle.t;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * Loader manager
 *
 */
public abstract class a_2 {

    /**
     * Creates a manager for the given owner.
     *
     * @param <T>     owner type.
     * @param owner   the owner the manager is bound to.
     *
     */
    public static <T extends g_2 & t> a_2 b(
            T owner) {
        // Builds the concrete manager from the owner and the value its c() returns.
        return new b_2(owner,
                owner.c());
    }

    @Deprecated
    public abstract void a(String prefix, FileDescriptor fd, PrintWriter writer,
            String[] args);

    public abstract void c();

}
