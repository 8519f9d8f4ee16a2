/*
 * Runs a computation on whichever loop executes this task, then hands the result or thrown error
 * to a callback on the loop that was current when the task was built. execute() computes outside
 * any lock. Under the task's own monitor it then records the result, the error and the computing
 * loop, and posts a CallbackTask to the creating loop, whose deliver() calls the callback.
 * LoopTask.cancel() takes the same monitor before onCancel(), so every cancellation check here
 * sees a settled state.
 */
package ashy.earl.common.task2;

import ashy.earl.common.task.TaskBase;
import ashy.earl.common.task.TwoParamTask;

public class BlockingTask extends LoopTask {

  private final TaskBase callable;
  private final ashy.earl.common.task.ParamTask resultHolder;
  private final TwoParamTask callback;
  private Object result;
  private Throwable error;
  private final MessageLoop loop;
  /**
   * Loop that ran compute(). It is set only when the result is kept for delivery, and onCancel()
   * or a cancelled deliver() clears it again.
   */
  private MessageLoop computeLoop;
  private LoopTask callbackTask;

  public <R, E extends Throwable> BlockingTask(
      TaskBase<R, E> callable,
      TwoParamTask<?, R, E, ?> callback
  ) {
    this.callable = callable;
    this.callback = callback;
    this.resultHolder = null;
    // Captured on the constructing thread, and the callback is only ever posted here, so a thread
    // with no loop cannot build this task.
    this.loop = MessageLoop.current();
    if (loop == null)
      throw new IllegalAccessError("Current thread no loopBlocked attached!");
  }

  private void deliver() {
    // deliver callback
    synchronized (this) {
      // If cancelled after execute(), onCancel() has already cleared computeLoop, so the result is
      // dropped.
      if (isCancelled()) {
        // if cancelled unless someone else hold a result of this task... just ignore
        // else send the result to whom hold it
        if (computeLoop == null) {
          return;
        }
        if (resultHolder != null) {
          resultHolder.setParam(this.result);
          resultHolder.getWrapper();
          computeLoop.postTask(resultHolder);
        }
        computeLoop = null;
        return;
      }
      // Called while the monitor is held, so a cancel() cannot land between the check above and
      // the hand-over of result and error.
      callback.callWith(this.result, this.error);
    }
    // NOTE: don't check canceled state below!
    callback.execute();
    callback.onPostExecute();
  }

  @Override
  protected void onCancel() {
    super.onCancel();
    if (computeLoop == null) {
      return;
    }
    if (resultHolder != null) {
      resultHolder.setParam(this.result);
      resultHolder.getWrapper();
      computeLoop.postTask(resultHolder);
    }
    computeLoop = null;
  }

  @Override
  public void execute() {
    if (isCancelled())
      return;
    Object result = null;
    Throwable error = null;
    try {
      // Runs unlocked so that a cancel() from another thread is not blocked for the length of the
      // computation.
      result = callable.compute();
    } catch (Throwable e) {
      synchronized (this) {
        if (!isCancelled()) {
          this.error = e;
        }
      }
      error = e;
    } finally {
      // Runs whether compute() returned or threw.
      callable.onPostExecute();
    }
    synchronized (this) {
      if (!isCancelled()) {
        this.result = result;
        this.error = error;
        // The loop of the thread now executing, which is not necessarily the loop the callback
        // goes to.
        this.computeLoop = MessageLoop.current();
        if (callback != null)
          loop.postTask(callbackTask = new CallbackTask());
      } else {
        if (resultHolder != null) {
          try {
            resultHolder.callWith(result);
          } catch (Throwable e) {
            e.printStackTrace();
          }
          resultHolder.onPostExecute();
        }
        if (callback != null)
          callback.onPostExecute();
      }
    }
  }

  private class CallbackTask extends LoopTask {

    @Override
    public void execute() {
      deliver();
    }

    @Override
    public String toString() {
      return "callback:" + BlockingTask.this.callback;
    }
  }
}
