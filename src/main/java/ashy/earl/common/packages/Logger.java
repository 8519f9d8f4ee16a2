/*
 * Routes log calls at four levels to a pluggable LogSink, and supplies a sink that appends records
 * to a fixed-size file used as a ring buffer. Each static entry point runs String.format only when
 * it is given an argument array, then hands tag, throwable and text to the sink. While no sink is
 * set, every call returns at once. FileLogWriter turns each call into a pooled LogRecord on the
 * calling thread and posts it to the file message loop, where records are formatted and written
 * one at a time. The file starts with a seven-byte header holding the offset for the next record,
 * and writing wraps back to just after that header once the size limit is reached.
 */
package ashy.earl.common.packages;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import ashy.earl.common.task.OneParam;
import ashy.earl.common.task.OneParamMethod;
import ashy.earl.common.task.TaskBase;
import ashy.earl.common.task.TaskFactory;
import ashy.earl.common.task2.MessageLoop;
import ashy.earl.common.app.App;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Locale;

public class Logger {
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    /**
     * Target of every level method; while it is null, all logging calls are dropped and isLoggable
     * returns false.
     */
    private static LogSink sink;
    /**
     * Tags compared with equals against the caller's tag in isLoggable; a null array disables no
     * tag.
     */
    private static String[] disabledTags;

    public static void debug(String TAG, String msg) {
        // The cast makes formatArgs itself null rather than a one-element array holding null, so
        // debugFull skips String.format and a '%' in msg is printed as is.
        debugFull(TAG, null, msg, (Object[]) null);
    }

    public static void debugFormat(String TAG, String format, Object... formatArgs) {
        debugFull(TAG, null, format, formatArgs);
    }

    public static void debugWithThrowable(String TAG, Throwable t, String format) {
        debugFull(TAG, t, format, (Object[]) null);
    }

    /**
     * A format call with no arguments still passes an empty, non-null array, so its text still
     * goes through String.format and '%%' becomes '%'.
     */
    public static void debugFull(String TAG, Throwable t, String format, Object... formatArgs) {
        if (sink == null) {
            return;
        }
        String msg;
        if (formatArgs != null) {
            msg = String.format(Locale.CHINA, format, formatArgs);
        } else {
            msg = format;
        }
        sink.debug(TAG, t, msg);
    }

    public static void error(String TAG, String msg) {
        errorFull(TAG, null, msg, (Object[]) null);
    }

    public static void errorWithThrowable(String TAG, Throwable t, String format) {
        errorFull(TAG, t, format, (Object[]) null);
    }

    public static void errorFull(String TAG, Throwable t, String format, Object... formats) {
        if (sink == null) {
            return;
        }
        String msg;
        if (formats != null) {
            msg = String.format(Locale.CHINA, format, formats);
        } else {
            msg = format;
        }
        sink.error(TAG, t, msg);
    }

    /**
     * The level argument is not consulted: the result depends only on whether a sink exists and
     * whether the tag appears in disabledTags.
     */
    public static boolean isLoggable(String TAG, int level) {
        if (sink == null) {
            return false;
        }
        if (disabledTags == null) {
            return true;
        }
        for (String t : disabledTags) {
            if (TAG.equals(t)) {
                return false;
            }
        }
        return true;
    }

    public static void verboseWithThrowable(String TAG, Throwable t, String format) {
        verboseFull(TAG, t, format, (Object[]) null);
    }

    public static void verboseFull(String TAG, Throwable t, String format, Object... formatArgs) {
        if (sink == null) {
            return;
        }
        String msg;
        if (formatArgs != null) {
            msg = String.format(Locale.CHINA, format, formatArgs);
        } else {
            msg = format;
        }
        sink.verbose(TAG, t, msg);
    }

    public static void warnFormat(String TAG, String format, Object... formats) {
        warnFull(TAG, null, format, formats);
    }

    public static void warnWithThrowable(String TAG, Throwable t, String format) {
        warnFull(TAG, t, format, (Object[]) null);
    }

    public static void warnFull(String TAG, Throwable t, String format, Object... formats) {
        if (sink == null) {
            return;
        }
        String msg;
        if (formats != null) {
            msg = String.format(Locale.CHINA, format, formats);
        } else {
            msg = format;
        }
        sink.warn(TAG, t, msg);
    }

    /**
     * Sink that writes every record into one file treated as a ring. After construction, file,
     * currentSize and calendar are used only by writeRecord and the helpers it calls, which run as
     * tasks on the file message loop, so that loop serializes all writes.
     */
    public static class FileLogWriter implements LogSink {
        // The file starts with a header line holding the current write position.
        private static final int HEADER_SIZE = 7;
        /**
         * Default limit of 512000 bytes. The header holds six zero-padded digits, so a limit must
         * stay below 1000000 for the header to remain HEADER_SIZE bytes.
         */
        private static final int MAX_LOG_SIZE = 500 * 1024;
        /**
         * Written after each record, but the stored offset points before it, so the next record
         * overwrites it and it only ever follows the newest record.
         */
        private static final byte[] endMarker = "End of log\n\n\n\n\n\n".getBytes();
        private RandomAccessFile file;
        private MessageLoop executor;
        private int maxLogSize;
        /**
         * Offset where the next record starts; writeSize keeps it equal to the value in the
         * header.
         */
        private long currentSize;
        private File logFile;
        private Calendar calendar;
        /**
         * Static but assigned by every constructor, so all instances share the process id read
         * last.
         */
        private static int processId;
        /**
         * Task body run on the file loop; it writes the record carried as the task parameter.
         */
        private static final OneParamMethod<FileLogWriter, Void, LogRecord> didWriteLogCallback = new OneParamMethod<FileLogWriter, Void, LogRecord>(FileLogWriter.class, "didWriteLog"){
            @Override
            public Void invoke(FileLogWriter obj, OneParam<LogRecord> record){
                obj.writeRecord(record.value);
                return null;
            }
        };

        public FileLogWriter() {
            this(MAX_LOG_SIZE);
        }

        public FileLogWriter(int maxLogSize) {
            this(maxLogSize, defaultLogFile(null));
        }

        public FileLogWriter(int maxLogSize, File file) {
            this.maxLogSize = maxLogSize;
            this.logFile = file;
            this.executor = App.getFileLoop2();
            calendar = Calendar.getInstance();
            processId = android.os.Process.myPid();
        }

        /**
         * Opens the file lazily on the first record, so the constructor does no disk I/O. The
         * header offset is trusted only when it lies in (0, maxLogSize]; an empty file or an
         * unparsable header gives 0, and writing restarts at HEADER_SIZE. If opening fails, the
         * record is recycled and dropped, and the next record tries to open the file again.
         */
        private void writeRecord(LogRecord record) {
            if (file == null) {
                try {
                    file = new RandomAccessFile(logFile, "rw");
                } catch (IOException e) {
                    record.recycle();
                    return;
                }
                currentSize = readSize();
                if (currentSize <= 0 || currentSize > maxLogSize) {
                    writeSize(HEADER_SIZE);
                    try {
                        file.writeChar('\n');
                        currentSize = HEADER_SIZE;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            String text = formatRecord(record);
            byte[] array = text.getBytes();
            // An offset already at the limit restarts writing just after the header instead of
            // appending past the end.
            if (currentSize >= maxLogSize) {
                currentSize = HEADER_SIZE;
                try {
                    file.seek(currentSize);
                } catch (IOException e) {
                }
            }
            // Example with the default limit 512000: currentSize 511900 and a 300-byte record give
            // space 100. Bytes 0..99 land at 511900, bytes 100..299 land at offset 7, and the
            // header becomes 7 + 200 = 207.
            if (currentSize + array.length > maxLogSize) {
                // Wrap around: the rest of the record continues right after the header.
                final int space = (int) (maxLogSize - currentSize);
                try {
                    file.seek(currentSize);
                    file.write(array, 0, space);
                    file.seek(HEADER_SIZE);
                    file.write(array, space, array.length - space);
                    file.write(endMarker);
                    writeSize(HEADER_SIZE + array.length - space);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    file.seek(currentSize);
                    file.write(array);
                    file.write(endMarker);
                    // The new offset leaves out the end marker, so the next record overwrites it.
                    writeSize(currentSize + array.length);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Returns the record to the shared pool, so it must not be read after this point.
            record.recycle();
        }

        private String formatRecord(LogRecord record) {
            calendar.setTimeInMillis(record.timestamp);
            // Line layout: '- ', then year/month/day-hour:minute:second.millis, the level letter,
            // process id and thread id left-aligned in four columns, the tag and the message, plus
            // the stack trace on its own line when there is a throwable. MONTH gets +1 because
            // Calendar months start at 0.
            return String.format(Locale.CHINA, "- %04d/%02d/%02d-%02d:%02d:%02d.%03d %s %-4d/%-4d %s: %s%s\n",
                    calendar.get(Calendar.YEAR),
                    calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DATE),
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND),
                    calendar.get(Calendar.MILLISECOND),
                    LogRecord.levelName(record.level),
                    processId,
                    record.threadId,
                    record.tag,
                    record.message,
                    record.throwable == null ? "" : "\n" + Log.getStackTraceString(record.throwable));
        }

        /**
         * Runs on the caller's thread, so the thread id and timestamp describe where the call was
         * made rather than the file loop; the write itself is deferred to executor.
         */
        private void enqueue(String TAG, Throwable t, String format, int level) {
            LogRecord record = LogRecord.obtain();
            record.throwable = t;
            record.level = level;
            record.message = format;
            record.tag = TAG;
            record.threadId = Thread.currentThread().getId();
            record.timestamp = System.currentTimeMillis();
            TaskBase task = TaskFactory.createWithParam(didWriteLogCallback, this, record);
            task.getWrapper();
            executor.postTask(task);
        }

        public static File defaultLogFile(String tag) {
            final String procName = CommonUtils.getProcessName().replaceAll(":", "@");
            Context ctx = App.getAppContext();
            if (TextUtils.isEmpty(tag)) {
                return new File(ctx.getFilesDir(), "/log_" + procName + ".txt");
            } else {
                return new File(ctx.getFilesDir(), "/log_" + tag + "_" + procName + ".txt");
            }
        }

        /**
         * Parses the first line as the next-write offset. On an empty file readLine returns null,
         * which Long.valueOf rejects with NumberFormatException; that case and any I/O error both
         * yield 0.
         */
        private long readSize() {
            long size = 0;
            try {
                file.seek(0);
                size = Long.valueOf(file.readLine());
            } catch (IOException e) {
            } catch (NumberFormatException e) {
            }
            return size;
        }

        /**
         * Updates currentSize and rewrites the header in place. '%06d\n' produces exactly
         * HEADER_SIZE bytes for six-digit values, so 207 becomes '000207\n'. I/O errors are
         * ignored.
         */
        private void writeSize(long size) {
            currentSize = size;
            try {
                file.seek(0);
                String text = String.format(Locale.CHINA, "%06d\n", size);
                file.write(text.getBytes());
            } catch (IOException e) {
            }
        }

        @Override
        public void debug(String TAG, Throwable t, String msg) {
            enqueue(TAG, t, msg, Logger.DEBUG);
        }

        @Override
        public void verbose(String TAG, Throwable t, String msg) {
            enqueue(TAG, t, msg, Logger.VERBOSE);
        }

        @Override
        public void error(String TAG, Throwable t, String msg) {
            enqueue(TAG, t, msg, Logger.ERROR);
        }

        @Override
        public void warn(String TAG, Throwable t, String msg) {
            enqueue(TAG, t, msg, Logger.WARN);
        }

        public static class LogRecord {
            /**
             * The free list is a singly linked stack through nextRecord, guarded by poolLock and
             * capped at MAX_POOL_SIZE. Records recycled beyond that cap are left to the garbage
             * collector.
             */
            private static LogRecord pool;
            private static int poolSize;
            private static final int MAX_POOL_SIZE = 50;
            private static final Object poolLock = new Object();
            public long timestamp;
            public int level;
            public String tag;
            public String message;
            public Throwable throwable;
            public long threadId;
            private LogRecord nextRecord;

            private void clear() {
                level = 0;
                tag = null;
                message = null;
                throwable = null;
                timestamp = 0;
                threadId = 0;
            }

            /**
             * Maps a level to one letter. Logger's level constants have the same values as the
             * android.util.Log ones, so either set can be passed in.
             */
            public static String levelName(int level) {
                switch (level) {
                    case Log.VERBOSE:
                        return "V";
                    case Log.DEBUG:
                        return "D";
                    case Log.INFO:
                        return "I";
                    case Log.WARN:
                        return "W";
                    case Log.ERROR:
                        return "E";
                    default:
                        return "?";
                }
            }

            /**
             * Pops the head of the free list under poolLock and detaches it from the chain, or
             * allocates a new record when the pool is empty.
             */
            public static LogRecord obtain() {
                synchronized (poolLock) {
                    LogRecord record = null;
                    if (pool != null) {
                        record = pool;
                        pool = pool.nextRecord;
                        record.nextRecord = null;
                        poolSize--;
                    }
                    if (record == null) {
                        record = new LogRecord();
                    }
                    return record;
                }
            }

            /**
             * Clears the fields before pooling, so a pooled record keeps no message, tag or
             * throwable alive. When the pool already holds 50 records, this one is not kept.
             */
            public void recycle() {
                this.clear();
                synchronized (poolLock) {
                    if (poolSize < MAX_POOL_SIZE) {
                        nextRecord = pool;
                        pool = this;
                        poolSize++;
                    }
                }
            }
        }
    }

    /**
     * Receiving side of Logger, with one method per level Logger emits; msg arrives already
     * formatted.
     */
    public static interface LogSink {
        public void warn(String TAG, Throwable t, String msg);

        public void debug(String TAG, Throwable t, String msg);

        public void verbose(String TAG, Throwable t, String msg);

        public void error(String TAG, Throwable t, String msg);
    }
}
