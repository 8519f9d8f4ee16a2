package core.net.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsazo.data.TimeSyncInfo;

import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.SntpResponder;

/** Runs inside the wlan0 stand-in, where port 123 on 127.0.0.1 is free. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EarlSntpClientTest {

    @Test
    public void syncsTheClockWithAnSntpServer() throws Exception {
        SntpResponder responder = SntpResponder.start(123);
        TimeSyncInfo info;
        try {
            info = EarlSntpClient.syncTime("127.0.0.1", 2000);
        } finally {
            responder.stop();
        }
        assertEquals("127.0.0.1", info.source);
        assertTrue(Math.abs(info.now() - System.currentTimeMillis()) < 1000);
    }

    @Test
    public void aServerThatDoesNotAnswerTimesOut() {
        // No responder runs in this test, so the 200 ms limit expires before any reply arrives.
        assertThrows(SocketTimeoutException.class, () -> EarlSntpClient.syncTime("127.0.0.1", 200));
    }
}
