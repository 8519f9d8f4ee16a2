/*
 * Checks that a CallableTask handle runs its callable on the loop it is posted to and passes the
 * result, or the thrown exception, to a TwoParamTask callback. The callback's compute then runs on
 * the main looper's thread, where createHandle was called. The second test shows that a handle
 * cancelled before its callable returns never runs the callback's compute, although onPostExecute
 * still arrives. It also shows that a handle with no callback, cancelled during its own execute,
 * simply ends cancelled.
 */
package ashy.earl.common.task2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import app.OffMain;

import ashy.earl.common.task.TwoParamTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BlockingTaskTest {

    /** The callback: takes the result or error, then runs on the loop that built the task. */
    static final class Callback extends TwoParamTask<Void, String, Throwable, RuntimeException> {
        /**
         * These fields are written on whichever thread delivers the callback and read by the test
         * thread, hence volatile.
         */
        volatile String result;
        volatile Throwable error;
        /**
         * Set in compute, so non-null means compute ran, and its value shows on which thread.
         */
        volatile Thread ranOn;
        volatile boolean finished;

        @Override
        public void callWith(String result, Throwable error) {
            this.result = result;
            this.error = error;
        }

        @Override
        public Void compute() {
            ranOn = Thread.currentThread();
            return null;
        }

        @Override
        public void onPostExecute() {
            // Set even when compute is skipped, which lets the cancel test wait for delivery to
            // end.
            finished = true;
        }
    }

    @Test
    public void deliversResultOrErrorOnTheCreatingLoop() throws Exception {
        Callback ok = new Callback();
        MessageLoop worker = MessageLoop.create("toolkit-worker");
        // The callable returns the name of the thread it runs on, so the result proves it ran on
        // the worker loop.
        worker.postTask(new CallableTask<>(() -> Thread.currentThread().getName()).createHandle(ok));
        assertTrue(OffMain.waitFor(() -> ok.ranOn != null, 5000));
        assertEquals("toolkit-worker", ok.result);
        assertNull(ok.error);
        // compute ran on the main looper's thread, where the handle was created, not on the
        // worker.
        assertSame(Looper.getMainLooper().getThread(), ok.ranOn);

        Callback failed = new Callback();
        IllegalStateException boom = new IllegalStateException("boom");
        worker.postTask(new CallableTask<String>(() -> {
            throw boom;
        }).createHandle(failed));
        assertTrue(OffMain.waitFor(() -> failed.ranOn != null, 5000));
        assertSame(boom, failed.error);
        assertNull(failed.result);
    }

    @Test
    public void givesUpWhenCancelledAtItsTimeout() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Callback late = new Callback();
        BlockingTask task = new CallableTask<>(() -> {
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            return "late";
        }).createHandle(late);
        MessageLoop.create("toolkit-slow").postTask(task);
        // The callable is still blocked on release, so within 200 ms the callback cannot have run.
        assertFalse(OffMain.waitFor(() -> late.ranOn != null, 200));
        // Cancelling before releasing the callable means its result arrives only after
        // cancellation.
        task.cancel();
        release.countDown();
        assertTrue(OffMain.waitFor(() -> late.finished, 5000));
        // The condition never holds, so this just waits 50 ms, giving a late compute time to set
        // ranOn before the checks.
        OffMain.waitFor(() -> false, 50);
        assertNull(late.ranOn);
        assertNull(late.result);

        // A task without a callback, cancelled while it computes, just ends.
        BlockingTask[] unheard = new BlockingTask[1];
        unheard[0] = new CallableTask<>(() -> {
            // The callable cancels its own handle, so the cancellation lands in the middle of
            // execute, and createHandle(null) leaves nothing to deliver to.
            unheard[0].cancel();
            return "unheard";
        }).createHandle(null);
        // Called directly on the test thread rather than posted to a loop.
        unheard[0].execute();
        assertTrue(unheard[0].isCancelled());
    }
}
