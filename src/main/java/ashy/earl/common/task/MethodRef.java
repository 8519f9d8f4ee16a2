/*
 * Names a method to call on a target with pooled parameters. Each instance takes a process-wide
 * integer id from a shared counter, and profiling records are later keyed by that id.
 */
package ashy.earl.common.task;

/**
 * Journaling method reference.
 *
 */
public abstract class MethodRef<Target, Return, Params extends Poolable, Error extends Throwable>
        implements kotlin.Function<Return> {
    
    public final String methodName;
    public final int id;
    public final Class<Target> targetClass;
    
    private static int nextId = 0;
    
    protected MethodRef(Class<Target> targetClass, String methodName) {
        this.targetClass = targetClass;
        this.methodName = methodName;
        
        this.id = MethodRef.nextId();
    }
    
    public abstract Return invoke(Target target, Params params);
    
    /**
     * Synchronized so that references built at the same time never share an id; TaskRecord also
     * draws its function keys from this counter.
     */
    public static synchronized int nextId() {
        return nextId++;
    }
    
}
