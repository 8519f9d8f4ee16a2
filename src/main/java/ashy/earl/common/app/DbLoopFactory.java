package ashy.earl.common.app;

import ashy.earl.common.task2.MessageLoop;

import d.u.c.a_2;
import d.u.d.q;

/**
 * Builds the message loop named "db" for App's dbLoop2 value.
 */
final class DbLoopFactory extends q<MessageLoop> implements a_2<MessageLoop> {

    public static final DbLoopFactory INSTANCE = new DbLoopFactory();

    DbLoopFactory() {
        super(0);
    }

    @Override
    public final MessageLoop a() {
        return MessageLoop.create("db");
    }
}
