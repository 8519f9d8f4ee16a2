/*
 * Method reference that takes one argument, delivered in a OneParam holder; it declares only
 * unchecked exceptions.
 */
package ashy.earl.common.task;

public abstract class OneParamMethod<Target, Return, P1> extends MethodRef<Target, Return, OneParam<P1>, RuntimeException> {
    
    public OneParamMethod(Class<Target> targetClass, String methodName) {
        super(targetClass, methodName);
    }
    
}
