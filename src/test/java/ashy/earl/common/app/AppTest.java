/*
 * Checks that each listener added to App.INSTANCE is called once when the application receives the
 * "ashy.earl.log" broadcast, and that App reports the application's package name once setContext
 * has run. The steps run in a fixed order: set the context, clear the process-wide listener list,
 * add two counting listeners, send the broadcast, then drain the main looper, because Robolectric
 * delivers broadcasts only when that looper is idled.
 */
package ashy.earl.common.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import ashy.earl.common.packages.ObjectList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppTest {

    @Test
    @SuppressWarnings("unchecked")
    public void listenersHearTheLogBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        App.setContext(app);
        // Listeners live for the process: drop those an earlier test added under its own application.
        ObjectList<Object> listeners = App.getListeners(App.INSTANCE);
        for (Object listener : listeners) {
            listeners.remove(listener);
        }
        // One counter per listener, so the assertion can tell a listener called twice from one
        // never called.
        int[] heard = new int[2];
        App.INSTANCE.addListener(() -> heard[0]++);
        App.INSTANCE.addListener(() -> heard[1]++);

        app.sendBroadcast(new Intent("ashy.earl.log"));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] {1, 1}, heard);
        assertEquals(app.getPackageName(), App.getPackageName());
    }
}
