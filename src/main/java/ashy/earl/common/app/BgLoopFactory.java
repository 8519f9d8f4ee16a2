package ashy.earl.common.app;

import ashy.earl.common.task2.MessageLoop;

import d.u.c.a_2;
import d.u.d.q;

/**
 * Builds the message loop named "bg" for App's bgLoop2 value.
 */
final class BgLoopFactory extends q<MessageLoop> implements a_2<MessageLoop> {

    public static final BgLoopFactory INSTANCE = new BgLoopFactory();

    BgLoopFactory() {
        super(0);
    }

    @Override
    public final MessageLoop a() {
        return MessageLoop.create("bg");
    }
}
