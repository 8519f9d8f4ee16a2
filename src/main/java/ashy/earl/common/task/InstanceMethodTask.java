package ashy.earl.common.task;

/**
 * @param <Target>
 *            class containing the target method.
 * @param <Return>
 *            method return type.
 */
public class InstanceMethodTask<Target, Return> extends
        MethodTaskBase<Target, Return, RuntimeException> {
    
    /**
     * Takes a pooled NoParams holder; the method ignores no arguments beyond it.
     */
    public InstanceMethodTask(NoParamMethod<Target, Return> method, Target target) {
        super(method, target, NoParams.obtain());
    }
    
    @Override
    public Return compute() {
        return method.invoke(target, params);
    }
    
}
