package ashy.earl.common.app;

import ashy.earl.common.task2.MessageLoop;

import d.u.c.a_2;
import d.u.d.q;

/**
 * Builds the message loop named "api" for App's apiLoop2 value.
 */
final class ApiLoopFactory extends q<MessageLoop> implements a_2<MessageLoop> {

    public static final ApiLoopFactory INSTANCE = new ApiLoopFactory();

    ApiLoopFactory() {
        super(0);
    }

    @Override
    public final MessageLoop a() {
        return MessageLoop.create("api");
    }
}
