/*
 * Task that calls a one-argument method reference on a fixed target, with the argument kept in a
 * pooled holder.
 */
package ashy.earl.common.task;

public class ParamMethodTask<Target, Return, P1> extends
        ParamTaskBase<Target, Return, P1, RuntimeException> {
    
    public ParamMethodTask(OneParamMethod<Target, Return, P1> method, Target target, P1 param) {
        super(method, target, OneParam.obtain(param));
    }
    
    @Override
    public Return compute() {
        return method.invoke(target, params);
    }
    
    @Override
    public Return callWith(P1 param) {
        // The new argument stays in the holder, so later compute or setParam calls start from it.
        params.value = param;
        return compute();
    }
    
}
