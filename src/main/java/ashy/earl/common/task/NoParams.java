/*
 * Empty parameter holder for no-argument method references; obtain takes one from a shared pool
 * and creates a new one when the pool is empty.
 */
package ashy.earl.common.task;

public class NoParams extends Poolable {

    private static final Pool<NoParams> POOL = new Pool<NoParams>() {
        @Override
        NoParams create() {
            return new NoParams();
        }
    };

    private NoParams() {}

    public static NoParams obtain() {
        return POOL.acquire();
    }
}
