/*
 * Static helpers that wrap a method reference and its target into a runnable task: create handles
 * no-argument methods, and createWithParam stores one argument in a pooled holder.
 */
package ashy.earl.common.task;

/**
 * Creates tasks using default task implementations.
 */
public class TaskFactory {
    public static <Target, Return> InstanceMethodTask<Target, Return> create(NoParamMethod<Target, Return> method, Target target) {
        return new InstanceMethodTask<Target, Return>(method, target);
    }

    public static <Target, Return, P1> ParamMethodTask<Target, Return, P1> createWithParam(OneParamMethod<Target, Return, P1> method,
                                                                                  Target target, P1 param1) {
        return new ParamMethodTask<Target, Return, P1>(method, target, param1);
    }
}
