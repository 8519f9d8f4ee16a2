/*
 * Tests Logger.FileLogWriter, which keeps log records in a file of fixed size. The first HEADER
 * characters start with a number giving where the records end, and the text "End of log" follows
 * at that offset. Writes happen on App.getFileLoop2(), so every check first posts an empty task
 * and waits for it. The first test shows that a second writer on the same file carries on after
 * the first writer's end. The second test shows that a record running past the size wraps to just
 * after the header.
 */
package ashy.earl.common.packages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import ashy.earl.common.app.App;
import ashy.earl.common.task2.LoopTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileLogWriterTest {
    /**
     * Length of the header, whose first HEADER - 1 characters parse as the end offset (see end()).
     */
    private static final int HEADER = 7;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Waits until the file loop has written everything queued before. */
    private static String flushAndRead(File file) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The latch opens only when the loop reaches this task, so writes queued earlier on the
        // same loop have already run when the file is read.
        App.getFileLoop2().postTask(new LoopTask() {
            @Override
            public void execute() {
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Reads the end offset from the header: if its first six characters are 000123, the result is
     * 123.
     */
    private static int end(String text) {
        return Integer.parseInt(text.substring(0, HEADER - 1));
    }

    @Test
    public void appendsRecordsAfterTheHeaderAcrossWriters() throws Exception {
        File file = folder.newFile("log.txt");
        new Logger.FileLogWriter(4096, file).debug("tag", null, "one");
        flushAndRead(file);
        new Logger.FileLogWriter(4096, file).warn("tag", new IllegalStateException("why"), "two");
        String text = flushAndRead(file);

        // Records lie between the header and the end offset. Splitting on a newline followed by "-
        // " leaves the leading "- " only on the first record, which is why the two patterns
        // differ.
        String[] records = text.substring(HEADER, end(text)).split("\n- ");
        assertEquals(2, records.length);
        assertTrue(records[0], records[0].matches("- \\d{4}/\\d\\d/\\d\\d-[\\d:.]{12} D .* tag: one"));
        // (?s) lets .* cross the newlines of the stack trace that follows the message.
        assertTrue(records[1], records[1].matches("(?s)\\d{4}/.* W .* tag: two\njava.lang.IllegalStateException: why\n.*"));
        assertTrue(text.startsWith("End of log", end(text)));
    }

    @Test
    public void wrapsToJustAfterTheHeaderAtItsSize() throws Exception {
        File file = folder.newFile("ring.txt");
        // Leaves 100 characters for records, so two records, each a 30-character message plus its
        // prefix, cannot both fit without wrapping.
        int max = HEADER + 100;
        Logger.FileLogWriter writer = new Logger.FileLogWriter(max, file);
        String a = new String(new char[30]).replace('\0', 'a');
        String b = a.replace('a', 'b');
        writer.error("tag", null, a);
        // The length of the first record: its end offset minus the header.
        int first = end(flushAndRead(file)) - HEADER;
        writer.error("tag", null, b);
        String text = flushAndRead(file);

        // The second record starts where the first ends and goes on right after the header.
        String second = text.substring(HEADER + first, max) + text.substring(HEADER, end(text));
        assertTrue(second, second.startsWith("- ") && second.endsWith(" tag: " + b + "\n"));
        // The end offset is where the wrapped tail stops. For example, first = 70 and second = 72
        // give 7 + 70 + 72 - 100 = 49, which is the header plus the 42 characters that did not fit
        // before the size.
        assertEquals(HEADER + first + second.length() - 100, end(text));
        assertTrue(text.startsWith("End of log", end(text)));
    }
}
