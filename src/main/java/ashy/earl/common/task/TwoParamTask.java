/*
 * Base for tasks whose body is invoked with two arguments through callWith.
 */
package ashy.earl.common.task;

public abstract class TwoParamTask<Return, P1, P2, Error extends Throwable> extends
        TaskBase<Return, Error> {
    
    public abstract void callWith(P1 param1, P2 param2);
    
}
