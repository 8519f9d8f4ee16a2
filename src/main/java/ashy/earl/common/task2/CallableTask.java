/*
 * Wraps a Kotlin no-argument function as a ResultTask whose compute() invokes it on the thread
 * that executes the task.
 */
package ashy.earl.common.task2;

import ashy.earl.common.task.ResultTask;
import ashy.earl.common.task.TaskBase;
import kotlin.jvm.functions.Function0;

public final class CallableTask<R> extends ResultTask<R, Throwable> {

  private final Function0<R> mFunction;

  public CallableTask(Function0<? extends R> function) {
    // The unchecked cast holds because the function only produces values of R or a subtype of R.
    mFunction = (Function0<R>) function;
    // The profiling record is built only when TaskBase.profilingEnabled is set.
    if (isDebug())
      profile = TaskBase.TaskRecord.obtainForFunction(function);
  }

  public static final boolean isDebug() {
    return TaskBase.profilingEnabled;
  }

  @Override
  public R compute() {
    return mFunction.invoke();
  }
}
