package ashy.earl.common.task;

/**
 * Task that takes a single parameter.
 *
 * @param <Return>
 *            The task return type.
 * @param <P1>
 *            type of the task's parameter value.
 */
public abstract class ParamTask<Return, P1, Error extends Throwable> extends
        TaskBase<Return, Error> {
    
    /**
     * setParam stores a value for a later run; callWith also runs the task.
     */
    public abstract void setParam(P1 param);
    
    public abstract Return callWith(P1 param);
    
}
