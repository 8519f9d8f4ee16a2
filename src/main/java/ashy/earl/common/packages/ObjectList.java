/*
 * Keeps non-null, distinct elements in insertion order and iterates over a copy. Each iterator
 * copies the elements into an array, reusing one cached spare array when it is large enough, so
 * the list can change during iteration without affecting the loop. When an iteration reaches the
 * end, its array is cleared and cached as the spare again.
 */
package ashy.earl.common.packages;

import java.util.ArrayList;
import java.util.Iterator;

public class ObjectList<T> implements Iterable<T> {
    private ArrayList<T> items = new ArrayList<T>();
    private Object[] spareArray;

    public ObjectList() {
    }

    public boolean add(T obj)  {
        if (obj == null) {
            return false;
        }
        // Duplicates are found with equals, so adding an object equal to one already present
        // returns false.
        if (items.contains(obj)) {
            return false;
        }
        items.add(obj);
        return true;
    }

    @Override
    public Iterator<T> iterator() {
        return new SnapshotIterator(this);
    }

    public boolean remove(T t)  {
        if (t == null) {
            return false;
        }
        // Removes only the first element equal to t.
        int index = items.indexOf(t);
        if (index < 0) {
            return false;
        }
        items.remove(index);
        return true;
    }

    public int size()  {
        return items.size();
    }

    private final class SnapshotIterator implements Iterator<T> {
        private final int snapshotSize;
        private final Object[] snapshot;
        private final ObjectList<T> list;
        private int position;
        private boolean active;

        /**
         * Takes the spare array only if it fits, and clears the list's reference so a nested
         * iterator gets its own array. For example, size 3 with a spare of length 2 allocates a
         * new array of length 3.
         */
        SnapshotIterator(ObjectList<T> owner)  {
            this.active = true;
            this.list = owner;
            this.snapshotSize = owner.size();

            if (owner.spareArray != null && owner.spareArray.length >= snapshotSize) {
                this.snapshot = owner.spareArray;
                owner.spareArray = null;
            } else {
                this.snapshot = new Object[snapshotSize];
            }
            owner.items.toArray(snapshot);
        }

        /**
         * Nulls the copied slots so the cached array holds no references. An iterator abandoned
         * before the end never gets here, so its array is not reused.
         */
        private void release() {
            if (!active) {
                return;
            }
            this.position = 0;
            active = false;

            for (int i = 0; i < snapshotSize; i++) {
                snapshot[i] = null;
            }
            // Only one spare is kept; if another iterator has already returned one, this array is
            // dropped.
            if (list.spareArray == null) {
                // hold this snapshot for reuse.
                list.spareArray = snapshot;
            }
        }

        @Override
        public boolean hasNext()  {
            if (active && position < snapshotSize) {
                return true;
            }
            // iteration finished
            release();
            return false;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T next()  {
            Object obj = snapshot[position++];
            // Releasing on the last element caches the array even when hasNext is never called
            // again.
            if (position >= snapshotSize) {
                release();
            }
            return (T) obj;
        }
    }
}
