package ashy.earl.common.task;

/**
 * Base class for a task that should invoke a method when executed.
 *
 * @param <Target>
 *            class containing the target method.
 * @param <Return>
 *            method return type.
 */
public abstract class MethodTaskBase<Target, Return, Error extends Throwable> extends
        ResultTask<Return, Error> {
    
    final MethodRef<Target, Return, NoParams, Error> method;
    final Target target;
    final NoParams params;
    
    public MethodTaskBase(MethodRef<Target, Return, NoParams, Error> method, Target target,
            NoParams params) {
        this.method = method;
        this.target = target;
        this.params = params;
        
        // The flag is read only at construction, so changing it later affects only tasks built
        // afterwards. The record uses this method's id as its key.
        if (profilingEnabled) {
            profile = TaskRecord.obtainFor(method);
        }
    }
    
}
