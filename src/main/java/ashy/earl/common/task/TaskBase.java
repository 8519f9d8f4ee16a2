/*
 * Runs a task body and, when profiling is on, times each run and adds it to process-wide
 * statistics. Task constructors attach a TaskRecord. execute then calls start, compute and finish
 * in that order. finish passes the record to the Statistics singleton, which merges it into a
 * RunStatistics entry chosen by record key plus birth and run threads, then returns the record to
 * a bounded pool. Keys come from MethodRef ids, or for Kotlin functions from a cache keyed by
 * class and signature.
 */
package ashy.earl.common.task;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base task that runs its body and, when a profile record is attached, collects run statistics.
 */
public abstract class TaskBase<Return, Error extends Throwable> extends TaskHandle implements kotlin.Function<Return> {
    /**
     * The shown task constructors read this when deciding whether to attach a record, so changing
     * it does not affect tasks already built.
     */
    protected static boolean profilingEnabled;
    
    /**
     * Record for the next run; null when profiling was off at construction or once a run has
     * finished.
     */
    protected TaskRecord profile;
    
    
    /**
     * The task body to execute.
     *
     * @return The result of the task body.
     */
    public abstract Return compute();
    
    /**
     * Hook for subclasses; does nothing by default.
     */
    public void onPostExecute() {}
    
    /**
     * Executes the task body, wrapping non-runtime throwables, and records profiling data.
     */
    @Override
    public final void execute() {
        // Copied to a local because the field is cleared in finally; start and finish must act on
        // the same record.
        TaskRecord record = profile;
        if (record != null) {
            record.start();
        }
        // The result of compute is dropped; execute runs the body only for its effects.
        try {
            compute();
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            // Checked throwables and Errors both reach this branch; they are wrapped in an
            // unchecked exception so execute needs no throws clause.
            throw new WrappedException(e);
        } finally {
            // Runs even when compute throws, so failed runs are counted too. finish recycles the
            // record, so the field is cleared to keep this task from using it again.
            if (record != null) {
                record.finish();
                
                profile = null;
            }
        }
    }
    
    /**
     * @return this task.
     */
    @Deprecated
    public TaskHandle getWrapper() {
        return this;
    }
    
    /**
     * Pairs this task with the given two-parameter task in a blocking handle from task2.
     */
    public ashy.earl.common.task2.BlockingTask createHandle(TwoParamTask<?, Return, Error, ?> task) {
        return new ashy.earl.common.task2.BlockingTask(this, task);
    }
    
    /**
     * Carries a non-runtime throwable out of execute; the original is its cause.
     */
    public static final class WrappedException extends RuntimeException {
        public WrappedException(Throwable cause) {
            super(cause);
        }
    }
    
    /**
     * Profiling data for one run, kept in a free list of at most POOL_SIZE records guarded by
     * sPoolLock.
     */
    public static final class TaskRecord {
        
        private static final Object sPoolLock = new Object();
        private static TaskRecord sPool;
        private static int sPoolSize = 0;
        private static final int POOL_SIZE = 100;
        
        /**
         * Maps a function's lookup string to a key; guarded by sPoolLock, and entries are never
         * removed, so repeated lookups get the same key.
         */
        private static HashMap<String, Integer> sIdCache = new HashMap<String, Integer>();
        
        public int key;
        public String name;
        public Class targetClass;
        public long startTime;
        public long endTime;
        public Thread birthThread;
        public Thread runThread;
        
        private TaskRecord nextInPool;
        
        /**
         * Sets only the identity fields; start and finish fill in the timestamps before the record
         * is counted.
         */
        public static TaskRecord obtain(int key, String methodName, Class targetClass) {
            
            TaskRecord record = null;
            
            // Pops from the pool under the lock; allocation, if needed, happens outside it.
            synchronized (sPoolLock) {
                if (sPool != null) {
                    record = sPool;
                    sPool = sPool.nextInPool;
                    record.nextInPool = null;
                    --sPoolSize;
                }
            }
            
            if (record == null) {
                record = new TaskRecord();
            }
            
            // birthThread is the thread that creates the task. start() later records the running
            // thread in runThread.
            record.birthThread = Thread.currentThread();
            record.key = key;
            record.name = methodName;
            record.targetClass = targetClass;
            return record;
        }
        
        /**
         * Keyed by the reference's id, so two MethodRef instances naming the same method keep
         * separate statistics.
         */
        public static TaskRecord obtainFor(MethodRef ref) {
            return obtain(ref.id, ref.methodName, ref.targetClass);
        }
        
        /**
         * Example: a function reference to foo with signature foo()V owned by class a.B gets the
         * lookup "a.B.foo()V" and the name foo. Any other function object is looked up by its
         * class name.
         */
        public static <Fun extends kotlin.Function> TaskRecord obtainForFunction(Fun task) {
            
            String methodName;
            Class targetClass;
            String lookup;
            
            // Function references are identified by their owner class and signature.
            if (task instanceof kotlin.jvm.internal.FunctionReference) {
                kotlin.jvm.internal.CallableReference method = (kotlin.jvm.internal.FunctionReference) task;
                
                methodName = method.getName();
                String signature = method.getSignature();
                targetClass = ((kotlin.jvm.internal.ClassBasedDeclarationContainer) method.getOwner()).getJClass();
                lookup = targetClass.getName() + "." + signature;
            } else {
                // Otherwise the task's own class identifies it.
                targetClass = task.getClass();
                methodName = targetClass.getSimpleName();
                lookup = targetClass.getName();
                
            }
            
            int key;
            // New lookups draw from MethodRef's counter, so function keys never collide with
            // method reference ids.
            synchronized (sPoolLock) {
                Integer id = sIdCache.get(lookup);
                if (id == null) {
                    id = MethodRef.nextId();
                    sIdCache.put(lookup, id);
                }
                key = id;
            }
            
            return obtain(key, methodName, targetClass);
        }
        
        /**
         * Clears references so pooled records do not keep threads or classes reachable; when the
         * pool already holds POOL_SIZE records, this one is not added.
         */
        public void recycle() {
            this.key = -1;
            this.name = null;
            this.targetClass = null;
            this.birthThread = null;
            this.runThread = null;
            
            synchronized (sPoolLock) {
                if (sPoolSize < POOL_SIZE) {
                    nextInPool = sPool;
                    sPool = this;
                    ++sPoolSize;
                }
            }
        }
        
        /**
         * Statistics recycles the record, so callers must not touch it after this returns.
         */
        public void finish() {
            endTime = SystemClock.elapsedRealtime();
            
            Statistics.getInstance().record(this);
        }
        
        /**
         * elapsedRealtime is monotonic milliseconds since boot, so durations are unaffected by
         * wall-clock changes.
         */
        public void start() {
            startTime = SystemClock.elapsedRealtime();
            runThread = Thread.currentThread();
        }
        
    }
    
    /**
     * Process-wide aggregate of task runs. statsMap finds buckets by record key, and statsList
     * keeps every entry in creation order; both are guarded by the instance's lock.
     */
    public static final class Statistics {
        
        private static Statistics INSTANCE = new Statistics();
        /**
         * Starting length of each bucket's array, and also the amount it grows by.
         */
        private static final int CAPACITY = 4;
        
        private List<RunStatistics> statsList;
        private androidx.collection.SparseArrayCompat<StatsBucket> statsMap;
        
        public static Statistics getInstance() {
            return INSTANCE;
        }
        
        private Statistics() {
            statsList = new ArrayList<RunStatistics>();
            statsMap = new androidx.collection.SparseArrayCompat<StatsBucket>();
        }
        
        /**
         * Example: the first run of key 7, created on thread A and run on B, makes a bucket for 7
         * with entry (A,B). A later key-7 run from A on C adds a second entry, and another (A,B)
         * run updates the first.
         */
        public void record(TaskRecord record) {
            if (record == null) {
                return;
            }
            
            synchronized (this) {
                RunStatistics stats;
                
                StatsBucket bucket = statsMap.get(record.key);
                if (bucket == null) {
                    bucket = new StatsBucket(CAPACITY);
                    statsMap.put(record.key, bucket);
                    
                    stats = new RunStatistics(record.birthThread, record.runThread, record.name,
                        record.targetClass);
                    
                    bucket.add(stats);
                    
                    statsList.add(stats);
                } else {
                    stats = bucket.find(record);
                    if (stats == null) {
                        stats = new RunStatistics(record.birthThread, record.runThread,
                            record.name, record.targetClass);
                        bucket.add(stats);
                        statsList.add(stats);
                    }
                }
                
                stats.update(record);
            }
            
            // Recycled after its data has been copied and the lock released; the record belongs to
            // the pool from here on.
            record.recycle();
        }
        
        /**
         * Growable array of entries for one key, searched linearly by thread pair.
         */
        private static class StatsBucket {
            private final int capacity;
            RunStatistics[] items;
            
            private int size;
            
            public StatsBucket(int capacity) {
                this.capacity = capacity;
                items = new RunStatistics[capacity];
            }
            
            public void add(RunStatistics stats) {
                // With capacity 4, the fifth add copies into an array of 8 and the ninth into one
                // of 12.
                if (size >= items.length) {
                    RunStatistics[] temp = new RunStatistics[items.length + capacity];
                    System.arraycopy(items, 0, temp, 0, items.length);
                    items = temp;
                }
                items[size++] = stats;
            }
            
            public RunStatistics find(TaskRecord record) {
                final RunStatistics[] temp = items;
                final int len = size;
                for (int i = 0; i < len; i++) {
                    RunStatistics entry = temp[i];
                    // Threads are compared by identity, so a new thread with the same name gets
                    // its own entry.
                    if (entry.birthThread == record.birthThread
                            && entry.runThread == record.runThread) {
                        return entry;
                    }
                }
                return null;
            }
        }
        
    }
    
    /**
     * Running totals for one key and thread pair, in milliseconds from elapsedRealtime.
     */
    public static final class RunStatistics {
        
        public final Thread birthThread;
        public final Thread runThread;
        public final String methodName;
        public final Class targetClass;
        public int count;
        public long totalRun;
        public long maxRun;
        
        public RunStatistics(Thread birth, Thread run, String methodName, Class targetClass) {
            this.birthThread = birth;
            this.runThread = run;
            this.methodName = methodName;
            this.targetClass = targetClass;
        }
        
        private static String threadName(Thread thread) {
            return thread == null ? null : thread.getName();
        }
        
        public void update(TaskRecord record) {
            // A record whose start time was never set is ignored entirely.
            if (record.startTime <= 0) {
                return;
            }
            long delta;
            
            ++count;
            
            // count grows even when no positive duration is available. Example: start 1000 and end
            // 1005 give delta 5, which is added to totalRun and compared with maxRun; a zero delta
            // is counted but adds no time.
            if (record.endTime > 0 && (delta = record.endTime - record.startTime) > 0) {
                totalRun += delta;
                maxRun = Math.max(delta, maxRun);
            }
        }
        
        @Override
        public String toString() {
            // Null threads print as null, but targetClass must be non-null here.
            return "{count=" + count + ", totalRun=" + totalRun + ", maxRun=" + maxRun + ", birth="
                    + threadName(birthThread) + ", run=" + threadName(runThread) + ", method='"
                    + methodName + "', class=" + targetClass.getSimpleName() + "}";
        }
        
    }
}
