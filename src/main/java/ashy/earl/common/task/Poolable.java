/*
 * Intrusive singly linked free list: each element carries its own next link. Pool hands out the
 * head under its own lock and falls back to create() when the list is empty.
 */
package ashy.earl.common.task;

public abstract class Poolable {
    protected Poolable next;

    public static abstract class Pool<T extends Poolable> {
        private static final int MAX_POOL_SIZE = 50;

        private T head;
        private int size;

        protected Pool() {}

        abstract T create();

        public T acquire() {
            T element = null;
            synchronized (this) {
                element = head;
                if (element != null) {
                    head = (T) element.next;
                    element.next = null;
                    --size;
                }
            }
            // create() runs outside the lock, so building a new object does not block other
            // callers.
            if(element == null) {
                element = create();
            }
            return element;
        }
    }
}
