/*
 * Base class of everything a MessageLoop runs. It holds the queue node the task is linked through
 * and a one-way cancelled flag, both guarded by the task's monitor.
 */
package ashy.earl.common.task2;

public abstract class LoopTask {

  private MessageLoop.TaskNode node;
  private boolean cancelled;

  public LoopTask() {
  }

  public final void cancel() {
    MessageLoop.TaskNode node;
    synchronized (this) {
      if (cancelled)
        return;
      cancelled = true;
      node = this.node;
      this.node = null;
      onCancel();
    }
    // The node is removed only after the task's monitor is released. Posting locks the loop first
    // and then the task, so taking them in the reverse order here could deadlock.
    if (node != null && node.loop != null) {
      node.loop.removeItem(node);
    }
    onDone();
  }

  public synchronized final boolean isCancelled() {
    return cancelled;
  }

  /**
   * Passing null detaches the node. A false return tells the loop the task was cancelled and must
   * not be linked or run.
   */
  final synchronized boolean attachNode(MessageLoop.TaskNode node) {
    if (isCancelled()) {
      return false;
    }
    this.node = node;
    return true;
  }

  public abstract void execute();

  protected void onCancel() {
  }

  protected void onDone() {
  }
}
