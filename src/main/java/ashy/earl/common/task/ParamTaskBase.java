/*
 * Holds the method reference, the target and the argument holder for one-parameter tasks; setParam
 * rewrites the holder's value in place.
 */
package ashy.earl.common.task;

/**
 * @see MethodTaskBase
 */
public abstract class ParamTaskBase<Target, Return, P1, Error extends Throwable> extends
        ParamTask<Return, P1, Error> {
    
    final MethodRef<Target, Return, OneParam<P1>, Error> method;
    final Target target;
    final OneParam<P1> params;
    
    public ParamTaskBase(MethodRef<Target, Return, OneParam<P1>, Error> method, Target target, OneParam<P1> params) {
        this.method = method;
        this.target = target;
        this.params = params;
        
        // A record is attached only if profiling is on at construction; execute uses it once and
        // then clears it.
        if (profilingEnabled) {
            profile = TaskRecord.obtainFor(method);
        }
    }
    
    @Override
    public void setParam(P1 param) {
        params.value = param;
    }
    
}
