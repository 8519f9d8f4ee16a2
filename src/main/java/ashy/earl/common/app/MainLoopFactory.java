/*
 * Wraps Android's main Looper in a MessageLoop for App's lazy main loop, and turns a null result
 * from forLooper into a null-pointer exception instead of returning null.
 */
package ashy.earl.common.app;

import android.os.Looper;

import ashy.earl.common.task2.MessageLoop;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class MainLoopFactory extends Lambda<MessageLoop> implements Function0<MessageLoop> {

    public static final MainLoopFactory INSTANCE = new MainLoopFactory();

    MainLoopFactory() {
        super(0);
    }

    @Override
    public final MessageLoop invoke() {
        MessageLoop forLooper = MessageLoop.forLooper(Looper.getMainLooper());
        if (forLooper != null) {
            return forLooper;
        }
        Intrinsics.throwNpe();
        // Never reached, since throwNpe always throws.
        throw ((RuntimeException) null);
    }
}
