/*
 * Method reference that takes no arguments, receives a pooled NoParams holder and declares only
 * unchecked exceptions.
 */
package ashy.earl.common.task;

public abstract class NoParamMethod<Target, Return> extends MethodRef<Target, Return, NoParams, RuntimeException> {
    
    public NoParamMethod(Class<Target> targetClass, String methodName) {
        super(targetClass, methodName);
    }
    
}
