/*
 * Queues tasks for one thread and runs them one at a time, driven by a Pump. Immediate tasks sit
 * in a FIFO list from head to last. Delayed tasks sit in a second list ordered by due time. Both
 * lists are doubly linked and end at one shared sentinel. Posting links a node under the loop's
 * monitor and asks the pump to wake. On its own thread the pump then calls nextWakeup() again and
 * again; each call runs at most one task and reports when to call next. Loops are bound to threads
 * through a ThreadLocal, and loops for Android Loopers are cached one per Looper.
 */
package ashy.earl.common.task2;

import static ashy.earl.common.task2.Pump.WEAK_UP_TIME_NEVER;
import static ashy.earl.common.task2.Pump.WEAK_UP_TIME_NOW;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class MessageLoop extends Pump.PumpDriver {

  private static final String TAG = "MessageLoop";
  /**
   * Time value that marks a node as belonging to the immediate list; removeItem() relies on it to
   * tell the two lists apart.
   */
  private static final long RUN_AT_NOW = -1L;
  private static boolean DEBUG = false;
  private static final ThreadLocal<MessageLoop> threadLoop = new ThreadLocal<>();
  private static final HashMap<Looper, MessageLoop> loopers = new HashMap<>();
  private final Pump pump;
  private final static HashMap<MessageLoop, RuntimeException> attachStacks = new HashMap<>();
  /**
   * Shared by every loop as the end marker of both lists and as the "unlinked" value of prev and
   * next.
   */
  private final static TaskNode sentinel;

  static {
    sentinel = new TaskNode();
    sentinel.prev = sentinel.next = sentinel;
  }

  /**
   * The delayed list is tracked only by its first, earliest node, so inserting into it walks from
   * the front.
   */
  private TaskNode head = sentinel, last = sentinel, delayed = sentinel;
  private LoopTask quitTask;
  private boolean quitting = false;

  public MessageLoop(Pump pump) {
    this.pump = pump;
    pump.setDriver(this);
  }

  /**
   * Prefers a loop attached to this thread. Otherwise it falls back to the loop for the thread's
   * Looper, creating one if needed, and returns null if the thread has neither.
   */
  public static MessageLoop current() {
    MessageLoop loop = threadLoop.get();
    if (loop != null)
      return loop;
    return forLooper(Looper.myLooper());
  }

  private void dumpTasks(String msg) {
    Log.v(TAG, "dumpTasks for " + pump + '-' + msg + "---------------");
    for (TaskNode item = head; item != sentinel; item = item.next) {
      Log.v(TAG, "  " + item.task.toString());
    }
    TaskNode item = delayed;
    long now = SystemClock.uptimeMillis();
    for (; item != sentinel; item = item.next) {
      Log.v(TAG, "  [" + (item.time - now) + "ms] " + item.task.toString());
    }
  }

  /**
   * One loop per Looper, created lazily under the map's lock so that concurrent callers get the
   * same instance.
   */
  public static MessageLoop forLooper(Looper looper) {
    if (looper == null)
      return null;
    synchronized (loopers) {
      MessageLoop loop = loopers.get(looper);
      if (loop != null) {
        return loop;
      }
      loop = new MessageLoop(new Pump.LooperPump(looper));
      loopers.put(looper, loop);
      return loop;
    }
  }

  /**
   * Inserts into the delayed list after every node whose time is less than or equal to runAt, so
   * equal times run in post order. For example, with times 10, 20, 20, 30 and runAt 20, the walk
   * passes both 20s and links the new node before 30.
   */
  private <T extends LoopTask> T postAtTime(T task, long runAt, long now) {
    TaskNode node = TaskNode.obtain();
    node.time = runAt;
    node.task = task;
    node.loop = this;

    synchronized (this) {
      // Posting is refused once the loop is quitting or has a quit task; the task is returned
      // unposted.
      if (quitting || quitTask != null) {
        RuntimeException e = new RuntimeException("post task [" + task + " on a dead loop");
        Log.w(TAG, e.getMessage(), e);
        return task;
      }
      if (!task.attachNode(node)) {
        Log.w(TAG, "post task [" + task + "] already canceled!!!");
        // The task was cancelled before posting, so the unused node goes straight back to the
        // pool.
        node.recycle();
        return task;
      }
      TaskNode item = delayed;
      if (item != sentinel) {
        do {
          if (runAt >= item.time) {
            TaskNode next = item.next;
            if (next == sentinel) {
              // this node is last ,insert new recordNode after this node
              item.next = node;
              node.prev = item;
              node.next = sentinel;
              break;
            } else {
              item = next;
              continue;
            }
          } else {
            // insert before item
            if (delayed == item) {
              // item is first
              delayed = node;
              // The new node becomes the earliest, so its prev is the sentinel.
              node.prev = sentinel;
              node.next = item;
            } else {
              node.next = item;
              node.prev = item.prev;
              item.prev.next = node;
            }
            item.prev = node;
            break;
          }
        } while (true);
      } else {
        // this is first record
        delayed = node;
        node.prev = node.next = sentinel;
      }
      if (DEBUG)
        dumpTasks("postTaskAtTime");
      // With immediate work pending, the pump must wake now. Otherwise it wakes at the earliest
      // due time, which may be the node just added.
      if (head != sentinel) {
        pump.wakeup(WEAK_UP_TIME_NOW, now);
      } else {
        pump.wakeup(delayed.time, now);
      }
      return task;
    }
  }

  /**
   * The ThreadPump's thread starts as soon as the constructor hands it this driver, and that
   * thread attaches the loop to itself.
   */
  public static MessageLoop create(String name) {
    if (TextUtils.isEmpty(name))
      throw new NullPointerException("name is null!");
    return new MessageLoop(new Pump.ThreadPump(name));
  }

  @Override
  void attach(Pump pump) {
    // attach to current thread
    final MessageLoop loop = threadLoop.get();
    if (loop != null)
      throw new IllegalStateException("Current thread["
          + Thread.currentThread()
          + "has already attached loop["
          + loop
          + ",can \'t attach another loop["
          + this
          + "!!!");
    // Keeps a per-loop record of the attaching thread's name, chaining any earlier record as its
    // cause so that repeated attaches show every thread involved.
    synchronized (attachStacks) {
      RuntimeException e = attachStacks.get(this);
      attachStacks.put(this, e != null
          ? new RuntimeException(Thread.currentThread().getName(), e)
          : new RuntimeException(Thread.currentThread().getName()));
    }
    threadLoop.set(this);
  }

  @Override
  long nextWakeup() {
    LoopTask task;
    TaskNode node;
    long nextWakeup;
    synchronized (this) {
      if (quitting)
        return WEAK_UP_TIME_NEVER;
      if (head != sentinel) {
        // Try next task
        node = head;
        head = node.next;
        if (head == sentinel) {
          last = sentinel;
          nextWakeup = (delayed != sentinel) ? delayed.time : WEAK_UP_TIME_NEVER;
        } else {
          nextWakeup = WEAK_UP_TIME_NOW;
        }
        head.prev = sentinel;
      } else {
        if (delayed != sentinel) {
          long now = SystemClock.uptimeMillis();
          node = delayed;
          // The earliest delayed task is not yet due: nothing runs, and the pump is told when to
          // try again.
          if (node.time > now) {
            return node.time;
          }
          delayed = node.next;
          delayed.prev = sentinel;
          // The result is computed before the task runs; tasks the task itself posts reach the
          // pump through their own wakeup call.
          nextWakeup = (delayed != sentinel) ? delayed.time : WEAK_UP_TIME_NEVER;
        } else {
          return WEAK_UP_TIME_NEVER;
        }
      }
      // The node is reset under the lock, so a cancel() racing with this dequeue finds it
      // unlinked and leaves it alone.
      node.prev = sentinel;
      node.next = sentinel;
      if (DEBUG)
        dumpTasks("doWork");
    }

    task = node.task;

    // Clears the task's node so a later cancel() can't reach it, and only then is the node
    // recycled, before the task runs. It returns false if the task was cancelled after being
    // dequeued: the cancel holds the node, and the task is skipped.
    if (task.attachNode(null)) {
      node.recycle();
      task.execute();
    }
    return nextWakeup;
  }

  /**
   * Appends at the tail. Unlike postAtTime(), the quit task itself is still accepted while
   * quitTask is set.
   */
  public <T extends LoopTask> T postTask(T task) {
    TaskNode node = TaskNode.obtain();
    node.time = RUN_AT_NOW;
    node.task = task;
    node.loop = this;

    synchronized (this) {
      if (quitting || (quitTask != null && quitTask != task)) {
        RuntimeException e = new RuntimeException("post task [" + task + " on a dead loop");
        Log.w(TAG, e.getMessage(), e);
        return task;
      }
      if (!task.attachNode(node)) {
        Log.w(TAG, "post task [" + task + "] already canceled!!!");
        node.recycle();
        return task;
      }
      TaskNode item = head;
      if (item == sentinel) {
        // this is first task
        head = last = node;
        node.next = node.prev = sentinel;
      } else {
        // item != sentinel
        item = last; // empty checked when entered if
        if (item == sentinel) {
          throw new IllegalStateException("Something wrong!");
        }
        node.prev = item;
        node.next = sentinel;
        item.next = node;
        last = node;
      }
      if (DEBUG)
        dumpTasks("postTask");
      // Every immediate post asks for an immediate wake, and the pump collapses repeats.
      pump.wakeup(WEAK_UP_TIME_NOW, SystemClock.uptimeMillis());
      return task;
    }
  }

  /**
   * Delays are measured on uptimeMillis. A zero or negative delay makes the node due at once, but
   * it still waits behind any immediate tasks.
   */
  public <T extends LoopTask> T postDelayed(T task, long delayMillis) {
    long now = SystemClock.uptimeMillis();
    return postAtTime(task, now + delayMillis, now);
  }

  /**
   * Unlinks a cancelled task's node from whichever list holds it, then resets the node and returns
   * it to the pool.
   */
  void removeItem(TaskNode node) {
    if (node == null)
      return;
    synchronized (this) {
      // A node whose links both point at the sentinel is left alone. This is the state
      // nextWakeup() leaves a dequeued node in. A still-queued node that is alone in its list also
      // looks like this; nextWakeup() later skips it, because attachNode(null) fails for a
      // cancelled task.
      if (node.prev == sentinel && node.next == sentinel) {
        return;
      }
      if (node.time == RUN_AT_NOW) {
        if (node == head)
          head = node.next;
        if (node == last)
          last = node.prev;
        if (node.prev != sentinel)
          node.prev.next = node.next;
        if (node.next != sentinel)
          node.next.prev = node.prev;
      } else {
        if (node == delayed)
          delayed = node.next;
        if (node.prev != sentinel)
          node.prev.next = node.next;
        if (node.next != sentinel)
          node.next.prev = node.prev;
      }
      if (DEBUG)
        dumpTasks("removeItem");
    }
    // Done outside the loop's monitor; the node is no longer reachable from either list.
    node.prev = node.next = sentinel;
    node.recycle();
  }

  /**
   * Pooled queue node. The pool is shared by all loops and guarded by its own lock. obtain() does
   * not clear fields, so callers overwrite time, task and loop, and set prev and next when
   * linking.
   */
  static class TaskNode {

    LoopTask task;
    MessageLoop loop;
    TaskNode prev, next;
    long time;
    private TaskNode poolNext;
    private static final Object sPoolLock = new Object();
    private static TaskNode sPool;
    private static int sPoolSize = 0;
    private static final int MAX_POOL_SIZE = 50;

    TaskNode() {
    }

    static TaskNode obtain() {
      synchronized (sPoolLock) {
        TaskNode recordNode;
        if (sPool != null) {
          recordNode = sPool;
          sPool = recordNode.poolNext;
          recordNode.poolNext = null;
          sPoolSize--;
        } else
          recordNode = new TaskNode();
        return recordNode;
      }
    }

    void recycle() {
      synchronized (sPoolLock) {
        // Once 50 nodes are pooled, further recycled nodes are just dropped.
        if (sPoolSize < MAX_POOL_SIZE) {
          poolNext = sPool;
          sPool = this;
          sPoolSize++;
        }
      }
    }
  }
}
