/*
 * Checks under Robolectric that a bean written with putBeanAsync can be read back by a fresh
 * DataStore over the same directory, and that remove makes it absent for stores opened afterwards.
 */
package core.net.service.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorsazo.data.Token;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DataStoreTest {

    @Test
    public void aBeanOutlivesItsStoreUntilRemoved() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "store");
        DataStore store = new DataStore(dir);
        Token token = new Token("auth", "chat", 1700000000L);
        // The callback counts the latch down, so the test reads only after the write has reported
        // done. The lambda returns Unit.INSTANCE because Java must return that value from a Kotlin
        // function type that returns Unit.
        CountDownLatch written = new CountDownLatch(1);
        store.putBeanAsync("netcore_token", store.typeOf(Token.Companion.serializer()), token, () -> {
            written.countDown();
            return Unit.INSTANCE;
        });
        assertTrue(written.await(5, TimeUnit.SECONDS));

        // A second instance over the same directory shows that the value is visible beyond the
        // store that wrote it.
        DataStore next = new DataStore(dir);
        assertEquals(token, next.getBean("netcore_token", next.typeOf(Token.Companion.serializer())));
        next.remove("netcore_token", "netcore_user");
        // A third store is asked, so the removal must be visible to new instances as well as to
        // next; a key that is absent reads as null.
        assertNull(new DataStore(dir).getBean("netcore_token", next.typeOf(Token.Companion.serializer())));
    }
}
