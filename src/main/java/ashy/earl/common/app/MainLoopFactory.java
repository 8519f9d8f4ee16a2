package ashy.earl.common.app;

import android.os.Looper;

import ashy.earl.common.task2.MessageLoop;

import d.u.c.a_2;
import d.u.d.p;
import d.u.d.q;

final class MainLoopFactory extends q<MessageLoop> implements a_2<MessageLoop> {

    public static final MainLoopFactory INSTANCE = new MainLoopFactory();

    MainLoopFactory() {
        super(0);
    }

    /**
     * Wraps the main thread's Looper. A null from forLooper raises an exception, so callers never
     * receive null.
     */
    @Override
    public final MessageLoop a() {
        MessageLoop forLooper = MessageLoop.forLooper(Looper.getMainLooper());
        if (forLooper != null) {
            return forLooper;
        }
        p.g();
        throw ((RuntimeException) null);
    }
}
