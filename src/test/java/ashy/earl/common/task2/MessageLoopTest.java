/*
 * Checks that MessageLoop runs posted tasks on its own named thread in posting order, and runs
 * delayed tasks by due time once Robolectric's clock reaches them. It also checks that tasks
 * cancelled before they run are skipped. Every task comes from record, which appends "name@thread"
 * to the shared ran list, adds "!" when MessageLoop.current() on that thread is not the loop
 * running it, and counts down a latch the test waits on. The last case holds a task's monitor so
 * the loop thread blocks while taking it, cancels the task from the test thread, and checks that
 * tasks posted after it still run.
 */
package ashy.earl.common.task2;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.OffMain;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageLoopTest {
    /**
     * Synchronized because loop threads append while the test thread reads. JUnit builds a new
     * instance for each test, so each test starts with an empty list.
     */
    private final List<String> ran = Collections.synchronizedList(new ArrayList<>());

    /** Records its name and thread, and whether the loop running it is current there. */
    private LoopTask record(String name, MessageLoop loop, CountDownLatch done) {
        return new LoopTask() {
            @Override
            public void execute() {
                ran.add(name + "@" + Thread.currentThread().getName() + (MessageLoop.current() == loop ? "" : "!"));
                done.countDown();
            }
        };
    }

    @Test
    public void runsPostedThenDelayedTasksInOrderOnItsThread() throws Exception {
        MessageLoop loop = MessageLoop.create("toolkit-loop");
        CountDownLatch posted = new CountDownLatch(2);
        CountDownLatch all = new CountDownLatch(2);
        // Posted as 60 ms and then 30 ms, so "soon" running before "late" shows that the due time,
        // not the posting order, decides.
        loop.postDelayed(record("late", loop, all), 60);
        loop.postDelayed(record("soon", loop, all), 30);
        loop.postTask(record("first", loop, posted));
        loop.postTask(record("second", loop, posted));
        // Only the immediate tasks can run yet, because the clock has not moved.
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        assertEquals(asList("first@toolkit-loop", "second@toolkit-loop"), ran);

        // Robolectric's clock stands still until moved: the delayed tasks fall due only now.
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertTrue(all.await(5, TimeUnit.SECONDS));
        assertEquals(asList("first@toolkit-loop", "second@toolkit-loop", "soon@toolkit-loop",
                "late@toolkit-loop"), ran);
    }

    @Test
    public void dropsCancelledTasks() throws Exception {
        MessageLoop loop = MessageLoop.create("toolkit-cancel");
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        CountDownLatch never = new CountDownLatch(1);
        // Blocks the loop until gate opens, so queued and delayed are still waiting when they are
        // cancelled.
        loop.postTask(new LoopTask() {
            @Override
            public void execute() {
                try {
                    gate.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });
        // postTask and postDelayed return the task they were given, which is kept here so it can
        // be cancelled.
        LoopTask queued = loop.postTask(record("queued", loop, never));
        LoopTask delayed = loop.postDelayed(record("delayed", loop, never), 10);
        loop.postDelayed(record("kept", loop, done), 20);
        queued.cancel();
        delayed.cancel();
        gate.countDown();
        // Moves the clock past both the 10 ms and the 20 ms delay, so every delayed task is due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Only "kept" appears: the cancelled tasks added nothing even though their time had come.
        assertEquals(singletonList("kept@toolkit-cancel"), ran);

        // Cancelled from another thread just as the loop takes it: the tasks posted meanwhile still run.
        MessageLoop racing = MessageLoop.create("toolkit-race");
        CountDownLatch both = new CountDownLatch(2);
        LoopTask taken = record("taken", racing, never);
        synchronized (taken) { // the loop waits for this lock to detach the task from its node
            racing.postTask(taken);
            // The loop thread showing BLOCKED means it is stuck on taken's monitor, which is
            // halfway through taking the task.
            assertTrue(OffMain.waitFor(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
                    t -> t.getName().equals("toolkit-race") && t.getState() == Thread.State.BLOCKED), 5000));
            racing.postTask(record("second", racing, both));
            racing.postTask(record("third", racing, both));
            // Cancelled while the loop still waits for the lock. Once the lock is released, second
            // and third must each count down both.
            taken.cancel();
        }
        assertTrue(both.await(5, TimeUnit.SECONDS));
    }
}
