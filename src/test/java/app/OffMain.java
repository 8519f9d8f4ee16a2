/*
 * Runs a job on a fresh single-thread executor while the test thread keeps idling the Robolectric
 * main looper, so a job that waits on work posted to the main thread can finish. run wraps a void
 * Job as a Callable that returns null and hands it to call, which polls waitFor on the future's
 * isDone and then returns the job's result or rethrows its exception.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

/** Runs a call that must not run on the main thread, while the main loop goes on running what is posted to it. */
public final class OffMain {
    private OffMain() {
    }

    public interface Job {
        void run() throws Exception;
    }

    public static void run(Job job) throws Exception {
        call(() -> {
            job.run();
            return null;
        });
    }

    public static <T> T call(Callable<T> job) throws Exception {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = worker.submit(job);
            // The looper is idled every round of the wait, so work the job posts to the main
            // thread runs while the job blocks on it.
            waitFor(result::isDone, 30_000);
            return result.get();
        } catch (ExecutionException e) {
            // Unwraps the ExecutionException, so callers catch the job's own exception type, such
            // as UnknownHostException.
            throw (Exception) e.getCause();
        } finally {
            // shutdownNow interrupts a job that is still running, so no worker thread outlives the
            // call.
            worker.shutdownNow();
        }
    }

    /** Runs the main loop until the condition holds or the time is up, and tells whether it holds. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // The main looper is idled and the thread sleeps 5 ms each round; the condition is read
        // once more after the loop, so a change in the last round still counts.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return condition.getAsBoolean();
    }
}
