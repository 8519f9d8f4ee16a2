/*
 * Supplies the thread on which a PumpDriver (a MessageLoop) runs. The pump calls attach() once on
 * that thread and then calls nextWakeup() repeatedly, using each returned time to decide when to
 * call again; wakeup() lets the driver request an earlier call. ThreadPump owns a dedicated thread
 * that sleeps on the driver's monitor. LooperPump schedules Handler messages on an Android Looper
 * and runs immediate tasks in short slices. wakeup() is called while holding the driver's monitor,
 * which ThreadPump's notifyAll() requires.
 */
package ashy.earl.common.task2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class Pump {

  /**
   * Both markers are negative so they cannot clash with real uptimeMillis times.
   */
  protected static final long WEAK_UP_TIME_NEVER = -1L;
  protected static final long WEAK_UP_TIME_NOW = -2L;
  protected PumpDriver driver;

  void setDriver(PumpDriver driver) {
    this.driver = driver;
  }

  abstract void wakeup(long time, long now);

  abstract static class PumpDriver {

    abstract void attach(Pump pump);

    /**
     * @return when this driver should wakeup again
     */
    abstract long nextWakeup();
  }

  static class ThreadPump extends Pump implements Runnable {

    private static final String TAG = "SingleThreadPump";
    private final Thread thread;
    private boolean quit;
    /**
     * Earliest time anyone has asked to be woken, where Long.MAX_VALUE means no request; read and
     * written under the driver's monitor.
     */
    private long wakeTime = Long.MAX_VALUE;

    public ThreadPump(String name) {
      thread = new Thread(this, name);
    }

    @Override
    void setDriver(PumpDriver driver) {
      super.setDriver(driver);
      // The thread starts only once a driver exists, and run() attaches it on the new thread.
      thread.start();
    }

    @Override
    void wakeup(long time, long now) {
      if (quit) {
        Log.w(TAG, thread + " wakeupLocked after quiting!!!");
        return;
      }
      if (time == WEAK_UP_TIME_NEVER)
        return;
      if (time == WEAK_UP_TIME_NOW)
        time = now;
      // Only an earlier request needs to wake the thread, because a later one is covered once the
      // thread calls nextWakeup() again.
      if (time < wakeTime) {
        wakeTime = time;
        driver.notifyAll();
      }
    }

    @Override
    public void run() {
      PumpDriver driver = this.driver;
      driver.attach(this);
      do {
        synchronized (driver) {
          if (quit)
            return;
          // Cleared before asking the driver, so that a post made during nextWakeup() leaves a
          // fresh request.
          wakeTime = Long.MAX_VALUE;
        }
        long nextWakeUp = driver.nextWakeup();
        do {
          long waitTime;
          long now = SystemClock.uptimeMillis();
          synchronized (driver) {
            if (quit)
              return;

            if (nextWakeUp == WEAK_UP_TIME_NOW) {
              break;
            } else if (nextWakeUp == WEAK_UP_TIME_NEVER) {
              // The driver has nothing scheduled: the thread sleeps until a wakeup() request, or
              // without limit if none is pending.
              waitTime = ((wakeTime == Long.MAX_VALUE) ? Long.MAX_VALUE : wakeTime - now);
            } else if (nextWakeUp < 0) {
              throw new IllegalStateException("nextWakeup < 0 : " + nextWakeUp);
            } else {
              // The earlier of the driver's time and any posted request wins. For example,
              // nextWakeUp 1000, wakeTime 800 and now 700 give a 100 ms wait.
              if (nextWakeUp < wakeTime) {
                wakeTime = nextWakeUp;
                waitTime = nextWakeUp - now;
              } else {
                waitTime = wakeTime - now;
              }
            }
            try {
              // The wait can end early through notifyAll() or spuriously, so the loop recomputes
              // the wait from the current time. A wait of zero or less breaks out so that
              // nextWakeup() is called again.
              if (waitTime == Long.MAX_VALUE) {
                driver.wait();
              } else if (waitTime > 0) {
                driver.wait(waitTime);
              } else
                break;
            } catch (InterruptedException ignore) {
            }
          }
        } while (true);
      } while (true);
    }

    @Override
    public String toString() {
      return "threadPump-" + thread.getName();
    }
  }

  static class LooperPump extends Pump implements Handler.Callback {

    private static final String TAG = "LooperPump";
    /**
     * What identifies this pump's run messages to removeMessages().
     */
    private static final int MSG_RUN_TASK = 123456;
    private static final int MAX_MSG_COUNT = 50;
    private final Handler handler;
    /**
     * Approximate count of run messages sent but not yet handled. Once it exceeds 50, every queued
     * run message is removed and the count restarts before the next one is sent.
     */
    private AtomicInteger pendingMessages = new AtomicInteger();
    private boolean quit;
    /**
     * Length in milliseconds of one handleMessage() slice before control goes back to the Looper.
     */
    private static final long MAX_RUN_TIME = 3;
    private long wakeTime = Long.MAX_VALUE;

    LooperPump(Looper looper) {
      handler = new Handler(looper, this);
    }

    @Override
    void setDriver(final PumpDriver driver) {
      super.setDriver(driver);
      // Attach must happen on the Looper's thread: directly if that is the current thread,
      // otherwise at the front of its queue, ahead of any run message.
      if (handler.getLooper() == Looper.myLooper()) {
        driver.attach(this);
      } else {
        handler.postAtFrontOfQueue(new Runnable() {
          @Override
          public void run() {
            driver.attach(LooperPump.this);
          }
        });
      }
    }

    @Override
    void wakeup(long time, long now) {
      if (quit) {
        Log.w(TAG, handler.getLooper().getThread() + " wakeupLocked after quiting!!!");
        return;
      }
      if (time == WEAK_UP_TIME_NEVER)
        return;
      if (time == WEAK_UP_TIME_NOW) {
        // A new message is sent only if no wake is already pending at or before now, so a burst of
        // posts shares one message.
        if (wakeTime > now) {
          wakeTime = now;
          if (pendingMessages.incrementAndGet() > MAX_MSG_COUNT) {
            pendingMessages.set(0);
            handler.removeMessages(MSG_RUN_TASK);
          }
          handler.sendEmptyMessageAtTime(MSG_RUN_TASK, now);
        }
      } else if (time < wakeTime) {
        wakeTime = time;
        if (pendingMessages.incrementAndGet() > MAX_MSG_COUNT) {
          pendingMessages.set(0);
          handler.removeMessages(MSG_RUN_TASK);
        }
        handler.sendEmptyMessageAtTime(MSG_RUN_TASK, time);
      }
    }

    @Override
    public boolean handleMessage(Message msg) {
      // The count drops for each message handled, which keeps the cap on queued messages
      // meaningful.
      pendingMessages.decrementAndGet();
      long start = SystemClock.uptimeMillis();
      PumpDriver driver = this.driver;
      long now;
      do {
        long nextWakeUp;
        now = start;
        synchronized (driver) {
          if (quit)
            return true;
          // Clears the pending wake only when it is due, so a message already scheduled for the
          // future still counts as pending.
          if (wakeTime <= now) {
            wakeTime = Long.MAX_VALUE;
          }
        }
        nextWakeUp = driver.nextWakeup();
        if (nextWakeUp == WEAK_UP_TIME_NEVER)
          return true;
        now = SystemClock.uptimeMillis();
        // Immediate tasks keep running until 3 ms have passed since the message began. For
        // example, start 100 and a finished task at 103 breaks out, and a new message is scheduled
        // at 103 so that other Looper messages get a turn.
        if (nextWakeUp == WEAK_UP_TIME_NOW) {
          if (now - start >= MAX_RUN_TIME)
            break;
          if (now - start < MAX_RUN_TIME)
            continue;
        }
        // A future due time becomes a message at that time. The call is made under the driver's
        // monitor to match how MessageLoop calls wakeup().
        if (nextWakeUp >= 0) {
          synchronized (driver) {
            wakeup(nextWakeUp, now);
          }
          return true;
        }
        throw new IllegalStateException("nextWakeup < 0 : " + nextWakeUp);
      } while (true);
      synchronized (driver) {
        // Continues the remaining immediate work in a fresh message after the slice ran out.
        wakeup(now, now);
      }
      return true;
    }

    @Override
    public String toString() {
      return "looperPump-" + handler.getLooper().getThread().getName();
    }
  }
}
