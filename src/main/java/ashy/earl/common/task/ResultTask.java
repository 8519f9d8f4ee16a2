/*
 * Task base that adds nothing to TaskBase except its name.
 */
package ashy.earl.common.task;

public abstract class ResultTask<Return, Error extends Throwable> extends TaskBase<Return, Error> {
}
