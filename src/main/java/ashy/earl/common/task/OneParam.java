/*
 * Mutable holder for the single argument of a one-parameter method reference, handed out from a
 * shared pool.
 */
package ashy.earl.common.task;

/**
 * Pooled holder for a single parameter value.
 *
 */
public class OneParam<P1> extends Poolable {

    private static final Pool<OneParam> POOL = new Pool<OneParam>() {
        @Override
        OneParam create() {
            return new OneParam();
        }
    };

    public P1 value;

    private OneParam() {}

    public static <T> OneParam<T> obtain(T value) {
        final OneParam<T> event = POOL.acquire();
        // The value is always overwritten, so a reused holder does not keep an earlier argument.
        event.value = value;
        return event;
    }

}
