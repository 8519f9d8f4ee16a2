/*
 * Base for three-parameter tasks; it declares nothing beyond TaskBase.
 */
package ashy.earl.common.task;

public abstract class ThreeParamTask<Return, P1, P2, P3, Error extends Throwable> extends
        TaskBase<Return, Error> {
    
}
