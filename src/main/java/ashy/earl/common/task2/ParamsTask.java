/*
 * Adapts a Kotlin three-argument function to ThreeParamTask. The three arguments are fixed at
 * construction, and compute() passes them in order to the function on the executing thread.
 */
package ashy.earl.common.task2;

import ashy.earl.common.task.TaskBase;
import kotlin.jvm.functions.Function3;

public final class ParamsTask<P1, P2, P3, R> extends
    ashy.earl.common.task.ThreeParamTask<R, P1, P2, P3, Throwable> {

  private final Function3<P1, P2, P3, R> mFunction;
  private P1 first;
  private P2 second;
  private P3 third;

  public ParamsTask(Function3<? super P1, ? super P2, ? super P3, ? extends R> function,
      P1 p1, P2 p2, P3 p3) {
    // The unchecked cast holds because the function accepts supertypes of each parameter and
    // returns a subtype of R.
    mFunction = (Function3<P1, P2, P3, R>) function;
    first = p1;
    second = p2;
    third = p3;
    // The profiling record is built only when TaskBase.profilingEnabled is set.
    if (isDebug())
      profile = TaskBase.TaskRecord.obtainForFunction(function);
  }

  /**
   * Reads the shared profiling switch at each call, so it reflects the current setting rather than
   * the one at construction.
   */
  public static final boolean isDebug() {
    return TaskBase.profilingEnabled;
  }

  @Override
  public R compute() {
    return mFunction.invoke(first, second, third);
  }
}
