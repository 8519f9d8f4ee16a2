package ashy.earl.common.task2;

import ashy.earl.common.task.ResultTask;
import ashy.earl.common.task.TaskBase;
import d.u.c.a_2;

public final class CallableTask<R> extends ResultTask<R, Throwable> {

  private final a_2<R> mFunction;

  public CallableTask(a_2<? extends R> function) {
    mFunction = (a_2<R>) function;
    // The profiling record is built only when TaskBase.DEBUG is set.
    if (isDebug())
      profile = TaskBase.TaskRecord.obtainFor(function);
  }

  public static final boolean isDebug() {
    return TaskBase.DEBUG;
  }

  @Override
  public R compute() {
    // This runs on whichever thread executes the task, and exceptions propagate to the caller.
    return mFunction.a();
  }
}
