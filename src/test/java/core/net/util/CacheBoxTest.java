/*
 * Tests CacheBox's shared loading. A caller that arrives during a load waits on that load instead
 * of starting another, and a wait that runs past its limit gives null. A load that throws reaches
 * its caller and leaves nothing cached, and clear makes the next get load again. The shared slow
 * loader signals started, blocks until release, then returns "value" plus a run count, so the
 * digit in each result tells how many loads have run.
 */
package core.net.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class CacheBoxTest {
    private final CacheBox<String, IOException> box = new CacheBox<>();
    private final AtomicInteger loads = new AtomicInteger();
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Two threads: one for the first blocking get, one to fire the delayed release.
     */
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2);

    /** A load that waits until released, counting each run. */
    private final CacheBox.Loader<String, IOException> slow = () -> {
        started.countDown();
        try {
            release.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return "value" + loads.incrementAndGet();
    };

    @After
    public void tearDown() {
        // Releasing first lets any blocked loader finish, and shutdownNow then stops the pool so
        // no thread outlives the test.
        release.countDown();
        pool.shutdownNow();
    }

    @Test
    public void callersDuringALoadShareItAndAWaitThatRunsOutGivesNull() throws Exception {
        Future<String> first = pool.submit(() -> box.get(5000, slow));
        started.await(5, TimeUnit.SECONDS);
        // The first load is still blocked, so a 50 ms wait runs out and gives null instead of
        // starting a second load.
        assertNull(box.get(50, slow));
        pool.schedule(release::countDown, 100, TimeUnit.MILLISECONDS);
        // Release comes about 100 ms later, so this get waits on the same load and receives
        // value1. A loads count of 1 then proves that only one run happened.
        assertEquals("value1", box.get(5000, slow));
        assertEquals("value1", first.get(5, TimeUnit.SECONDS));
        assertEquals(1, loads.get());
    }

    @Test
    public void aLoadErrorReachesItsCallerAndNothingIsKept() throws Exception {
        IOException error = new IOException("down");
        assertSame(error, assertThrows(IOException.class, () -> box.get(1000, () -> {
            throw error;
        })));
        // peek returning null shows that the failure was not kept. The next get with slow does its
        // first successful run, so it gives value1.
        assertNull(box.peek());
        release.countDown();
        assertEquals("value1", box.get(1000, slow));
    }

    @Test
    public void clearForcesANewLoad() throws Exception {
        // Released up front, so slow returns at once. A second value1 means the cached value was
        // reused, and after clear the count reaches 2.
        release.countDown();
        assertEquals("value1", box.get(1000, slow));
        assertEquals("value1", box.get(1000, slow));
        box.clear();
        assertEquals("value2", box.get(1000, slow));
        assertEquals(2, loads.get());
    }
}
