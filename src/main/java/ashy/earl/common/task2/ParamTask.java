/*
 * Adapts a Kotlin one-argument function to the common ParamTask. compute() applies it to the
 * stored value. callWith() applies it to a given argument without changing the stored value, and
 * setParam() replaces the value that a later compute() uses.
 */
package ashy.earl.common.task2;

import ashy.earl.common.task.TaskBase;
import kotlin.jvm.functions.Function1;

public final class ParamTask<P1, R> extends ashy.earl.common.task.ParamTask<R, P1, Throwable> {

  private final Function1<P1, R> mFunction;
  private P1 value;

  public ParamTask(Function1<? super P1, ? extends R> function, P1 value) {
    // The unchecked cast holds because the function accepts any P1 and returns a subtype of R.
    mFunction = (Function1<P1, R>) function;
    this.value = value;
    // A profiling record is attached only when TaskBase.profilingEnabled is set.
    if (isDebug())
      profile = TaskBase.TaskRecord.obtainForFunction(function);
  }

  public static final boolean isDebug() {
    return TaskBase.profilingEnabled;
  }

  @Override
  public R callWith(P1 p1) {
    return mFunction.invoke(p1);
  }

  @Override
  public void setParam(P1 value) {
    this.value = value;
  }

  @Override
  public R compute() {
    return mFunction.invoke(value);
  }
}
