/*
 * Single-value lazy cache that runs each load only once for all concurrent callers. get returns
 * the cached value, waits on a load already running, or runs the loader itself in the calling
 * thread. A Load object tracks the one running load. finish records its outcome there, stores a
 * successful value only if no set or clear happened meanwhile, and wakes the waiters blocked on
 * this monitor.
 */
package core.net.util;

/**
 * Holds one value that is loaded on demand. While one caller runs the load, the callers arriving
 * meanwhile wait for its outcome (the value or the error) up to their timeout; a wait that runs
 * out gives null.
 */
public final class CacheBox<T, E extends Throwable> {

    public interface Loader<T, E extends Throwable> {
        T load() throws E;
    }

    /** The outcome of one load, shared with the callers waiting for it. */
    private static final class Load<T> {
        boolean done;
        T value;
        Throwable error;
    }

    private T value;
    // The load that runs now, or null.
    private Load<T> loading;
    // Bumped by set and clear, so a load begun before them does not store its value.
    private int generation;

    public synchronized T peek() {
        return value;
    }

    public synchronized void set(T value) {
        this.value = value;
        generation++;
    }

    public synchronized void clear() {
        value = null;
        generation++;
    }

    public T get(long timeout, Loader<T, E> loader) throws E {
        Load<T> load;
        int started;
        synchronized (this) {
            if (value != null) {
                return value;
            }
            if (loading != null) {
                // await is called while the monitor is held; wait() releases it so finish can
                // enter.
                return await(loading, timeout);
            }
            load = loading = new Load<>();
            started = generation;
        }
        try {
            // The loader runs outside the lock, so peek, set and clear are not blocked while it
            // works.
            T result = loader.load();
            finish(load, started, result, null);
            return result;
        } catch (Throwable e) {
            finish(load, started, null, e);
            throw e;
        }
    }

    private synchronized void finish(Load<T> load, int started, T result, Throwable error) {
        load.done = true;
        load.value = result;
        load.error = error;
        loading = null;
        // A null result or a failure leaves value unset, so the next get starts a new load; errors
        // are not cached.
        if (error == null && started == generation) {
            value = result;
        }
        notifyAll();
    }

    @SuppressWarnings("unchecked")
    private T await(Load<T> load, long timeout) throws E {
        // Real time: the wait must run out even where the app's clocks stand still.
        long end = System.nanoTime() + timeout * 1_000_000L;
        while (!load.done) {
            // Example: with timeout 500 the end is 500 ms ahead. After 480 ms, left is 20; once it
            // reaches 0 the waiter returns null even though the load may still finish.
            long left = (end - System.nanoTime()) / 1_000_000L;
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        if (load.error instanceof RuntimeException) {
            throw (RuntimeException) load.error;
        }
        if (load.error instanceof Error) {
            throw (Error) load.error;
        }
        if (load.error != null) {
            throw (E) load.error;
        }
        return load.value;
    }
}
